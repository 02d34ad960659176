/*
 * Holds the signed-in user's registrations in the signed_in_user_registrations table. Each row has
 * a registration id, a conference id and the available contact credits, with no user column. Reads
 * either list the conference ids of all rows or build a Registration for one conference. insert
 * writes a batch in one transaction, and deleteAll empties the table.
 */
package com.valletec.match.matchtemplate.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.valletec.match.matchtemplate.models.Registration;

import java.util.ArrayList;
import java.util.List;

public class SignedInUserRegistrationsDataHelper extends DataHelper {

    private static final String TAG = "SignedInUserRegistrationsDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private static SignedInUserRegistrationsDataHelper instance = null;


    private SignedInUserRegistrationsDataHelper(Context context) {
        super(context);
    }

    /**
     * Synchronized lazy creation that keeps only the application context.
     */
    public static synchronized SignedInUserRegistrationsDataHelper getInstance(Context context) {

        if (instance == null) {
            instance = new SignedInUserRegistrationsDataHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns an empty list when the table has no rows. Null is returned only when the query
     * yields no cursor.
     */
    public List<Integer> getRegisteredConferenceIds() {

        List<Integer> registeredConferenceIds = null;

        db = getReadableDatabase();

        Cursor cursor = db.query(
                "signed_in_user_registrations",
                null, // All Columns
                null, // No Selection
                null, // No Selection Args
                null, // No Group By
                null, // No Having
                null, // No Order By
                null  // No Limit
        );

        // If no cursor returned, return null.
        if (cursor == null) {
            return null;
        }

        // Iterate over cursor.
        registeredConferenceIds = new ArrayList<>(cursor.getCount());

        // The cursor starts before the first row, so moveToNext visits each row exactly once.
        while (cursor.moveToNext()){

            Integer conferenceId = cursor.getInt(cursor.getColumnIndex("conference_id"));
            registeredConferenceIds.add(conferenceId);
        }

        cursor.close();

        return registeredConferenceIds;
    }


    /**
     * Builds a Registration from the first row for that conference, copying the id, conference id
     * and contact credits. Returns null when no row matches; the cursor is closed in both cases.
     */
    public Registration getRegistration(Integer conferenceId) {

        Registration registration = null;

        db = getReadableDatabase();

        String selection = "conference_id = " + conferenceId;

        Cursor cursor = db.query(
                "signed_in_user_registrations",
                null, // All columns
                selection,
                null, // No selection args
                null, // No group by
                null, // No having
                null, // No sort order,
                null // No limit
        );


        if (cursor != null) {

            if (cursor.moveToFirst()) {

                registration = new Registration();

                registration.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                registration.setConferenceId(cursor.getInt(cursor.getColumnIndex("conference_id")));
                registration.setContactCreditsAvailable(cursor.getInt(cursor.getColumnIndex("contact_credits_available")));

            }

            cursor.close();
        }

        return registration;
    }

    /**
     * Inserts every registration with one reused compiled statement in one transaction. A row that
     * breaks a table constraint makes execute throw, so setTransactionSuccessful is skipped and
     * endTransaction rolls back the whole batch. The statement is closed either way, and existing
     * rows are not cleared first.
     */
    public void insert(List<Registration> registrations) {

        final String sql = "INSERT INTO signed_in_user_registrations(_id, conference_id, contact_credits_available) VALUES (?,?,?);";

        db = getWritableDatabase();

        final SQLiteStatement stmt = db.compileStatement(sql);

        db.beginTransactionNonExclusive();
        try {

        for (Registration registration : registrations) {

            stmt.clearBindings();

            stmt.bindLong(1, registration.getId());
            stmt.bindLong(2, registration.getConferenceId());
            stmt.bindLong(3, registration.getContactCreditsAvailable());

            stmt.execute();
        }

        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Removes every row and returns how many were deleted.
     */
    public Integer deleteAll() {

        db = getWritableDatabase();

        return db.delete("signed_in_user_registrations", null, null);
    }
}
