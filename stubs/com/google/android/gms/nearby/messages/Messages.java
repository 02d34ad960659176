// Stand-in for Google Play services' Nearby Messages API: no Play services app exists here; see
// InProcessMessages for the in-process implementation.
package com.google.android.gms.nearby.messages;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Messages {

    PendingResult<Status> publish(GoogleApiClient client, Message message, PublishOptions options);

    PendingResult<Status> subscribe(GoogleApiClient client, MessageListener listener, SubscribeOptions options);

    PendingResult<Status> unpublish(GoogleApiClient client, Message message);

    PendingResult<Status> unsubscribe(GoogleApiClient client, MessageListener listener);
}
