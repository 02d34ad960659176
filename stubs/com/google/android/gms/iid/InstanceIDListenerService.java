// Stand-in for Google Play services' InstanceIDListenerService: no Play services app exists here to
// refresh tokens; the host calls onTokenRefresh() on the service itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
