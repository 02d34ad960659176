/*
 * On each broadcast it receives, reads the active network from the system ConnectivityManager and
 * writes one warning-level log line, changing nothing else. The connected message appears only
 * when a network is up or coming up and the app's signed-in user is registered to the current
 * event. If either check fails, the log reports that the device is not connected.
 */
package com.valletec.match.matchtemplate.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valletec.match.matchtemplate.models.SignedInUser;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeReceiver";
    private static final String TAG_EXCEPTION = "NetworkChangeReceiverException";
    private MatchApplication app;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.w(TAG, "onReceive");

        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        app = MatchApplication.getInstance();

        // A null active network means there is no default network, so the result is false. A
        // network that is still connecting counts as connected here, not just one that is fully
        // up.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        SignedInUser signedInUser = app.getSignedInUser();
        Integer currentEventId = app.getCurrentEventId();

        if (isConnected && signedInUser != null && signedInUser.isRegisteredToEvent(currentEventId)) {
            Log.w(TAG, "Connected to a network");
        } else {
            Log.w(TAG, "NOT connected to a network");
        }

    }



}
