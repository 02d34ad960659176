// Stand-in for Twitter Kit's TwitterCore: no Twitter server is reachable here; guest login always
// succeeds and the API client answers from the in-process TweetStore.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private static TwitterCore instance;
    private final TwitterApiClient apiClient = new TwitterApiClient();

    public TwitterCore(TwitterAuthConfig authConfig) {
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = Fabric.getKit(TwitterCore.class);
            if (instance == null) {
                instance = new TwitterCore(null);
            }
        }
        return instance;
    }

    public void logInGuest(final Callback<AppSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<AppSession>(new AppSession()));
            }
        });
    }

    public TwitterApiClient getApiClient() {
        return apiClient;
    }
}
