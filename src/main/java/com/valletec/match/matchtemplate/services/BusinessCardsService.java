/*
 * Fetches contact-info business cards from the server, optionally filtered to one conference, and
 * hands the parsed result to BusinessCardsSync. The request carries the session cookie, a long
 * timeout and no caching. Outcomes are broadcast on NOTIFICATION with a result extra of 1 for
 * success or -1 for failure, plus error_message on failure. A parse or sync exception is converted
 * into a VolleyError and reported through the same error path.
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
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.models.BusinessCards;
import com.valletec.match.matchtemplate.tasks.BusinessCardsSync;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessCardsService extends BaseIntentService {

    public static final String NOTIFICATION = "com.valletec.match.services.BusinessCardsService";
    private static final String TAG = "BusinessCardsService";
    private static final String TAG_EXCEPTION = "BusinessCardsServiceException";
    /**
     * An Integer that hides the base class's String conferenceId. It is null when no intent has
     * supplied conference_id.
     */
    private Integer conferenceId;
    private BusinessCardsDataHelper businessCardsDataHelper;


    public BusinessCardsService() {
        super("BusinessCardsService");
    }

    @Override
    protected void init() {
        super.init();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        init();
        businessCardsDataHelper = BusinessCardsDataHelper.getInstance(getApplicationContext());

        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (intent.hasExtra("conference_id")) {
                this.conferenceId = extras.getInt("conference_id");
            }
        }

        //build the url to retrieve the business card
        String requestUrl = getString(R.string.base_url)
                + String.format(res.getString(R.string.get_contact_infos), apiVersion);
        this.url = requestUrl;
        // The filter is only appended for a positive id. Thus conferenceId 12 gives a URL ending
        // in ?conference_id=12, while null or 0 requests the unfiltered list.
        if(conferenceId != null && conferenceId > 0){
            requestUrl = getString(R.string.base_url)
                    + String.format(res.getString(R.string.get_contact_infos), apiVersion)
                    + "?conference_id="+conferenceId;
            this.url = requestUrl;
        }

        //add the cookie to the headers
        headers = MatchApplication.getInstance().addSessionCookie(headers);

        jsonRequest = new CustomRequest(Request.Method.GET, requestUrl, params, new ResponseListener(conferenceId), this.new ErrorListener(), Request.Priority.NORMAL, headers);
        // The timeout comes from the default_long_sync_timeout resource loaded in init; retry
        // count and backoff use Volley defaults.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonRequest.setShouldCache(false);
        queueJsonRequest(jsonRequest);

    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject jsonObject) throws JSONException {
        Log.d(TAG,"success");
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError volleyError){
        Log.d(TAG_EXCEPTION,"error");
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("error_message", volleyError.getMessage());
        sendBroadcast(intent);
    }

    /**
     * Used instead of the base ResponseListener so the conference id in effect when the request
     * was built travels with it, even if a later intent changes the service field.
     */
    protected class ResponseListener implements Response.Listener<JSONObject> {

        private Integer conferenceId;

        public ResponseListener(Integer conferenceId) {
            this.conferenceId = conferenceId;
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            // A null body produces no broadcast.
            if (jsonObject != null) {
                try {

                    BusinessCards businessCards = gson.fromJson(jsonObject.toString(),BusinessCards.class);
                    BusinessCardsSync businessCardsSync = new BusinessCardsSync(getApplicationContext(),conferenceId);
                    businessCardsSync.execute(businessCards);
                    // The success broadcast follows the call to execute. If parsing or starting
                    // the sync throws, this line is skipped and the catch reports an error
                    // instead.
                    publishSuccessfulResults(1, jsonObject);

                } catch (Exception e){
                    // Parse or sync failures are logged and broadcast as an error result.
                    Log.e(TAG, "Failed to process business cards", e);
                    // Wrapping the exception in a VolleyError lets the base ErrorListener
                    // broadcast result -1 with the wrapped error's message.
                    BusinessCardsService.this.new ErrorListener().onErrorResponse(new VolleyError(e));
                }
            }
        }
    }

}
