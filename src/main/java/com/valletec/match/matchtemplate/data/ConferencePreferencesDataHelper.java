package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * A subclass of the DataHelper class that is used to persist, retrieve, and delete local
 * conference preference data stored in the SQLite database.
 *
 */
public class ConferencePreferencesDataHelper extends DataHelper {
    private static final String TAG = "ConferencePreferencesDataHelper";
    private static final String TAG_EXCEPTION = "ConferencePreferencesDataHelperException";

    /**
     * Single shared instance, created lazily from the application context.
     */
    private static ConferencePreferencesDataHelper instance = null;

    /**
     * Constructor
     * @param context The Context within which to work.
     */
    private ConferencePreferencesDataHelper(Context context) {
        super(context);
    }

    /**
     * Singleton design pattern.
     * @param context The Context within which to work.
     * @return ConferencePreferencesDataHelper instance.
     */
    public static synchronized ConferencePreferencesDataHelper getInstance(Context context) {
        if (instance == null)
            instance = new ConferencePreferencesDataHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Set the isViewed flag to true for the requested conference
     * @param conferenceId of the requested conference
     */
    public void markAsViewed(Integer conferenceId) {

        ContentValues values = new ContentValues();
        values.put("is_viewed", 1);
        values.put("conference_id", conferenceId);

        db = getWritableDatabase();

        // This is a plain insert, not a replace, so repeated calls add rows unless the table
        // rejects the duplicate. A result of 0 or -1 is silently not logged.
        boolean success = db.insert("conference_preferences", null, values) > 0;
        if (success) {
            Log.d(TAG, "markAsViewed for " + conferenceId);
        }
    }


    /**
     * Get the isViewed flag value for the requested conference
     * @param conferenceId of the requested conference
     * @return true if the conference has been viewed previously
     */
    public boolean getIsViewed(Integer conferenceId) {
        db = getReadableDatabase();
        // Any row for the conference with is_viewed = 1 counts as viewed. No matching row reads as
        // false.
        String select = "conference_id = " + conferenceId
                        + " AND is_viewed = 1";
        Cursor c = db.query("conference_preferences",
                null,
                select,
                null,
                null,
                null,
                null);

        boolean viewedFlag = false;
        // Because the filter already requires is_viewed = 1, the value read below is nonzero
        // whenever this branch runs.
        if(c != null && c.getCount() != 0) {
            try {
                c.moveToFirst();

            } catch (SQLiteException e) {
                Log.e(TAG_EXCEPTION, "Unable to get isViewed for " + conferenceId);
                // If the cursor cannot be positioned, the result is reported as not viewed.
                c.close();
                return viewedFlag;
            }

            int valueToCheck = c.getInt(c.getColumnIndex("is_viewed"));

            viewedFlag = (valueToCheck != 0);
        }

        if (c != null) {
            c.close();
        }
        return viewedFlag;
    }



    /**
     * Delete entry for conference ID in the conference preferences local SQLite table.
     * @param conferenceId ID of conference row that will be deleted.
     */
    public Integer delete(Integer conferenceId) {
        db = getWritableDatabase();
        String select = "conference_id = " + conferenceId;
        // Removes every row for the conference and returns how many were removed, which is 0 if
        // there were none.
        int numRowsAffected = db.delete("conference_preferences", select, null);

        return numRowsAffected;
    }

    /**
     * Delete all rows in the conference preferences local SQLite table.
     */
    public Integer deleteAll() {
        db = getWritableDatabase();
        // A null where-clause removes every row in the table.
        int numRowsAffected = db.delete("conference_preferences", null, null);

        return numRowsAffected;
    }


}
