// Stand-in for Google Play services' Nearby MessageListener: no Play services app exists here;
// InProcessMessages calls it on the main thread.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {

    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
