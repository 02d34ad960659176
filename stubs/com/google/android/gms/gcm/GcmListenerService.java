// Stand-in for Google Play services' GcmListenerService: no Play services app exists here to deliver
// GCM messages; the host calls onMessageReceived(from, data) on the service itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
