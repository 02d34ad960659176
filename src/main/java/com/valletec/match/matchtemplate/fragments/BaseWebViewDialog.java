package com.valletec.match.matchtemplate.fragments;

import android.support.v4.app.DialogFragment;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * Base of the dialogs that show a page in a WebView. Subclasses assign the close button and the
 * loading spinner from their layout.
 */
public class BaseWebViewDialog extends DialogFragment {

    protected ImageButton closeButton;
    protected ProgressBar progressBar;
}
