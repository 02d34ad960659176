/*
 * Shows a non-cancelable dialog with a conference's splash image and a progress spinner. It
 * dismisses itself a set number of milliseconds after the image loads, then tells the listener.
 * newInstance stores the conference, delay and listener in plain fields rather than arguments, so
 * an instance the system recreates has a null conference and dismisses itself at once. Picasso
 * loads the image from a local PNG under the app's files directory when one exists, otherwise from
 * the conference's splash URL, and both loads share one callback.
 */
package com.valletec.match.matchtemplate.fragments.multievent;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.models.Conference;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SplashImageDialogFragment extends DialogFragment {
    private static String TAG = "SplashImageDialogFragment";
    private static String TAG_EXCEPTION = "SplashImageDialogFragmentException";

    private ImageView imageView;
    private ProgressBar progressBar;
    private View rootView;

    private Conference conference;
    private ITaskListener listener;
    private int delay; // number of milliseconds to delay dismissation of the dialog

    public static SplashImageDialogFragment newInstance(Conference conference, int delay, ITaskListener listener) {
        SplashImageDialogFragment splashImageDialogFragment = new SplashImageDialogFragment();
        splashImageDialogFragment.conference = conference;
        splashImageDialogFragment.listener = listener;
        splashImageDialogFragment.delay = delay;
        return splashImageDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.splash_screen, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.splash_screen_bg);
        progressBar =(ProgressBar) rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        // Blocks Back and outside touches, so the dialog closes only through the dismiss in the
        // load callback or the null-conference path.
        setCancelable(false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (conference == null) {
            // Recreated by the system without its arguments; nothing to show.
            dismissAllowingStateLoss();
            return;
        }
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogShrinkAnimation;

        File imageFile;
        // Example: conference id 42 resolves to filesDir/<conferences dir>/<splash dir>/42.PNG,
        // with the two directory names taken from string resources.
        String imagePath = getContext().getFilesDir() + "/";
        imagePath += getString(R.string.conferences_dir_name) + "/" +
                getString(R.string.splash_dir_name) + "/" +
                conference.getId() + ".PNG";


        imageFile = new File(imagePath);
        if (imageFile != null && imageFile.exists()) {
            Picasso.with(getContext()).load(imageFile).into(imageView, imageLoadCallback);
        } else if (conference.getSplashUrl() != null) {
            Picasso.with(getContext()).load(conference.getSplashUrl()).into(imageView, imageLoadCallback);
        } else {
            // With neither source the spinner stays visible, the dialog stays open and the
            // listener gets no callback.
            Log.e(TAG_EXCEPTION, "No splash image available for " + TAG);
        }
    }

    private Callback imageLoadCallback = new Callback() {
        @Override public void onSuccess() {
            progressBar.setVisibility(View.GONE);
            // A Handler created with no arguments uses the looper of the thread running onSuccess,
            // so the dismiss and listener call run there after delay milliseconds.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // dismissAllowingStateLoss lets the dismiss go through even if the activity's
                    // state was saved while the delay was running.
                    dismissAllowingStateLoss();
                    if (listener != null) {
                        listener.onFinishedListener(null);
                    }
                }
            }, delay);
        }

        // On a failed load the dialog is left open; only the spinner is hidden and the listener is
        // told, with a null argument.
        @Override public void onError() {
            Log.e(TAG_EXCEPTION, "Unable to load splash image for conference: " + conference.getId());
            progressBar.setVisibility(View.GONE);
            if (listener != null) {
                listener.onErrorListener(null);
            }
        }
    };
}
