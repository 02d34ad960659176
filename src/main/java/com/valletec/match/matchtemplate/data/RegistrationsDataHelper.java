/*
 * Reads and writes the registrations table, where each row ties a registration id to a conference
 * and a user. It works through the db field and the getReadableDatabase/getWritableDatabase
 * methods inherited from DataHelper. Lookups build their WHERE clause from the given ids. They
 * either return an open Cursor for the caller to close, or copy values out and close the cursor,
 * reporting a missing row as null or -1. isRegistered builds on getUserIdAndConferenceId, and
 * getPhoto uses VirtualUserDataHelper. Rows are written one at a time with replace-on-conflict, or
 * as a batch in one transaction.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.Registration;
import com.valletec.match.matchtemplate.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores and queries registrations of users to conferences.
 */
public class RegistrationsDataHelper extends DataHelper {

    private static final String TAG = "RegistrationsDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private static RegistrationsDataHelper instance = null;

    private RegistrationsDataHelper(Context context) {
        super(context);
    }

    /**
     * Synchronized lazy creation; only the application context is stored, so no Activity is kept
     * alive by the singleton.
     */
    public static synchronized RegistrationsDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationsDataHelper(context.getApplicationContext());
        }

        return instance;
    }


    /**
     * Gets the conference row with the given id.
     *
     * @throws SQLiteException
     */
    public Cursor get(Integer conferenceId) throws SQLiteException {

        // This queries the conferences table, not registrations. The cursor comes back open and
        // before its first row, so the caller must move it and close it.
        db = getReadableDatabase();

        String selection = "_id = " + conferenceId;

        return db.query(
                "conferences",
                null, // All columns
                selection,
                null, // No selection args
                null, // No group by
                null, // No having
                null, // No sort order
                null // No limit
        );
    }


    /**
     * Gets registration by id.
     *
     * @param registrationID
     * @return Cursor, or null if doesn't exist.
     */
    public Cursor getById(Integer registrationID) throws SQLiteException {

        db = getReadableDatabase();

        String selection = "_id = " + registrationID;

        Cursor cursor = db.query(
                "registrations",
                null, // All columns
                selection,
                null, // No selection args
                null, // No group by
                null, // No having
                null, // No sort order
                null // No limit
        );



        // Rewind cursor.
        if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
            // An empty result is closed here and turned into null. A non-null return is therefore
            // already on its first row and still open for the caller to close.
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }


    /**
     * Returns the _id of the first row that matches both the user and the conference, or null when
     * none does. The cursor is closed before the value is returned.
     */
    public Integer getRegistrationId(Integer userId, Integer conferenceId) throws SQLiteException {


        db = getReadableDatabase();

        String selection = "conference_id = " + conferenceId +
                " AND " + "user_id = " + userId;

        Cursor cursor = db.query(
                "registrations",
                null, // All columns
                selection,
                null, // No selection args
                null, // No group by
                null, // No having
                null, // No sort order
                null // No limit
        );


        // Rewind cursor.
        if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        Integer registrationId = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return registrationId;
    }


    /**
     * Returns -1 when no registration has that id, so callers must test for -1 rather than null.
     */
    public int getUserId(Integer registrationId) {


        db = getReadableDatabase();

        String[] columns = {
                "user_id"
        };

        String selection = "_id = " + registrationId;

        Cursor cursor = db.query(
                "registrations",
                columns,
                selection,
                null, // No selection args
                null, // No group by
                null, // No having
                null // No sort order
        );


        // Rewind cursor.
        int userId;
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            userId = cursor.getInt(cursor.getColumnIndex("user_id"));
            cursor.close();
        } else {
            cursor.close();
            userId = -1;
        }

        return userId;
    }


    /**
     * Returns a two-entry map keyed by the column names "user_id" and "conference_id", or null
     * when the id matches no row. isRegistered reads the "conference_id" key from it.
     */
    public Map<String, Integer> getUserIdAndConferenceId(Integer registrationId) {


        db = getReadableDatabase();

        String[] columns = {
                "user_id",
                "conference_id"
        };

        String selection = "_id = " + registrationId;

        Cursor cursor = db.query(
                "registrations",
                columns,
                selection,
                null, // No selection args
                null, // No group by
                null, // No having
                null // No sort order
        );


        // Rewind cursor.
        Map<String, Integer> hashMap;
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            Integer userId = cursor.getInt(cursor.getColumnIndex("user_id"));
            Integer conferenceId = cursor.getInt(cursor.getColumnIndex("conference_id"));

            hashMap = new HashMap<String, Integer>(2);
            hashMap.put("conference_id", conferenceId);
            hashMap.put("user_id", userId);

            cursor.close();

        } else {
            cursor.close();
            hashMap = null;
        }

        return hashMap;
    }

    /**
     * Gets a list of conferences that a user is registered for.
     *
     * @param userId
     * @return
     */
    public List<Integer> getRegisteredConferenceIds(Integer userId) {


        List<Integer> registeredConferenceIds = null;

        db = getReadableDatabase();

        String selection = "user_id = " + userId;

        Cursor cursor = db.query(
                "registrations",
                null, // All columns
                selection,
                null, // No selection args
                null, // No group by
                null, // No having
                null, // No sort order,
                null // No limit
        );


        // If no cursor returned, return null.
        if (cursor == null) {
            return null;
        }


        // Iterate over cursor.
        registeredConferenceIds = new ArrayList<>(cursor.getCount());

        // The cursor starts before the first row, so moveToNext visits every row. No rows gives an
        // empty list; null is returned only when the query yields no cursor.
        while (cursor.moveToNext()){

            Integer conferenceId = cursor.getInt(cursor.getColumnIndex("conference_id"));
            registeredConferenceIds.add(conferenceId);
        }

        cursor.close();
        return registeredConferenceIds;
    }


    /**
     * Counts by loading every column of the user's rows and reading the cursor size. A null cursor
     * also reports 0.
     */
    public Integer getRegistrationsCount(Integer userId) {

        db = getReadableDatabase();

        String selection = "user_id = " + userId;

        Cursor cursor = db.query(
                "registrations",
                null, // All Columns
                selection,
                null,
                null,
                null,
                null
        );

        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }


    /**
     * CONFLICT_REPLACE removes any existing row that clashes on a unique key and then inserts the
     * new one. The result is the new row id, or -1 on failure.
     */
    public long insert(ContentValues values) throws SQLiteException {

        db = this.getWritableDatabase();

        long status = db.insertWithOnConflict(
                "registrations",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );

        return status;
    }


    /**
     * Writes every registration with the same userId, using one compiled statement inside one
     * transaction. The plain INSERT has no conflict clause, so a row that breaks a table
     * constraint makes execute throw. setTransactionSuccessful is then skipped and endTransaction
     * rolls back the whole batch; the finally block closes the statement either way.
     */
    public void insert(List<Registration> registrations, Integer userId) {

        final String sql = "INSERT INTO registrations(_id, conference_id, user_id) VALUES (?,?,?);";

        db = getWritableDatabase();

        final SQLiteStatement stmt = db.compileStatement(sql);

        db.beginTransactionNonExclusive();
        try {

        for (Registration registration : registrations) {

            stmt.clearBindings();

            stmt.bindLong(1, registration.getId());
            stmt.bindLong(2, registration.getConferenceId());
            stmt.bindLong(3, userId);

            stmt.execute();
        }

        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }


    /**
     *
     * @param conferenceIDToCheck, if null, returns false.
     * @return
     */
    public boolean isRegistered(Integer registrationID, Integer conferenceIDToCheck) {

        boolean isRegistered = false;

        // Example: registration 7 stored with conference 3 makes isRegistered(7, 3) true and
        // isRegistered(7, 4) false. An unknown registration id, or a null conference to check,
        // gives false.
        Map<String, Integer> map = getUserIdAndConferenceId(registrationID);

        if (map != null) {
            Integer conferenceID = map.get("conference_id");

            if (conferenceID != null) {
                isRegistered = conferenceID.equals(conferenceIDToCheck);
            }
        }

        return isRegistered;
    }



    /**
     * Finds the user by registration id and returns the image file named after that user's id in
     * the users directory. It does so only when the user exists and has a profile; otherwise it
     * returns null.
     */
    public File getPhoto(Integer registrationId) {

        VirtualUserDataHelper virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        User user = virtualUserDataHelper.getUserByRegistrationId(registrationId);

        if (user != null) {

            Profile profile = user.getProfile();

            if (profile != null) {
                return Utils.getImageFile(new Integer(user.getId()).toString(), context.getString(R.string.users_dir_name), context);
            }
        }

        return null;
    }

    /**
     *
     * @param numberToGet
     * @param idToAvoid Do not include this id in results. Can be null to ignore.
     * @return
     */
    public ArrayList<Integer> getRandom(int conferenceId, int numberToGet, Integer idToAvoid) {

        db = getReadableDatabase();

        String selection = "conference_id = " + conferenceId;

        // If an id is specified to avoid.
        if (idToAvoid != null) {

            selection += " AND " + "_id != " + idToAvoid;
        }

        // The seven-argument query takes this string as its orderBy, so the SQL ends in ORDER BY
        // RANDOM() LIMIT n. Example: conferenceId 5, numberToGet 3 and idToAvoid 12 give WHERE
        // conference_id = 5 AND _id != 12 ORDER BY RANDOM() LIMIT 3, which returns up to three ids
        // in random order.
        String limit = "RANDOM() LIMIT " + numberToGet;


        // Get random set.
        Cursor cursor = db.query(
                "registrations",
                new String[]{"_id"},
                selection,
                null,
                null,
                null,
                limit
        );


        // Return array of ids, or null if empty.
        ArrayList<Integer> ids;
        // No rows yields null rather than an empty list, so callers must check for null before
        // iterating.
        if (cursor == null || cursor.getCount() == 0 ) {

            ids = null;

        } else {

            ids  = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {

                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                ids.add(id);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return ids;
    }


    /**
     * Returns the number of rows removed, which is 0 when the id matches nothing.
     */
    public Integer delete(Integer id) {

        db = getWritableDatabase();

        String whereClause = "_id = " + id;

        return db.delete("registrations", whereClause, null);
    }
}
