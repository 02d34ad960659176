package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.DatabaseConstants;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.models.ConferenceSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton helper for the conference_sessions table and its attendee and speaker link tables.
 * Every method reopens the database and stores it in the inherited db field before using it.
 */
public class ConferenceSessionDataHelper extends DataHelper {

    private static final String TAG_EXCEPTION = "ConferenceSessionDataHelperException"; //$NON-NLS1$
    private static final String TAG = "ConferenceSessionDataHelper"; //$NON-NLS1$

    private static ConferenceSessionDataHelper instance = null;

    private Gson gson;

    private ConferenceSessionDataHelper(Context context) {
        super(context);
        gson = new Gson();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. It keeps the
     * application context so the singleton does not hold on to the caller's own context.
     */
    public static synchronized ConferenceSessionDataHelper getInstance(Context context) {
        if(instance == null) {
            instance = new ConferenceSessionDataHelper(context.getApplicationContext());
        }

        return instance;
    }

    public long insert(ContentValues values) throws SQLiteException, SQLiteConstraintException {
        db = getWritableDatabase();

        // With CONFLICT_REPLACE, a row that clashes on a unique or primary key is deleted and
        // replaced instead of failing. The result is the new row id, or -1 on error.
        long status = db.insertWithOnConflict("conference_sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    public void updateById(ContentValues values, int id) throws SQLiteException {
        db = getWritableDatabase();

        db.update("conference_sessions", values, "_id=" + id, null);
    }

    public void updateByUid(ContentValues values, String UID) throws  SQLiteException {
        db = getWritableDatabase();

        // The uid is bound as an argument, so it is matched as a literal value.
        db.update("conference_sessions", values, "uid=?", new String[]{ UID });
    }

    public boolean deleteConferenceSession(int conferenceSessionId) {
        db = getWritableDatabase();
        String[] selectionArgs = { new Integer(conferenceSessionId).toString() };

        // Returns true only if at least one row was removed.
        return db.delete("conference_sessions", "_id = ?", selectionArgs) > 0;
    }

    public long insertAttendee(ContentValues values) throws SQLiteException, SQLiteConstraintException {
        db = getWritableDatabase();
        long status = db.insertWithOnConflict("conference_session_attendees", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }


    public long insertSpeaker(ContentValues values) throws SQLiteException, SQLiteConstraintException{
        db = getWritableDatabase();
        long status = db.insertWithOnConflict("conference_session_speakers", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    //Gets a list of conference session ids
    public ArrayList<Integer> getConferenceSessionIds(Integer conference_id) {
        // A null conference id returns null, not an empty list, as does a query with no rows.
        // Callers must check for null.
        if (conference_id == null) { return null; }
        db = getReadableDatabase();
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                "_id"
        };
        String sortOrder = null;
        String[] selectionArgs = null;
        String selection = "conference_id = " + conference_id;

        Cursor cursor = db.query(
                "conference_sessions",   // The table to query
                projection,             // The columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );


        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        ArrayList<Integer> ids = new ArrayList<Integer>(cursor.getCount());
        while(cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        return ids;
    }

    /**
     * Delete an attendee from a conference session
     * @param conferenceSessionId Conference Session to delete the attendee from
     * @param attendeeId   User to delete from the conference session
     * @return True if successful, false if not
     */
    public boolean deleteAttendee(int conferenceSessionId, int attendeeId) {
        db = getWritableDatabase();

        String[] selectionArgs = {
                new Integer(conferenceSessionId).toString(),
                new Integer(attendeeId).toString()
        };

        return db.delete("conference_session_attendees",
                DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID + " = ? AND " +
                        DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID + " = ?",
                selectionArgs) > 0;
    }

    /**
     * Delete an attendee from several conference sessions
     * @param conferenceSessionId Conference Sessions to delete the attendee from
     * @param attendeeId   User to delete from the conference sessions
     * @return True if successful, false if not
     */
    public boolean deleteAttendee(ArrayList<Integer> conferenceSessionId, int attendeeId) {
        db = getWritableDatabase();

        boolean success = false;
        // A null list deletes nothing and returns false.
        if (conferenceSessionId != null) {

            // The ids are joined into an IN list. For attendee 12 and sessions [3, 7], the clause
            // ends "= 12 AND ... IN (3,7)". An empty list gives "IN ()", which SQLite treats as
            // matching nothing.
            String whereArgs = DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID + " = " + String.valueOf(attendeeId) +
                    " AND " + DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID + " IN (" + StringUtils.join(conferenceSessionId, ",")
                    + ")";
            if (db.delete("conference_session_attendees", whereArgs, null) > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Delete all attendees from a conference session
     * @param conferenceSessionId Conference Session to delete all attendees from
     * @return True if successful, false if not
     */
    public boolean deleteAttendees(int conferenceSessionId) {
        db = getWritableDatabase();

        String selectionArgs[] = {new Integer(conferenceSessionId).toString()};
        return db.delete("conference_session_attendees", DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID +
                    " = ?", selectionArgs) > 0;
    }
    /**
     * Delete a speaker from several conference sessions
     * @param conferenceSessionId Conference Sessions to delete the speaker from
     * @param speakerId   User to delete from the conference sessions
     * @return True if successful, false if not
     */
    public boolean deleteSpeaker(ArrayList<Integer> conferenceSessionId, int speakerId) {
        db = getWritableDatabase();

        boolean success = false;
        if (conferenceSessionId != null) {

            // Built the same way as the attendee delete: for speaker 5 and sessions [3, 7], the
            // clause ends "= 5 AND ... IN (3,7)".
            String whereArgs = DatabaseConstants.CONFERENCE_SESSION_SPEAKERS_COLUMN_SPEAKER_ID + " = " + String.valueOf(speakerId) +
                    " AND " + DatabaseConstants.CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID + " IN (" + StringUtils.join(conferenceSessionId, ",")
                    + ")";
            if (db.delete("conference_session_speakers", whereArgs, null) > 0) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Delete all speakers from a conference session
     * @param conferenceSessionId Conference Session to delete all speakers from
     * @return True if successful, false if not
     */
    public boolean deleteSpeakers(int conferenceSessionId) {
        db = getWritableDatabase();

        String selectionArgs[] = {new Integer(conferenceSessionId).toString()};
        return db.delete("conference_session_speakers", DatabaseConstants.CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID +
                " = ?", selectionArgs) > 0;
    }

    //Returns a list of all the unique dates of single conference
    public List<String> getDates(Integer conference_id, String track) {
        List<String> dates = null;
        db = getReadableDatabase();

        // A null conference_id becomes the text "null", which compares as SQL NULL and matches no
        // rows.
        String MY_QUERY = "SELECT DISTINCT " +
                "start_date" +
                " FROM " +
                "conference_sessions" +
                " WHERE " +
                "conference_id" +
                " = " + conference_id;
        String[] selectionArgs = null;

        //If we have a track, filter by that
        if (track != null && !track.isEmpty()) {
            MY_QUERY = MY_QUERY +
                    " AND " +
                    "track_title" +
                    " LIKE (?)";
            // The track is matched as a substring, so "Design" also matches "UX Design Lab". Any %
            // or _ in the track acts as a wildcard, and SQLite LIKE ignores ASCII case.
            selectionArgs = new String[]{ "%" + track + "%" };
        }

        //order by date
        MY_QUERY = MY_QUERY + " GROUP BY " +
                "start_date" +
                " ORDER BY " +
                "start_date" + " ASC";

        Cursor cursor = db.rawQuery(MY_QUERY, selectionArgs);
        if (cursor != null) {
            int total_rows = cursor.getCount();
            if (total_rows > 0) {
                dates = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    try {
                        int idx = cursor.getColumnIndex("start_date");
                        String date = cursor.getString(idx);
                        dates.add(date);
                    } catch (CursorIndexOutOfBoundsException ex) {
                        Log.w(TAG, ex.getLocalizedMessage());
                    }
                }
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }

        // Null when no session matches, not an empty list.
        return dates;
    }

    //Gets all of the conference sessions of a conference on a single date
    public Cursor getConferenceSessions(Integer conference_id, String date, String track) {
        db = getReadableDatabase();

        String MY_QUERY = "SELECT DISTINCT JSON, * FROM " + "conference_sessions" +
                " WHERE " +
                "conference_id" +
                " = " + conference_id +
                " AND " +
                "start_date" +
                " = ?";
        // String.valueOf turns a null date into the text "null", which matches only rows that
        // store that literal text.
        String[] selectionArgs = { String.valueOf(date) };

        //If we have a track, filter by that
        if (track != null && !track.isEmpty()) {
            MY_QUERY = MY_QUERY +
                " AND " +
                "track_title" +
                " LIKE (?)";
            // The argument order must follow the placeholders: the date first, then the track
            // pattern.
            selectionArgs = new String[]{ String.valueOf(date), "%" + track + "%" };
        }

        //order by start time
        MY_QUERY = MY_QUERY + " ORDER BY " +
                "event_local_start_time" + " ASC";

        Cursor cursor = db.rawQuery(MY_QUERY, selectionArgs);
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }

        return cursor;
    }

    /**
     * Get me a conference session
     * @param conferenceSessionId ID of the conference session
     * @return Cursor positioned on the conference session, or null
     */
    public Cursor get(int conferenceSessionId) {
        db = getReadableDatabase();
        String selection = "_id" + " = " + conferenceSessionId;
        Cursor cursor = db.query(
                "conference_sessions",   // The table to query
                null, //all columns
                selection,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null, //default sort order
                null //default limit
        );

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    public ConferenceSession getConferenceSession(int conferenceSessionId) {
        db = getReadableDatabase();
        String[] projection = {
                "conference_id",
                "json"
        };

        String selection = "_id" + " = " + new Integer(conferenceSessionId).toString();
        Cursor cursor = db.query(
                "conference_sessions",   // The table to query
                projection,    //specific columns
                selection,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null //sort order
        );

        ConferenceSession conferenceSession = null;

        // Only the first row is read.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            int idxConferenceId = cursor.getColumnIndex("conference_id");
            int idxJson = cursor.getColumnIndex("json");
            String json = cursor.getString(idxJson);
            conferenceSession = gson.fromJson(json, ConferenceSession.class);
            // The conference id comes from the column and overwrites whatever the JSON carried.
            conferenceSession.conferenceId = cursor.getInt(idxConferenceId);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }

        return conferenceSession;
    }

    /**
     * Get me the speakers for a conference session
     * @param conferenceSessionId Binding for the speakers we'd like
     * @return Cursor pointing to all the speakers. Could be null
     */
    public Cursor getSpeakers(int conferenceSessionId) {
        db = getReadableDatabase();

        // The inner joins keep only speakers that have both a user_badges row and a user_likes row
        // for this session's conference. Speakers missing either row are left out. Results are
        // ordered by like count, highest first, then by last name.
        String MY_QUERY = "SELECT DISTINCT u.*, b.badges, l.value AS num_likes " +
                "FROM " +
                "users_fts" + " AS u " +
                "JOIN " +
                "conference_session_speakers" + " AS css " +
                "ON u." + "_id" + " = css." + "speaker_id" +
                " JOIN " +
                "user_badges" + " AS b " +
                "ON u." + "_id" + " =  b." + "user_id" +
                " JOIN " +
                "user_likes" + " AS l " +
                "ON u." + "_id" + " = l." + "user_id" +
                " JOIN " +
                "conference_sessions" + " AS cs " +
                "ON cs." + "_id" + " = css." +
                DatabaseConstants.CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID + " " +
                "WHERE css." + DatabaseConstants.CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID +
                " = " + conferenceSessionId +
                " AND css." + DatabaseConstants.CONFERENCE_SESSION_SPEAKERS_COLUMN_SPEAKER_ID +
                " = u." + "_id" + " " +
                "AND cs." + "conference_id" +
                " = l." + "conference_id" + " " +
                "AND cs." + "conference_id" +
                " = b." + "conference_id" + " " +
                "ORDER BY num_likes DESC, u." + "last_name" + " ASC";

        Cursor cursor = db.rawQuery(MY_QUERY, null);
        // The cursor is returned on its first row, or null when no speaker matches.
        if (cursor != null && cursor.getCount() != 0) {
            if (!cursor.moveToFirst()) {
                cursor = null;
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns null, not an empty list, when the session has no speakers. The cursor from
     * getSpeakers is closed here.
     */
    public List<Integer> getSpeakerIds(int conferenceSessionId) {
        Cursor cursor = getSpeakers(conferenceSessionId);
        ArrayList<Integer> ids;
        if (cursor != null && cursor.getCount() != 0) {
            ids = new ArrayList<Integer>(cursor.getCount());
            //move the cursor to the beginning of the result set in case we are in the middle
            if (cursor.getPosition() >= 0) {
                cursor.move(-1);
            }
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
            }
            cursor.close();
        } else {
            ids = null;
        }
        return ids;
    }
    /**
     * Get me the unique list of tracks, alphabetically
     * @return List of conference session tracks
     */
    public List<String> getUniqueTracks(Integer conference_id) {
        List<String> tracks = null;
        db = getReadableDatabase();

        String MY_QUERY = "SELECT DISTINCT " +
                "track_title" +
                " FROM " +
                "conference_sessions" +
                " WHERE " +
                "conference_id" +
                " = " + conference_id +
                " AND " +
                "track_title" +
                " is NOT NULL GROUP BY " +
                "track_title" +
                " ORDER BY " +
                "track_title" + " ASC";

        Cursor cursor = db.rawQuery(MY_QUERY, null);
        if (cursor != null) {
            int total_rows = cursor.getCount();
            if (total_rows > 0) {
                tracks = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    try {
                        int idx = cursor.getColumnIndex("track_title");
                        String track = cursor.getString(idx);
                        tracks.add(track);
                    } catch (CursorIndexOutOfBoundsException ex) {
                        Log.w(TAG, ex.getLocalizedMessage());
                    }
                }
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        }

        return tracks;
    }

    /**
     * Get the index of a track by its name.
     * @param conference_id Conference that holds the track
     * @param track_title Name of the track
     * @return Index of the track in the list of tracks (alphabetically) or -1 if not found
     */
    public int getTrackIndex(Integer conference_id, String track_title) {
        // The index is the position in the alphabetical list, the same order getTrackColors uses,
        // so index i pairs with getTrackColor(i). For tracks ["AI", "Cloud", "Web"], "Cloud" gives
        // 1.
        List<String> tracks = getUniqueTracks(conference_id);
        int index = -1;
        if(tracks != null && tracks.size() > 0) {
            for(String track : tracks) {
                // The match is exact and case-sensitive. track_title must not be null whenever any
                // track exists, because compareTo is called with it.
                if(track != null && track.compareTo(track_title) == 0) {
                    // Titles come from a DISTINCT query, so each appears once, and lastIndexOf
                    // equals the loop position.
                    index = tracks.lastIndexOf(track);
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Get the unique list of tracks and associate a color with each
     * @param conference_id ID of the conference
     * @return Map of track title to track color, or null if there are no tracks
     */
    public HashMap<String, String> getTrackColors(Integer conference_id) {
        HashMap<String, String> trackColors = null;
        List<String> tracks = getUniqueTracks(conference_id);

        if(tracks != null && tracks.size() != 0) {
            int size = tracks.size();
            MatchApplication appInstance = MatchApplication.getInstance();
            trackColors = new HashMap<String, String>(size);

            // Colors follow alphabetical position. For ["AI", "Web"], AI gets color 0 and Web
            // color 1. Adding "Cloud" moves Web to color 2.
            for(int i = 0; i < size; i++) {
                String title = tracks.get(i);
                String color = appInstance.getTrackColor(i);

                trackColors.put(title, color);
            }
        }

        return trackColors;
    }

    /**
     * Get me the attendees for a session
     * @param conferenceSessionId Binding for the specific conference session, also primary key
     * @return Cursor with all attendees, could be null
     */
    public Cursor getAttendees(int conferenceSessionId) {
        db = getReadableDatabase();

        // Same join rules as getSpeakers: attendees without a badge row or a likes row for the
        // conference are not returned.
        String MY_QUERY = "SELECT DISTINCT u.*, b.badges, l.value AS num_likes " +
                "FROM " +
                "users_fts" + " AS u " +
                "JOIN " +
                "conference_session_attendees" + " AS csa " +
                "ON u." + "_id" + " = csa." + "attendee_id" +
                " JOIN " +
                "user_badges" + " AS b " +
                "ON u." + "_id" + " =  b." + "user_id" +
                " JOIN " +
                "user_likes" + " AS l " +
                "ON u." + "_id" + " = l." + "user_id" +
                " JOIN " +
                "conference_sessions" + " AS cs " +
                "ON cs." + "_id" + " = csa." +
                DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID + " " +
                "WHERE csa." + DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID +
                " = " + conferenceSessionId +
                " AND csa." + DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID +
                " = u." + "_id" + " " +
                "AND cs." + "conference_id" +
                " = l." + "conference_id" + " " +
                "AND cs." + "conference_id" +
                " = b." + "conference_id" + " " +
                "ORDER BY num_likes DESC, u." + "last_name" + " ASC";

        Cursor cursor = db.rawQuery(MY_QUERY, null);

        // Unlike getSpeakers, this cursor is left before the first row, so callers can iterate
        // with moveToNext directly. It is null when there are no attendees.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }
}
