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
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.ConferenceSessions;
import com.valletec.match.matchtemplate.tasks.ConferenceSessionSync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: ConferenceSessionService
 * Function: Background service that calls the Match API to get a select Event's Sessions (Schedule), parses the JSON into ConferenceSessions Model
 * instance and calls Sync Task to persist data to the local database
 */

public class ConferenceSessionService extends BaseIntentService {
    public static final String NOTIFICATION = "com.valletec.match.services.ConferenceSessionService";
    private static final String TAG = "ConferenceSessionService";
    /**
     * Page requested when the caller passes no page extra.
     */
    private static final int FIRST_PAGE = 1;
    private ConferenceSessions conferenceSessions;
    private Integer conferenceId;
    private String conferenceUrl;
    private ConferencesDataHelper conferencesDataHelper;

    public ConferenceSessionService() {
        super(TAG);
    }

    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent inputIntent) {
        init();
        //Get page number passed by caller from the Intent extras, default: 1
        Bundle bundle;
        int currentPage = inputIntent.getIntExtra("page", FIRST_PAGE);

        //Set per page value passed by sync manager - otherwise use default
        perPage = inputIntent.getIntExtra("per_page", defaultPerPage);

        bundle = inputIntent.getExtras();

        // The sessions path is built from the conference's stored url, not its id, so the
        // conference must already be in the local database.
        if (bundle != null && inputIntent.hasExtra("conference_id")) {
            conferenceId = bundle.getInt("conference_id");

            conferencesDataHelper = ConferencesDataHelper.getInstance(this);
            Conference conference = conferencesDataHelper.getConference(conferenceId);
            conferenceUrl = conference.url;
        }

        // Both a non-zero id and a non-empty conference url are required. If either is missing, no
        // request is made and nothing is broadcast.
        if (conferenceId != 0 && conferenceUrl != null && conferenceUrl.length() != 0) {
            // Only the API version and conference url are filled here. The page, per_page and
            // since placeholders stay in url so each later page can format it again.
            url = getString(R.string.base_url) +
                    String.format(res.getString(R.string.get_conference_sessions), apiVersion, conferenceUrl) +
                    "?page=%1$s" + "&per_page=%2$s" + "&since=%3$s";
            //Get the time of the last sync
            ResourceSyncTimeDataHelper timeDataHelper = ResourceSyncTimeDataHelper.getInstance(getBaseContext());
            // The last sync time is looked up for the app's current event id, not for
            // conferenceId, and is narrowed to int.
            since = timeDataHelper.getSyncedAtTime(app.getCurrentEventId(), ResourceType.SESSIONS).intValue();
            headers = app.addSessionCookie(headers);

            // Example: page 1, perPage 20 and since 0 give ?page=1&per_page=20&since=0.
            String urlWithParameters = String.format(url, String.valueOf(currentPage), perPage, Long.toString(since));

            jsonRequest = new CustomRequest(Request.Method.GET, urlWithParameters, params,
                    new ResponseListener(),
                    new ErrorListener(),
                    Request.Priority.NORMAL, this.headers);
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonRequest.setShouldCache(false);
            queueJsonRequest(jsonRequest);
        }
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {
        Intent localIntent = new Intent(NOTIFICATION);
        localIntent.putExtra("result", result);
        sendBroadcast(localIntent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {
        Intent localIntent = new Intent(NOTIFICATION);
        localIntent.putExtra("result", result);
        localIntent.putExtra("error_message", error.getMessage());
        sendBroadcast(localIntent);
    }

    /**
     * Handles one page. Each page is persisted as it arrives, but success is broadcast only once,
     * after the last page or the session limit.
     */
    protected class ResponseListener implements Response.Listener<JSONObject> {

        //Handle Response - Parse the JSON and call the proper Sync task to persist data to the local database
        public void onResponse(JSONObject response) {
            // A missing paging field makes getInt throw. The catch below reports it as an error,
            // so no further pages are requested.
            try {
                if (response != null) {
                    String responseString = response.toString();
                    conferenceSessions = gson.fromJson(responseString, ConferenceSessions.class);

                    //Current page, per Page, total pages and total entries returned from service request
                    totalPages = response.getInt("total_pages");
                    // The server's per_page replaces the requested value and is used for every
                    // following page.
                    perPage = response.getInt("per_page");
                    currentPage = response.getInt("current_page");
                    totalEntries = response.getInt("total_entries");

                    //Sync data with local database
                    ConferenceSessionSync conferenceSessionSync = new ConferenceSessionSync(getBaseContext(), conferenceId);

                    //Pass in data to be persisted
                    conferenceSessionSync.execute(conferenceSessions);

                    // If there are more pages then call the service one more time
                    if (currentPage < totalPages) {
                        // conferenceSessionLimit caps the pages fetched. With a limit of 3 and 10
                        // total pages, pages 1 to 3 are loaded and then the run ends. Zero or less
                        // means no cap.
                        if (conferenceSessionLimit > 0 && currentPage == conferenceSessionLimit) {
                            //If setting of Session Limit set, then force isDone to true to prevent another queued up service call
                            isDone = true;
                        } else {
                            //Call the service for the next page of results
                            if (currentPage < totalPages) {
                                int nextPage = currentPage + 1;
                                Log.d(TAG, "Next Page: " + String.valueOf(nextPage));
                                Log.d(TAG, "Per Page: " + perPage);
                                // The same since value is reused, so every page covers the same
                                // sync window.
                                String urlWithParameters = String.format(url, String.valueOf(nextPage), perPage, Long.toString(since));

                                Log.d(TAG, "Total Entries: " + totalEntries);
                                Log.d(TAG, "Total Pages: " + totalPages);
                                jsonRequest = new CustomRequest(Request.Method.GET, urlWithParameters, params,
                                        new ResponseListener(),
                                        new ErrorListener(),
                                        Request.Priority.NORMAL, headers);
                                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout,
                                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                jsonRequest.setShouldCache(false);
                                queueJsonRequest(jsonRequest);
                            }
                        }
                    } else {
                        isDone = true;
                    }

                    // Intermediate pages broadcast nothing; listeners hear only the final result.
                    if (isDone) {
                        publishSuccessfulResults(1, response);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to handle sessions response", e);
                new ErrorListener().onErrorResponse(new VolleyError(e));
            }
        }
    }
}
