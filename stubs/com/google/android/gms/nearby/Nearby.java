// Stand-in for Google Play services' Nearby: no Play services app (and no Bluetooth/audio) exists here;
// Nearby.Messages is an in-process bus between the GoogleApiClients of this process.
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.messages.InProcessMessages;
import com.google.android.gms.nearby.messages.Messages;

public class Nearby {

    public static final Api<?> MESSAGES_API = new Api<Object>();
    public static final Messages Messages = new InProcessMessages();
}
