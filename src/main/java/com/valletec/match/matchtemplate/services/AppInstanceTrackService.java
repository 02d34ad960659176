/*
 * Registers this device's app instance with the server for one or more conferences by sending a
 * single POST. The conference ids come from the intent, either a single conference_id or a
 * conference_ids list; when no ids are available, only an error is logged. The query string
 * carries the joined ids, the Android device id, the package name and the platform name.
 */
package com.valletec.match.matchtemplate.services;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInstanceTrackService extends BaseIntentService {
    public static final String NOTIFICATION = "com.valletec.match.matchtemplate.services.AppInstanceTrackService";

    public static final String TAG = "AppInstanceTrackService";
    public static final String TAG_EXCEPTION = "AppInstanceTrackServiceException";

    private ArrayList<Integer> conferenceIds;

    public AppInstanceTrackService() {
        super("AppInstanceTrackService");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // init must run first because it loads res, apiVersion and requestQueue, which are used
        // below.
        init();

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // A single conference_id takes priority over conference_ids when both extras are
            // present.
            if (intent.hasExtra("conference_id")) {
                Integer conferenceId = extras.getInt("conference_id");
                conferenceIds = new ArrayList<>(1);
                conferenceIds.add(conferenceId);
            } else if (intent.hasExtra("conference_ids")) {
                conferenceIds = extras.getIntegerArrayList("conference_ids");
            }
        }

        if (conferenceIds == null || conferenceIds.size() == 0) {
            Log.e(TAG_EXCEPTION, "conferenceIds not available. So not tracking app instances.");
        } else {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // Formatting happens in two stages. This format puts apiVersion into the path, and the
            // appended template's four positional slots are filled on the next line.
            url = getString(R.string.base_url) + String.format(res.getString(R.string.post_app_instances), apiVersion) + "?conference_id=%1$s&device_id=%2$s&app_id=%3$s&platform=%4$s";
            // Ids are comma-joined, so ids 3 and 7 give conference_id=3,7 in the query.
            url = String.format(url, StringUtils.join(conferenceIds, ","), deviceId, getPackageName(), "android");

            // Only an Accept header is sent; unlike the other services, no session cookie is
            // added.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");

            CustomRequest customRequest = new CustomRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }, Request.Priority.NORMAL, headers);

            requestQueue.add(customRequest);
        }
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject response) throws JSONException {

    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {

    }
}
