/*
 * Builds a title-less dialog from a layout resource, showing message text that is passed in
 * through the fragment arguments. newInstance stores the message in a Bundle, and onCreateView
 * reads it back and applies the visibility held in a field. Callers create the fragment through
 * newInstance, set visibility with setMessageVisibility if needed, and only then let the view be
 * created.
 */
package com.valletec.match.matchtemplate.common;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;

/**
 * Dialog showing an indefinite loading indicator with an optional message.
 * <p/>
 * The instance is retained across configuration changes.
 */
public class IndefiniteLoadingDialogFragment extends DialogFragment {
    public static final String TAG = "IndefiniteLoadingDialogFragment";
    private static final String TAG_EXCEPTION = "IndefiniteLoadingDialogFragmentException";
    private static final String ARG_MESSAGE = "arg_message";

    View rootView;
    TextView messageTextView;
    /**
     * Defaults to 0, which equals View.VISIBLE, so the message shows unless setMessageVisibility
     * is called first. The value is read only in onCreateView, so a later change has no effect on
     * a view already built.
     */
    int messageVisibility;

    public static IndefiniteLoadingDialogFragment newInstance(String message) {
        IndefiniteLoadingDialogFragment fragment = new IndefiniteLoadingDialogFragment();

        // With a null message the arguments stay unset, and onCreateView then leaves the layout's
        // own text in place.
        if (message != null) {
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            fragment.setArguments(args);
        }

        return fragment;
    }

    public IndefiniteLoadingDialogFragment() {
        // Required empty public constructor
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.indefinite_loading_dialog, container, false);
        messageTextView = (TextView) rootView.findViewById(R.id.message);
        messageTextView.setVisibility(messageVisibility);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle args = this.getArguments();
        if (args != null) {
            String message = args.getString(ARG_MESSAGE);
            if (message != null) {
                messageTextView.setText(message);
            }
        }

        return rootView;
    }

    /**
     * Takes a View visibility constant such as View.GONE, and takes effect only if called before
     * onCreateView runs.
     */
    public void setMessageVisibility(int messageVisibility) {
        this.messageVisibility = messageVisibility;
    }
}
