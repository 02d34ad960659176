/*
 * Downloads one image through the application's Volley request queue and stores it as a PNG named
 * after the id, under a dirName folder in the app's files directory. doInBackground only builds
 * and queues the request, so the download finishes later through the two listener classes. The
 * response listener writes the file on a new thread, then posts a broadcast of NOTIFICATION +
 * dirName, carrying the id as "image_id", back through a Handler. The didSaveImage flag is shared
 * by the save thread, that posted runnable and onPostExecute, and each of them broadcasts only
 * when it is true.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;

import java.io.File;
import java.io.FileOutputStream;

public class DownloadImageTask extends AsyncTask<Void, Void, Boolean>  {

    private final static String TAG = "DownloadImageTask";
    private final static String TAG_EXCEPTION = TAG + "Exception";
    private VirtualUserDataHelper virtualUserDataHelper;
    /**
     * Request timeout from resources, passed to Volley's retry policy, which takes milliseconds.
     */
    private int defaultLongSyncTimeout;
    private int defaultNumberOfRetries;
    private RequestQueue requestQueue;
    private Context context;
    private String imageUrl;
    private ImageRequest imageRequest;
    /**
     * Image id, used both as the file name and as the "image_id" broadcast extra.
     */
    private int id;
    private String dirName;

    private static final int DEFAULT_PHOTO_WIDTH = 200;
    private static final int DEFAULT_PHOTO_HEIGHT = 200;


    public DownloadImageTask(Context context, int id, String imageUrl, String dirName) {
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        this.context = context;

        MatchApplication app = MatchApplication.getInstance();
        requestQueue = app.getRequestQueue();

        this.imageUrl = imageUrl;
        this.dirName = dirName;

        defaultLongSyncTimeout = context.getResources().getInteger(R.integer.default_long_sync_timeout);
        defaultNumberOfRetries = context.getResources().getInteger(R.integer.default_number_of_retries);

        this.id = id;
    }

    /**
     * Set only by the save thread, from the result of Bitmap.compress; it stays false on a null
     * bitmap, a request error or an exception while saving.
     */
    private boolean didSaveImage;

    public static final String NOTIFICATION = "com.valletec.match.tasks.DownloadImageTask";

    @Override
    protected Boolean doInBackground(Void... args) {
        // True means only that the request was built and queued, not that the image arrived.
        Boolean status = true;

        try {

            Log.d(TAG, "Downloading image: " + imageUrl + " (" + id + ")");

            // Images for the users folder are decoded at full size, because a max width and height
            // of 0 means no scaling in ImageRequest. Company images are scaled down to fit within
            // 200 by 200.
            if (dirName.compareTo(context.getResources().getString(R.string.users_dir_name)) == 0) {
                imageRequest = new ImageRequest(imageUrl, new ImageResponseListener(),
                        0, 0, null, new ErrorListener());
            } else if (dirName.compareTo(context.getResources().getString(R.string.companies_dir_name)) == 0) {
                imageRequest = new ImageRequest(imageUrl, new ImageResponseListener(),
                        DEFAULT_PHOTO_WIDTH, DEFAULT_PHOTO_HEIGHT, null, new ErrorListener());
            } else {
                imageRequest = new ImageRequest(imageUrl, new ImageResponseListener(),
                        0, 0, null, new ErrorListener());
            }

            // Uses the resource timeout and retry count with Volley's default backoff multiplier
            // between retries.
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, defaultNumberOfRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            imageRequest.setShouldCache(true);
            queueImageDownloadRequest(imageRequest);

        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
            status = false;
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        super.onPostExecute(status);


        // Broadcasts only if the save has already finished by the time this runs. Otherwise the
        // only broadcast is the one the save thread posts.
        if (didSaveImage) {
            Intent intent = new Intent(NOTIFICATION + dirName);
            intent.putExtra("image_id", id);
            context.sendBroadcast(intent);

        }
    }

    private void queueImageDownloadRequest(ImageRequest imageRequest) {
        requestQueue.add(imageRequest);
    }

    /**
     * Errors are logged only: no file is written, didSaveImage stays false and nothing is
     * broadcast.
     */
    private class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.e(TAG_EXCEPTION, "Error: " + error.getLocalizedMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getStackTrace().toString());
            }
        }
    }

    private class ImageResponseListener implements Response.Listener<Bitmap> {

        @Override
        public void onResponse(final Bitmap bitmap) {
            // Created on the thread that delivers the response, so the broadcast runnable posted
            // below runs back on that thread.
            final Handler handler = new Handler();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        FileOutputStream out = null;

                        String filename = null;
                        try {

                            // Creates the target folder, including any missing parents, if it is
                            // not there yet.
                            File directory = new File(context.getFilesDir() + "/" + dirName);

                            if (!directory.exists())
                            {
                                directory.mkdirs();
                            }

                            // For id 42 the file is <files dir>/<dirName>/42.PNG, and any existing
                            // file with that name is overwritten.
                            filename = directory + "/" + id + ".PNG";

                            out = new FileOutputStream(filename);
                            Log.d(TAG, "Saving " + filename);

                            // PNG is a lossless format, the compression factor (100) is ignored
                            didSaveImage = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } catch (Exception e) {
                            Log.e(TAG_EXCEPTION, "Unable to save file " + filename + " : " + e.getLocalizedMessage());
                        } finally {
                            // Flush and close run even after a failed write; errors while closing
                            // are ignored.
                            try {
                                if (out != null) {
                                    out.flush();
                                    out.close();
                                }
                            } catch (Throwable ignore) { }
                        }
                    }

                    // Posted even when the bitmap was null or the save failed; the check inside
                    // then sends nothing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (didSaveImage) {
                                Intent intent = new Intent(NOTIFICATION + dirName);
                                intent.putExtra("image_id", DownloadImageTask.this.id);
                                context.sendBroadcast(intent);
                            }
                        }
                    });
                }
            };

            // File writing runs on its own thread, off the thread that delivered the response.
            Thread t = new Thread(r);
            t.start();
        }
    }
}
