/*
 * Keeps the local conference_session_participations table in step with the server for the
 * signed-in user's attendance at conference sessions. save inserts a local row with a NULL server
 * id, records the user as a session attendee, broadcasts NOTIFICATION, and posts the participation
 * for non-demo conferences; the post callback then writes the server-assigned id onto that local
 * row by its _id. delete removes a never-acknowledged row at once, or else stamps deleted_at and
 * sends a server DELETE whose 200 reply removes the row. A row is live while deleted_at is NULL,
 * and getItemsToBePosted and getItemsMarkedAsDeleted return rows in the two pending states.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.DatabaseConstants;
import com.valletec.match.matchtemplate.common.DateTimeStrings;
import com.valletec.match.matchtemplate.common.DeleteParams;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.PostParams;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.ConferenceSession;
import com.valletec.match.matchtemplate.models.ConferenceSessionParticipation;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.tasks.DeleteRequestTask;
import com.valletec.match.matchtemplate.tasks.PostRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceSessionParticipationsDataHelper extends DataHelper {
    private static final String TAG = "ConferenceSessionParticipationsDataHelper";
    private static final String TAG_EXCEPTION = "ConferenceSessionParticipationsDataHelperException";
    /**
     * Intent action broadcast after a participation is added or marked deleted locally; the intent
     * carries no extras.
     */
    public static final String NOTIFICATION = "ConferenceSessionParticipationsDataHelperNotification";

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ConferenceSessionParticipationsDataHelper instance = null;

    private DemoHelper demoHelper;

    private ConferenceSessionParticipationsDataHelper(Context mContext) {
        super(mContext);
        // Used to skip every server call while demo mode is active.
        this.demoHelper = DemoHelper.getInstance(mContext);
    }
    /**
     * Synchronized so that concurrent first calls build only one instance; it keeps the
     * application context, so the long-lived singleton holds no reference to a shorter-lived
     * caller context.
     */
    public static synchronized ConferenceSessionParticipationsDataHelper getInstance(Context mContext) {
        if (instance == null) {
            instance = new ConferenceSessionParticipationsDataHelper(mContext.getApplicationContext());
        }
        return instance;
    }

    /*
        Return true if there exists a live session participation,
        false otherwise.
     */
    public boolean isUserParticipating(ConferenceSession session) {
        db = getReadableDatabase();

        // Rows with deleted_at set are excluded, so a session whose delete is still awaiting the
        // server already counts as not attended.
        Cursor c = db.rawQuery("SELECT _id FROM conference_session_participations WHERE conference_session_id = " + (new Integer(session.id)).toString() + " AND deleted_at IS NULL ", null);

        // Only the row count matters; a null cursor counts as not participating.
        boolean participating = (c != null && c.getCount() > 0);
        if (c != null)
            c.close();
        return participating;
    }

    private void notifyBroadcastListeners() {
        Intent intent = new Intent(NOTIFICATION);
        context.sendBroadcast(intent);
    }

    public void save (final ConferenceSession session)
    {
        long id = 0;

        SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
        if(signedInUser==null)
            Log.e(TAG_EXCEPTION, "Unable to find signed-in user!. Something terribly wrong. Should not enter this state");

        // Each local event time is split into separate date and time strings, which are stored in
        // their own columns below.
        DateTimeStrings dateTimeStringsStart = Utils.getDateTimeStrings(session.eventLocalStartTime);
        DateTimeStrings dateTimeStringsEnd = Utils.getDateTimeStrings(session.eventLocalEndTime);
        if(dateTimeStringsStart == null || dateTimeStringsEnd==null)
            Log.e(TAG_EXCEPTION, "Conference start/end times cannot be null. Unable to save user participation.");

        db = getWritableDatabase();

        /*
         Remove the conference session participation that was deleted
         prior to this BUT has not yet been communicated to the server.
         */
        Cursor deletedCS = db.rawQuery("SELECT conference_session_participation_id" +
                " FROM conference_session_participations WHERE " +
                "conference_session_id = " +
                String.valueOf(session.id) + " AND " +
                "deleted_at IS NOT NULL", null);
        // Only the first marked row is read. It is removed by its server id, so a delete still
        // pending for this session is dropped locally before the new attendance row is inserted.
        if(deletedCS != null && deletedCS.getCount() > 0) {
            deletedCS.moveToFirst();
            int serverIdColumn = deletedCS.getColumnIndex("conference_session_participation_id");
            // delete only marks a row when it already has a non-zero server id, so a marked row is
            // expected to carry one here.
            int serverId = deletedCS.getInt(serverIdColumn);
            try {
                deleteConferenceSessionParticipation(serverId);
            } catch (SQLiteException exception) {
                Log.e(TAG_EXCEPTION, "Unable to delete conference_session_participation: " + serverId + " that was marked to be deleted");
            }
        }

        if (deletedCS != null)
            deletedCS.close();

        // Create insert values
        ContentValues values = new ContentValues();
        // To be updated once the value is given by the server.
        values.putNull("conference_session_participation_id");
        // status and role are fixed values: every row saved here records the signed-in user as an
        // attending attendee.
        values.put("conference_session_id", session.id);
        values.put("status", "attending");
        values.put("role", "attendee");
        values.put("user_id", signedInUser.getId());
        values.put("start_date",dateTimeStringsStart.date);
        values.put("end_date", dateTimeStringsEnd.date);
        values.put("start_time", dateTimeStringsStart.time);
        values.put("end_time", dateTimeStringsEnd.time);
        values.put("event_local_start_time",session.eventLocalStartTime);
        values.put("event_local_end_time",session.eventLocalEndTime);
        // A NULL deleted_at makes the new row live for isUserParticipating.
        values.putNull("deleted_at");
        values.put("json", "");

        try {
            // insert replaces a row that clashes on a unique constraint; a failed insert returns
            // -1 and a thrown exception leaves id at 0, and the id<=0 check catches both.
            id = insert(values);
        } catch (SQLiteException exception) {
            Log.e(TAG_EXCEPTION, exception.getLocalizedMessage());
        }
        if(id<=0)
        {
            Log.e(TAG_EXCEPTION, "Unable to insert conference_session_participation for conference_session_id: "+session.id);
        }
        else
        {
            // Update attendee entry
            ConferenceSessionDataHelper conferenceSessionDataHelper =
                    ConferenceSessionDataHelper.getInstance(context);
            Cursor conferenceSessionCur = conferenceSessionDataHelper.get(session.id);
            // Stays 0 when the session is not in the local sessions table, which also blocks the
            // server post below.
            Integer conferenceId = 0;
            if (conferenceSessionCur != null && conferenceSessionCur.moveToFirst()) {

                conferenceId = conferenceSessionCur.getInt(conferenceSessionCur.getColumnIndex("conference_id"));
                ContentValues attendeeValues = new ContentValues();
                attendeeValues.put(DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID, signedInUser.getId());
                attendeeValues.put(DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID, session.id);
                // Adds the signed-in user to the session's attendee list, so attendee views match
                // the new participation.
                conferenceSessionDataHelper.insertAttendee(attendeeValues);

                // Inform broadcast listeners
                notifyBroadcastListeners();
            }
            if (conferenceSessionCur != null)
                conferenceSessionCur.close();
            // Post only for non-demo conferences while demo mode is off
            if(conferenceId > 0 && !conferenceId.equals(context.getResources().getInteger(R.integer.demo_conference_id)) && !demoHelper.isDemoModeActive())
            {
                // The local row id is passed so the reply handler attaches the server id to
                // exactly this row.
                postToServer((int)id, session.id, conferenceId);
            }
        }
    }

    /**
     * Posts the participation under the conference's url segment; nothing is sent when that
     * segment is null or empty. On a reply, the listener stores the returned id in
     * conference_session_participation_id, which takes the row out of getItemsToBePosted.
     */
    public void postToServer (int localId, int conferenceSessionId, int conferenceId)
    {
        final int localIdFinalized = localId;
        ITaskListener listener = new ITaskListener() {
            @Override
            public void onFinishedListener(Object response) {
                if(response!=null) {
                    // serverId stays 0 when the reply maps to no object or has no positive id; the
                    // row then keeps its NULL server id and stays pending.
                    Long serverId = (long)0;
                    Gson gson = new Gson();
                    ConferenceSessionParticipation conferenceSessionParticipation = gson.fromJson(response.toString(), ConferenceSessionParticipation.class);

                    if (conferenceSessionParticipation != null) {
                        serverId = (long)conferenceSessionParticipation.id;
                    }
                    if(serverId>0) {
                        ContentValues values2 = new ContentValues();
                        values2.put("conference_session_participation_id", serverId);
                        boolean duplicateKey = false;
                        int rowsAffected = 0;
                        try {
                            rowsAffected = updateById(values2, localIdFinalized);
                        } catch (SQLiteConstraintException sqle) {
                            // Can create a duplicate row with the conference_session_participation_id
                            // column. Skip that conference_session_participation row
                            duplicateKey = true;
                        } catch (SQLiteException e) {
                            Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
                        }
                        // A constraint failure means another local row already holds this server
                        // id, so this copy is deleted, leaving one row per server participation.
                        if(duplicateKey) {
                            try {
                                deleteById(localId);
                            } catch (SQLiteException e) {
                                Log.e(TAG, "Unable to delete a row with dup conference_id.");
                            }
                        }
                        Log.w(TAG, String.valueOf(rowsAffected));
                    }
                }
            }

            // An error leaves the server id NULL, so the row is still returned by
            // getItemsToBePosted.
            @Override
            public void onErrorListener(Object responseError) {
            }
        };

        JSONObject params = null;
        // The body has the shape {"conference_session_participation": {"conference_session_id":
        // id}}.
        params = getParametersForPost((long)conferenceSessionId);
        ConferencesDataHelper db = ConferencesDataHelper.getInstance(context);
        Conference conf = db.getConference(Integer.valueOf(conferenceId));
        String urlVal = conf.url;
        if (urlVal !=null && urlVal.length()!=0) {
            // The format string is filled with the API version first and the conference's url
            // segment second.
            String url = context.getString(R.string.base_url) + String.format(context.getResources().getString(R.string.get_conference_session_participations), context.getResources().getString(R.string.api_version), urlVal);
            PostParams param = new PostParams(url, params,null);
            new PostRequestTask(context, listener).execute(param);
        }
    }

    /**
     * Rows the server has not yet acknowledged, including ones that were later marked deleted; the
     * caller must close the cursor.
     */
    public Cursor getItemsToBePosted()
    {
        db = getReadableDatabase();
        String where = "conference_session_participation_id IS NULL ";
        Cursor c = db.rawQuery("SELECT * FROM conference_session_participations WHERE " + where, null);
        return c;
    }

    /**
     * Rows whose delete is waiting for server confirmation; the caller must close the cursor.
     */
    public Cursor getItemsMarkedAsDeleted()
    {
        db = getReadableDatabase();
        String where = "deleted_at IS NOT NULL ";
        Cursor c = db.rawQuery("SELECT * FROM conference_session_participations WHERE " + where, null);
        return c;
    }

    /**
     * Returns false when no row exists for the session, otherwise true.
     */
    public Boolean delete (final ConferenceSession session)
    {
        int localId = 0;
        int serverId = 0;

        SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
        if(signedInUser==null)
            Log.e(TAG_EXCEPTION, "Unable to find signed-in user!. Something terribly wrong. Should not enter this state");

        // Find the entry that we need to delete
        Cursor c = getByConferenceSessionId(session.id);
        // Only the first row for the session is read, whether live or marked.
        if (c!=null && c.getCount()>0 && c.moveToFirst()) {
            int localIdColumn = c.getColumnIndex("_id");
            int serverIdColumn = c.getColumnIndex("conference_session_participation_id");
            localId = c.getInt(localIdColumn);
            // A NULL server id reads as 0, which selects the immediate local delete below.
            serverId = c.getInt(serverIdColumn);
        }

        if (c != null)
            c.close();

        if (localId == 0)
            return false;
        else if (serverId == 0)
            // Delete the entry (serverId == 0 implies the entry was not a successful POST to the server)
            return deleteById(localId);
        else
        {
            /*
                Does 2 things:

                1. Mark only as deleted, actual deletion from local DB and broadcast server will be
                delayed till we get a successful ack from the server.

                2. Actual deletion from local DB will be handled by deleteFromServer()
             */
            db = getWritableDatabase();

            // The filter is by session, so every row for this session is marked, not only the one
            // at localId.
            final String optionalWhere = "conference_session_id=" +session.id;

            ContentValues values = new ContentValues();

            // 1. Mark only as deleted, broadcast to server delayed.
            values.put("deleted_at", System.currentTimeMillis());
            try
            {
                db.update("conference_session_participations", values, optionalWhere, null);
            }
            catch (SQLiteException e) {
                Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
            }
            // Delete attendee entry
            ConferenceSessionDataHelper conferenceSessionDataHelper =
                    ConferenceSessionDataHelper.getInstance(context);
            // Removes the user from the session's attendee list, matching the insertAttendee call
            // in save.
            conferenceSessionDataHelper.deleteAttendee(session.id, signedInUser.getId());
            // Inform broadcast listeners
            notifyBroadcastListeners();
            Integer conferenceId = session.conferenceId;
            // Unlike save, this check does not require a positive conference id.
            if(!conferenceId.equals(context.getResources().getInteger(R.integer.demo_conference_id)) && !demoHelper.isDemoModeActive())
            {
                // The marked row stays in the table until the server answers the DELETE with 200.
                deleteFromServer(session.conferenceId, localId, serverId);
            }
            return true;
        }
    }

    /**
     * The URL is built from the numeric conference id plus the server id, whereas postToServer
     * uses the conference's url segment.
     */
    public void deleteFromServer(final int conferenceId, final int localId, int serverId)
    {
        ITaskListener listener = new ITaskListener() {
            @Override
            public void onFinishedListener(Object response) {
                if (response != null) {
                    // The task's response is read as the HTTP status code in text form; any code
                    // other than 200 leaves the row marked.
                    int code = Integer.parseInt(response.toString());
                    if(code==200) {
                        // The server confirmed the deletion; remove the local row.
                        boolean deleteStatus = deleteById(localId);
                        if (!deleteStatus) {
                            Log.w(TAG, "Delete failed");
                        }
                    }
                }
            }

            @Override
            public void onErrorListener(Object responseError) {
            }
        };

        String url = context.getString(R.string.base_url)+ String.format(context.getResources().getString(R.string.get_conference_session_participations), context.getResources().getString(R.string.api_version), String.valueOf(conferenceId)) + "/" + serverId;

        DeleteParams param = new DeleteParams(url);
        new DeleteRequestTask (context, listener).execute(param);
    }

    public JSONObject getParametersForPost (long session_id)
    {
        JSONObject params = new JSONObject();
        JSONObject attendee = new JSONObject();
        try {
            params.put("conference_session_id", session_id);
            attendee.put("conference_session_participation",params);

        }
        catch (JSONException e)
        {
            Log.e(TAG_EXCEPTION, "Unable to create JSON obj.");
        }
        return attendee;
    }

    /**
     * Returns live and marked rows alike; the caller must close the cursor.
     */
    public Cursor getByConferenceSessionId(int id) {
        db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM conference_session_participations WHERE conference_session_id = "+String.valueOf(id), null);
        return c;
    }

    public long insert(ContentValues values) throws SQLiteException, SQLiteConstraintException {
        long confId;
        db = getWritableDatabase();
        // With CONFLICT_REPLACE, an existing row that clashes on a unique constraint is deleted
        // before the new one is inserted; the result is the new row id, or -1 on error.
        confId = db.insertWithOnConflict("conference_session_participations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return confId;
    }
    public int updateById(ContentValues values, int _id) throws SQLiteException {
        int rowsAffected = 0;
        db = getWritableDatabase();
        String optionalWhere = "_id=" + _id;
        rowsAffected = db.update("conference_session_participations", values, optionalWhere, null);
        return rowsAffected;
    }

    public boolean deleteById(int id) {
        int rowsAffected = 0;
        db = getWritableDatabase();

        String strFilter = "_id = ?";
        // The id is passed as a bound argument rather than joined into the filter text.
        String[] selection = new String[]{new Integer(id).toString()};

        rowsAffected = db.delete("conference_session_participations",
                strFilter,
                selection);

        // If the rowsAffected is > 0 then the deletion was successful.
        return (rowsAffected > 0);
    }

    /**
     * Matches on the server-assigned participation id, not the local _id.
     */
    public boolean deleteConferenceSessionParticipation(int conferenceSessId) {
        int rowsAffected = 0;
        db = getWritableDatabase();

        String strFilter = "conference_session_participation_id = ?";
        String[] selection = new String[]{new Integer(conferenceSessId).toString()};

        rowsAffected = db.delete("conference_session_participations",
                strFilter,
                selection
        );

        // If the rowsAffected is > 0 then the deletion was successful.
        return (rowsAffected > 0);
    }

    /**
     * Empties the table, including pending posts and pending deletes.
     */
    public void deleteAll() {
        db = getWritableDatabase();
        db.delete("conference_session_participations", null, null);
    }
}
