// Stand-in for Google Play services' Nearby SubscribeCallback: no Play services app exists here; the
// in-process bus lets nothing expire, so onExpired is not called.
package com.google.android.gms.nearby.messages;

public abstract class SubscribeCallback {

    public void onExpired() {
    }
}
