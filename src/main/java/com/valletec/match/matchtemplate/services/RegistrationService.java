/*
 * Fetches the signed-in user's registrations page by page and keeps only those that are neither
 * deactivated nor deleted. The kept registrations and their conference ids build up in two lists
 * across all pages. When paging ends, the stored registrations are wiped and replaced with the
 * collected list, and a broadcast carries the conference ids. onHandleIntent resets both lists
 * before queuing page 1, so each run starts from empty. Follow-up pages are queued from the
 * listener, using the same URL template built in init.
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
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.data.SignedInUserRegistrationsDataHelper;
import com.valletec.match.matchtemplate.models.Registration;
import com.valletec.match.matchtemplate.models.Registrations;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationService extends BaseIntentService {

    /**
     * Handles one page: it filters the page into the shared lists, then either queues the next
     * page or finishes the run.
     */
    protected class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {

            if (response != null) {
                try {
                    String jsonString = response.toString();
                    Registrations registrationsCollection = gson.fromJson(jsonString, Registrations.class);

                    // Paging keys are optional; if any is missing, the response is treated as a
                    // single page of the default size, so currentPage 1 equals totalPages 1 and
                    // the run finishes on this page.
                    try {
                        totalPages = response.getInt("total_pages");
                        perPage = response.getInt("per_page");
                        currentPage = response.getInt("current_page");
                        totalEntries = response.getInt("total_entries");
                    } catch (JSONException jse) {
                        totalPages = 1;
                        perPage = getResources().getInteger(R.integer.default_per_page);
                        currentPage = 1;
                        totalEntries = 1;
                    }

                    // A page without a registrations list adds nothing, but paging still
                    // continues.
                    if (registrationsCollection != null && registrationsCollection.registrations != null) {
                        SignedInUser signedInUser = app.getSignedInUser();

                        // Without a signed-in user, no registrations are kept, yet the run still
                        // finishes and replaces the stored data with an empty list.
                        if (signedInUser != null) {
                            for (Registration registration : registrationsCollection.registrations) {
                                // A registration is kept only when both its deactivated and its
                                // deleted timestamps are null or empty; e.g. one with a non-empty
                                // deleted timestamp is skipped.
                                if (
                                    !(
                                        (registration.getDeactivatedAtString() != null
                                        && registration.getDeactivatedAtString().length() != 0) ||
                                        (registration.getDeletedAtString() != null
                                        && registration.getDeletedAtString().length() != 0)
                                    )
                                ) {
                                    // One conference id is added per kept registration, so a
                                    // conference with two active registrations appears twice.
                                    registeredConferenceIds.add(registration.getConferenceId());
                                    registrations.add(registration);
                                }
                            }
                        }

                    }

                    // Stop on the last page, on a positive registrationsPageLimit, or when there
                    // are no pages; e.g. 4 pages with a limit of 2 stops after page 2.
                    if ((currentPage == totalPages)
                            || (registrationsPageLimit > 0 && currentPage == registrationsPageLimit) || (totalPages == 0)) {
                        isDone = true;
                    } else {
                        if (currentPage < totalPages) {
                            // The next page number is current plus one, e.g. page 1 of 3 requests
                            // page 2.
                            int currentPageInt = (int) currentPage;
                            currentPageInt += 1;
                            int perPageInt = (int) perPage;
                            // This template has only page and per-page slots, unlike the people
                            // and sponsors URLs.
                            String url = String.format(RegistrationService.this.url, currentPageInt, perPageInt);

                            jsonRequest = new CustomRequest(Request.Method.GET,
                                    url, RegistrationService.this.params, new ResponseListener(),
                                    new ErrorListener(), Request.Priority.NORMAL, headers);

                            // Follow-up pages get the default retry count and caching, while the
                            // first request uses no retries and no cache.
                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                                    defaultLongSyncTimeout,
                                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                            jsonRequest.setShouldCache(Boolean.TRUE);
                            queueJsonRequest(jsonRequest);
                        }
                    }

                    if (isDone) {
                        // The stored rows are deleted just before inserting the full collection,
                        // so the store ends up matching the pages fetched in this run; a failure
                        // earlier in paging leaves the old rows in place.
                        signedInUserRegistrationsDataHelper.deleteAll();

                        signedInUserRegistrationsDataHelper.insert(registrations);
                        publishSuccessfulResults(1, response);
                    }
                } catch (Exception e) {
                    // Any exception on a page ends the run without a broadcast or a store update.
                    Log.e(TAG_EXCEPTION, "Error: Unable to process results of registration service");
                }
            }
        }
    }

    private static final String TAG = "RegistrationService";
    private static final String TAG_EXCEPTION = "RegistraionServiceException";

    public static final String NOTIFICATION = "com.valletec.match.services.RegistrationService";

    /**
     * These are the accumulators for kept registrations and their conference ids, shared by every
     * page of one run.
     */
    private List<Registration> registrations;
    private MatchApplication app;
    private List<Integer> registeredConferenceIds;
    private FavoritesDataHelper favoritesDataHelper;
    private SignedInUserRegistrationsDataHelper signedInUserRegistrationsDataHelper;

    public RegistrationService() {
        super(TAG);
    }

    @Override
    protected void init() {
        super.init();
        // The query keeps positional slots for page and per-page, filled for each request.
        url = getString(R.string.base_url) + String.format(res.getString(R.string.get_registrations), apiVersion) + "?page=%1$s&per_page=%2$s";
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        init();

        app = MatchApplication.getInstance();
        signedInUserRegistrationsDataHelper = SignedInUserRegistrationsDataHelper
                .getInstance(getBaseContext());
        favoritesDataHelper = FavoritesDataHelper.getInstance(getBaseContext());

        // A run always starts at page 1; only the page size can be set through the intent.
        int page = 1;
        perPage = workIntent.getIntExtra("per_page", defaultPerPage);

        String url = String.format(RegistrationService.this.url, page, perPage);

        // New lists are created for each intent, so registrations from an earlier run are not
        // carried over into this one.
        registrations = new ArrayList<Registration>();

        registeredConferenceIds = new ArrayList<Integer>();

        headers = MatchApplication.getInstance().addSessionCookie(headers);
        jsonRequest = new CustomRequest(Request.Method.GET, url, params,
                new ResponseListener(), new ErrorListener(),
                Request.Priority.NORMAL, headers);

        // The first request makes no retries and is not cached.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                defaultLongSyncTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        jsonRequest.setShouldCache(Boolean.FALSE);
        queueJsonRequest(jsonRequest);
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject response) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        // The cast holds because onHandleIntent always creates this list as an ArrayList.
        intent.putIntegerArrayListExtra("conference_ids", (ArrayList<Integer>) registeredConferenceIds);

        sendBroadcast(intent);
        Log.d(TAG, "Registrations fetched successfully");
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {
        Log.e(TAG_EXCEPTION, "Registrations fetch error");
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("error_message", error.getMessage());
        intent.putExtra("error_type", "warning");

        sendBroadcast(intent);
    }
}
