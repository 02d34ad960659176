/*
 * Fetches, for one conference, the list of company ids matched by each locally stored company
 * filter, then stores and broadcasts each list. onHandleIntent looks up the conference's URL from
 * local storage, builds a URL template with a slot for the filter name and queues one request per
 * filter it keeps. It skips three filter names, and skips private filters unless the signed-in
 * user is registered to the conference. Each anonymous success listener parses a JSON array of
 * ints, inserts it through FilterResultsDataHelper and broadcasts NOTIFICATION with result 1. Each
 * error listener broadcasts result -1, so the base class publish hooks are left empty.
 */
package com.valletec.match.matchtemplate.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomArrayRequest;
import com.valletec.match.matchtemplate.common.FilterType;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FilterResultsDataHelper;
import com.valletec.match.matchtemplate.data.FiltersDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Filter;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyFiltersService extends BaseIntentService {
    public final static String TAG = "CompanyFiltersService";
    /**
     * Broadcast action that receivers register for; both the per-filter success and the error
     * intents use it.
     */
    public final static String NOTIFICATION = "com.valletec.match.matchtemplate." +
            "services.CompanyFiltersService";

    /**
     * Log tag for array elements that cannot be read as ints.
     */
    public final static String TAG_EXCEPTION = TAG + "Exception";

    private FiltersDataHelper filtersDataHelper;
    private FilterResultsDataHelper filtersResultsDataHelper;
    private CustomArrayRequest customArrayRequest;
    private ConferencesDataHelper conferencesDataHelper;

    /**
     * Assigned only when an intent carries conference_id, so otherwise it keeps the value from an
     * earlier intent handled by this instance.
     */
    private Integer conferenceId;
    private String conferenceUrl;
    private SignedInUser signedInUser;

    public CompanyFiltersService() {
        super("CompanyFiltersService");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        init();

        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (intent.hasExtra("conference_id")) {
                // Bundle.getInt yields 0 when the value is not an int, and 0 is rejected by the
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

        filtersDataHelper = FiltersDataHelper.getInstance(getBaseContext());
        filtersResultsDataHelper = FilterResultsDataHelper.getInstance(getBaseContext());
        signedInUser = app.getSignedInUser();

        // The filter query is appended after String.format, so its %1$s slot survives the first
        // format and is filled per filter later; a filter named x gives ...?filter=x.
        url = getString(R.string.base_url) +
                String.format(res.getString(R.string.get_company_filters),
                        apiVersion, conferenceUrl) + "?filter=%1$s";

        // Only filters of type COMPANIES for this conference are requested.
        ArrayList<Filter> filters = filtersDataHelper.get(conferenceId, FilterType.COMPANIES);

        // The loop variable is final so each anonymous listener captures its own filter and
        // records results against it.
        for (final Filter filter : filters) {

            // These three names get no request at all.
            if ("badge".equals(filter.getName())
                    || "all".equals(filter.getName())
                    || "cyl".equals(filter.getName())) {
                continue;
            }

            // A private filter is requested only for a signed-in user registered to this
            // conference; with no signed-in user it is skipped.
            if (!filter.getIsPublic() &&
                    (signedInUser == null || !signedInUser.isRegisteredToEvent(conferenceId))) {
                continue;
            }

            // Fills the one placeholder in the template with the filter's name.
            final String requestUrl = String.format(url, filter.getName());

            // A new header map is built per request, so no two requests share one map.
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");

            // Cookie authentication
            headers = app.addSessionCookie(headers);

            customArrayRequest =
                    new CustomArrayRequest(requestUrl, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray jsonArray) {

                            // A null or empty array stores and broadcasts nothing for this filter,
                            // so receivers get no message for it.
                            if (jsonArray == null || jsonArray.length() == 0) return;

                            int size = jsonArray.length();
                            ArrayList<Integer> filteredIds = new ArrayList<>(size);
                            // Collect the filtered ids and store them as the filter's results
                            for (int i = 0; i < size; i++) {
                                // An element that cannot be read as an int is logged and skipped,
                                // so [4, "x", 7] yields [4, 7] in that order.
                                try {
                                    filteredIds.add(jsonArray.getInt(i));
                                } catch (JSONException e) {
                                    Log.e(TAG_EXCEPTION,
                                            "Unable to getInt from jsonArray for index: " + i);
                                }
                            }
                            // Results are inserted before the broadcast is sent.
                            filtersResultsDataHelper.insert(conferenceId, filter, filteredIds);

                            // Update and broadcast the success results
                            Intent broadcastIntent = new Intent(NOTIFICATION);
                            broadcastIntent.putExtra("result", 1);
                            broadcastIntent.putExtra("conference_id", conferenceId);
                            // Type, name and ids let a receiver match this broadcast to one
                            // filter, since several arrive per intent.
                            broadcastIntent.putExtra("filter_type", filter.getType());
                            broadcastIntent.putExtra("filter_name", filter.getName());
                            broadcastIntent.putIntegerArrayListExtra("filtered_ids", filteredIds);
                            sendBroadcast(broadcastIntent);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Error logging and broadcasting
                            Log.e(TAG, volleyError.toString());

                            // Update and broadcast the error results
                            Intent broadcastIntent = new Intent(NOTIFICATION);
                            // The error intent carries no conference id or filter name, so a
                            // receiver cannot tell which filter failed.
                            broadcastIntent.putExtra("result", -1);
                            broadcastIntent.putExtra("error_message",
                                    volleyError.getMessage());

                            sendBroadcast(broadcastIntent);
                        }
                    });

            // Sets the accept header and the session cookie on this request.
            customArrayRequest.setHeaders(headers);

            // Requests are queued without waiting, so responses and their broadcasts may come back
            // in any order.
            requestQueue.add(customArrayRequest);
        }
    }

    /**
     * Empty because the anonymous listeners above build and send their own broadcasts.
     */
    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {}

    @Override
    protected void publishErrorResults(int result, VolleyError error) {}

}
