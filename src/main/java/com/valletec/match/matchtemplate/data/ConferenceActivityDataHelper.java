/*
 * Builds the data for a per-day agenda of one conference from the local database. getDates() lists
 * the days that have a non-deleted session participation or a confirmed, not ignored, not
 * cancelled meeting; each day is an eight-digit YYYYMMDD string. getConferenceActivities() takes
 * one such day and returns its sessions and meetings as ConferenceActivity objects sorted by start
 * time. Each method runs a single UNION query over sessions and message threads, copies the rows
 * into a list and closes the cursor. Each returns null rather than an empty list when nothing is
 * found or the query fails.
 */
package com.valletec.match.matchtemplate.data;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.valletec.match.matchtemplate.common.ActivityType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.models.ConferenceActivity;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A subclass of the DataHelper class that is used to persist, retrieve, and delete local
 * conference activity data stored in the SQLite database.
 *
 */
public class ConferenceActivityDataHelper extends DataHelper {
    private static final String TAG = "ConferenceActivityDataHelper";
    private static final String TAG_EXCEPTION = "ConferenceActivityDataHelperException";

    /**
     * Single shared instance, created on the first getInstance() call from the application
     * context.
     */
    private static ConferenceActivityDataHelper instance = null;

    /**
     * Constructor
     * @param context The Context within which to work.
     */
    private ConferenceActivityDataHelper(Context context) {
        super(context);
    }

    /**
     * Singleton design pattern.
     * @param context The Context within which to work.
     * @return ConferenceActivityDataHelper instance.
     */
    public static synchronized ConferenceActivityDataHelper getInstance(Context context) {
        if (instance == null)
            instance = new ConferenceActivityDataHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Get Dates of Conference Activities
     * @param conferenceId The conference ID.
     * @return List of all dates for conference.
     */
    public List<String> getDates(Integer conferenceId) {
        db = getReadableDatabase();
        // strftime('%Y%m%d', ...) reduces each start timestamp to its day as eight digits, so all
        // events of one day collapse to one value. UNION also drops duplicates across the two
        // halves, so a day with both a session and a meeting is listed once. Meeting flags are
        // compared as the text 'true' and 'false'. The ORDER BY sorts the combined result, and
        // YYYYMMDD text sorts in calendar order.
        String select =
                "SELECT DISTINCT strftime('%Y%m%d', sp.event_local_start_time) " +
                    "AS event_local_start_time" +
                " FROM conference_session_participations AS sp" +
                " JOIN conference_sessions AS s" +
                " ON sp.conference_session_id = s._id" +
                " WHERE sp.deleted_at IS NULL " +
                    " AND s.conference_id = " + conferenceId +
                " UNION SELECT DISTINCT strftime('%Y%m%d',event_local_start_time) " +
                    "AS event_local_start_time" +
                " FROM message_threads" +
                " WHERE conference_id = " + conferenceId +
                    " AND confirmed = 'true' " +
                    " AND ignored = 'false'" +
                    " AND cancelled = 'false'" +
                    " AND event_local_start_time IS NOT NULL ORDER BY " +
                    "event_local_start_time ASC";


        // A failed query is only logged; c stays null, and the method returns null.
        Cursor c = null;
        try {
            c = db.rawQuery(select, null);
        } catch(SQLiteException e) {
            Log.e(TAG_EXCEPTION, "getDates() | Error in query");
        }

        List<String> dates = null;

        // With no rows, dates stays null instead of becoming an empty list, so callers must check
        // for null.
        if(c != null && c.getCount() > 0) {
            dates = new ArrayList<>();
            // moveToNext() starts from before the first row and visits every row; a row that
            // throws CursorIndexOutOfBoundsException is logged and skipped.
            while(c.moveToNext()){
                try {
                    int dateCol =
                            c.getColumnIndex("event_local_start_time");
                    String date = c.getString(dateCol);
                    dates.add(date);
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.w(TAG,e.getLocalizedMessage());
                }
            }
        }

        // Closes any cursor the query produced, including one with zero rows.
        if (c != null && !c.isClosed()) {
            c.close();
        }

        return dates;
    }

    /**
     * Get Conference Activities for Adapter
     * @param conferenceId The conference ID.
     * @param formatDate Date for which to retrieve Conference Activities for. Format: YYYYMMDD
     * @return List of conference activities for given date.
     */
    public List<ConferenceActivity> getConferenceActivities(Integer conferenceId, String formatDate) {

        SignedInUser user = MatchApplication.getInstance().getSignedInUser();

        // Without a signed-in user, the meeting half has no id to exclude, so no query runs and
        // null is returned.
        if (user == null) {
            return null;
        }

        // Sessions match on their stored start_date text and meetings on the YYYYMMDD day of their
        // start time, so formatDate must be in that eight-digit form. Each meeting joins the
        // profiles of its creator and recipient, excluding the signed-in user's own, so the title
        // names the other party as "first last, headline". Only profiles whose source is user,
        // import or csv count. The type column carries the string form of an ActivityType
        // constant, so rows can be told apart after the UNION.
        String query =
                "SELECT DISTINCT s._id AS _id" +
                    ", '" + ActivityType.SESSION_PARTICIPATION + "'" + " AS " + "type" +
                    ", s.title AS title" +
                    ", s.location AS location" +
                    ", s.event_local_start_time AS event_local_start_time" +
                    ", s.event_local_end_time AS event_local_end_time" +
                    ", s.start_date AS start_date" +
                " FROM conference_session_participations AS sp" +
                " JOIN conference_sessions AS s" +
                " ON sp.conference_session_id = s._id" +
                " WHERE s.conference_id = " + conferenceId +
                    " AND s.start_date = '" + formatDate + "'" +
                    " AND sp.deleted_at IS NULL" +

                " UNION SELECT m._id AS _id" +
                    ", '" + ActivityType.MEETING_PARTICIPATION + "'" + " AS " + "type" +
                    ", (up.first_name || ' ' || last_name || ', ' || headline) AS title" +
                    ", m.location AS location" +
                    ", m.event_local_start_time AS event_local_start_time" +
                    ", m.event_local_end_time AS event_local_end_time" +
                    ", strftime('%Y%m%d', m.event_local_start_time) AS start_date" +
                " FROM message_threads AS m" +
                " JOIN user_profiles AS up" +
                " ON m.creator_id = up.user_id" +
                    " OR m.recipient_id = up.user_id" +
                " WHERE (up.user_id != "+ user.getId() +
                        " AND (up.source = 'user'" +
                            " OR up.source = 'import'" +
                            " OR up.source = 'csv'))" +
                    " AND start_date = '" + formatDate + "'" +
                    " AND m.conference_id = " + conferenceId +
                    " AND m.confirmed = 'true'" +
                    " AND m.cancelled = 'false'" +
                    " AND m.ignored = 'false'" +
                " ORDER by event_local_start_time asc";

        // A query error is logged and leaves c null, which gives a null result.
        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
        } catch(SQLiteException e) {
            Log.e(TAG_EXCEPTION, "getConferenceActivities() | Error in query");
        }

        List<ConferenceActivity> activityList = null;

        if(c != null && c.getCount() > 0) {
            activityList = new ArrayList<>();
            while (c.moveToNext()) {
                try {
                    // Indexes are looked up by the aliases set in the query; both halves use the
                    // same aliases, so one lookup serves sessions and meetings alike.
                    int idIndex = c.getColumnIndex("_id");
                    int typeIndex = c.getColumnIndex("type");
                    int titleIndex = c.getColumnIndex("title");
                    int locationIndex = c.getColumnIndex("location");
                    int startTimeIndex = c.getColumnIndex("event_local_start_time");
                    int endTimeIndex = c.getColumnIndex("event_local_end_time");
                    ConferenceActivity activity = new ConferenceActivity();
                    activity.resourceId = c.getInt(idIndex);
                    activity.title = c.getString(titleIndex);
                    activity.location = c.getString(locationIndex);
                    activity.startTime = c.getString(startTimeIndex);
                    activity.endTime = c.getString(endTimeIndex);
                    // Maps the literal type text back: SESSION_PARTICIPATION in any letter case
                    // gives a session, and any other value is treated as a meeting. resourceId is
                    // therefore a session _id for sessions and a message thread _id for meetings.
                    if (c.getString(typeIndex).compareToIgnoreCase("SESSION_PARTICIPATION") == 0) {
                        activity.type = ActivityType.SESSION_PARTICIPATION;
                    } else {
                        activity.type = ActivityType.MEETING_PARTICIPATION;
                    }
                    activityList.add(activity);
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.w(TAG,e.getLocalizedMessage());
                }
            }
        }
        // Closes any cursor the query produced, whether or not it had rows.
        if (c != null && !c.isClosed()) {
            c.close();
        }

        // Null when nothing matches or the query failed; otherwise the rows in start-time order.
        return activityList;
    }
}
