package com.valletec.match.matchtemplate.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class AppInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called when the InstanceID token is refreshed; restarts the GCM registration.
     */
    @Override
    public void onTokenRefresh() {
        // A refreshed token has to be registered again, so GCMRegistrationIntentService is rerun.
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);
    }
}
