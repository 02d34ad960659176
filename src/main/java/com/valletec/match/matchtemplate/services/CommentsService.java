/*
 * Downloads the comments of one conference page by page, starting from the stored comments sync
 * time, and passes each page to CommentsSync. The first request is built in onHandleIntent from
 * the page and per_page extras. Each response reads the server's paging fields and, while pages
 * remain, queues the next page from the same URL template held in url. Once the last page is
 * reached, the service broadcasts result 1 on NOTIFICATION; network failures broadcast -1 with
 * error_message through the base ErrorListener.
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
import com.valletec.match.matchtemplate.models.Comments;
import com.valletec.match.matchtemplate.tasks.CommentsSync;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsService extends BaseIntentService {

    public static final String NOTIFICATION = "com.valletec.match.services.CommentsService";
    private static final String TAG = "CommentsService";
    private static final int FIRST_PAGE = 1;

    private Integer conferenceId;
    private Comments comments;

    public CommentsService() {
        super("CommentsService");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();

        // When the extras are absent, the defaults are page 1 and the default_per_page resource.
        int page = intent.getIntExtra("page", FIRST_PAGE);
        perPage = intent.getIntExtra("per_page",defaultPerPage);

        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (intent.hasExtra("conference_id")) {
                this.conferenceId = extras.getInt("conference_id");
            }
        }

        // Without a nonzero conference id, nothing is requested and nothing is broadcast.
        if (this.conferenceId != null && this.conferenceId != 0) {
            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(getBaseContext());
            // The last recorded comments sync time for this conference becomes the since query
            // value for every page.
            this.since = resourceSyncTimeDataHelper.getSyncedAtTime(this.conferenceId, ResourceType.COMMENTS).intValue();

            // url keeps the three placeholders unformatted so the response listener can reuse it
            // for later pages. With page 1, perPage 20 and since 0, the first request ends in
            // ?page=1&per_page=20&since=0.
            url = getString(R.string.base_url)
                    + String.format(res.getString(R.string.get_comments), apiVersion, conferenceId)
                    + "?page=%1$s&per_page=%2$s&since=%3$s";
            String firstUrl = String.format(url, page, perPage, this.since);

            headers = MatchApplication.getInstance().addSessionCookie(headers);

            jsonRequest = new CustomRequest(Request.Method.GET, firstUrl, params, new ResponseListener(), this.new ErrorListener(), Request.Priority.NORMAL, headers);
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonRequest.setShouldCache(false);
            queueJsonRequest(jsonRequest);
        }
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError volleyError) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("error_message", volleyError.getMessage());
        sendBroadcast(intent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                if (jsonObject != null) {
                    String json = jsonObject.toString();
                    comments = gson.fromJson(json, Comments.class);
                    totalPages = jsonObject.getInt("total_pages");
                    // perPage is overwritten here, so follow-up pages use the server's per_page
                    // rather than the requested one.
                    perPage = jsonObject.getInt("per_page");
                    currentPage = jsonObject.getInt("current_page");
                    totalEntries = jsonObject.getInt("total_entries");
                    CommentsSync commentsSync = new CommentsSync(getBaseContext(), conferenceId);
                    // Each page is synced as it arrives, before the decision whether to fetch
                    // more.
                    commentsSync.execute(comments);
                    // Paging continues only while the current page is not the last, totalPages is
                    // not 0, and companyPageLimit is either unset (0 or less) or not yet reached.
                    // With totalPages 3, page 1 queues page 2 and page 3 sets isDone. With
                    // companyPageLimit 2 and totalPages 5, page 2 sets isDone and nothing further
                    // is queued.
                    if (currentPage != totalPages &&
                            (companyPageLimit <= 0 || currentPage != companyPageLimit) &&
                            totalPages != 0) {
                        // If the server reports a current page above totalPages, nothing is queued
                        // and isDone is not set, so no broadcast follows.
                        if (currentPage < totalPages) {
                            int nextPage = currentPage + 1;
                            Log.d(TAG, "Next Page: " + nextPage);
                            Log.d(TAG, "Per Page: " + perPage);
                            String nextUrl = String.format(url, nextPage, perPage, since);
                            Log.d(TAG, "Total Entries: " + totalEntries);
                            Log.d(TAG, "Total Pages: " + totalPages);
                            jsonRequest = new CustomRequest(Request.Method.GET, nextUrl, params, new ResponseListener(), CommentsService.this.new ErrorListener(), Request.Priority.NORMAL, headers);
                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            jsonRequest.setShouldCache(true);
                            queueJsonRequest(jsonRequest);
                        }
                    } else {
                        isDone = true;
                    }
                    if (isDone) {
                        publishSuccessfulResults(1, jsonObject);
                    }
                }
            } catch (Exception e) {
                // Parse and sync failures are only logged; they do not broadcast an error.
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
}
