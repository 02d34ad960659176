// Stand-in for the YouTube Android Player API's YouTubePlayer: the API needs the YouTube app, which no
// machine here has; the stand-in player (YouTubePlayerFragment) only shows which video it holds.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void cueVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        // The stand-in never fails to initialize, so this is never called.
        default void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason) {
        }
    }
}
