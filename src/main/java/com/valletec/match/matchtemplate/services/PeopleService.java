/*
 * Downloads a conference's people list from the server one page at a time and hands each page to
 * PeopleSync as it arrives. onHandleIntent looks up the conference's URL, reads the last PEOPLE
 * sync time and builds a URL template with page, per-page and since slots. It then queues the
 * first request. Each ResponseListener reads the paging counters from its response and either
 * queues the next page with a fresh listener or marks the run done. Only the final page triggers
 * the success broadcast. The template, the since value and the headers are stored in fields, so
 * every page reuses the values set up by onHandleIntent.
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
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.People;
import com.valletec.match.matchtemplate.tasks.PeopleSync;

import org.json.JSONObject;

public class PeopleService extends BaseIntentService {

    /**
     * Handles one page of results; a new instance is attached to every follow-up request, so the
     * chain keeps going until a stop condition sets isDone.
     */
    protected class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {

            try {
                if (response != null) {
                    String jsonString = response.toString();

                    // The whole response is mapped onto People, while the paging counters are read
                    // from the same JSON separately.
                    people = gson.fromJson(jsonString, People.class);

                    // getInt throws if a paging key is missing; the catch below then ends the
                    // chain with no further request and no broadcast.
                    totalPages = response.getInt("total_pages");
                    perPage = response.getInt("per_page");
                    currentPage = response.getInt("current_page");
                    totalEntries = response.getInt("total_entries");

                    // Each page is passed on as soon as it is parsed rather than collected, so
                    // earlier pages are handed over even if a later page fails.
                    new PeopleSync(getBaseContext(), conferenceId).execute(people);

                    // Stop when the last page is reached, when a positive page limit is hit, or
                    // when the result is empty; e.g. totalPages 5 with peoplePageLimit 2 stops
                    // after page 2, and totalPages 0 stops at once.
                    if ((currentPage == totalPages)
                            || (peoplePageLimit > 0 && currentPage == peoplePageLimit) || (totalPages == 0)) {
                        isDone = true;
                    } else {
                        // A further request is made only when a later page exists; otherwise
                        // neither a request nor a broadcast follows.
                        if (currentPage < totalPages) {
                            // The next page is the current page plus one, e.g. page 2 of 5 leads
                            // to a request for page 3.
                            int nextPage = (int)currentPage;
                            nextPage += 1;
                            Log.d(TAG, "Next Page: " + nextPage);
                            Log.d(TAG, "Per Page: " + perPage);
                            // The template's %1$s, %2$s and %3$s take page, perPage and since, and
                            // since is the same on every page, so all pages share one sync cutoff.
                            String url = String.format(PeopleService.this.url, nextPage, perPage,
                                    Long.toString(since));
                            Log.d(TAG, "Total Entries: " + totalEntries);
                            Log.d(TAG, "Total Pages: " + totalPages);
                            Log.d(TAG, "Next URL:" + url);

                            jsonRequest = new CustomRequest(Request.Method.GET,
                                    url, PeopleService.this.params, new ResponseListener(),
                                    new ErrorListener(), Request.Priority.NORMAL, headers);

                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                                    defaultLongSyncTimeout,
                                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                            jsonRequest.setShouldCache(Boolean.TRUE);
                            queueJsonRequest(jsonRequest);
                        }
                    }

                    // The success broadcast is sent once, after the last page has gone to
                    // PeopleSync.
                    if (isDone) {
                        publishSuccessfulResults(1, response);
                    }
                }
            } catch(Exception e) {
                // Any exception while parsing or paging stops the chain silently, with only a log
                // entry.
                Log.e(TAG, e.getStackTrace().toString());
            }

        }
    }

    private static final String TAG = "PeopleService";

    public static final String NOTIFICATION = "com.valletec.match.services.PeopleService";

    private People people;
    private Integer conferenceId;
    private String conferenceUrl;
    private ConferencesDataHelper conferencesDataHelper;
    private static final int FIRST_PAGE = 1;

    public PeopleService() {
        super(TAG);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        init();
        // With no extras, the run starts at FIRST_PAGE with defaultPerPage entries per page.
        int page = workIntent.getIntExtra("page", FIRST_PAGE);
        perPage = workIntent.getIntExtra("per_page", defaultPerPage);

        Bundle bundle = workIntent.getExtras();

        // The conference URL comes from the local conference store, keyed by the conference_id
        // extra.
        if (bundle != null && workIntent.hasExtra("conference_id")) {
            conferenceId = bundle.getInt("conference_id");
            conferencesDataHelper = ConferencesDataHelper.getInstance(this);
            Conference conference =
                    conferencesDataHelper.getConference(conferenceId);

            conferenceUrl = conference.url;
        }

        // Nothing is queued unless both a nonzero conference id and a non-empty conference URL are
        // known, and in that case no broadcast is sent either.
        if (conferenceId != 0 && (conferenceUrl != null && conferenceUrl.length() != 0)) {
            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper
                    .getInstance(getBaseContext());

            // The last recorded PEOPLE sync time for this conference becomes the since value sent
            // with every page request.
            since = resourceSyncTimeDataHelper.getSyncedAtTime(conferenceId, ResourceType.PEOPLE);

            // The headers returned here replace the field and are reused for every follow-up page
            // request.
            headers = app.addSessionCookie(headers);

            // The path is filled with the API version and the conference URL now, while the query
            // slots stay open so each page can fill them later.
            url = getString(R.string.base_url)
                    + String.format(res.getString(R.string.get_people), apiVersion, conferenceUrl)
                    + "?page=%1$s&per_page=%2$s&since=%3$s";

            String startUrl = String.format(url, page, perPage, Long.toString(since));

            jsonRequest = new CustomRequest(Request.Method.GET, startUrl, params,
                    new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL,
                    headers);
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    defaultLongSyncTimeout,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonRequest.setShouldCache(Boolean.TRUE);
            queueJsonRequest(jsonRequest);
        }
    }

    /**
     * Only the result code is broadcast; the response itself is not attached.
     */
    @Override
    protected void publishSuccessfulResults(int result, JSONObject response) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);

        sendBroadcast(intent);
    }

    /**
     * Failure broadcasts carry the error message and mark the error type as a warning.
     */
    @Override
    protected void publishErrorResults(int result, VolleyError error) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("error_message", error.getMessage());
        intent.putExtra("error_type", "warning");

        sendBroadcast(intent);
    }
}
