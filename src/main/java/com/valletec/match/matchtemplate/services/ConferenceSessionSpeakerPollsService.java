/*
 * Fetches the speaker polls of one conference from the Match API, parses them with gson into
 * ConferenceSessionSpeakerPolls and passes them to ConferenceSessionSpeakerPollsSync for the local
 * database. onHandleIntent queues a single uncached GET request built from the conference_id
 * extra, and ResponseListener handles the reply. A handled response is announced by a broadcast
 * under NOTIFICATION with result 1, while errors reported through publishErrorResults also carry
 * an error_message extra.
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
import com.valletec.match.matchtemplate.models.ConferenceSessionSpeakerPolls;
import com.valletec.match.matchtemplate.tasks.ConferenceSessionSpeakerPollsSync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: ConferenceSessionSpeakerPollsService
 * Function: Background service that calls the Match API to retrieve a list of Speaker Polls for an Event, parses the JSON into
 * Models and calls Sync Tasks to persist data to the local database
 */

public class ConferenceSessionSpeakerPollsService extends BaseIntentService {
    /**
     * Action string that listeners register for to hear the outcome of this fetch.
     */
    public static final String NOTIFICATION = "com.valletec.match.services.ConferenceSessionSpeakerPollsService";
    private static final String TAG_EXCEPTION = "ConferenceSessionSpeakerPollsServiceException";
    private static final String TAG = "ConferenceSessionSpeakerPollsService";
    private ConferenceSessionSpeakerPolls conferenceSessionSpeakerPolls;
    /**
     * Read from the conference_id extra; zero means no request is queued.
     */
    private Integer conferenceId;

    public ConferenceSessionSpeakerPollsService() {
        super(TAG);
    }

    /**
     * Delegates to the base setup; it is called first in onHandleIntent, before any inherited
     * request fields are used.
     */
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();
        Bundle bundle = intent.getExtras();

        if (bundle != null && intent.hasExtra("conference_id")) {
            conferenceId = bundle.getInt("conference_id");
        }

        if (conferenceId != 0) {
            // The speaker polls path pattern takes apiVersion and the conference id; the call is
            // not paged, so one request covers the intent.
            url = getString(R.string.base_url) +
                    String.format(res.getString(R.string.get_conference_session_speaker_polls), apiVersion, String.valueOf(conferenceId));
            headers = MatchApplication.getInstance().addSessionCookie(headers);

            jsonRequest = new CustomRequest(Request.Method.GET, url, params,
                    new ResponseListener(),
                    new ErrorListener(),
                    Request.Priority.NORMAL, this.headers);
            // Long sync timeout with Volley's default retries and backoff; caching is disabled so
            // a repeat intent fetches fresh data.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonRequest.setShouldCache(false);
            queueJsonRequest(jsonRequest);
        }
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {
        Log.d(TAG, "success");

        Intent localIntent = new Intent(NOTIFICATION);
        localIntent.putExtra("result", result);
        sendBroadcast(localIntent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {
        Log.d(TAG_EXCEPTION, "error");
        Intent localIntent = new Intent(NOTIFICATION);
        localIntent.putExtra("result", result);
        localIntent.putExtra("error_message", error.getMessage());
        sendBroadcast(localIntent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {
        public void onResponse(JSONObject response) {
            // A null response is ignored and nothing is broadcast.
            if (response != null) {
                try {
                    String responseString = response.toString();
                    conferenceSessionSpeakerPolls = gson.fromJson(responseString, ConferenceSessionSpeakerPolls.class);
                    ConferenceSessionSpeakerPollsSync conferenceSessionSpeakerPollsSync = new ConferenceSessionSpeakerPollsSync(getBaseContext());
                    //Pass in data to be persisted
                    conferenceSessionSpeakerPollsSync.execute(conferenceSessionSpeakerPolls);
                    // Success is published right after the sync task is started with execute.
                    publishSuccessfulResults(1, response);
                } catch (Exception e) {
                    // A parse or sync failure is only logged here; no error broadcast is sent, so
                    // receivers of NOTIFICATION get no result for this intent.
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }
}
