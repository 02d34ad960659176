package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * A subclass of the DataHelper class that is used to persist and delete local data stored in the
 * SQLite database correlating companies and user IDs.
 *
 */
public class CompanyUsersDataHelper extends DataHelper {
    /**
     * Single shared instance, created lazily in the synchronized getInstance.
     */
    private static CompanyUsersDataHelper instance = null;

    /**
     * Singleton design pattern.
     * @param context The Context within which to work.
     * @return CompanyUsersDataHelper instance.
     */
    public static synchronized CompanyUsersDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CompanyUsersDataHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Constructor
     * @param context The Context within which to work.
     */
    private CompanyUsersDataHelper(Context context) {
        super(context);
    }

    /**
     * Persist a row to the company_users local SQLite table.
     * @param values New data to be used to insert new local row.
     * @return ID of new local row.
     */
    public long insert(ContentValues values) throws SQLiteException, SQLiteConstraintException {
        db = getWritableDatabase();
        // CONFLICT_REPLACE means a duplicate row replaces the existing one instead of throwing.
        long status = db.insertWithOnConflict("company_users", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        return status;
    }

    /**
     * Delete all rows associated with a given company ID.
     * @param companyId: The given company ID.
     * @return Whether or not the deletion was successful.
     */
    public boolean deleteContacts(int companyId) {
        db = getWritableDatabase();
        // Removes every company_users row for the company. A company with no rows gives false.
        return db.delete("company_users", "company_id=" + companyId, null) > 0;
    }
}
