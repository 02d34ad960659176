/*
 * Runs a PUT off the main thread and reports to an ITaskListener the same way PostRequestTask
 * does. The request goes out through PostRequestTask.send, a 2xx body is parsed into a JSONObject,
 * and any other status or exception is stored in error for onPostExecute to route.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.PutParams;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * PUTs the params' entity with the Accept header and the session cookie. A 2xx JSON object reply
 * goes to onFinishedListener as a JSONObject; any other status or a failure goes to
 * onErrorListener. The listener may be null.
 */
public class PutRequestTask extends AsyncTask<PutParams, Void, Object> {
    private static final String TAG = "PutRequestTask";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private Context context;
    private ITaskListener listener;
    private Object error;

    public PutRequestTask(Context context, ITaskListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(PutParams... params) {
        PutParams putParams = params[0];
        try {
            HttpPut httpPut = new HttpPut(putParams.url);

            // Only a prepared entity is sent; with none, the PUT carries no body.
            if (putParams.entity != null) {
                httpPut.setEntity(putParams.entity);
            }

            HttpResponse response = PostRequestTask.send(context, httpPut);
            int statusCode = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");

            // A 2xx reply whose body is empty or not a JSON object throws JSONException here, so
            // it goes to onErrorListener as that exception.
            if (statusCode >= 200 && statusCode < 300) {
                return new JSONObject(body);
            }
            Log.e(TAG_EXCEPTION, "PUT " + putParams.url + " | Status Code: " + statusCode);
            error = statusCode;
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "PUT " + putParams.url + " failed: " + e.getLocalizedMessage());
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // With a null listener the request still runs, but its outcome is discarded.
        if (listener != null) {
            if (error == null) {
                listener.onFinishedListener(result);
            } else {
                listener.onErrorListener(error);
            }
        }
    }
}
