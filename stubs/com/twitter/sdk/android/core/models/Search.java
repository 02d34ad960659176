// Stand-in for Twitter Kit's Search model: no Twitter server is reachable here; a search answer is its
// list of tweets.
package com.twitter.sdk.android.core.models;

import java.util.List;

public class Search {

    public final List<Tweet> tweets;

    public Search(List<Tweet> tweets) {
        this.tweets = tweets;
    }
}
