/*
 * For one conference, fetches the ids of people matching each stored people filter, stores them
 * and broadcasts them. onHandleIntent finds the conference url and loads the PEOPLE filters. It
 * skips three reserved names and queues one array request for each filter the user may use. All
 * requests are queued at once, without waiting, and each response is handled by its own listener.
 * That listener stores the ids under its own filter and sends one broadcast for it. Broadcasting
 * happens in these listeners, so the two publish overrides stay empty.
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

/**
 * Provides calls to Match to request filter result records.
 */
public class PeopleFiltersService extends BaseIntentService {

    public static final String TAG = "PeopleFiltersService";
    public static final String TAG_EXCEPTION = TAG + "Exception";
    public static final String NOTIFICATION = "com.valletec.match.matchtemplate.services.PeopleFiltersService";
    private FiltersDataHelper filtersDataHelper;
    private FilterResultsDataHelper filtersResultsDataHelper;
    /**
     * Overwritten for every filter; each request is already in the queue, so only the last
     * reference stays here.
     */
    private CustomArrayRequest customArrayRequest;
    private SignedInUser signedInUser;
    private ConferencesDataHelper conferencesDataHelper;

    private Integer conferenceId;
    private String conferenceUrl;


    public PeopleFiltersService() {
        super(TAG);
    }

    @Override
    protected void init(){
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (intent.hasExtra("conference_id")) {
                conferenceId = bundle.getInt("conference_id");

                conferencesDataHelper = ConferencesDataHelper.getInstance(this);
                Conference conference = conferencesDataHelper.getConference(conferenceId);
                conferenceUrl = conference.url;
            }
        }

        // Without a valid conference the service ends without a broadcast.
        if (conferenceId == 0 || conferenceUrl == null || conferenceUrl.length() == 0) {
            return;
        }

        filtersDataHelper = FiltersDataHelper.getInstance(getBaseContext());
        filtersResultsDataHelper = FilterResultsDataHelper.getInstance(getBaseContext());
        // May be null, and then only public filters are requested.
        signedInUser = app.getSignedInUser();

        // The single placeholder takes the filter name; a filter named x gives "?filter=x".
        url = getString(R.string.base_url) +
                String.format(res.getString(R.string.get_people_filters), apiVersion, conferenceUrl) +
                "?filter=%1$s";

        ArrayList<Filter> filters = filtersDataHelper.get(conferenceId, FilterType.PEOPLE);
        for (final Filter filter : filters) {
            // Filters named badge, all or pyl are never requested.
            if (!"badge".equals(filter.getName()) && !"all".equals(filter.getName()) && !"pyl".equals(filter.getName())) {
                // Public filters are always fetched; the rest only for a signed-in user registered
                // to this conference.
                if (filter.getIsPublic() ||
                        (signedInUser != null &&
                                signedInUser.isRegisteredToEvent(conferenceId)
                        )
                        ) {
                    String filterUrl = String.format(url, filter.getName());
                    // Each request gets its own header map with JSON Accept and the session
                    // cookie, not the shared headers field.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    headers = app.addSessionCookie(headers);
                    // The listeners capture the final filter variable, so each response is stored
                    // and broadcast under the filter that made it.
                    customArrayRequest = new CustomArrayRequest(filterUrl, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray results) {
                            // A null or empty array triggers no insert and no broadcast for that
                            // filter.
                            if (results != null && results.length() != 0) {
                                int length = results.length();
                                final ArrayList<Integer> filtersResultsIds = new ArrayList<Integer>(length);
                                for (int i = 0; i < length; i++) {
                                    try {
                                        // An entry that cannot be read as an int is logged and
                                        // skipped, so the id list may be shorter than the array.
                                        filtersResultsIds.add(results.getInt(i));
                                    } catch (JSONException e) {
                                        Log.e(TAG_EXCEPTION, "Unable to getInt from jsonArray for index: " + i);
                                    }
                                }

                                // Results are stored first and then sent with the ids themselves,
                                // so receivers need not query the store.
                                filtersResultsDataHelper.insert(conferenceId, filter, filtersResultsIds);

                                Intent intent = new Intent(NOTIFICATION);
                                intent.putExtra("result", 1);
                                intent.putExtra("conference_id", conferenceId);
                                intent.putExtra("filter_type", FilterType.PEOPLE);
                                intent.putExtra("filter_name", filter.getName());
                                intent.putIntegerArrayListExtra("filtered_ids", filtersResultsIds);
                                sendBroadcast(intent);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, error.toString());
                            Intent intent = new Intent(NOTIFICATION);
                            // The error broadcast carries only -1 and the message, without the
                            // conference or filter name.
                            intent.putExtra("result", -1);
                            intent.putExtra("error_message", error.getMessage());
                            sendBroadcast(intent);
                        }
                    });
                    customArrayRequest.setHeaders(headers);
                    // Added straight to requestQueue, bypassing queueJsonRequest and setting no
                    // retry policy here.
                    requestQueue.add(customArrayRequest);
                }
            }
        }
    }

    @Override
    protected void publishSuccessfulResults(int result_code, JSONObject results) throws JSONException {

    }

    @Override
    protected void publishErrorResults(int result_code, VolleyError error) {

    }

}
