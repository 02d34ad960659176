/*
 * Fetches a conference's sponsorship tiers with a single request and passes them to
 * SponsorshipTierSync. It then broadcasts success. onHandleIntent finds the conference's URL in
 * local storage and reads the last SPONSORS sync time. It builds the request URL from these and
 * queues one uncached request with no retries. The listener never requests further pages, so only
 * the page named in the intent is fetched.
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
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.SponsorshipTiers;
import com.valletec.match.matchtemplate.tasks.SponsorshipTierSync;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorsService extends BaseIntentService {

    /**
     * This listener handles the single response of a run and has no paging logic.
     */
    protected class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                try {
                    String jsonString = response.toString();
                    sponsorshipTiers = gson.fromJson(jsonString, SponsorshipTiers.class);

                    // Tiers go to SponsorshipTierSync before the broadcast, so the sync task has
                    // been given the data by the time receivers hear of success.
                    new SponsorshipTierSync(getBaseContext(), conferenceId).execute(sponsorshipTiers);

                    publishSuccessfulResults(1, response);
                } catch (Exception e) {
                    // A parse failure is only logged; no broadcast is sent.
                    Log.e(TAG, "Unable to parse JSON");
                }
            }
        }
    }

    private static final String TAG = "SponsorsService";
    private static final String TAG_EXCEPTION = "SponsorsServiceException";

    public static final String NOTIFICATION = "com.valletec.match.services.SponsorsService";

    private SponsorshipTiers sponsorshipTiers;
    private Integer conferenceId;
    private ConferencesDataHelper conferencesDataHelper;
    private String conferenceUrl;
    private static final int FIRST_PAGE = 1;

    public SponsorsService() {
        super(TAG);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        init();

        // The page and size can be set by the intent, defaulting to FIRST_PAGE and defaultPerPage.
        int page = workIntent.getIntExtra("page", FIRST_PAGE);
        perPage = workIntent.getIntExtra("per_page", defaultPerPage);

        Bundle bundle = workIntent.getExtras();

        // The conference URL is read from local storage, keyed by the conference_id extra.
        if (bundle != null && workIntent.hasExtra("conference_id")) {
            conferenceId = bundle.getInt("conference_id");
            conferencesDataHelper = ConferencesDataHelper.getInstance(this);
            Conference conference =
                    conferencesDataHelper.getConference(conferenceId);

            conferenceUrl = conference.url;
        }

        // The request is skipped, with no broadcast, unless a nonzero conference id and a
        // non-empty conference URL are both known.
        if (conferenceId != 0 && (conferenceUrl != null && conferenceUrl.length() != 0)) {
            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper
                    .getInstance(getBaseContext());

            // The last SPONSORS sync time for this conference becomes the since parameter.
            since = resourceSyncTimeDataHelper.getSyncedAtTime(conferenceId, ResourceType.SPONSORS);

            url = getString(R.string.base_url)
                    + String.format(res.getString(R.string.get_sponsorship_tiers), apiVersion, conferenceUrl)
                    + "?page=%1$s&per_page=%2$s&since=%3$s";

            // since is passed as a number here; the %3$s slot renders it as text, the same as the
            // string form used elsewhere.
            String startUrl = String.format(url, page, perPage, since);

            headers = MatchApplication.getInstance().addSessionCookie(headers);
            jsonRequest = new CustomRequest(Request.Method.GET, startUrl, params,
                    new ResponseListener(), new ErrorListener(),
                    Request.Priority.NORMAL, headers);

            // No retries and no caching, so every run goes to the server once.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    defaultLongSyncTimeout,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            jsonRequest.setShouldCache(Boolean.FALSE);
            queueJsonRequest(jsonRequest);
        }
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject response)
            throws JSONException {
        // Only the result code is broadcast, with no sponsor data attached.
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
}
