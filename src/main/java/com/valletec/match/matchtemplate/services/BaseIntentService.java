/*
 * Provides the shared setup and result plumbing for the app's background sync services. Each
 * subclass calls init at the start of onHandleIntent to get fresh params and headers maps, the
 * application-wide Volley queue, a Gson instance and paging limits read from resources. It then
 * queues CustomRequests through queueJsonRequest. The inner listener classes route Volley
 * callbacks into the subclass's publishSuccessfulResults and publishErrorResults, using 1 for
 * success and -1 for failure.
 */
package com.valletec.match.matchtemplate.services;

import android.app.IntentService;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseIntentService extends IntentService {

    private final static String TAG = "BaseIntentService";

    protected MatchApplication app = MatchApplication.getInstance();
    protected RequestQueue requestQueue;
    protected GsonBuilder builder = null;
    protected Gson gson = null;
    protected boolean isDone = false;
    protected Map<String, String> params;
    protected Map<String, String> headers;

    protected long since;
    protected int perPage;
    protected int totalEntries;
    protected int currentPage;
    protected int totalPages;
    protected int defaultPerPage;
    protected String url;
    protected CustomRequest jsonRequest;
    protected int pageLimit = 1000;
    protected int companyPageLimit;
    protected int peoplePageLimit;
    protected int registrationsPageLimit;
    protected int conferenceSessionLimit;
    protected int messageThreadLimit;
    protected int feedItemLimit;
    protected int mapsLimit;
    protected int sponsorshipTierLimit = 50;
    protected int defaultLongSyncTimeout;
    protected String apiVersion;
    protected String conferenceId;

    protected Resources res;

    public BaseIntentService(String name) {
        super(name);
    }

    /**
     * Runs per intent, so params and headers start empty for every request. Most limits come from
     * integer resources. messageThreadLimit, feedItemLimit and mapsLimit are fixed here, while
     * pageLimit and sponsorshipTierLimit keep their field defaults.
     */
    protected void init() {
        params = new HashMap<String, String>();
        headers = new HashMap<String, String>();
        requestQueue = MatchApplication.getInstance().getRequestQueue();
        res = getResources();
        apiVersion = res.getString(R.string.api_version);
        defaultPerPage = res.getInteger(R.integer.default_per_page);
        defaultLongSyncTimeout = res.getInteger(R.integer.default_long_sync_timeout);
        builder = new GsonBuilder();
        gson = builder.create();
        peoplePageLimit = res.getInteger(R.integer.people_page_limit);
        registrationsPageLimit = res.getInteger(R.integer.registration_page_limit);
        companyPageLimit = res.getInteger(R.integer.company_page_limit);
        conferenceSessionLimit = res.getInteger(R.integer.conference_session_page_limit);
        messageThreadLimit = 1000;
        feedItemLimit = 500;
        mapsLimit = 10;
    }

    /**
     * Adds to the queue obtained in init, so init must have run first or requestQueue is still
     * null.
     */
    protected void queueJsonRequest(CustomRequest request) {
        headers.put("Accept", "application/json");
        Log.d(TAG, "Queueing URL:" + request.getUrl());
        requestQueue.add(request);
    }

    protected void queueImageDownloadRequest(ImageRequest request) {
        requestQueue.add(request);
    }

    protected String intToString(int integer) {
        return new Integer(integer).toString();
    }

    /**
     * Subclasses report outcomes here. With the listeners below, result is 1 for success and -1
     * for an error.
     */
    abstract protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException;

    abstract protected void publishErrorResults(int result, VolleyError volleyError);

    protected class ErrorListener implements Response.ErrorListener {
        public ErrorListener() {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failure inside publishErrorResults is logged and swallowed so it does not escape
            // the Volley callback.
            try {
                publishErrorResults(-1, error);
            } catch (Exception e) {
                Log.e(TAG, e.getStackTrace().toString());
            }
        }
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {
        public ResponseListener() {
        }

        @Override
        public void onResponse(JSONObject response) {
            // A null response reports nothing at all. Otherwise the subclass gets result 1 with
            // the response, and any exception it throws is only logged.
            if (response != null) {
                try {
                    publishSuccessfulResults(1, response);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

    protected class ImageResponseListener implements Response.Listener<Bitmap> {
        public ImageResponseListener() {
        }

        @Override
        public void onResponse(Bitmap response) {
            if (response != null) {
                try {
                    // The bitmap itself is not passed on; the subclass sees only result 1 with a
                    // null JSON object.
                    publishSuccessfulResults(1, null);

                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }
}
