/*
 * Fetches the session polls of one conference from the Match API and hands the parsed result to a
 * sync task for the local database. onHandleIntent builds a single GET request from the
 * conference_id extra and queues it. ResponseListener parses the reply with gson into
 * ConferenceSessionPolls and runs ConferenceSessionPollsSync on it. Listeners of the NOTIFICATION
 * action then get a result extra: 1 after a handled response, or -1 when parsing or syncing throws
 * inside the listener, with an error_message added by publishErrorResults.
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
import com.valletec.match.matchtemplate.models.ConferenceSessionPolls;
import com.valletec.match.matchtemplate.tasks.ConferenceSessionPollsSync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: ConferenceSessionPollsService
 * Function: Background service that calls the Match API to retrieve a list of Session Polls for and Event, parses the JSON into
 * Models and calls Sync Tasks to persist data to the local database
 */

public class ConferenceSessionPollsService extends BaseIntentService {
    /**
     * Broadcast action sent by publishSuccessfulResults and publishErrorResults; receivers
     * register for it to learn when the fetch ends.
     */
    public static final String NOTIFICATION = "com.valletec.match.services.ConferenceSessionPollsService";
    /**
     * Log tag, also passed to the base class constructor.
     */
    private static final String TAG = "ConferenceSessionPollsService";
    private static final String TAG_EXCEPTION = "ConferenceSessionPollsServiceException";
    private ConferenceSessionPolls conferenceSessionPolls;
    /**
     * Set from the conference_id extra; the request is sent only when it is nonzero.
     */
    private Integer conferenceId;

    public ConferenceSessionPollsService() {
        super(TAG);
    }

    /**
     * Delegates to the base class setup; onHandleIntent calls it before touching any inherited
     * request fields.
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
            // The get_conference_session_polls pattern is filled with apiVersion and the id as
            // text, then appended to base_url; no paging parameters are added, so one request is
            // made per intent.
            url = getString(R.string.base_url) +
                    String.format(res.getString(R.string.get_conference_session_polls), apiVersion, String
                            .valueOf(conferenceId));
            headers = MatchApplication.getInstance().addSessionCookie(headers);

            jsonRequest = new CustomRequest(Request.Method.GET, url, params,
                    new ResponseListener(),
                    new ErrorListener(),
                    Request.Priority.NORMAL, this.headers);
            // Uses the long sync timeout with Volley's default retry count and backoff multiplier,
            // and turns caching off so each intent reaches the server rather than a cached reply.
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
            // A null response is dropped without any broadcast.
            if (response != null) {
                try {
                    String responseString = response.toString();
                    conferenceSessionPolls = gson.fromJson(responseString, ConferenceSessionPolls.class);
                    ConferenceSessionPollsSync conferenceSessionPollsSync = new ConferenceSessionPollsSync(getBaseContext());

                    //Pass in data to be persisted
                    conferenceSessionPollsSync.execute(conferenceSessionPolls);

                    // Success with result 1 is reported once the sync task has been started with
                    // execute; a parse exception before this point skips it and lands in the
                    // catch.
                    publishSuccessfulResults(1, response);
                } catch (Exception e) {
                    // A parsing or sync failure is logged and reported through an error broadcast.
                    Log.e(TAG, String.valueOf(e.getLocalizedMessage()), e);
                    publishErrorResults(-1, new VolleyError(e));
                }
            }
        }
    }
}
