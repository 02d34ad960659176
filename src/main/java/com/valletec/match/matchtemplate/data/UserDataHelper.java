package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Used to update users from profile.
 */
public class UserDataHelper extends DataHelper {

    private static UserDataHelper instance;

    public synchronized static UserDataHelper getInstance(Context ctx) {
        if (instance == null) {
            // The application context is held rather than the caller's, so the singleton does not
            // keep an Activity alive.
            instance = new UserDataHelper(ctx.getApplicationContext());
        }

        return instance;
    }

    private UserDataHelper(Context context) {
        super(context);
    }

    /**
     * Saves a user to the database
     * @param  cv  ContentValues with all DB key/VAL sets
     */
    public long insert(ContentValues cv)
        throws SQLiteException, SQLiteConstraintException {
        long status;

        this.db = super.getWritableDatabase();
        // A clashing users row is replaced, not merged. Columns missing from cv fall back to their
        // defaults.
        status = this.db.insertWithOnConflict(
                "users",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Updates the user with the given id.
     * @param cv Column values to be updated.
     * @param id User id.
     * @return the number of rows updated
     */
    public int update(ContentValues cv, int id) throws SQLiteException {
        this.db = super.getWritableDatabase();
        // Returns 0 when no user has that id.
        int count = this.db.update("users", cv, "_id="+id, null);
        return count;
    }

    /**
     * Add a badge for a user.
     * @param cv Badge values.
     * @return the row id of the inserted row
     * @throws SQLiteException
     */
    public long insertBadges(ContentValues cv)
            throws SQLiteException {
        long status;

        this.db = super.getWritableDatabase();
        // Same replace rule as insert: a clashing user_badges row is dropped and written again
        // from cv alone.
        status = this.db.insertWithOnConflict(
                "user_badges",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Add likes for a user
     * @param cv Like values.
     * @return the row id of the inserted row
     * @throws SQLiteException
     */
    public long insertLikes(ContentValues cv)
            throws SQLiteException {
        long status;

        this.db = super.getWritableDatabase();
        // A clashing user_likes row is replaced whole by cv.
        status = this.db.insertWithOnConflict(
                "user_likes",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Deletes a user with the given id
     */
    public boolean deleteUser(int id) {
        this.db = this.getWritableDatabase();
        String[] whereArgs = {
                new Integer(id).toString()
        };
        // True only if a users row with that _id was removed.
        return this.db.delete("users", "_id = ?", whereArgs) > 0;
    }
}
