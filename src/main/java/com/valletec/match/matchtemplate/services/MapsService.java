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
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Maps;
import com.valletec.match.matchtemplate.tasks.MapsSync;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsService extends BaseIntentService {

    private static final String TAG = "MapsService";
    public static final String NOTIFICATION = "com.valletec.match.services." + TAG;

    // default page when none is given
    private static final int FIRST_PAGE = 1;

    private Maps maps;
    private Integer conferenceId;
    /**
     * conferenceId and conferenceUrl are kept across intents handled by the same instance. An
     * intent without conference_id may reuse earlier values.
     */
    private String conferenceUrl;
    private ConferencesDataHelper conferencesDataHelper;

    public MapsService() {
        super(TAG);
    }

    @Override
    protected void init() {

        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        this.init();

        // access the current page value from the extras
        int page = intent.getIntExtra("page", FIRST_PAGE);

        // access the per page value from the extras
        this.perPage = intent.getIntExtra("per_page", this.defaultPerPage);

        final Bundle extras = intent.getExtras();

        if( extras != null) {

            if (intent.hasExtra("conference_id")) {

                this.conferenceId = extras.getInt("conference_id");
                this.conferencesDataHelper = ConferencesDataHelper.getInstance(this);

                // The stored conference supplies the url segment used in the request path in place
                // of the numeric id.
                Conference conference = this.conferencesDataHelper.getConference(
                        this.conferenceId);

                this.conferenceUrl = conference.url;
            }
        }

        // A request is sent only for a non-zero id whose stored conference has a non-empty url.
        // Otherwise nothing is requested or broadcast.
        if (this.conferenceId != null && this.conferenceId != 0 && this.conferenceUrl != null &&
                this.conferenceUrl.length() != 0) {

            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper =
                    ResourceSyncTimeDataHelper.getInstance(getBaseContext());

            // update our class variable with the since time
            this.since = resourceSyncTimeDataHelper.getSyncedAtTime(this.conferenceId,
                    ResourceType.MAPS).intValue();

            // The first format fills only the path. The placeholders appended after it stay
            // literal for the second format below. The formatted path therefore must not contain a
            // % sign.
            this.url = getString(R.string.base_url) + String.format(this.res
                    .getString(R.string.get_maps), this.apiVersion,
                    this.conferenceUrl) + "?page=%1$s&per_page=%2$s&since=%3$s";

            // With page 1, perPage 50 and since 0 this yields ?page=1&per_page=50&since=0.
            String newUrl = String.format(this.url, page, this.perPage, this.since);

            // add the cookie to headers
            this.headers = MatchApplication.getInstance().addSessionCookie(this.headers);

            this.jsonRequest = new CustomRequest(Request.Method.GET, newUrl, this.params,
                    new ResponseListener(), new ErrorListener(),
                    Request.Priority.NORMAL, this.headers);

            // setup the retry policy and cache for the request object
            this.jsonRequest.setRetryPolicy(new DefaultRetryPolicy(this.defaultLongSyncTimeout,
                    1, 1));
            this.jsonRequest.setShouldCache(Boolean.FALSE);

            // add the request object to the queue to be executed
            this.queueJsonRequest(this.jsonRequest);

            // Logged after queueing. The logged url includes page, per_page and since.
            Log.i(TAG, newUrl);
        }
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {

        Log.d(TAG, "success");

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {

        Log.d(TAG, "error");

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("error_message", error.getMessage());
        sendBroadcast(intent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {

        private final Integer requestConferenceId = conferenceId;

        @Override
        public void onResponse(JSONObject response) {

            try {

                if (response != null) {

                    // convert the response to a string
                    String jsonResponse = response.toString();

                    // map the json to a class
                    maps = gson.fromJson(jsonResponse, Maps.class);

                    // set the current page and total pages to one since they don't exist
                    // in the payload response
                    currentPage = 1;
                    // With both set to 1 the first condition always holds. Exactly one request is
                    // made, isDone is set and its response is broadcast. The else branch never
                    // runs, and mapsLimit and per_page have no effect on paging.
                    totalPages = 1;

                    // store the results in the database in the background
                    MapsSync mapsSync = new MapsSync(getBaseContext(), requestConferenceId);
                    // MapsSync receives conferenceId as the field held it when this listener
                    // was created for the request, not when the response arrives.
                    mapsSync.execute(maps);

                    // exit the service if all data is returned from single request
                    // or the page limit is reached
                    if ((currentPage == totalPages) || ((mapsLimit > 0)
                            && currentPage == mapsLimit)) {

                        // set the return code to set isDone
                        isDone = true;

                        // all pages are received, get out by doing nothing...
                    }
                    // not all pages are received
                    else {

                        if (currentPage < totalPages) {

                            int nextPage = (currentPage + 1);

                            Log.d(TAG, "Next Page: " + nextPage);
                            Log.d(TAG, "Per Page: " + perPage);

                            String newUrl = String.format(url, nextPage, perPage, since);

                            Log.d(TAG, "Total Entries: " + totalEntries);
                            Log.d(TAG, "Total Pages: " + totalPages);

                            // create a new request for the next page
                            jsonRequest = new CustomRequest(Request.Method.GET, newUrl, params,
                                    new ResponseListener(),
                                    new ErrorListener(), Request.Priority.NORMAL, headers);

                            // setup the retry policy and cache for the request object
                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout,
                                    1, 1));
                            jsonRequest.setShouldCache(true);

                            // add the request object to the queue to be executed
                            queueJsonRequest(jsonRequest);

                            Log.i(TAG, newUrl);
                        }
                    }

                    // we are finished, return the results from this page
                    if (isDone) {

                        // Reached only after parsing and starting MapsSync. An exception before
                        // this point is only logged, and nothing is broadcast.
                        publishSuccessfulResults(1, response);
                    }
                }
            } catch (Exception e) {

                Log.e(TAG, "Failed to handle maps response", e);
            }
        }
    }
}
