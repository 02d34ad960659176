/*
 * Shows a landing screen with a looping background video and three buttons: sign in, search
 * conferences, and demo. One MediaPlayer is created in onCreate and attached to the SurfaceView
 * once the surface exists. playVideo then loads the raw video, and onDestroy releases the player.
 * The prepared listener turns on looping and sizes the surface to the full screen. onAttach caches
 * the hosting activity as context, and the button handlers and playVideo use it, so they rely on
 * the fragment being attached to a FragmentActivity (MainActivity for sign-in and the action bar).
 */
package com.valletec.match.matchtemplate.fragments.multievent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.NavMenuItemType;

import java.io.IOException;

public class FreemiumLandingFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String TAG = "FreemiumLandingFragment";
    private static final String TAG_EXCEPTION = "FreemiumLandingFragmentException";
    private Context context;
    private MediaPlayer player;
    private SurfaceView surfaceView;
    private SurfaceHolder holder;

    /**
     * Holds the fragment made by the latest newInstance call; getInstance returns null until
     * newInstance has run once.
     */
    private static FreemiumLandingFragment instance;

    public static FreemiumLandingFragment newInstance() {
        instance = new FreemiumLandingFragment();
        return instance;
    }

    public static FreemiumLandingFragment getInstance() {
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity; the search and demo handlers cast it to FragmentActivity to reach
        // its support fragment manager.
        context = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView so the prepared listener can be registered there; it lives
        // until onDestroy releases it and nulls the field.
        player = new MediaPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the action bar and sets the drawer state to false before inflating, so the landing
        // screen shows without them.
        createCustomActionBar(container, inflater);
        View rootView = inflater.inflate(R.layout.multi_event_landing_layout, container, false);
        Button signInButton = (Button) rootView.findViewById(R.id.signin_button);
        Button searchButton = (Button) rootView.findViewById(R.id.search_button);
        Button demoButton = (Button) rootView.findViewById(R.id.demo_button);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).promptLogin(NavMenuItemType.HOME);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("LongLogTag")
            @Override
            public void onClick(View v) {
                FragmentActivity parentActivity = (FragmentActivity) context;
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
                // replace swaps whatever fragment is in content_container for a new search
                // fragment, and addToBackStack(null) lets Back return to this landing screen.
                fragmentTransaction.replace(R.id.content_container, ConferencesSearchFragment.newInstance());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity parentActivity = (FragmentActivity) context;
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                DemoIntroFragment demoIntroFragment = DemoIntroFragment.getInstance();
                // DemoIntroFragment comes from getInstance, so repeated taps reach the same
                // dialog; returning when it is already added keeps a second tap from showing it
                // twice.
                if (demoIntroFragment.isAdded()) {
                    return;
                }
                demoIntroFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                demoIntroFragment.show(fragmentManager, "DemoIntroDialogFragment");
                // Runs the show transaction at once rather than waiting for the queued commit, so
                // isAdded() is already true if the button is tapped again.
                fragmentManager.executePendingTransactions();
            }
        });

        surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
        holder = surfaceView.getHolder();
        // With this fragment as the callback, surfaceCreated starts playback only once a surface
        // exists for the player to draw on.
        holder.addCallback(this);

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                int videoWidth = player.getVideoWidth();
                int videoHeight = player.getVideoHeight();
                // Width over height as a float, e.g. a 1920x1080 video gives about 1.78.
                float videoProportion = (float) videoWidth / (float) videoHeight;
                int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
                float screenProportion = (float) screenWidth / (float) screenHeight;
                ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
                // Example: a 1.78 video on a 1080x1920 portrait screen (ratio 0.5625) takes this
                // branch, giving width 1080 and height 1080 / 1.78 = 607.
                if (videoProportion > screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) ((float) screenWidth / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * (float) screenHeight);
                    lp.height = screenHeight;
                }
                // makes video play in full screen.
                lp.width = screenWidth;
                lp.height = screenHeight;
                surfaceView.setLayoutParams(lp);
                // playVideo also calls start after prepare, so this guard keeps start from being
                // called on a player that is already playing.
                if (!player.isPlaying()) {
                    player.start();
                }
            }
        });

        return rootView;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display is set before playVideo prepares the player, so frames go to this surface.
        player.setDisplay(holder);
        playVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void playVideo() {
        try {
            // getIdentifier looks the resource up by name at runtime and returns 0 when no raw
            // resource called splash_video exists; then the surface is painted black and nothing
            // plays.
            int videoId = getResources().getIdentifier("splash_video", "raw", context.getPackageName());
            if (videoId == 0) {
                Log.w(TAG, "splash_video not in raw directory");
                surfaceView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.black));
                return;
            }
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(videoId);
            // reset returns the player to idle so setDataSource is accepted even if a source was
            // set on an earlier surfaceCreated.
            player.reset();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            // prepare blocks until the player is ready; on IOException the method returns without
            // starting playback.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        player.start();
    }

    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ((MainActivity) getActivity()).getNavigationDrawerFragment().setDrawerState(false);
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback and frees the player; nulling the field makes a later check skip it.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }
}
