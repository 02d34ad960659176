/*
 * Requests one conference's info items changed since the last recorded sync time, hands the parsed
 * result to InfoSync, and announces the outcome with a global broadcast. onHandleIntent calls init
 * and then builds a single GET request from state inherited from BaseIntentService (res,
 * apiVersion, headers, params, timeout), and queues it. ResponseListener parses the reply with the
 * inherited gson and calls publishSuccessfulResults. publishErrorResults builds the error
 * broadcast; both methods send NOTIFICATION with a "result" extra.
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
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.InfoItems;
import com.valletec.match.matchtemplate.tasks.InfoSync;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoItemsService extends BaseIntentService {

    private static final String TAG = "InfoItemsService";
    private static final String TAG_EXCEPTION = "InfoItemsServiceException";
    /**
     * The broadcast action resolves to "com.valletec.match.services.InfoItemsService"; receivers
     * filter on it to hear both success and error results.
     */
    public static final String NOTIFICATION = "com.valletec.match.services." + TAG;

    /**
     * Kept on the instance and not reset per intent, so a later intent to the same service
     * instance without "conference_id" reuses the previous id.
     */
    private Integer conferenceId;

    public InfoItemsService() {
        super(TAG);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        this.init();

        final Bundle extras = intent.getExtras();

        if( extras != null) {

            if (intent.hasExtra("conference_id")) {

                this.conferenceId = extras.getInt("conference_id");
            }
        }

        // With no id, or an id of 0, nothing is requested and no broadcast is sent.
        if( this.conferenceId != null && this.conferenceId != 0) {

            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper =
                    ResourceSyncTimeDataHelper.getInstance(getBaseContext());

            // update our class variable with the since time
            this.since = resourceSyncTimeDataHelper.getSyncedAtTime(app.getCurrentEventId(),
                    ResourceType.INFO).intValue();

            // The since time is keyed by app.getCurrentEventId() and ResourceType.INFO. With a
            // since value of 1500 the URL ends in "?since=1500", and a single request asks for
            // everything newer, with no paging.
            this.url = getString(R.string.base_url) + String.format(this.res
                            .getString(R.string.get_info_items), this.apiVersion,
                    String.valueOf(this.conferenceId));
            this.url += "?since=" + this.since;

            // add the cookie to headers
            this.headers = MatchApplication.getInstance()
                    .addSessionCookie(this.headers);

            this.jsonRequest = new CustomRequest(Request.Method.GET, this.url, this.params,
                    new ResponseListener(), new InfoItemsService.ErrorListener(),
                    Request.Priority.NORMAL, this.headers);

            // setup the retry policy and cache for the request object
            this.jsonRequest.setRetryPolicy(new DefaultRetryPolicy(this.defaultLongSyncTimeout,
                    1, 1));
            // With caching off, each sync goes to the server.
            this.jsonRequest.setShouldCache(Boolean.FALSE);

            // add the request object to the queue to be executed
            queueJsonRequest(this.jsonRequest);
        }
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {

        Log.d(TAG, "success");

        Intent intent = new Intent(NOTIFICATION);
        // ResponseListener passes 1 as the result; the JSON itself is not added to the broadcast.
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {

        Log.d(TAG_EXCEPTION, "error");

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        // VolleyError.getMessage can return null, in which case the extra holds null.
        intent.putExtra("error_message", error.getMessage());
        sendBroadcast(intent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {

            // if a response was received
            if (response != null) {

                try {

                    // map the json response to a class
                    InfoItems infoItems = gson
                            .fromJson(response.toString(), InfoItems.class);

                    // fire the background process to insert the data into the database
                    InfoSync infoSync = new InfoSync(getApplicationContext());
                    // The success broadcast follows as soon as execute returns, without waiting
                    // for any result from InfoSync.
                    infoSync.execute(infoItems);

                    // broadcast the successful result
                    publishSuccessfulResults(1, response);
                } catch (Exception e) {
                    // A failure while parsing or syncing is only logged, so no broadcast follows;
                    // a null response is likewise dropped without a broadcast.
                    Log.e(TAG, "Failed to process info items", e);
                }
            }
        }
    }
}
