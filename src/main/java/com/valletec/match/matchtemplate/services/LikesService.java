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
import com.valletec.match.matchtemplate.models.Likes;
import com.valletec.match.matchtemplate.tasks.LikesSync;

import org.json.JSONException;
import org.json.JSONObject;

public class LikesService extends BaseIntentService {

    private static final String TAG = "LikesService";
    public static final String NOTIFICATION = "com.valletec.match.services." + TAG;

    // default page when none is given
    private static final int FIRST_PAGE = 1;

    private Likes likes;
    /**
     * This field is kept across intents handled by the same instance. An intent without
     * conference_id may reuse an earlier id.
     */
    private Integer conferenceId;

    public LikesService() {
        super(TAG);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        init();

        // access the current page value from the extras
        int page = intent.getIntExtra("page", FIRST_PAGE);

        // access the per page value from the extras
        this.perPage = intent.getIntExtra("per_page", this.defaultPerPage);

        final Bundle extras = intent.getExtras();

        if( extras != null) {

            if (intent.hasExtra("conference_id")) {

                this.conferenceId = extras.getInt("conference_id");
            }
        }

        // Null or 0 means no conference, so nothing is requested and nothing is broadcast.
        if( this.conferenceId != null && this.conferenceId != 0) {

            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper =
                    ResourceSyncTimeDataHelper.getInstance(getBaseContext());

            // update our class variable with the since time
            this.since = resourceSyncTimeDataHelper.getSyncedAtTime(this.conferenceId,
                    ResourceType.LIKES).intValue();

            // The first format fills only the path. The placeholders appended after it stay
            // literal for a second format, so later pages can reuse this.url. The formatted path
            // therefore must not contain a % sign.
            this.url = getString(R.string.base_url) + String.format(this.res
                    .getString(R.string.get_likes), this.apiVersion,
                    this.conferenceId) + "?page=%1$s&per_page=%2$s&since=%3$s";

            // With page 2, perPage 25 and since 0 this yields ?page=2&per_page=25&since=0.
            String newUrl = String.format(this.url, page, this.perPage, this.since);

            // add the cookie to headers
            headers = MatchApplication.getInstance().addSessionCookie(headers);

            this.jsonRequest = new CustomRequest(Request.Method.GET, newUrl, this.params,
                    new ResponseListener(), new ErrorListener(),
                    Request.Priority.NORMAL, this.headers);

            // setup the retry policy and cache for the request object
            this.jsonRequest.setRetryPolicy(new DefaultRetryPolicy(this.defaultLongSyncTimeout,
                    1, 1));
            this.jsonRequest.setShouldCache(Boolean.FALSE);

            // add the request object to the queue to be executed
            this.queueJsonRequest(this.jsonRequest);
        }
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("error_message", error.getMessage());
        sendBroadcast(intent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {

            try {

                // A null response ends here with no further page and no broadcast.
                if (response != null) {

                    // convert the response to a string
                    String jsonResponse = response.toString();

                    // map the json to a class
                    likes = gson.fromJson(jsonResponse, Likes.class);

                    // parse the following values
                    totalPages = response.getInt("total_pages");
                    // The server's per_page replaces the requested one, so follow-up pages use the
                    // server's page size.
                    perPage = response.getInt("per_page");
                    currentPage = response.getInt("current_page");
                    totalEntries = response.getInt("total_entries");

                    // store the results in the database in the background
                    LikesSync likesSync = new LikesSync(getBaseContext(), conferenceId);
                    likesSync.execute(likes);

                    // exit the service if all data is returned from single request,
                    // the page limit is reached, or there are no pages
                    if ((currentPage == totalPages) || ((companyPageLimit > 0)
                            && currentPage == companyPageLimit) || totalPages == 0) {

                        // set the return code to set isDone
                        isDone = true;

                        // all pages are received, get out by doing nothing...
                    }
                    // not all pages are received
                    else {

                        // Pages are fetched one at a time, each response queuing the next. With
                        // totalPages 3 and companyPageLimit 2, paging stops after page 2; a limit
                        // of 0 means no limit. If currentPage is already past totalPages, no
                        // further page is requested.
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
                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, 1, 1));
                            jsonRequest.setShouldCache(true);

                            // add the request object to the queue to be executed
                            queueJsonRequest(jsonRequest);
                        }
                    }

                    // we are finished, return the results from this page
                    if (isDone) {

                        // Only the last page's response is broadcast; earlier pages send nothing.
                        publishSuccessfulResults(1, response);
                    }
                }
            } catch (Exception e) {

                // A missing total_pages, per_page, current_page or total_entries throws before
                // LikesSync starts. That page is then not stored, no next page is requested and
                // nothing is broadcast.
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
}
