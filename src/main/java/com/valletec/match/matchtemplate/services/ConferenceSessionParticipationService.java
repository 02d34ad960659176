/*
 * Downloads the session participations of one conference page by page since the stored sync time,
 * saving each page through ConferenceSessionParticipationSync. onHandleIntent resolves the
 * conference URL, reads the page and page-size extras and the sync time, builds a URL template
 * with page, per_page and since slots and queues the first request. Each ResponseListener copies
 * the URL template, since and conference id at construction and hands them to the next page's
 * listener. A chain therefore keeps the values of the intent that started it even if a later
 * intent changes the shared fields. Paging ends at the last page or at conferenceSessionLimit.
 * Success is broadcast as result 1, and a page that fails to parse goes to a new ErrorListener.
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
import com.valletec.match.matchtemplate.data.ConferenceSessionParticipationsDataHelper;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.ConferenceSessionParticipations;
import com.valletec.match.matchtemplate.tasks.ConferenceSessionParticipationSync;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceSessionParticipationService extends BaseIntentService {
    private final static String TAG = "ConferenceSessionParticipationService";
    /**
     * Action string for both success and error broadcasts.
     */
    public final static String NOTIFICATION = "com.valletec.match.services.ConferenceSessionParticipationService";

    /**
     * Page used when the intent has no page extra.
     */
    private final static int FIRST_PAGE = 1;

    /**
     * Assigned only when an intent carries conference_id, so otherwise it keeps the value from an
     * earlier intent.
     */
    private Integer conferenceId;
    private String conferenceUrl;
    private ConferenceSessionParticipationsDataHelper participationsDataHelper;
    private ConferencesDataHelper conferencesDataHelper;
    private ConferenceSessionParticipations conferenceSessionParticipations;

    public ConferenceSessionParticipationService() {
        super("ConferenceSessionParticipationService");
    }

    @Override
    protected void init() {
        // The base setup runs first, then the participations helper is obtained from the
        // application context.
        super.init();
        participationsDataHelper =
                ConferenceSessionParticipationsDataHelper.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        init();

        // Local used only for the first request, distinct from the currentPage field the listener
        // updates.
        int currentPage = intent.getIntExtra("page", FIRST_PAGE);
        perPage = intent.getIntExtra("per_page", defaultPerPage);

        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (intent.hasExtra("conference_id")) {
                // Bundle.getInt yields 0 for a value that is not an int, and 0 is rejected by the
                // guard below.
                conferenceId = extras.getInt("conference_id");

                // Get conference's url from local storage
                conferencesDataHelper = ConferencesDataHelper.getInstance(this);
                Conference conference = conferencesDataHelper.getConference(conferenceId);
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
        // Stored sync time for session participations of this conference, sent as the since value
        // of every page.
        since = resourceSyncTimeDataHelper.getSyncedAtTime(
                conferenceId, ResourceType.SESSION_PARTICIPATIONS).intValue();

        // Query slots are appended after the first format so they survive it and are filled per
        // page.
        url = getString(R.string.base_url) +
                String.format(res.getString(R.string.get_conference_session_participations),
                        apiVersion, conferenceUrl) + "?page=%1$s&per_page=%2$s&since=%3$s";

        // Page 1, per_page 50 and since 0 would give ?page=1&per_page=50&since=0 at the end of the
        // URL.
        String formattedUrl = String.format(url, currentPage, perPage, Long.toString(since));

        // Cookie authentication
        headers.put("Cookie", MatchApplication.getInstance().getSessionId());

        // The listener is built after url, since and conferenceId are set, so its field
        // initializers capture this intent's values. The Cookie header just set holds the raw
        // session id and stays in the shared map reused for later pages.
        jsonRequest = new CustomRequest(Request.Method.GET, formattedUrl, params,
                new ConferenceSessionParticipationService.ResponseListener(),
                new ErrorListener(), Request.Priority.NORMAL, headers);

        // Uses the longer sync timeout with Volley's default retry count and backoff.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                defaultLongSyncTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        jsonRequest.setShouldCache(true);
        queueJsonRequest(jsonRequest);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {
        // Values of the intent that queued this page; a later intent replaces the shared fields.
        private String pageUrl = url;
        private long pageSince = since;
        private Integer pageConferenceId = conferenceId;

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                if (jsonObject != null) {
                    String response = jsonObject.toString();

                    // The whole page is parsed with Gson before the paging fields are read.
                    conferenceSessionParticipations = gson.fromJson(response,
                            ConferenceSessionParticipations.class);
                    // A missing paging key throws JSONException and is handled by the catch below.
                    totalPages = jsonObject.getInt("total_pages");
                    perPage = jsonObject.getInt("per_page");
                    currentPage = jsonObject.getInt("current_page");
                    totalEntries = jsonObject.getInt("total_entries");

                    // Save the data in a background thread
                    new ConferenceSessionParticipationSync(getBaseContext(), pageConferenceId)
                            .execute(conferenceSessionParticipations);

                    // Recursively call the service, if we're not done
                    if ( currentPage >= totalPages ||
                            (conferenceSessionLimit > 0 && currentPage == conferenceSessionLimit) ){

                        // We're done!
                        isDone = true;
                    } else {

                        // Reached when the page is neither the last one nor conferenceSessionLimit
                        // (when above 0). With 4 pages and a limit of 3, pages 1 to 3 are fetched.
                        // Zero total pages is a stop condition above, so page 1 of an empty
                        // result sets isDone and broadcasts success.
                        if (currentPage < totalPages) {
                            int nextPage = currentPage + 1;
                            Log.d(TAG, "Next Page: " + nextPage);
                            Log.d(TAG, "Per Page: " + perPage);
                            // Only the URL template and since come from this chain; perPage is the
                            // shared field last set from a response.
                            String formattedUrl =
                                    String.format(pageUrl, nextPage, perPage, Long.toString(pageSince));

                            Log.d(TAG, "Total Entries: " + totalEntries);
                            Log.d(TAG, "Total Pages: " + totalPages);

                            // The initializers copy the shared fields, so the next three lines
                            // replace them with this chain's values before the request is queued.
                            ResponseListener nextListener = new ResponseListener();
                            nextListener.pageUrl = pageUrl;
                            nextListener.pageSince = pageSince;
                            nextListener.pageConferenceId = pageConferenceId;
                            // params and headers are the shared fields, so each page reuses the
                            // same header map, including the Cookie set for the first request.
                            jsonRequest = new CustomRequest(Request.Method.GET, formattedUrl, params,
                                    nextListener, new ErrorListener(),
                                    Request.Priority.NORMAL, headers);

                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                                    defaultLongSyncTimeout,
                                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                            jsonRequest.setShouldCache(true);
                            // Queued from inside the response, so pages are fetched one after
                            // another rather than in parallel.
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
                // A malformed page is reported as an error and logged. Paging stops.
                new ErrorListener().onErrorResponse(new VolleyError(e));
                // The error goes to a new ErrorListener, the same listener type the requests use
                // for network failures.
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void publishSuccessfulResults(final int result, final JSONObject jsonResponse)
            throws JSONException {

        // Update and broadcast the success results
        Intent broadcastIntent = new Intent(NOTIFICATION);
        // Only the result code is sent; receivers read the saved participations from storage.
        broadcastIntent.putExtra("result", result);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void publishErrorResults(final int result, final VolleyError error) {

        // Update and broadcast the error results
        Intent broadcastIntent = new Intent(NOTIFICATION);
        broadcastIntent.putExtra("result", result);
        // Carries the error's message, which for a parse failure comes from the VolleyError
        // wrapping the exception.
        broadcastIntent.putExtra("error_message", error.getMessage());
        sendBroadcast(broadcastIntent);
    }
}
