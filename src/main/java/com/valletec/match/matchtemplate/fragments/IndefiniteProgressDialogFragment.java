/*
 * A retained dialog without a title that shows an indefinite progress bar until
 * setProgressFinished swaps it for a message and enables the OK button. Callers set the button
 * visibility and a Listener before showing it; the listener hears onStart each time the dialog
 * starts and onClick after OK dismisses the dialog.
 */
package com.valletec.match.matchtemplate.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.Utils;

public class IndefiniteProgressDialogFragment extends DialogFragment {

    public static final String TAG = "IndefiniteProgressDialogFragment";
    private static final String TAG_EXCEPTION = "IndefiniteProgressDialogFragmentException";

    private Listener listener;
    private TextView messageTextView;
    private RelativeLayout progressBarContainer;
    private ProgressBar progressBar;
    private Button okButton;
    View rootView;
    private int okButtonVisibility;

    public IndefiniteProgressDialogFragment() {
        // Retained across configuration changes, so an okButtonVisibility value set earlier
        // survives the activity being recreated.
        setRetainInstance(true);
        okButtonVisibility = View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.indefinite_progress_dialog, container, false);
        messageTextView = (TextView) rootView.findViewById(R.id.message);
        progressBarContainer = (RelativeLayout) rootView.findViewById(R.id.progress_container);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        okButton = (Button) rootView.findViewById(R.id.ok_button);

        // The message stays hidden while progress runs.
        messageTextView.setVisibility(View.INVISIBLE);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Applied only here, so setOkButtonVisibility must be called before the view is created to
        // have any effect.
        okButton.setVisibility(okButtonVisibility);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then notifies the listener if one is set.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });

        // The button stays disabled until setProgressFinished is called.
        Utils.disableView(okButton);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setOkButtonVisibility(int okButtonVisibility) {
        this.okButtonVisibility = okButtonVisibility;
    }

    /**
     * Needs onCreateView to have run, because it uses the views assigned there.
     */
    public void setProgressFinished(String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        Utils.enableView(okButton);
    }

    public interface Listener {
        public void onClick();

        public void onStart();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped on detach and has to be set again after the dialog is attached
        // anew.
        listener = null;
    }
}
