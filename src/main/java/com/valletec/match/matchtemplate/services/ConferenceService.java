/*
 * Fetches one conference from the server, by URL slug or by numeric id, and passes it to
 * ConferencesSync for saving. onHandleIntent builds the request URL from the intent extras, with
 * conference_url taking precedence over conference_id. It also reads whether the sync should store
 * the synced_at time, then queues one request; with neither extra it logs and stops.
 * ResponseListener parses the single conference, wraps it in a one-element Conferences so the
 * shared sync task can take it, starts that task and broadcasts result 1. publishErrorResults
 * broadcasts the given result with the error's message.
 */
package com.valletec.match.matchtemplate.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Conferences;
import com.valletec.match.matchtemplate.tasks.ConferencesSync;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceService extends BaseIntentService {
    private final static String TAG = "ConferenceService";
    /**
     * Log tag for the missing-URL case.
     */
    private final static String TAG_EXCEPTION = "ConferenceServiceException";

    public final static String NOTIFICATION = "com.valletec.match.services.ConferenceService";

    /**
     * Holds the last conference parsed by ResponseListener.
     */
    private Conference conference;

    // Flag for whether we should use synced_at time or not
    private boolean shouldStoreSyncedAtTime = true;

    public ConferenceService() {
        super("ConferenceService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        init();

        // Default url should be null
        url = null;

        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (intent.hasExtra("conference_url")) {
                String conferenceUrl = extras.getString("conference_url", null);
                // The slug fills the same get_conference pattern that the id branch fills with the
                // id's text.
                url = getString(R.string.base_url) +
                        String.format(getString(R.string.get_conference),
                                getString(R.string.api_version), conferenceUrl);
            } else if(intent.hasExtra("conference_id")) {
                // Used only when conference_url is absent; an extra that is not an int becomes 0.
                Integer conferenceId = extras.getInt("conference_id", 0);
                url = getString(R.string.base_url) +
                        String.format(getString(R.string.get_conference),
                                getString(R.string.api_version), String.valueOf(conferenceId));
            }

            // Should this service store locally the synced_at time
            if (intent.hasExtra("should_store_synced_at_time")) {
                shouldStoreSyncedAtTime = extras.getBoolean("should_store_synced_at_time", true);
            }
        }

        // If url is null, log and return
        if (url == null) {
            // Nothing is queued and nothing is broadcast.
            Log.e(TAG_EXCEPTION, "url cannot be null");
        } else {
            // The seconds value makes the request URL differ from one second to the next.
            url = url + "?d=" + Utils.getSystemTimeInSeconds();
            // Adds the session cookie to the shared header map before it is attached to the
            // request.
            headers = MatchApplication.getInstance().addSessionCookie(headers);

            jsonRequest = new CustomRequest(Request.Method.GET, url, params,
                    new ResponseListener(), new ErrorListener(),
                    Request.Priority.NORMAL, headers);

            // Uses the longer sync timeout with Volley's default retry count and backoff.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    defaultLongSyncTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonRequest.setShouldCache(true);
            queueJsonRequest(jsonRequest);
        }
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    String response = jsonObject.toString();
                    conference = gson.fromJson(response, Conference.class);

                    // A one-element list lets the same Conferences sync path handle a single
                    // conference.
                    ArrayList<Conference> conferenceList = new ArrayList<Conference>(1);
                    conferenceList.add(conference);
                    Conferences conferences = new Conferences();
                    conferences.conferences = conferenceList;

                    // Save the conferences in a background thread
                    new ConferencesSync(getApplicationContext(), shouldStoreSyncedAtTime)
                            .execute(conferences);

                    // We must be done!
                    publishSuccessfulResults(1, jsonObject);
                } catch (Exception e) {
                    // A parsing or sync-start exception is logged, and no broadcast is sent.
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

    @Override
    protected void publishSuccessfulResults(final int result, final JSONObject jsonResponse)
            throws JSONException {

        // Update and broadcast the success results
        Intent broadcastIntent = new Intent(NOTIFICATION);
        // Only the result code is sent; receivers read the saved conference from storage.
        broadcastIntent.putExtra("result", result);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void publishErrorResults(final int result, final VolleyError error) {

        // Update and broadcast the error results
        Intent broadcastIntent = new Intent(NOTIFICATION);
        broadcastIntent.putExtra("result", result);
        broadcastIntent.putExtra("error_message", error.getMessage());
        sendBroadcast(broadcastIntent);
    }
}
