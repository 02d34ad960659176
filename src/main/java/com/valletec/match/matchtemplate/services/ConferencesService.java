/*
 * Downloads the conference list from the Match API page by page and persists each page through
 * ConferencesSync. onHandleIntent resets the per-intent state, saves the intent and queues page 1.
 * Each ResponseListener reply records the paging counters, adds that page's ids to conferenceIds
 * and runs a sync. If more pages remain and the page limit is not hit, it queues the next page,
 * using a URL that generateURL rebuilds from the saved intent. On the final batch the sync also
 * receives every id gathered, and a NOTIFICATION broadcast with result 1 follows once isDone is
 * set.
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
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Conferences;
import com.valletec.match.matchtemplate.tasks.ConferencesSync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: ConferencesService
 * Function: Background service that calls the Match API to get list of Conferences for this application, parses the JSON into
 * Conference Model instance and calls Sync Task to persist data to the local database
 */

public class ConferencesService extends BaseIntentService {
    public static final String NOTIFICATION = "com.valletec.match.services.ConferencesService";
    private static final String TAG = "ConferencesService";
    private static final String TAG_EXCEPTION = "ConferencesServiceException";
    private Conferences conferencesCollection;
    /**
     * Holds the id[] query fragment built from the conferences extra; it is assigned in
     * generateURL.
     */
    private String conferenceIdsParams;
    private MatchApplication app;
    /**
     * Passed to every ConferencesSync of the run; it is reset to true for each intent before
     * extras can override it.
     */
    private boolean shouldStoreSyncedAtTime = true;
    private boolean triggeredByAuthentication = true;
    /**
     * Ids from every page of the current run; the list is recreated per intent so each run starts
     * empty, and it is handed to the sync only on the final batch.
     */
    private List<Integer> conferenceIds;
    private ConferencesDataHelper conferenceDataHelper;
    private boolean shouldHandleUnlaunchedConferences;
    /**
     * Saved input intent, reused by generateURL for later pages and read for the
     * should_handle_unlaunched_conferences flag.
     */
    private Intent intent;

    public ConferencesService() {
        super(TAG);
    }

    protected void init() {
        super.init();
        app = MatchApplication.getInstance();
        conferenceDataHelper = ConferencesDataHelper.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent input) {
        init();
        int currentPage = 1;
        // Defaults to 10 per page when the caller gives no per_page; later pages use the value
        // echoed back by the server.
        perPage = input.getIntExtra("per_page", 10);
        headers = app.addSessionCookie(headers);
        conferenceIds = new ArrayList<>();
        intent = input;
        shouldStoreSyncedAtTime = true;
        triggeredByAuthentication = true;
        Bundle bundle = input.getExtras();

        if (bundle != null) {
            // Each flag is read only when its extra is present, so absent extras keep the true
            // defaults set just above.
            if (input.hasExtra("should_store_synced_at_time")) {
                shouldStoreSyncedAtTime = bundle.getBoolean("should_store_synced_at_time", true);
            }
            
            if (input.hasExtra("triggered_by_authentication")) {
                triggeredByAuthentication = bundle.getBoolean("triggered_by_authentication", false);
            }
        }

        String urlWithParameters = generateURL(input, currentPage, perPage);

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

    /**
     * Builds the page URL from base_url, the conferences path, page and per_page, then optional
     * filters. For example, page 2, perPage 10 and a conferences extra of [5, 7] give
     * ?page=2&per_page=10&id[]=5&id[]=7, followed by the plan parameter for branded apps and
     * app_uuid when it is set.
     */
    private String generateURL(Intent input, int currentPage, int perPage) {
        String urlWithParameters = getString(R.string.base_url) + String.format(res.getString(R.string.get_conferences), apiVersion) +
                "?page=%1$s" + "&per_page=%2$s";

        urlWithParameters = String.format(urlWithParameters, String.valueOf(currentPage), perPage);

        Bundle bundle = input.getExtras();

        // The branded plan and app_uuid parameters are added only inside this block, so an intent
        // with no extras gets page and per_page alone.
        if (bundle != null) {
            if (input.hasExtra("conferences")) {
                ArrayList<Integer> conferenceIdsFromInput = bundle.getIntegerArrayList("conferences");
                // This local builder shadows the params field passed to CustomRequest; it only
                // collects the id[] pairs.
                StringBuilder params = new StringBuilder();

                for (Integer id : conferenceIdsFromInput) {
                    params.append("&id[]=").append(String.valueOf(id));
                }

                conferenceIdsParams = params.toString();
                urlWithParameters = urlWithParameters + conferenceIdsParams;
            }

            if (app.getAppType() == AppType.BRANDED) {
                urlWithParameters +=
                        "&" + getString(R.string.plan) + "=" + getString(R.string.app_type_branded);
            }

            if (input.hasExtra("app_uuid")) {
                String appUuid = bundle.getString("app_uuid");
                if (appUuid != null) {
                    urlWithParameters += "&app_uuid=" + appUuid;
                }
            }
        }
        return urlWithParameters;
    }

    /**
     * Maps conferences to their ids in list order and keeps duplicates; a null list gives an empty
     * one.
     */
    private List<Integer> getConferenceIds(final List<Conference> conferences) {
        final List<Integer> conferenceIds;

        if (conferences == null) {
            conferenceIds = new ArrayList<>(0);
        } else {
            conferenceIds = new ArrayList<>(conferences.size());

            for (Conference conference : conferences) {
                conferenceIds.add(conference.getId());
            }
        }

        return conferenceIds;
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {
        Log.d(TAG, "Conferences fetch success");
        Intent localIntent = new Intent(NOTIFICATION);
        localIntent.putExtra("result", result);
        sendBroadcast(localIntent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {
        Log.e(TAG_EXCEPTION, "Conferences fetch error");
        Intent localIntent = new Intent(NOTIFICATION);
        localIntent.putExtra("result", result);
        localIntent.putExtra("error_message", error.getMessage());
        sendBroadcast(localIntent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {

        //Handle Response - Parse the JSON and call the proper Sync task to persist data to the local database
        public void onResponse(JSONObject response) {
            // The paging fields are read before parsing; if any is missing, getInt throws and the
            // whole page goes to the catch.
            try {
                if (response != null) {
                    String responseString = response.toString();

                    //Current page, per Page, total pages and total entries returned from service request
                    totalPages = response.getInt("total_pages");
                    perPage = response.getInt("per_page");
                    currentPage = response.getInt("current_page");
                    totalEntries = response.getInt("total_entries");

                    conferencesCollection = gson.fromJson(responseString, Conferences.class);

                    // A page with no conferences array adds no ids but is still passed to the sync
                    // below.
                    if (conferencesCollection != null && conferencesCollection.conferences != null) {
                        conferenceIds.addAll(getConferenceIds(conferencesCollection.conferences));
                    }

                    // A new sync task is made for every page; only the final one gets the batch
                    // ids and the unlaunched flag.
                    ConferencesSync conferencesSync = new ConferencesSync(getApplicationContext(), shouldStoreSyncedAtTime);

                    // A batch is final when this is the last page, the page limit is reached, or
                    // the server reports no pages. For example, totalPages 3 and pageLimit 2 make
                    // page 2 final, carrying the ids from pages 1 and 2.
                    if (currentPage == totalPages || (pageLimit > 0 && currentPage == pageLimit) || (totalPages == 0)) {
                        conferencesSync.setConferenceIdsInEntireBatch(conferenceIds);

                        if (intent != null) {
                            conferencesSync.setShouldHandleUnlaunchedConferences(intent.getBooleanExtra("should_handle_unlaunched_conferences", false));
                        }
                    }

                    //persist data to the database
                    conferencesSync.execute(conferencesCollection);

                    // If there are more pages then call the service one more time, if at the limit then exit
                    if (currentPage != totalPages && totalPages != 0) {
                        // This is the same limit test as the final-batch check above, so the batch
                        // carrying all ids is also the one that ends the run.
                        if (pageLimit > 0 && currentPage == pageLimit) {
                            //Force done because reach the page limit
                            isDone = true;
                        } else {
                            //If not done then get next page of Conferences
                            if (currentPage < totalPages) {
                                int nextPage = currentPage + 1;

                                // Rebuilt from the saved intent so the id, plan and app_uuid
                                // filters repeat on every page, now with the server's per_page.
                                String urlWithParameters = generateURL(intent, nextPage, perPage);

                                // Each page gets a new listener that shares this service's
                                // conferenceIds, so ids keep accumulating across pages.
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

                    // The success broadcast is sent only when isDone is true; pages that queue a
                    // follow-up send nothing.
                    if (isDone) {
                        publishSuccessfulResults(1, response);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, without the exception, and no broadcast is sent, so
                // receivers hear nothing for this run.
                Log.e(TAG_EXCEPTION, "Error: Unable to process results of Conferences Service");
            }
        }
    }
}
