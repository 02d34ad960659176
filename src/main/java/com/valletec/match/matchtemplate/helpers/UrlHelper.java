/*
 * Provides one static entry point, view, which needs MainActivity's current instance for its
 * resources, its fragment manager and startActivity. With no activity or no url it only logs and
 * returns, before any type check.
 */
package com.valletec.match.matchtemplate.helpers;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.fragments.WebViewDialogFragment;

public class UrlHelper
{
    private final static String TAG                   = "UrlHelper";
    private final static String TAG_EXCEPTION         = "UrlHelperException";


    // api response param values
    private final static String PARAM_MATERIAL_TYPE_PDF   = "pdf";
    private final static String PARAM_MATERIAL_TYPE_VIDEO = "video";


    // Videos open in an external viewer; everything else (PDFs via the docs viewer) opens in a web view dialog
    public static void view(String url, String materialType) {
        // MainActivity.getInstance is read on each call, so the dialog or intent always goes to
        // whichever activity instance is current at that moment.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG_EXCEPTION, "mainActivity is null");
            return;
        }
        if (url == null) {
            Log.e(TAG_EXCEPTION, "url is null");
            return;
        }
        if (materialType == null || !materialType.equalsIgnoreCase(PARAM_MATERIAL_TYPE_VIDEO)) {
            // Type matching ignores case, so "PDF" and "Video" both match. Uri.encode escapes the
            // whole link, slashes and colons included, so it is appended as a single value after
            // the viewer prefix taken from resources. A null or unknown type passes the link
            // unchanged.
            String contentUrl = (materialType != null && materialType.equalsIgnoreCase(PARAM_MATERIAL_TYPE_PDF)) ?
                    mainActivity.getResources().getString(R.string.google_docs_viewer_url) + Uri.encode(url) : url;
            WebViewDialogFragment webViewDialogFragment = WebViewDialogFragment.newInstance(contentUrl);
            webViewDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
            webViewDialogFragment.show(mainActivity.getSupportFragmentManager(), "WebViewDialogFragment");
        }
        else {
            // Only a type equal to "video", in any case, reaches this branch. The system chooses
            // the app that opens the link.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mainActivity.startActivity(browserIntent);
        }
    }
}
