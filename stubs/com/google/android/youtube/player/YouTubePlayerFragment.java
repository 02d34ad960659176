// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: the API needs the YouTube app,
// which no machine here has. initialize() answers onInitializationSuccess on the main thread with a
// player that plays nothing: its view shows the id of the cued video.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView videoView;
    private String videoId;
    private boolean fullscreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        videoView.setGravity(Gravity.CENTER);
        videoView.setText(videoId);
        return videoView;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerFragment.this, player, false);
            }
        });
    }

    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void cueVideo(String id) {
            videoId = id;
            if (videoView != null) {
                videoView.setText(id);
            }
        }

        @Override
        public void setFullscreen(boolean value) {
            fullscreen = value;
        }
    };
}
