/*
 * Decodes an image file in the background, scales it to the given width and height and blurs it,
 * then hands the result to the listener. It uses the Fabric SDK's AsyncTask class rather than the
 * platform one.
 */
package com.valletec.match.matchtemplate.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

public class BitmapScaleTask extends AsyncTask<String, Void, Bitmap> {

    private int width, height;
    private ITaskListener listener;
    private BlurBuilder blurBuilder;

    public BitmapScaleTask(Context context, ITaskListener listener, int shellWidth, int shellHeight) {
        this.blurBuilder = new BlurBuilder(context);
        this.listener = listener;
        this.width = shellWidth;
        this.height = shellHeight;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // params[0] is the file path; decodeFile returns null for a missing or unreadable file.
        Bitmap theBitmap = BitmapFactory.decodeFile(params[0]);
        Log.d("BitmapScaleTask: ", width + " | " + height);
        // Scaling and blurring run only for a decoded bitmap and positive sizes; a 0 by 300 shell
        // returns the image unscaled and unblurred. Scaling passes false for filtering.
        if (theBitmap != null && width > 0 && height > 0) {
            theBitmap = Bitmap.createScaledBitmap(theBitmap, width, height, false);
            theBitmap = blurBuilder.blur(theBitmap);
        }
        return theBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The listener may receive null when decoding failed.
        if (listener != null) {
            listener.onFinishedListener(bitmap);
        }
    }
}
