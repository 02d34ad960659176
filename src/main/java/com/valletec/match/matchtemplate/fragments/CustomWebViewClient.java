/*
 * A WebViewClient that a dialog fills in through two setters before attaching it. Page start and
 * page finish look up a progress bar inside the parent view, and the error callback takes its
 * toast context from the parent layout, so both setters must be called before the first load.
 */
package com.valletec.match.matchtemplate.fragments;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valletec.match.matchtemplate.R;

/**
 * Keeps pages in the WebView and shows the dialog's spinner (session_media_progress_bar in the
 * parent view) while a page loads. Load errors are shown as a toast.
 */
public class CustomWebViewClient extends WebViewClient {

    /**
     * The progress bar is looked up again on every page start and finish. If this is still null
     * when loading begins, those callbacks throw.
     */
    private View parentView;
    /**
     * Only its context is used, to show the error toast.
     */
    private RelativeLayout parentLayout;

    public void setParentView(View view) {
        this.parentView = view;
    }

    public void setParentLayout(RelativeLayout parentLayout) {
        this.parentLayout = parentLayout;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the url itself rather than hand it to another app.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        parentView.findViewById(R.id.session_media_progress_bar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        parentView.findViewById(R.id.session_media_progress_bar).setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Toast.makeText(parentLayout.getContext(), description, Toast.LENGTH_SHORT).show();
    }
}
