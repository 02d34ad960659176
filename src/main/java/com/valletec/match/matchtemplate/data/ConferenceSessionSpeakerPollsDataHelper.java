/*
 * Stores per-speaker session ratings and feedback in the local SQLite table
 * conference_session_speaker_polls and syncs them with a server. save checks that the signed-in
 * user is registered for the event, then calls get to choose between PUT and POST. On a successful
 * response it parses the JSON with Gson and writes it through the private updateOrInsert, which
 * builds ContentValues for the public overload. In demo mode for the demo conference, the request
 * is built but never queued, and the poll is written locally instead. One shared instance comes
 * from getInstance, and each database method reassigns the inherited db field before using it.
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
import com.valletec.match.matchtemplate.models.ConferenceSessionSpeakerPoll;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConferenceSessionSpeakerPollsDataHelper extends DataHelper {
    private static final String TAG = ConferenceSessionSpeakerPollsDataHelper.class.getSimpleName();
    private static final String TAG_EXCEPTION = TAG + "Exception";

    /**
     * Lazily created shared instance; it holds the application context rather than a caller's
     * context.
     */
    private static ConferenceSessionSpeakerPollsDataHelper instance = null;

    private Gson gson;
    private DemoHelper demoHelper;

    /**
     * Private so callers must go through getInstance and share one Gson and DemoHelper.
     */
    private ConferenceSessionSpeakerPollsDataHelper(Context c) {
        super(c);
        gson = new Gson();
        demoHelper = DemoHelper.getInstance(c);
    }

    /**
     * Synchronized so concurrent first calls cannot each construct an instance and overwrite one
     * another.
     */
    public static synchronized ConferenceSessionSpeakerPollsDataHelper getInstance(
            Context c) {
        if (instance == null) {
            instance = new ConferenceSessionSpeakerPollsDataHelper(c.getApplicationContext());
        }
        return instance;
    }

    /**
     * Tries an UPDATE by _id first and, if no row changed, falls back to an insert. For example,
     * values with _id 7 and no stored row 7 update zero rows, so the insert creates row 7 and
     * returns 7. Without _id, SQLite picks the id. The insert returns -1 if it fails.
     */
    public long updateOrInsert(ContentValues values) throws SQLiteException {
        Integer id = values.getAsInteger("_id");
        long newId = -1;
        db = getWritableDatabase();
        if (id != null) {
            int numRows = db.update(
                    "conference_session_speaker_polls",
                    values,
                    "_id = ?",
                    new String[]{ Integer.toString(id) });
            // Zero rows means no stored row had that id, so control falls through to the insert.
            if (numRows > 0) {
                newId = id;
                return newId;
            }
        }
        // CONFLICT_REPLACE makes an insert that clashes with a unique constraint replace the
        // existing row instead of failing.
        newId = db.insertWithOnConflict(
                "conference_session_speaker_polls",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return newId;
    }

    /**
     * Maps the model onto column values and stores them. A caught SQLiteException leaves the
     * result at -1, which is why callers test for a result greater than 0.
     */
    private long updateOrInsert(ConferenceSessionSpeakerPoll conferenceSessionSpeakerPoll) {
        ContentValues values = new ContentValues();
        // _id is left out when null so the insert path lets SQLite assign one.
        if (conferenceSessionSpeakerPoll.getId() != null) {
            values.put("_id", conferenceSessionSpeakerPoll.getId());
        }
        values.put("conference_session_id", conferenceSessionSpeakerPoll.getConferenceSessionId());
        values.put("speaker_id", conferenceSessionSpeakerPoll.getSpeakerId());
        values.put("rating", conferenceSessionSpeakerPoll.getRating());
        if (conferenceSessionSpeakerPoll.getFeedback() != null) {
            values.put("feedback", conferenceSessionSpeakerPoll.getFeedback());
        } else {
            // Feedback is set to NULL explicitly, so an update clears old feedback text instead of
            // leaving the previous value in the row.
            values.putNull("feedback");
        }
        // Dates are written with Utils.toString2, the counterpart of the Utils.toDate2 calls in
        // get and getByConferenceSessionId.
        values.put("created_at", Utils.toString2(conferenceSessionSpeakerPoll.getCreatedAt()));
        values.put("updated_at", Utils.toString2(conferenceSessionSpeakerPoll.getUpdatedAt()));

        long id = -1;
        try {
            id = updateOrInsert(values);
        } catch (SQLiteException e) {
            Log.e(TAG_EXCEPTION, "Unable to update/insert conferenceSessionSpeakerPoll for " +
                            "conference session: " + conferenceSessionSpeakerPoll.getConferenceSessionId() +
                            " | speakerId: " + conferenceSessionSpeakerPoll.getSpeakerId()
            );
        }
        return id;
    }

    /**
     * Returns the poll matching both the session and the speaker, or null if no row matches.
     */
    public ConferenceSessionSpeakerPoll get(Integer conferenceSessionId, Integer speakerId) {
        db = getReadableDatabase();
        String whereClause = "conference_session_id = " +  conferenceSessionId
                + " AND speaker_id = " + speakerId;
        Cursor cursor =  db.query("conference_session_speaker_polls",
                null,
                whereClause,
                null,
                null,
                null,
                null);
        ConferenceSessionSpeakerPoll conferenceSessionSpeakerPoll = null;
        // moveToFirst is false for an empty result, which leaves the poll null. If several rows
        // match, only the first is used.
        if (cursor != null && cursor.moveToFirst()) {
            Integer cssPollId = cursor.getInt(cursor.getColumnIndex("_id"));
            Integer rating = cursor.getInt(cursor.getColumnIndex("rating"));
            String feedback = cursor.getString(cursor.getColumnIndex("feedback"));
            String createdAt = cursor.getString(cursor.getColumnIndex("created_at"));
            String updatedAt = cursor.getString(cursor.getColumnIndex("updated_at"));
            // The session and speaker ids come from the arguments rather than the cursor, because
            // the where clause already fixes them.
            conferenceSessionSpeakerPoll = new ConferenceSessionSpeakerPoll(
                    cssPollId,
                    conferenceSessionId,
                    speakerId,
                    rating,
                    feedback,
                    Utils.toDate2(createdAt),
                    Utils.toDate2(updatedAt)
            );
        }
        if (cursor != null) {
            cursor.close();
        }
        return conferenceSessionSpeakerPoll;
    }
    /**
     * Returns every poll for one session, or an empty list when there are none. The result is null
     * only if the query returned no cursor.
     */
    public List<ConferenceSessionSpeakerPoll> getByConferenceSessionId(Integer conferenceSessionId) {
        db = getReadableDatabase();
        String whereClause = "conference_session_id = " +  conferenceSessionId;
        Cursor cursor =  db.query("conference_session_speaker_polls",
                null,
                whereClause,
                null,
                null,
                null,
                null);
        List<ConferenceSessionSpeakerPoll> conferenceSessionSpeakerPolls = null;
        if (cursor != null) {
            // Sizes the list to the row count up front.
            conferenceSessionSpeakerPolls = new ArrayList<>(cursor.getCount());
            // A new cursor starts before the first row, so moveToNext visits each row exactly
            // once.
            while (cursor.moveToNext()) {
                Integer cssPollId = cursor.getInt(cursor.getColumnIndex("_id"));
                Integer speakerId = cursor.getInt(cursor.getColumnIndex("speaker_id"));
                Integer rating = cursor.getInt(cursor.getColumnIndex("rating"));
                String feedback = cursor.getString(cursor.getColumnIndex("feedback"));
                String createdAt = cursor.getString(cursor.getColumnIndex("created_at"));
                String updatedAt = cursor.getString(cursor.getColumnIndex("updated_at"));
                ConferenceSessionSpeakerPoll conferenceSessionSpeakerPoll = new ConferenceSessionSpeakerPoll(
                        cssPollId,
                        conferenceSessionId,
                        speakerId,
                        rating,
                        feedback,
                        Utils.toDate2(createdAt),
                        Utils.toDate2(updatedAt)
                );
                conferenceSessionSpeakerPolls.add(conferenceSessionSpeakerPoll);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return conferenceSessionSpeakerPolls;
    }

    /**
     * Sends a poll to the server, or stores it locally in demo mode, and reports the outcome
     * through the listener. If the signed-in check fails, nothing is sent.
     */
    public void save(final Integer conferenceId,
                     final Integer conferenceSessionId,
                     final Integer speakerId,
                     final Integer rating,
                     final String feedback,
                     final ITaskListener listener) {
        SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
        // The error is logged and reported only when a listener is given. Otherwise the call
        // returns silently.
        if (signedInUser == null || !signedInUser.isRegisteredToEvent(conferenceId)) {
            if (listener != null) {
                Log.e(TAG_EXCEPTION, "Unable to find signed-in user (or) signed-in user is not " +
                        "registered to conference: " + conferenceId);
                listener.onErrorListener("Not authorized");
            }
            return;
        }

        // An existing local row means the server already has this poll, so its id selects PUT to
        // that poll. Otherwise the poll is POSTed as new.
        ConferenceSessionSpeakerPoll conferenceSessionSpeakerPoll =
                get(conferenceSessionId, speakerId);

        String url;
        int method;
        if (conferenceSessionSpeakerPoll != null) {
            // The PUT URL is formatted with the API version, the conference id and the poll id,
            // then appended to the base URL.
            method = Request.Method.PUT;
            url = context.getString(R.string.base_url) +
                    String.format(context.getString(R.string.put_conference_session_speaker_polls),
                            context.getString(R.string.api_version),
                            String.valueOf(conferenceId),
                            String.valueOf(conferenceSessionSpeakerPoll.getId()));
        } else {
            method = Request.Method.POST;
            url = context.getString(R.string.base_url) +
                    String.format(context.getString(R.string.post_conference_session_speaker_polls),
                            context.getString(R.string.api_version),
                            String.valueOf(conferenceId));
        }
        // Parameters are sent as strings. Feedback is skipped when null, so String.valueOf never
        // turns it into the text "null".
        Map<String, String> params = new HashMap<>();
        params.put("conference_session_id", String.valueOf(conferenceSessionId));
        params.put("speaker_id", String.valueOf(speakerId));
        params.put("rating", String.valueOf(rating));
        if (feedback != null) {
            params.put("feedback", String.valueOf(feedback));
        }

        Map<String, String> headers = new HashMap<>();
        // Reassigned because addSessionCookie returns the map that is used; the Accept header is
        // then added to that map.
        headers = MatchApplication.getInstance().addSessionCookie(headers);
        headers.put("Accept", "application/json");

        CustomRequest request = new CustomRequest(
                method,
                url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response is parsed into a poll, and its session and speaker ids are
                        // overwritten with the requested ones, so the local row is keyed to this
                        // session and speaker. The listener hears success only if the local write
                        // returns a positive id. A failed local write triggers no callback.
                        ConferenceSessionSpeakerPoll conferenceSessionSpeakerPoll =
                                gson.fromJson(response.toString(), ConferenceSessionSpeakerPoll.class);
                        conferenceSessionSpeakerPoll.setConferenceSessionId(conferenceSessionId);
                        conferenceSessionSpeakerPoll.setSpeakerId(speakerId);
                        if (updateOrInsert(conferenceSessionSpeakerPoll) > 0) {
                            if (listener != null) {
                                listener.onFinishedListener("Session Speaker Poll success");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            // Any Volley error, such as a network failure or an error status,
                            // gives the listener this one message.
                            listener.onErrorListener("Unable to POST/PUT to server");
                        }
                    }
                },
                Request.Priority.NORMAL,
                headers
        );
        // The request above is built in both branches, but only the non-demo branch queues it.
        RequestQueue requestQueue = MatchApplication.getInstance().getRequestQueue();

        // In demo mode the poll is stored locally instead of being sent to the server
        if (conferenceId == context.getResources().getInteger(R.integer.demo_conference_id) &&
                demoHelper.isDemoModeActive()) {
            // One timestamp serves as both created and updated time for a new poll, and as the
            // updated time for an existing one.
            Date date = new Date();
            // A new poll has a null id so updateOrInsert inserts it. An existing poll keeps its id
            // and takes the update path.
            if (conferenceSessionSpeakerPoll == null) {
                conferenceSessionSpeakerPoll =
                        new ConferenceSessionSpeakerPoll(null, conferenceSessionId,
                                speakerId, rating, feedback, date, date);
            } else {
                conferenceSessionSpeakerPoll.setRating(rating);
                conferenceSessionSpeakerPoll.setFeedback(feedback);
                conferenceSessionSpeakerPoll.setUpdatedAt(date);
            }

            if (updateOrInsert(conferenceSessionSpeakerPoll) > 0) {
                if (listener != null) {
                    listener.onFinishedListener("Session Speaker Poll success");
                }
            }
        } else {
            // Queued for asynchronous sending; the outcome arrives through the response or error
            // listener.
            requestQueue.add(request);
        }
    }

    /**
     * Returns true only if a row with this id existed and was removed.
     */
    public boolean deleteById(int id) {
        db = getWritableDatabase();
        String whereClause = "_id" +
                " = " + id;
        int numRows = db.delete(
                "conference_session_speaker_polls",
                whereClause,
                null);
        return numRows > 0;
    }

    /**
     * Empties the local table only; nothing is sent to the server.
     */
    public void deleteAll() {
        db = getWritableDatabase();
        db.delete("conference_session_speaker_polls", null, null);
    }
}
