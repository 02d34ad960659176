package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * A subclass of the DataHelper class that is used to persist, retrieve, update, and delete local
 * company data stored in the SQLite database.
 *
 */
public class CompanyDataHelper extends DataHelper {
    /**
     * Single shared instance, created lazily from the application context.
     */
    private static CompanyDataHelper instance = null;

    /**
     * Constructor
     * @param context The Context within which to work.
     */
    private CompanyDataHelper(Context context) {
        super(context);
    }

    /**
     * Singleton design pattern.
     * @param context The Context within which to work.
     * @return CompanyDataHelper instance.
     */
    public static synchronized CompanyDataHelper getInstance(Context context) {
        if (instance == null)
             instance = new CompanyDataHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Persist a company to the companies local SQLite table.
     * @param companyData New data to be used to insert new local company.
     * @return ID of new local company.
     */
    public long insert(ContentValues companyData) throws SQLiteException, SQLiteConstraintException {
        db = getWritableDatabase();
        // CONFLICT_REPLACE overwrites an existing row with the same _id or unique key instead of
        // failing. The result is the row ID, or -1 on failure.
        long status = db.insertWithOnConflict("companies", null,
                companyData, SQLiteDatabase.CONFLICT_REPLACE);
        return status;
    }

    /**
     * Update values for one row in the companies local SQLite table based on corresponding local
     * company ID.
     * @param values New data to be put in the row whose data will be updated.
     * @param id The local company ID.
     */
    public void updateById(ContentValues values, int id) throws SQLiteException {
        // Gets the data repository in write mode
        db = getWritableDatabase();

        // Update one row
        int numrows = db.update(
                "companies",   // The table to update
                values,
                "_id="  + id,  // The where clause
                null);
        // The count is only logged. Zero means no company had that _id, and the caller is not
        // told.
        Log.d("numrows", "" + numrows);
    }

    /**
     * Update values for one row in the companies local SQLite table based on corresponding
     * company UID.
     * @param values New data to be put in the row whose data will be updated.
     * @param uid The company UID.
     */
    public void updateByUid(ContentValues values, String uid) throws SQLiteException {
        // Gets the data repository in write mode
        db = getWritableDatabase();

        // Update one row
        db.update(
                "companies",    // The table to update
                values,
                "uid = ?",   // The where clause
                new String[] { uid });    // The values for the where clause

    }

    /**
     * Delete row with given ID in the companies local SQLite table.
     * @param companyId ID of company row that will be deleted.
     * @return Whether or not the deletion was successful.
     */
    public boolean deleteCompany(int companyId) {
        // Returns true only if at least one row was removed, so an unknown ID gives false. The ID
        // is bound through the ? placeholder, not pasted into the clause.
        db = getWritableDatabase();
        // Define 'where' part of query.
        String selection = "_id = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { new Integer(companyId).toString() };
        // Issue SQL statement.
        return db.delete("companies", selection, selectionArgs) > 0;

    }
}
