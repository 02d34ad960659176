/*
 * Fetches a conference's custom title sets from the server and hands them to a sync task.
 * onHandleIntent reads the conference id from the intent, builds a GET URL and queues a request
 * using the headers, params and helpers inherited from BaseIntentService. The server's JSON reply
 * reaches ResponseListener, which maps it with Gson to a CustomTitleSets model and starts
 * CustomTitleSetsSync with it. A success broadcast on NOTIFICATION follows, carrying result 1.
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
import com.valletec.match.matchtemplate.models.CustomTitleSets;
import com.valletec.match.matchtemplate.tasks.CustomTitleSetsSync;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class CustomTitleSetsService extends BaseIntentService {
    private static final String TAG = "CustomTitleSetsService";
    private static final String TAG_EXCEPTION = "CustomTitleSetsServiceException";
    public static final String NOTIFICATION = "com.valletec.match.services.CustomTitleSetsService";

    /**
     * Kept across intents handled by this service instance, so an intent without "conference_id"
     * reuses the previous value.
     */
    private Integer conferenceId;

    public CustomTitleSetsService() {
        super("CustomTitleSetsService");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();

        Bundle extras = intent.getExtras();
        if(extras != null) {
            if(intent.hasExtra("conference_id")) {
                conferenceId = extras.getInt("conference_id");
            }
        }

        // The "since" query value comes from Utils.getSystemTimeInSeconds() at the moment the
        // request is built, not from a stored sync time.
        url = getString(R.string.base_url) +
              String.format(res.getString(R.string.get_custom_title_sets), apiVersion, conferenceId) +
              "?since=" + Utils.getSystemTimeInSeconds();

        headers = MatchApplication.getInstance().addSessionCookie(headers);
        jsonRequest = new CustomRequest(Request.Method.GET, url, params, new CustomTitleSetsService.ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
        // Volley's DefaultRetryPolicy here allows one retry, using the long sync timeout from the
        // base class.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, 1, 1f));
        jsonRequest.setShouldCache(false);

        this.queueJsonRequest(jsonRequest);
    }

    @Override
    protected void publishSuccessfulResults(int resultCode, JSONObject data) throws JSONException {
        Log.d(TAG, "success");
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", resultCode);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int resultCode, VolleyError error) {
        Log.d(TAG_EXCEPTION, "error");
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", resultCode);
        // getMessage() can be null for some Volley errors, in which case the extra is null.
        intent.putExtra("error_message", error.getMessage());
        sendBroadcast(intent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response != null) {
                    String data_json_string = response.toString();
                    // Gson maps the whole response object, so the model must match the top-level
                    // JSON shape.
                    CustomTitleSets customTitleSets = gson.fromJson(data_json_string, CustomTitleSets.class);

                    CustomTitleSetsSync customTitleSetsSync = new CustomTitleSetsSync(getApplicationContext());
                    customTitleSetsSync.execute(customTitleSets);

                    // Sent right after execute() is called, without waiting for the sync task's
                    // outcome; a null response sends no broadcast at all.
                    publishSuccessfulResults(1, response);
                }
            }
            catch(Exception e) {
                // A parse or sync failure is only printed, and no error broadcast is sent.
                e.printStackTrace();
            }
        }
    }
}
