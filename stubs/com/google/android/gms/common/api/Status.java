// Stand-in for Google Play services' Status: no Play services app exists here; a status carries its
// code (0 = success) and has no resolution to start.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // No resolution exists here, so there is nothing to start.
    }
}
