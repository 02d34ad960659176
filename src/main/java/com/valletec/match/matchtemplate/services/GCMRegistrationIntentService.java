/*
 * Fetches the device's GCM token and uses it to register or deregister conference push messages
 * with the app's backend, then joins the device to the GCM topics in TOPICS. onHandleIntent builds
 * the id list from the intent and drops the demo conference when demo mode is active. It then gets
 * the token and hands token and ids either to the POST subscribe call or to the DELETE unsubscribe
 * call; both are queued on the application's shared Volley queue. Finally it records in default
 * shared preferences whether these steps finished and sends the local "gcm_registration_complete"
 * broadcast.
 */
package com.valletec.match.matchtemplate.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM token.
 * It also performs server calls to register any new conference ids. Upon
 * passing or failing to handle the GCM token, it sends a local broadcast
 * indicating that registration has completed.
 */
public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = "GCMRegistrationIntentService";
    private static final String TAG_EXCEPTION = "GCMRegistrationIntentServiceException";

    private static final String LANGUAGE_CODE = "language_code";
    private static final String PLATFORM = "platform";
    private static final String TOKEN = "token";
    private static final String DEVICE = "device";
    private static final String CONFERENCE_ID = "conference_id";
    /**
     * Boolean extra key that callers set to true to remove the ids instead of adding them; when it
     * is absent, the service subscribes.
     */
    public static final String UNSUBSCRIBE = "unregister";
    /**
     * Each entry becomes a "/topics/<name>" subscription in subscribeTopics, so once a token is
     * fetched the device joins "/topics/global".
     */
    private static final String[] TOPICS = {"global"};
    private DemoHelper demoHelper;


    public GCMRegistrationIntentService() {
        // The tag names the IntentService worker thread, where onHandleIntent runs one intent at a
        // time, so the blocking token and pub/sub calls stay off the main thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean unregister = false;
        ArrayList<Integer> conferenceIds = null;
        final Bundle extras = intent.getExtras();

        if( extras != null) {

            // A list extra takes precedence; the single "conference_id" extra is read only when
            // "conference_ids" is absent.
            conferenceIds = intent.getIntegerArrayListExtra( "conference_ids");
            if ( null == conferenceIds) {

                Integer conferenceId = intent.getIntExtra("conference_id", 0);
                // Zero is the getIntExtra default, so it stands for a missing extra and yields no
                // list.
                if (conferenceId != 0) {

                    // create the ArrayList 
                    conferenceIds = new ArrayList<Integer>(1);
                    conferenceIds.add( conferenceId);
                }
            }

            // Demo conference should not be subscribed for Valletec
                demoHelper = DemoHelper.getInstance(getApplicationContext());
                Integer demoConferenceId = getResources().getInteger(R.integer.demo_conference_id);
                // getInteger returns an int that is boxed here, so the null check on it always
                // passes; removal in practice depends on the list existing and on demo mode being
                // on.
                if( null != conferenceIds && null != demoConferenceId && demoHelper.isDemoModeActive()) {
                    // Passing the boxed Integer selects List.remove(Object), which removes the
                    // first element equal to the id, whereas an int would remove by index. For [5,
                    // 42] with demo id 42 the list becomes [5]; if it was [42] it becomes empty
                    // and nothing further happens.
                    conferenceIds.remove( demoConferenceId);
                    Log.d(TAG, "Demo conference id: " + demoConferenceId + " removed from Valletec subscription list");
                }
            unregister = intent.getBooleanExtra( UNSUBSCRIBE, false);
        }

        // A null or empty list ends the intent here, with no token fetch, no preference write and
        // no completion broadcast.
        if( null != conferenceIds && conferenceIds.size() != 0) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            try {

                    // Initially this call goes out to the network to retrieve the token, subsequent calls
                    // are local.
                    InstanceID instanceID = InstanceID.getInstance(this);
                    // getToken blocks and can throw; any exception from here up to the preference
                    // write jumps to the catch below.
                    String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                            "GCM", null);

                    Log.i(TAG, "GCM Registration Token received");

                    if( unregister) {
                        unsubscribeFromValletec( token, conferenceIds);
                    }
                    else {
                        subscribeToValletec( token, conferenceIds);
                    }

                    subscribeTopics(token);

                    // The flag is set once the token is fetched, the server request is queued and
                    // the topic subscription returns; the Volley request finishes later, so a
                    // failed server call still leaves the flag true.
                    sharedPreferences.edit().putBoolean("gcm_sent_token_to_server", true).apply();

            } catch (Exception e) {
                Log.d(TAG, "Failed to complete token refresh", e);

                // Recording false lets readers of "gcm_sent_token_to_server" see that this attempt
                // did not finish.
                sharedPreferences.edit().putBoolean("gcm_sent_token_to_server", false).apply();
            }
            // Notify that registration has completed.
            Intent registrationComplete = new Intent("gcm_registration_complete");
            // Sent after success and failure alike, through LocalBroadcastManager, so only
            // receivers in this app registered for "gcm_registration_complete" get it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    /*
     * Subscribe to Valletec server for conference push messages
     */
    private void subscribeToValletec( final String token, final ArrayList<Integer> conferenceIds) {

        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();

        // user_id is sent only when someone is signed in; otherwise the device is registered
        // without it.
        User user = MatchApplication.getInstance().getSignedInUser();
        if( null != user) {
            params.put("user_id", String.valueOf(user.getId()));
        }
        params.put("app_uuid", getString( R.string.app_uuid));
        params.put( TOKEN, token);
        // todo get Language code from device?
        params.put( LANGUAGE_CODE, "en");
        params.put( PLATFORM, "android");
        // The ids go as one comma-separated value, e.g. [12, 34] becomes "12,34".
        params.put( CONFERENCE_ID, StringUtils.join(conferenceIds, ","));

        headers.put("Accept", "application/json");
        String url = getString(R.string.base_url) + String.format(getString( R.string.post_devices));
        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST, url, params
                , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Runs later, independent of onHandleIntent; this listener and the error listener
                // only log, so the server outcome never reaches the preference flag or the
                // broadcast.
                Log.i( TAG, "Subscribed to conferences (" + String.valueOf( conferenceIds) + ") on Valletec server w/ GCM Token");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG_EXCEPTION, "Failed to subscribe to Valletec server");
            }
        }, Request.Priority.IMMEDIATE, headers);

        jsonRequest.setShouldStoreMatchCookie(false);
        jsonRequest.setShouldCache(false);
        // The timeout comes from the default_long_sync_timeout integer resource, with one retry
        // and a backoff multiplier of 1.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_long_sync_timeout),
                1, 1));

        // add the request object to the queue to be executed
        RequestQueue requestQueue = MatchApplication.getInstance()
                .getRequestQueue();
        requestQueue.add(jsonRequest);
    }

    /*
     * Unsubscribe from Valletec server for conference push messages
     */
    private void unsubscribeFromValletec( String token, final ArrayList<Integer> conferenceIds) {

        HashMap<String, String> headers = new HashMap<>();
        // The DELETE carries all its data in the query string, which is why the request gets null
        // params; values are appended as they are.
        StringBuilder url = new StringBuilder( getString(R.string.base_url) + String.format(getString(R.string.post_devices)));

        url.append( "?app_uuid=" + getString( R.string.app_uuid));
        url.append( "&" + TOKEN + "=" + token);
        // todo get language code from device?
        url.append( "&language_code=en");
        url.append( "&platform=android");
        url.append( "&conference_id=" + StringUtils.join(conferenceIds, ","));

        User user = MatchApplication.getInstance().getSignedInUser();
        if( null != user) {
            url.append("&user_id=" + String.valueOf(user.getId()));
        }

        headers.put("Accept", "application/json");
        CustomRequest jsonRequest = new CustomRequest(Request.Method.DELETE, url.toString(), null
                , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i( TAG, "Unsubscribed from conferences on Valletec server w/ GCM Token");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG_EXCEPTION, "Failed to unsubscribe from Valletec server");
            }
        }, Request.Priority.IMMEDIATE, headers);

        jsonRequest.setShouldStoreMatchCookie(false);
        jsonRequest.setShouldCache(false);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_long_sync_timeout),
                1, 1));

        RequestQueue requestQueue = MatchApplication.getInstance()
                .getRequestQueue();
        requestQueue.add(jsonRequest);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {

        // An IOException from subscribe propagates to onHandleIntent, where it sets the preference
        // flag to false.
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
