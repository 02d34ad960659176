/*
 * Downloads material records from a paged JSON endpoint, page by page, and hands each page to a
 * MaterialSync task. onHandleIntent builds the URL template through init and queues the first
 * request. Each page's ResponseListener then reads the paging fields and queues the next page
 * itself, so the chain runs through listener callbacks rather than a loop. The url template, the
 * paging counters and isDone are fields shared by every listener instance. A result broadcast goes
 * out once the last page, or the configured page limit, is reached.
 */
package com.valletec.match.matchtemplate.services;

import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.models.Materials;
import com.valletec.match.matchtemplate.tasks.MaterialSync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides ability to sync material records.
 */
public class MaterialService extends BaseIntentService {

    private static final String TAG = "MaterialServiceService";
    public static final String NOTIFICATION = "com.valletec.match.services.MaterialService";

    private Materials materials;

    private static final int FIRST_PAGE = 1;

    public MaterialService() {
        super(TAG);
    }



    @Override
    protected void init(){
        super.init();
        // The template keeps two positional placeholders that are filled per request; page 2 with
        // 50 per page gives "?page=2&per_page=50".
        url = getString(R.string.base_url) +
                String.format(res.getString(R.string.get_materials), apiVersion, conferenceId) +
                "?page=%1$s&per_page=%2$s";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();
        int page = intent.getIntExtra("page", FIRST_PAGE);
        perPage = intent.getIntExtra("per_page", defaultPerPage);
        // This overrides the value just read from the intent, so the first request always asks for
        // 50 records. Later pages use the per_page value returned by the server.
        perPage = 50;

        String firstUrl = String.format(url, page, perPage);

        jsonRequest = new CustomRequest(Request.Method.GET, firstUrl, params, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonRequest.setShouldCache(true);
        queueJsonRequest(jsonRequest);
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject results) throws JSONException {
        // Only the result code is broadcast; the JSON passed in is not forwarded to receivers.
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
                if (response != null) {
                    String jsonString = response.toString();
                    materials = gson.fromJson(jsonString, Materials.class);
                    // getInt throws if a paging field is missing. The catch below only logs it, so
                    // that page ends with no next request and no broadcast.
                    totalPages = response.getInt("total_pages");
                    perPage = response.getInt("per_page");
                    currentPage = response.getInt("current_page");
                    totalEntries = response.getInt("total_entries");

                    // Each page is synced in its own task as it arrives, before the next page is
                    // requested.
                    new MaterialSync(getBaseContext()).execute(materials);

                    // With totalPages 10 and a limit of 3, the chain stops after page 3. If
                    // currentPage is above totalPages and no limit matches, neither branch runs
                    // and nothing is broadcast.
                    if (currentPage == totalPages || (conferenceSessionLimit > 0 && currentPage == conferenceSessionLimit)) {
                        isDone = true;
                    }

                    else if (currentPage < totalPages) {
                        int nextPage = currentPage + 1;
                        Log.d(TAG, "Next Page: " + nextPage);
                        Log.d(TAG, "Per Page: " + perPage);


                        String url = String.format(MaterialService.this.url, nextPage, perPage);
                        Log.d(TAG, "Total Entries: " + totalEntries);
                        Log.d(TAG, "Total Pages: " + totalPages);

                        jsonRequest = new CustomRequest(Request.Method.GET, url, params, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
                        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        jsonRequest.setShouldCache(true);
                        queueJsonRequest(jsonRequest);
                    }
                    if (isDone) {
                        publishSuccessfulResults(1, response);
                    }
                }
            } catch (Exception e) {
                // Parse failures are only logged and never reach publishErrorResults.
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

}
