// Stand-in for Twitter Kit's TweetComposer: no Twitter app or server exists here; show() posts the
// text at once to the in-process TweetStore, where searches find it.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;

import com.twitter.sdk.android.core.TweetStore;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {

    public static class Builder {
        private String text = "";

        public Builder(Context context) {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public void show() {
            TweetStore.add(text);
        }
    }
}
