// Stand-in only (no such class in Twitter Kit): the tweets of this process, in place of Twitter's
// servers. TweetComposer adds to it and SearchService searches it.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TweetStore {

    // Twitter search's default and largest page sizes.
    private static final int DEFAULT_COUNT = 15;
    private static final int MAX_COUNT = 100;
    private static final User LOCAL_USER = new User("Guest", "guest");

    // Newest first.
    private static final List<Tweet> tweets = new ArrayList<>();
    private static long lastId = 0;

    public static synchronized Tweet add(String text) {
        Date now = new Date();
        lastId = Math.max(lastId + 1, now.getTime());
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Tweet tweet = new Tweet(format.format(now), lastId, text, LOCAL_USER);
        tweets.add(0, tweet);
        return tweet;
    }

    /**
     * Tweets whose text contains the query (case-insensitive), newest first. A missing or
     * non-positive count, since id or max id is left out, as Twitter does.
     */
    public static synchronized List<Tweet> search(String query, Integer count, Long sinceId, Long maxId) {
        int limit = (count == null || count <= 0) ? DEFAULT_COUNT : Math.min(count, MAX_COUNT);
        String needle = query.toLowerCase(Locale.US);
        List<Tweet> found = new ArrayList<>();
        for (Tweet tweet : tweets) {
            if (found.size() == limit) {
                break;
            }
            if (sinceId != null && sinceId > 0 && tweet.id <= sinceId) {
                continue;
            }
            if (maxId != null && maxId > 0 && tweet.id > maxId) {
                continue;
            }
            if (tweet.text.toLowerCase(Locale.US).contains(needle)) {
                found.add(tweet);
            }
        }
        return found;
    }
}
