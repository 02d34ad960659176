/*
 * newInstance stores the url in the fragment arguments, and onCreateView reads it back.
 * onCreateView inflates the shared dialog layout, configures the WebView and starts loading, then
 * wires the close button. A CustomWebViewClient receives the inflated view and its parent layout,
 * so its spinner and error toast act on this dialog. progressBar and closeButton are inherited
 * fields that this method assigns.
 */
package com.valletec.match.matchtemplate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valletec.match.matchtemplate.R;

/**
 * Shows one url in a WebView dialog (a PDF arrives as a docs viewer url, see UrlHelper). It uses
 * the same web dialog layout as YouTubeDialogFragment.
 */
public class WebViewDialogFragment extends BaseWebViewDialog {
    private View view;
    private WebView webView;

    public static WebViewDialogFragment newInstance(String contentUrl) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so the url survives the fragment being
        // recreated from saved state.
        args.putString("url", contentUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.youtube_dialog, container, false);

        String url = getArguments().getString("url");
        webView = (WebView) view.findViewById(R.id.youtube_web_container);
        RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.session_media_parent_layout);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A wide viewport with overview mode starts a wide page zoomed out to fit the dialog, and
        // the built-in zoom controls let the user zoom back in.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);

        progressBar = (ProgressBar) view.findViewById(R.id.session_media_progress_bar);

        CustomWebViewClient webViewClient = new CustomWebViewClient();
        // Both setters run before loadUrl, because the client's page-start callback needs the
        // parent view.
        webViewClient.setParentView(view);
        webViewClient.setParentLayout(parentLayout);
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(url);

        closeButton = (ImageButton) view.findViewById(R.id.session_media_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any load still in progress before the dialog is dismissed.
                webView.stopLoading();
                dismiss();
            }
        });

        return view;
    }
}
