/*
 * Stores a batch of fetched tweets for one conference in the local tweets table as a background
 * task, then broadcasts NOTIFICATION once the work is done. doInBackground stores only the first
 * list it is given. For each tweet, the stored row holds the tweet id, the conference id, a
 * reformatted creation time and the whole tweet as Gson JSON. The broadcast is sent on every
 * completed run, even when some or all inserts failed.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.TweetsDataHelper;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Date;
import java.util.List;

/**
 * TweetSync Async Task
 */

public class TweetSync extends AsyncTask<List<Tweet>, Void, Void> {
    private static final String TAG = "TweetSync";
    private static final String TAG_EXCEPTION = "TweetSyncException";

    public static final String NOTIFICATION = "com.valletec.match.tasks.TweetSync";

    /**
     * The context is used both for the data helper and for sending the completion broadcast.
     */
    private Context context;
    private Integer conferenceId;

    public TweetSync(Context context, Integer conferenceId) {
        this.context = context;
        this.conferenceId = conferenceId;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Void doInBackground(List<Tweet>... params) {
        List<Tweet> tweets = params[0];
        this.loadData(tweets);
        return null;
    }

    /**
     * A failed insert is logged and the loop moves to the next tweet. Any other exception, such as
     * an unparseable createdAt, ends the loop, so the tweets after it are not stored.
     */
    private void loadData(List<Tweet> tweets) {
        Gson gson = new Gson();
        TweetsDataHelper helper = TweetsDataHelper.getInstance(context);
        try {
            for (Tweet tweet : tweets) {
                // This pattern matches text like "Wed Aug 27 13:08:45 +0000 2008". The result is
                // passed to Utils.toString to produce the stored created_at value.
                Date createdAt = Utils.toDate(tweet.createdAt, "E MMM dd HH:mm:ss Z yyyy");
                Long tweetId = tweet.id;
                ContentValues values = new ContentValues();
                values.put("tweet_id", tweetId);
                values.put("conference_id", conferenceId);
                values.put("created_at", Utils.toString(createdAt, true));
                // The full tweet is kept as JSON, so all its fields are stored, not only the
                // indexed columns.
                values.put("json", gson.toJson(tweet));

                try {
                    helper.insert(values);
                } catch (SQLiteException ex) {
                    String msg = ex.getLocalizedMessage() == null ? "SQLiteException: Unable to insert tweets" : ex.getLocalizedMessage();
                    Log.e(TAG_EXCEPTION, msg);
                }
            }
        } catch (Exception ex) {
            String msg = ex.getLocalizedMessage() == null ? "Unable to parse/store store tweets" : ex.getLocalizedMessage();
            Log.e(TAG_EXCEPTION, msg);
        }
    }

    @Override
    public void onPostExecute(Void params) {
        super.onPostExecute(params);

        Intent intent = new Intent(NOTIFICATION);
        context.sendBroadcast(intent);
    }
}
