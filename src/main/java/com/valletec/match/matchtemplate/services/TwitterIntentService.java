/*
 * Pulls recent tweets for a conference's hashtag and hands them to TweetSync for storage.
 * onHandleIntent reads the conference id from the intent, looks up the hashtag and initializes the
 * Twitter kit, then logs in as a guest. The search runs inside the login success callback, and
 * TweetSync runs inside the search success callback, so each stage starts only after the one
 * before it succeeds. These callbacks are asynchronous and fire after onHandleIntent has returned.
 * Failures at any stage are only logged.
 */
package com.valletec.match.matchtemplate.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.tasks.TweetSync;
import com.twitter.sdk.android.core.AppSession;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.SearchService;

import java.util.List;

public class TwitterIntentService extends IntentService {

    private static final String TAG = "TwitterIntentService";
    private static final String NOTIFICATION = "com.valletec.match.services.TwitterIntentService";
    private static long rateReset = 0;
    /**
     * An instance field rather than a local, so it keeps the last id read. An intent without a
     * "conference_id" extra reuses the value from an earlier intent handled by this instance, and
     * the field stays null if none has set it.
     */
    private Integer conferenceId;

    /**
     * Sends an intent with no extras, so work proceeds only when conferenceId already holds a
     * non-zero value; otherwise onHandleIntent does nothing.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TwitterIntentService.class);
        context.startService(intent);
    }

    public TwitterIntentService() {
        super("TwitterIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final Bundle extras = intent.getExtras();

            // hasExtra is checked because getInt returns 0 for a missing key, which would
            // overwrite an id already held.
            if (extras != null && intent.hasExtra("conference_id")) {
                this.conferenceId = extras.getInt("conference_id");
            }
            // Zero is treated as no conference, so a null or 0 id ends handling here with no
            // request.
            if (this.conferenceId != null && this.conferenceId != 0) {

                String twitterHashtag = ConferencesDataHelper.getInstance(getApplicationContext()).getTwitterHashtag(this.conferenceId);

                // A null or empty hashtag skips the Twitter calls entirely, so an empty query is
                // never searched.
                if (twitterHashtag != null && twitterHashtag.length() != 0) {
                    // Copied into a final local so the anonymous callbacks below can capture it.
                    final String finalizedTwitterHashtag = twitterHashtag;

                    // The Twitter kit must be initialized before TwitterCore is used for the guest
                    // login.
                    MatchApplication.getInstance().initializeFabric();

                    // A guest login yields an app session, so the search needs no signed-in
                    // Twitter user.
                    TwitterCore.getInstance().logInGuest(new Callback<AppSession>() {
                        @Override
                        public void success(Result<AppSession> appSessionResult) {
                            TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
                            SearchService searchService = twitterApiClient.getSearchService();
                            // Arguments are positional per SearchService.tweets; the hashtag is
                            // the query and the final callback receives the result.
                            searchService.tweets(finalizedTwitterHashtag,
                                    null,
                                    null,
                                    null,
                                    null,
                                    0,
                                    null,
                                    50L,
                                    0L,
                                    true,
                                    new Callback<Search>() {
                                        @Override
                                        public void success(Result<Search> searchResult) {
                                            List<Tweet> tweets = null;

                                            // Any exception while reading the result, such as a
                                            // null data payload, leaves tweets null so no sync
                                            // starts.
                                            try {
                                                tweets = searchResult.data.tweets;
                                            } catch (Exception ex) {
                                                Log.e(TAG, "ERROR: Twitter Search Result error");
                                            }

                                            if (tweets != null) {
                                                // conferenceId is read from the field when this
                                                // callback runs, not when the request was made.
                                                new TweetSync(getBaseContext(),
                                                        conferenceId).execute(tweets);
                                            }
                                        }

                                        // A search failure is only logged; there is no retry and
                                        // no broadcast.
                                        @Override
                                        public void failure(TwitterException exception) {
                                            Log.e(TAG, "ERROR: Unable to login as guest (i.e) App Session failure!");
                                        }
                                    });
                        }

                        // A guest login failure stops the chain, and no search is made.
                        @Override
                        public void failure(TwitterException exception) {
                            Log.e("Twitter", "FAILURE!");
                        }
                    });
                }
            }
        }
    }
}
