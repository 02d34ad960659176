// Stand-in for Twitter Kit's CompactTweetView: the library is not served; it shows one tweet as the
// user's name and screen name above the text.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class CompactTweetView extends LinearLayout {

    private final TextView userView;
    private final TextView textView;
    private Tweet tweet;

    public CompactTweetView(Context context, Tweet tweet) {
        super(context);
        setOrientation(VERTICAL);
        userView = new TextView(context);
        textView = new TextView(context);
        addView(userView);
        addView(textView);
        setTweet(tweet);
    }

    public long getTweetId() {
        return tweet.id;
    }

    public void setTweet(Tweet tweet) {
        this.tweet = tweet;
        userView.setText(tweet.user == null ? "" : tweet.user.name + " @" + tweet.user.screenName);
        textView.setText(tweet.text);
    }
}
