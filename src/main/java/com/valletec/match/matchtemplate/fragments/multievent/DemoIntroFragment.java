/*
 * Shows a dialog that invites the user to enter the demo event and runs that entry. Pressing start
 * disables both buttons, widens the start button with a short animation and calls
 * DemoHelper.enter. On success the back stack is cleared, the demo conference's default screen is
 * opened and the dialog dismisses itself after a configured delay. On failure a toast is shown,
 * close is re-enabled and the button shrinks back. Closing after a failed entry sends the activity
 * to the home view.
 */
package com.valletec.match.matchtemplate.fragments.multievent;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.helpers.DemoHelper;

/**
 * DemoIntroFragment asks the user to start the demo.
 */
public class DemoIntroFragment extends DialogFragment {

    private static final String TAG = "DemoIntroFragment";
    private static final String TAG_EXCEPTION = "DemoIntroFragmentException";

    /**
     * One lazily created instance is reused, so didDemoEntryFail and the width fields carry over
     * between showings.
     */
    private static DemoIntroFragment instance;

    private View rootView;
    private ImageButton closeButton;
    private Button startButton;
    private ProgressBar progressBar;

    /**
     * Button width measured on each start click, and that width plus 200 px as the animation
     * target.
     */
    private int startButtonWidth;
    private int startButtonAnimatedWidth;
    private boolean didDemoEntryFail;

    /**
     * Creates the dialog on first use and returns the same object afterwards.
     */
    public static DemoIntroFragment getInstance() {
        if (instance == null) {
            instance = new DemoIntroFragment();
        }

        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set custom dialog animation
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogShrinkAnimation;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The shared instance outlives its views, so drop them here
        rootView = null;
        closeButton = null;
        startButton = null;
        progressBar = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.demo_intro_layout, container, false);

        closeButton = (ImageButton) rootView.findViewById(R.id.close_button);
        startButton = (Button) rootView.findViewById(R.id.start_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "start | onClick");

                // Example: a 300 px wide button animates up to 500 px.
                startButtonWidth = startButton.getWidth();
                startButtonAnimatedWidth = startButtonWidth + 200;

                // Disabling the button blocks repeated entry attempts; resetAnimation enables it
                // again when the shrink finishes.
                startButton.setEnabled(false);

                start();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "close | onClick");

                // Display home view if closing dialog manually after demo event failure
                if (didDemoEntryFail) {
                    // Guarded because the click can arrive after the dialog has lost its activity.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).displayView(NavMenuItemType.HOME, false);
                    }
                }

                dismissAllowingStateLoss();
            }
        });

        return rootView;
    }

    private void start() {
        // Close stays disabled while entry runs, so the dialog cannot be dismissed mid-attempt;
        // only the error path enables it again.
        closeButton.setEnabled(false);
        startAnimation();

        // sign-in to the demo event
        DemoHelper demoHelper = DemoHelper.getInstance(getActivity());
        // Exactly one of the two callbacks is expected per attempt; each one sets
        // didDemoEntryFail, which the close button reads.
        demoHelper.enter(new ITaskListener() {
            @Override
            public void onFinishedListener(Object result) {
                didDemoEntryFail = false;

                if (getActivity() == null) {
                    Log.e(TAG_EXCEPTION, "activity is null");
                } else {
                    // Remove all fragments from back stack
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    ((MainActivity) getActivity()).startDefaultFragmentForEvent(getResources().getInteger(R.integer.demo_conference_id), false, false);

                    Handler handler = new Handler();
                    // The dialog stays up for the configured delay while the demo event loads,
                    // then closes even if state is already saved.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            dismissAllowingStateLoss();
                        }
                    }, getResources().getInteger(R.integer.conference_loading_dialog_delay));
                }
            }

            @Override
            public void onErrorListener(Object result) {
                Log.e(TAG_EXCEPTION, "Unable to sign-in to demo event");

                didDemoEntryFail = true;

                Toast toast = Toast.makeText(getContext(), getString(R.string.demo_event_entry_error), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 80);
                toast.show();

                closeButton.setEnabled(true);
                resetAnimation();
            }
        });
    }

    /**
     * Grows the start button from its measured width to the target over 150 ms and shows the
     * progress bar near the end.
     */
    private void startAnimation() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startButtonWidth, startButtonAnimatedWidth);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The views are nulled in onDestroyView, so frames that run after the dialog is
                // gone stop here.
                if (startButton == null) {
                    return;
                }
                Integer newStartButtonWidth = (Integer) animation.getAnimatedValue();
                startButton.setWidth(newStartButtonWidth);

                // Display progress bar if animation state is above 70%
                if (progressBar.getVisibility() != View.VISIBLE && (float) newStartButtonWidth / (float) startButtonAnimatedWidth > 0.7) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    private void resetAnimation() {
        // Shrinks the button back after a 500 ms pause.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startButtonAnimatedWidth, startButtonWidth);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (startButton == null) {
                    return;
                }
                Integer newStartButtonWidth = (Integer) animation.getAnimatedValue();
                startButton.setWidth(newStartButtonWidth);

                // The button is enabled only on the frame that lands exactly on the original
                // width.
                if (newStartButtonWidth == startButtonWidth) {
                    startButton.setEnabled(true);
                }

                // Hide progress bar while the button width is above 70% of its original width
                if ((float) newStartButtonWidth / (float) startButtonWidth > 0.7) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        valueAnimator.setStartDelay(500);
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }
}
