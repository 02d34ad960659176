package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * Singleton helper for user_education_info. Rows are tied to a profile through profile_id.
 */
public class UserEducationInfoDataHelper extends DataHelper {
    private static final String TAG = "UserEducationInfoDataHelper";
    private static UserEducationInfoDataHelper instance;

    private UserEducationInfoDataHelper(Context context) {
        super(context);
    }

    public synchronized static UserEducationInfoDataHelper getInstance(Context ctx) {
        if (instance == null) {
            // don't use this.context here!
            instance = new UserEducationInfoDataHelper(ctx.getApplicationContext());
        }

        return instance;
    }

    /**
     * Saves a user education info to the database
     * @param  cv  ContentValues with all DB key/VAL sets
     */
    public long insert(ContentValues cv)
            throws SQLiteException, SQLiteConstraintException {
        long status;

        this.db = super.getWritableDatabase();
        // A clashing row is deleted and replaced, so columns missing from cv go back to their
        // defaults.
        status = this.db.insertWithOnConflict(
                "user_education_info", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Updates the user education info with the given id.
     * @param cv Column values to be updated.
     * @param id Education info id.
     */
    public void update(ContentValues cv, int id) throws SQLiteException {
        this.db = super.getWritableDatabase();
        // The updated row count is discarded, so callers cannot tell whether any row matched the
        // id.
        this.db.update("user_education_info", cv, "_id=" + id, null);
    }

    /**
     * Deletes the user education info of the given profile
     * @param  profileId the profile id
     */
    public boolean delete(int profileId) {
        this.db = this.getWritableDatabase();
        String[] whereArgs = {
                new Integer(profileId).toString()
        };
        Log.d(TAG, "Deleting " + profileId);
        // Removes every education row of the profile. This matches on profile_id, while update
        // matches on _id.
        return this.db.delete("user_education_info", "profile_id = ?", whereArgs) > 0;
    }
}
