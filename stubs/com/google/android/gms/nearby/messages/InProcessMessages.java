// Stand-in only (the real Nearby Messages goes through the Play services app and nearby devices):
// an in-process bus. A client's publications reach the subscribed listeners of every other client
// in this process (onFound), a new subscription gets what the others publish at that moment, and
// unpublishing or disconnecting brings onLost. Results and messages come on the main thread.
package com.google.android.gms.nearby.messages;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class InProcessMessages implements Messages {

    private static final List<Publication> publications = new ArrayList<>();
    private static final List<Subscription> subscriptions = new ArrayList<>();

    private static class Publication {
        final GoogleApiClient client;
        final Message message;

        Publication(GoogleApiClient client, Message message) {
            this.client = client;
            this.message = message;
        }
    }

    private static class Subscription {
        final GoogleApiClient client;
        final MessageListener listener;

        Subscription(GoogleApiClient client, MessageListener listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    /**
     * The options are ignored, so a publication lasts until unpublish or disconnect, unlike the
     * real API, where the strategy's time to live ends it and PublishCallback.onExpired is called.
     */
    @Override
    public PendingResult<Status> publish(GoogleApiClient client, Message message, PublishOptions options) {
        synchronized (InProcessMessages.class) {
            publications.add(new Publication(client, message));
            for (Subscription subscription : subscriptions) {
                if (subscription.client != client) {
                    deliver(subscription, message, true);
                }
            }
        }
        return success();
    }

    /**
     * The options are ignored here too, so a subscription never expires, unlike the real API,
     * where it ends after the strategy's time to live and SubscribeCallback.onExpired is called.
     */
    @Override
    public PendingResult<Status> subscribe(GoogleApiClient client, MessageListener listener, SubscribeOptions options) {
        synchronized (InProcessMessages.class) {
            removeSubscriptions(client, listener);
            Subscription subscription = new Subscription(client, listener);
            subscriptions.add(subscription);
            for (Publication publication : publications) {
                if (publication.client != client) {
                    deliver(subscription, publication.message, true);
                }
            }
        }
        return success();
    }

    @Override
    public PendingResult<Status> unpublish(GoogleApiClient client, Message message) {
        synchronized (InProcessMessages.class) {
            Iterator<Publication> iterator = publications.iterator();
            while (iterator.hasNext()) {
                Publication publication = iterator.next();
                if (publication.client == client
                        && Arrays.equals(publication.message.getContent(), message.getContent())) {
                    iterator.remove();
                    deliverLost(publication);
                }
            }
        }
        return success();
    }

    @Override
    public PendingResult<Status> unsubscribe(GoogleApiClient client, MessageListener listener) {
        synchronized (InProcessMessages.class) {
            removeSubscriptions(client, listener);
        }
        return success();
    }

    /**
     * Called by the GoogleApiClient stand-in on disconnect: ends the client's subscriptions and
     * publications.
     */
    public static synchronized void clientDisconnected(GoogleApiClient client) {
        removeSubscriptions(client, null);
        Iterator<Publication> iterator = publications.iterator();
        while (iterator.hasNext()) {
            Publication publication = iterator.next();
            if (publication.client == client) {
                iterator.remove();
                deliverLost(publication);
            }
        }
    }

    // A null listener removes all of the client's subscriptions.
    private static void removeSubscriptions(GoogleApiClient client, MessageListener listener) {
        Iterator<Subscription> iterator = subscriptions.iterator();
        while (iterator.hasNext()) {
            Subscription subscription = iterator.next();
            if (subscription.client == client && (listener == null || subscription.listener == listener)) {
                iterator.remove();
            }
        }
    }

    private static void deliverLost(Publication publication) {
        for (Subscription subscription : subscriptions) {
            if (subscription.client != publication.client) {
                deliver(subscription, publication.message, false);
            }
        }
    }

    private static void deliver(final Subscription subscription, final Message message, final boolean found) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Nothing reaches a listener after it has been unsubscribed.
                synchronized (InProcessMessages.class) {
                    if (!subscriptions.contains(subscription)) {
                        return;
                    }
                }
                if (found) {
                    subscription.listener.onFound(message);
                } else {
                    subscription.listener.onLost(message);
                }
            }
        });
    }

    /**
     * Every call reports status 0 in this stub; the real API can report failure codes, some of
     * which need a resolution.
     */
    private static PendingResult<Status> success() {
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(final ResultCallback<? super Status> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(new Status(0));
                    }
                });
            }
        };
    }
}
