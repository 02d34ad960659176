/*
 * Downloads one image by URL through Volley and reports the outcome by broadcast. onHandleIntent
 * needs both an "image_url" and a non-zero "id" extra; otherwise it does nothing. The bitmap is
 * not kept by this service; ImageResponseListener only turns a non-null bitmap into a success
 * broadcast with result 1.
 */
package com.valletec.match.matchtemplate.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class DownloadImageService extends BaseIntentService {
    private static final String TAG = "DownloadImageService";

    private static final int FIRST_PAGE = 1;

    public static final String NOTIFICATION = "com.valletec.match.services.DownloadImageService";

    private String url;
    private int id;

    public DownloadImageService() {
        super("DownloadImageService");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();

        url = intent.getStringExtra("image_url");
        // The id is only written to the log, but a value of 0, which is also the default, blocks
        // the download.
        id = intent.getIntExtra("id", 0);

        if(url != null && id != 0) {
            Log.d(TAG, "Downloading image: " + url + " (" + id + ")");

            // In Volley, max width and height of 0 mean the bitmap is decoded at full size, and a
            // null config uses the decoder's default.
            ImageRequest imageRequest = new ImageRequest(url, new ImageResponseListener(), 0, 0, null, new ErrorListener());
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, 1, 1f));
            // Unlike the JSON services, image responses are allowed into Volley's cache.
            imageRequest.setShouldCache(true);

            queueImageDownloadRequest(imageRequest);
        }
    }

    @Override
    protected void publishSuccessfulResults(int resultCode, JSONObject data) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", resultCode);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int resultCode, VolleyError error) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", resultCode);
        intent.putExtra("error_message", error.getMessage());
        // Marks image failures as a warning so receivers can tell them apart from the errors the
        // sync services broadcast.
        intent.putExtra("error_type", "warning");
        sendBroadcast(intent);
    }

    protected class ImageResponseListener implements Response.Listener<Bitmap> {
        @Override
        public void onResponse(Bitmap bitmap) {
            try {
                // A null bitmap sends no broadcast at all.
                if(bitmap != null) {
                    publishSuccessfulResults(1, null);
                }
            }
            catch(Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
}
