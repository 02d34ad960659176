/*
 * Plays a YouTube video given by intent extras. onCreate shows the "videoTitle" extra and a close
 * button in a custom action bar, and initializes the player fragment with the API key, passing
 * this activity as the listener. onInitializationSuccess then pulls the video id out of the
 * "videoUrl" extra and cues it full screen. The close button requests transient audio focus before
 * finishing, and onDestroy abandons focus with the same listener instance.
 */
package com.valletec.match.matchtemplate.activities;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.valletec.match.matchtemplate.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubePlayerActivity extends YouTubeFailureRecoveryActivity {

    private String videoId;
    private String videoTitle;
    // Holds the transient audio focus requested on close; it is given back in onDestroy.
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_native_player);

        Bundle extras = getIntent().getExtras();
        // Assumes the launching intent has extras; "videoUrl" is read from the same bundle later,
        // in onInitializationSuccess.
        videoTitle = extras.getString("videoTitle");

        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_background)));
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then installed as the action bar's custom view, which
        // carries the title and the close button.
        View customerMenuView = inflator.inflate(R.layout.youtube_action_bar_navigation, null);
        TextView titleView = (TextView) customerMenuView.findViewById(R.id.youtube_title);
        titleView.setText(videoTitle);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customerMenuView);

        ImageView close = (ImageView) findViewById(R.id.backspace);
        
        View.OnClickListener backspaceClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Request transient audio focus before closing the player.
              AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
              // The focus is held through the empty focusListener field; onDestroy must pass that
              // same instance to abandon it.
              audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

              YouTubePlayerActivity.this.finish();
          }
        };

        close.setOnClickListener(backspaceClickListener);
        
        // Hides the home icon's parent view, removing the home area from the action bar.
        View homeIcon = findViewById(android.R.id.home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);
        
        YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_native_fragment);
        // Passing this as the listener is what leads to onInitializationSuccess once the player is
        // ready.
        youTubePlayerFragment.initialize(getResources().getString(R.string.google_developer_api_key), this);
    }

    @Override
    protected void onDestroy() {
        ((AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same fragment that onCreate initialized.
        return (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_native_fragment);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // get youtube video url
        Bundle extras = getIntent().getExtras();
        String videoUrl = extras.getString("videoUrl");

        if (videoUrl != null) {

            // grab video id from url using regex
            String regex = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
            Pattern compiledPattern = Pattern.compile(regex);
            Matcher matcher = compiledPattern.matcher(videoUrl);
            // When nothing matches, videoId keeps its previous value.
            if (matcher.find()){
                this.videoId = matcher.group();
            }

            // A restored player keeps its own state, so the video is cued and made full screen
            // only on a fresh initialization.
            if (!wasRestored) {
                player.cueVideo(this.videoId); // cue the video without autoplay
                player.setFullscreen(true);
            }
        }
    }
}
