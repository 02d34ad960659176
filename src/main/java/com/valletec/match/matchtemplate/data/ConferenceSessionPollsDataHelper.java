/*
 * Stores the user's rating and feedback for conference sessions in the conference_session_polls
 * table and sends them to the server. save sends a PUT when a poll is already stored for the
 * session and a POST otherwise, through the shared Volley request queue. On a reply it writes the
 * returned poll locally, with the session id set, before telling the listener. For the demo
 * conference while demo mode is active, no request is made and the poll is written locally with
 * the current time. Every local write goes through updateOrInsert, which keys rows on _id.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.ConferenceSessionPoll;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Database helper that supports CRUD operations on the conference session polls table.
 */
public class ConferenceSessionPollsDataHelper extends DataHelper {

    private static final String TAG = "ConferenceSessionPollsDataHelper";
    private final static String TAG_EXCEPTION = TAG + "Exception";

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ConferenceSessionPollsDataHelper instance = null;

    /**
     * Reused to parse every poll reply from the server.
     */
    private Gson gson = new Gson();

    private DemoHelper demoHelper;

    private ConferenceSessionPollsDataHelper(Context ctx) {
        super(ctx);
        demoHelper = DemoHelper.getInstance(ctx);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; it keeps the
     * application context rather than the caller's.
     */
    public static synchronized ConferenceSessionPollsDataHelper getInstance(Context mContext) {
        if (instance == null) {
            instance = new ConferenceSessionPollsDataHelper(mContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * Update the poll row with the given _id, or insert it if no such row was updated.
     *
     * @param values Column values of the poll.
     * @return The row id of the updated or inserted poll, -1 if the insert failed.
     * @throws SQLiteException
     */
    public long updateOrInsert(ContentValues values) throws SQLiteException {
        long id;
        // With no _id there is no row to update, so only the insert path runs.
        Integer conferenceSessionPollId = values.getAsInteger("_id");
        this.db = getWritableDatabase();
        if (conferenceSessionPollId != null) {
            // Try an update.
            int rowsAffected =
                    db.update("conference_session_polls", values,
                            "_id = ?", new String[]{Integer.toString(conferenceSessionPollId)});
            // Zero rows means no row has that _id yet, so it falls through to an insert that keeps
            // the same _id value.
            if (rowsAffected > 0) {
                // No exception thrown. Update must have been successful.
                return conferenceSessionPollId;
            }
        }
        // When values holds no _id, SQLite assigns one; a row that clashes on a unique key is
        // replaced.
        id = db.insertWithOnConflict("conference_session_polls", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    /**
     * Maps a poll model to columns and writes them. The dates go through Utils.toString2, and
     * getByConferenceSessionId reads them back with Utils.toDate2. Returns -1 when the write
     * throws.
     */
    private long updateOrInsert(ConferenceSessionPoll conferenceSessionPoll) {
        long id = -1;
        ContentValues values = new ContentValues();
        // The poll's id, from the server reply or a stored row, becomes the local _id, so later
        // saves update the same row.
        if (conferenceSessionPoll.getId() != null) {
            values.put("_id", conferenceSessionPoll.getId());
        }
        values.put("conference_session_id", conferenceSessionPoll.getConferenceSessionId());
        values.put("rating", conferenceSessionPoll.getRating());

        if (conferenceSessionPoll.getFeedback() != null) {
            values.put("feedback", conferenceSessionPoll.getFeedback());

        } else {
            // An explicit NULL clears feedback stored by an earlier save when the row is updated.
            values.putNull("feedback");
        }
        values.put("created_at",
                Utils.toString2(conferenceSessionPoll.getCreatedAt()));
        values.put("updated_at",
                Utils.toString2(conferenceSessionPoll.getUpdatedAt()));

        try {
            id = updateOrInsert(values);
        } catch (SQLiteException exception) {
            Log.e(TAG_EXCEPTION, "Unable to update/insert conferenceSessionPoll for conference session: " + conferenceSessionPoll.getConferenceSessionId());
        }
        return id;
    }

    /**
     * Returns null when no poll is stored for the session; when several rows match, only the first
     * is used.
     */
    public ConferenceSessionPoll getByConferenceSessionId(Integer conferenceSessionId) {
        ConferenceSessionPoll conferenceSessionPoll = null;
        this.db = getReadableDatabase();
        String whereClause =
                "conference_session_id = " + conferenceSessionId;
        String orderBy = null;
        Cursor c = db.query("conference_session_polls", null, whereClause, null, null, null, orderBy);
        if (c != null && c.moveToFirst()) {
            Integer conferenceSessionPollId = c.getInt(c.getColumnIndex("_id"));
            Integer rating = c.getInt(c.getColumnIndex("rating"));
            String feedback = c.getString(c.getColumnIndex("feedback"));
            String createdAt = c.getString(c.getColumnIndex("created_at"));
            String updatedAt = c.getString(c.getColumnIndex("updated_at"));
            conferenceSessionPoll = new ConferenceSessionPoll(
                    conferenceSessionPollId,
                    conferenceSessionId,
                    rating,
                    feedback,
                    Utils.toDate2(createdAt),
                    Utils.toDate2(updatedAt));
        }
        if (c != null) {
            c.close();
        }
        return conferenceSessionPoll;
    }

    public void save(final Integer conferenceId, final Integer conferenceSessionId,
                     final Integer rating, final String feedback,
                     final ITaskListener listener) {
        // Check if user is signed-in and is registered
        SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
        // Only a signed-in user registered to this conference may submit; otherwise the listener,
        // if any, gets "Not authorized".
        if (signedInUser != null && signedInUser.isRegisteredToEvent(conferenceId)) { // The user is signed in and is registered to the event
            // First check if an entry already exists for the poll
            final ConferenceSessionPoll dbConferenceSessionPoll = getByConferenceSessionId(conferenceSessionId);
            int httpMethod = 0;
            String url = null;

            if (dbConferenceSessionPoll != null) { // The poll response is for an existing poll. So update it
                httpMethod = Request.Method.PUT;
                // The PUT format takes the API version, conference id and stored poll id; the POST
                // format below takes only the first two.
                url = context.getString(R.string.base_url) + String.format(context.getString(R.string.put_conference_session_polls), context.getString(R.string.api_version), String.valueOf(conferenceId), String.valueOf(dbConferenceSessionPoll.getId()));

            } else {
                httpMethod = Request.Method.POST;
                url = context.getString(R.string.base_url) + String.format(context.getString(R.string.post_conference_session_polls), context.getString(R.string.api_version), String.valueOf(conferenceId));
            }
            // Set params
            Map<String, String> params = new HashMap<String, String>();
            params.put("conference_session_id", String.valueOf(conferenceSessionId));
            params.put("rating", String.valueOf(rating));
            // Feedback is left out of the request when it is null.
            if (feedback != null) {
                params.put("feedback", String.valueOf(feedback));
            }

            // Add required header
            Map<String, String> headers = new HashMap<String, String>();
            // The session cookie headers are added first, then Accept asks for a JSON reply.
            headers = MatchApplication.getInstance().addSessionCookie(headers);
            headers.put("Accept", "application/json");

            CustomRequest jsonObjReq = new CustomRequest(
                    httpMethod,
                    url,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            ConferenceSessionPoll conferenceSessionPoll =
                                    gson.fromJson(response.toString(), ConferenceSessionPoll.class);
                            // The session id is set from the request value rather than taken from
                            // the reply.
                            conferenceSessionPoll.setConferenceSessionId(conferenceSessionId);
                            // The listener hears of success only when the local write returns a
                            // positive row id.
                            if (updateOrInsert(conferenceSessionPoll) > 0) {
                                if (listener != null) {
                                    listener.onFinishedListener("Session Poll success");
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or server error nothing is written locally.
                            if (listener != null) {
                                listener.onErrorListener("Unable to POST/PUT to server");
                            }
                        }
                    },
                    Request.Priority.NORMAL,
                    headers);
            // The request is built before the demo check but is only queued outside demo mode.
            RequestQueue queue = MatchApplication.getInstance().getRequestQueue();
            if(conferenceId.equals(context.getResources().getInteger(R.integer.demo_conference_id)) && demoHelper.isDemoModeActive()) {
                // Don't post to server for demo mode
                // Perform local updates
                Date currentTime = new Date();
                ConferenceSessionPoll newEntry = null;
                // A new demo poll has a null id, so updateOrInsert inserts it and SQLite assigns
                // the _id.
                if(dbConferenceSessionPoll == null) {
                    // Make a new entry
                    newEntry =  new ConferenceSessionPoll(null, // To be inserted
                                                    conferenceSessionId,
                                                    rating,
                                                    feedback,
                                                    currentTime, // Create-at
                                                    currentTime  // Updated-at
                    );

                }
                else {
                    // The stored poll is changed in place, keeping its id and creation time, so
                    // the write updates the existing row.
                    dbConferenceSessionPoll.setRating(rating);
                    dbConferenceSessionPoll.setFeedback(feedback);
                    dbConferenceSessionPoll.setUpdatedAt(currentTime);
                    newEntry = dbConferenceSessionPoll;
                }
                if (updateOrInsert(newEntry) > 0) {
                    if (listener != null) {
                        listener.onFinishedListener("Session Poll success");
                    }
                }
            }
            else
                queue.add(jsonObjReq);
        }
         else {
            // With no listener, the unauthorized case is neither logged nor reported.
            if (listener != null) {
                Log.e(TAG_EXCEPTION, "Unable to find signed-in user (or) signed-in user is not registered to conference: " + conferenceId);
                listener.onErrorListener("Not authorized");
            }
        }
    }

    /**
     * Delete a conference session poll
     *
     * @param id Identifier for the conference session poll.
     * @return Returns true if a conference session poll was deleted
     */
    public boolean deleteById(int id) {
        boolean status = false;
        this.db = getWritableDatabase();
        // Returns true only when a row with this _id existed and was removed.
        String whereClause = "_id = " + id;
        int rowsAffected = db.delete("conference_session_polls", whereClause, null);
        if (rowsAffected > 0) {
            status = true;
        }
        return status;
    }

    /**
     * Removes every stored poll for all sessions.
     */
    public void deleteAll() {
        this.db = getWritableDatabase();
        String whereClause = null;
        db.delete("conference_session_polls", whereClause, null);
    }
}
