/*
 * Loads the web page named by the "url" argument into a JavaScript-enabled WebView shown in a
 * dialog. The close button and the back key run the same steps: stop loading, remove the WebView's
 * child views, take transient audio focus so that sound still playing stops, then dismiss. onStart
 * stretches the dialog to the full display width over a translucent dark gray background. The
 * WebView and AudioManager fields are shared between those listeners and onDestroy, which destroys
 * the WebView before giving up any audio focus taken.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valletec.match.matchtemplate.R;

public class YouTubeDialogFragment extends BaseWebViewDialog {
    private View view;
    private WebView youtubeWebContainer;
    private AudioManager audioManager;
    /**
     * The callback does nothing. The same final instance must be passed to both requestAudioFocus
     * and abandonAudioFocus, because the audio manager matches the request to the release by this
     * listener.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener(){
        public void onAudioFocusChange(int focusChange) {}
    };

    public YouTubeDialogFragment() {
        // A retained instance keeps its fields across activity configuration changes, but
        // onCreateView still runs again and rebuilds the WebView.
        setRetainInstance(true);
    }

    /**
     * No arguments are set here, yet onCreateView reads getArguments() with no null check, so
     * callers must attach a Bundle holding "url" before the dialog is shown.
     */
    public static YouTubeDialogFragment newInstance() {
        YouTubeDialogFragment fragment = new YouTubeDialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.youtube_dialog, container, false);
        // A window feature can only be requested before the window's content is set, and
        // DialogFragment installs the returned view only after onCreateView, so this call has to
        // stay here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        String url = getArguments().getString("url");
        youtubeWebContainer = (WebView) view.findViewById(R.id.youtube_web_container);
        RelativeLayout parentLayout = (RelativeLayout)view.findViewById(R.id.session_media_parent_layout);

        WebSettings settings = youtubeWebContainer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        progressBar = (ProgressBar) view.findViewById(R.id.session_media_progress_bar);

        CustomWebViewClient videoWebViewClient = new CustomWebViewClient();
        videoWebViewClient.setParentView(view);
        videoWebViewClient.setParentLayout(parentLayout);
        // The client is attached before loadUrl so that it also handles the first page load.
        youtubeWebContainer.setWebViewClient(videoWebViewClient);

        youtubeWebContainer.loadUrl(url);

        closeButton = (ImageButton) view.findViewById(R.id.session_media_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                youtubeWebContainer.stopLoading();
                youtubeWebContainer.removeAllViews();

                // Take audio focus so that audio still playing is stopped
                audioManager=(AudioManager) getActivity().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                dismiss();
            }
        });

        // Catch back button
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Checking for a repeat count of 0 makes a held-down back key close the dialog
                // only once. Returning false leaves every key, including back, unconsumed.
                if (keyCode ==  KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    youtubeWebContainer.stopLoading();
                    youtubeWebContainer.removeAllViews();

                    // Take audio focus so that audio still playing is stopped
                    audioManager=(AudioManager) getActivity().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    dismiss();
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Drawable d = new ColorDrawable(Color.DKGRAY);
        // An alpha of 130 out of 255 makes the gray about 51% opaque.
        d.setAlpha(130);  //(0-255)
        getDialog().getWindow().setBackgroundDrawable(d);

        int width = getResources().getDisplayMetrics().widthPixels;
        // Only the width changes. The height already in the window's layout params is kept, so on
        // a display 1080 px wide the call is setLayout(1080, height).
        int height=getDialog().getWindow().getAttributes().height;

        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onDestroy()
    {
        // The WebView goes first, so the focus given back does not reach its video.
        if (youtubeWebContainer != null) {
            youtubeWebContainer.destroy();
            youtubeWebContainer = null;
        }
        // audioManager is set only when a close path ran, so focus is abandoned only if it was
        // requested.
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager = null;
        }
        super.onDestroy();
    }
}
