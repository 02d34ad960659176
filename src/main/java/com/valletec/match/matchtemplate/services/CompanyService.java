/*
 * Downloads the companies of one conference page by page, asking only for changes since the stored
 * sync time, and hands each page to CompanySync for saving. onHandleIntent resolves the conference
 * URL from local storage, reads the page and page-size extras and the last sync time, builds a URL
 * template with page, per_page and since slots, and queues the first request. ResponseListener
 * parses each page into Companies and copies the paging values into fields inherited from the base
 * class. It then either queues the next page, with a new listener, or marks the run done and
 * broadcasts result 1. publishErrorResults broadcasts the given result with the error's message.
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
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Companies;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.tasks.CompanySync;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyService extends BaseIntentService {
    private final static String TAG = "CompanyService";
    /**
     * Action string for both success and error broadcasts.
     */
    public final static String NOTIFICATION = "com.valletec.match.services.CompanyService";

    /**
     * Page used when the intent has no page extra.
     */
    private final static int FIRST_PAGE = 1;

    private Integer conferenceId;
    private String conferenceUrl;
    private Companies companies;
    private ConferencesDataHelper conferencesDataHelper;

    public CompanyService() {
        super("CompanyService");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        init();

        // This is a local used only for the first request, distinct from the currentPage field the
        // listener updates.
        int currentPage = intent.getIntExtra("page", FIRST_PAGE);
        // Stored in the shared perPage field; later pages use the per_page value from each
        // response instead.
        perPage = intent.getIntExtra("per_page", defaultPerPage);

        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (intent.hasExtra("conference_id")) {
                conferenceId = extras.getInt("conference_id");

                // Get conference's url from local storage
                conferencesDataHelper = ConferencesDataHelper.getInstance(this);
                Conference conference = conferencesDataHelper.getConference(conferenceId);
                // Becomes the path part of the request URL below.
                conferenceUrl = conference.url;
            }
        }

        // If conferenceId or conferenceUrl are null, return
        if (conferenceId == null || conferenceId == 0 || conferenceUrl == null || conferenceUrl.length() == 0) {
            // No request is made without a nonzero id and a nonempty conference URL.
            return;
        }

        // Get the the last time we synced
        ResourceSyncTimeDataHelper resourceSyncTimeDataHelper =
                ResourceSyncTimeDataHelper.getInstance(this.getBaseContext());
        // The stored sync time for companies of this conference, sent as the since query value of
        // every page.
        since = resourceSyncTimeDataHelper.getSyncedAtTime(
                conferenceId, ResourceType.COMPANIES).intValue();

        // Cookie authentication
        headers = app.addSessionCookie(headers);

        // Query slots are appended after the first format so they survive it; page 1, per_page 50
        // and since 0 give ?page=1&per_page=50&since=0.
        url = getString(R.string.base_url) +
            String.format(res.getString(R.string.get_companies),
                    apiVersion, conferenceUrl) + "?page=%1$s&per_page=%2$s&since=%3$s";

        String formattedUrl = String.format(url, currentPage, perPage, Long.toString(since));

        jsonRequest = new CustomRequest(Request.Method.GET, formattedUrl, params,
                new CompanyService.ResponseListener(), new ErrorListener(),
                Request.Priority.NORMAL, headers);

        // Uses the longer sync timeout with Volley's default retry count and backoff.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                defaultLongSyncTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonRequest.setShouldCache(true);
        // Only the first page is queued here; each later page is queued from the previous
        // response.
        queueJsonRequest(jsonRequest);

        Log.i(TAG, formattedUrl);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                if (jsonObject != null) {
                    String response = jsonObject.toString();
                    // The whole page is parsed into Companies with Gson before the paging fields
                    // are read.
                    companies = gson.fromJson(response, Companies.class);
                    // A missing paging key throws JSONException, which the catch below only logs,
                    // so no broadcast follows.
                    totalPages = jsonObject.getInt("total_pages");
                    perPage = jsonObject.getInt("per_page");
                    currentPage = jsonObject.getInt("current_page");
                    totalEntries = jsonObject.getInt("total_entries");

                    // Save the companies in a background thread
                    new CompanySync(getBaseContext(), conferenceId).execute(companies);

                    // Recursively call the service, if we're not done
                    if ( currentPage == totalPages ||
                            (companyPageLimit > 0 && currentPage == companyPageLimit) ||
                            totalPages == 0 ) {

                        // We're done!
                        isDone = true;
                    } else {

                        // Reached when the page is not the last, totalPages is not 0, and
                        // companyPageLimit is 0 or not yet reached. With 5 pages and a limit of 2,
                        // pages 1 and 2 are fetched. A current page above totalPages queues
                        // nothing and leaves isDone unset.
                        if (currentPage < totalPages) {
                            int nextPage = currentPage + 1;
                            Log.d(TAG, "Next Page: " + nextPage);
                            Log.d(TAG, "Per Page: " + perPage);
                            // %3$s renders since the same way Long.toString did for the first
                            // page.
                            String formattedUrl =
                                    String.format(url, nextPage, perPage, since);

                            Log.d(TAG, "Total Entries: " + totalEntries);
                            Log.d(TAG, "Total Pages: " + totalPages);

                            // A new listener handles the next page, so the chain runs one request
                            // at a time, each queued from the previous response.
                            jsonRequest = new CustomRequest(Request.Method.GET, formattedUrl, params,
                                    new ResponseListener(), new ErrorListener(),
                                    Request.Priority.NORMAL, headers);

                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                                    defaultLongSyncTimeout,
                                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            jsonRequest.setShouldCache(true);
                            queueJsonRequest(jsonRequest);
                        }
                    }

                    // Broadcast the results
                    if (isDone) {
                        // Success is broadcast once, from the response that ended paging.
                        publishSuccessfulResults(1, jsonObject);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a Gson failure, is logged and ends the chain with no
                // broadcast.
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void publishSuccessfulResults(final int result, final JSONObject jsonResponse)
            throws JSONException {

        // Update and broadcast the success results
        Intent broadcastIntent = new Intent(NOTIFICATION);
        // Only the result code is sent; receivers read the saved companies from storage, not from
        // the intent.
        broadcastIntent.putExtra("result", result);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void publishErrorResults(final int result, final VolleyError error) {

        // Update and broadcast the error results
        Intent broadcastIntent = new Intent(NOTIFICATION);
        broadcastIntent.putExtra("result", result);
        // Carries the Volley error's message alongside the result code.
        broadcastIntent.putExtra("error_message", error.getMessage());
        sendBroadcast(broadcastIntent);
    }
}
