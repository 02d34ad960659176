package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Singleton helper for user_employment_info. Rows are tied to a profile through profile_id.
 */
public class UserEmploymentInfoDataHelper extends DataHelper {
    private static UserEmploymentInfoDataHelper instance;

    private UserEmploymentInfoDataHelper(Context context) {
        super(context);
    }

    public synchronized static UserEmploymentInfoDataHelper getInstance(Context ctx) {
        if (instance == null) {
            // don't use this.context here!
            instance = new UserEmploymentInfoDataHelper(ctx.getApplicationContext());
        }

        return instance;
    }

    /**
     * Saves a user employment info to the database
     * @param  cv  ContentValues with all DB key/VAL sets
     */
    public long insert(ContentValues cv)
            throws SQLiteException, SQLiteConstraintException {
        long status;

        this.db = super.getWritableDatabase();
        // CONFLICT_REPLACE rewrites a clashing row from cv alone rather than merging into it.
        status = this.db.insertWithOnConflict(
                "user_employment_info", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Updates the user employment info with the given id.
     * @param cv Column values to be updated.
     * @param id Employment info id.
     */
    public void update(ContentValues cv, int id) throws SQLiteException {
        this.db = super.getWritableDatabase();
        String[] whereArgs = {
                new Integer(id).toString()
        };
        // Matches a single entry by _id. The row count is discarded.
        this.db.update("user_employment_info", cv, "_id = ?", whereArgs);
    }

    /**
     * Deletes the user employment info of the given profile
     * @param  profileId the profile id
     */
    public boolean delete(int profileId) {
        this.db = this.getWritableDatabase();
        String[] whereArgs = {
                new Integer(profileId).toString()
        };
        // Removes all employment rows of the profile, not one entry. Returns true only if at least
        // one row went.
        return this.db.delete("user_employment_info", "profile_id = ?", whereArgs) > 0;
    }
}
