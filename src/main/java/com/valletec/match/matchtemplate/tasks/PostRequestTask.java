/*
 * Runs a POST off the main thread and reports the outcome to an ITaskListener on the main thread.
 * doInBackground builds the request and parses a 2xx body, recording anything else in the error
 * field, and onPostExecute picks the callback by whether error was set. The static send helper
 * adds the Accept header and the session cookie, applies the timeout and buffers the reply, and
 * the PUT and DELETE tasks call it too.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.PostParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * POSTs the params' entity, or else its JSON object as an application/json body, with the Accept
 * header and the session cookie. A 2xx JSON object reply goes to onFinishedListener as a
 * JSONObject; any other status or a failure goes to onErrorListener.
 */
public class PostRequestTask extends AsyncTask<PostParams, Void, Object> {
    private static final String TAG = "PostRequestTask";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private Context context;
    private ITaskListener listener;
    /**
     * Holds either an Integer status for a non-2xx reply or the caught Exception; null means
     * success, and onPostExecute reads it only after doInBackground has finished.
     */
    private Object error;

    public PostRequestTask(Context context, ITaskListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(PostParams... params) {
        // Only the first params element is used, and this read sits outside the try, so calling
        // execute with no params throws instead of reaching onErrorListener.
        PostParams postParams = params[0];
        try {
            HttpPost httpPost = new HttpPost(postParams.url);

            // A prepared entity wins over jsonObject; when both are null the POST goes out with no
            // body.
            if (postParams.entity != null) {
                httpPost.setEntity(postParams.entity);
            } else if (postParams.jsonObject != null) {
                StringEntity jsonEntity = new StringEntity(postParams.jsonObject.toString(), "UTF-8");
                jsonEntity.setContentType("application/json");
                httpPost.setEntity(jsonEntity);
            }

            HttpResponse response = send(context, httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // A 2xx reply with no entity yields "", which new JSONObject rejects with a
            // JSONException, so that reply reaches onErrorListener as the exception.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");

            if (statusCode >= 200 && statusCode < 300) {
                return new JSONObject(body);
            }
            Log.e(TAG_EXCEPTION, "POST " + postParams.url + " | Status Code: " + statusCode);
            // The int is autoboxed to Integer, so onErrorListener receives either a status such as
            // 404 or an Exception and has to check which.
            error = statusCode;
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "POST " + postParams.url + " failed: " + e.getLocalizedMessage());
            error = e;
        }
        return null;
    }

    /**
     * Sends the request with the Accept header and the session cookie, within the long sync
     * timeout. PUT and DELETE go through here too.
     */
    static HttpResponse send(Context context, HttpRequestBase request) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The map returned by addSessionCookie replaces the local one, and every entry in it
        // becomes a request header.
        headers = MatchApplication.getInstance().addSessionCookie(headers);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }

        // One resource value, in milliseconds, bounds both connecting and each socket read.
        int timeout = context.getResources().getInteger(R.integer.default_long_sync_timeout);
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        try {
            HttpResponse response = client.execute(request);
            if (response.getEntity() != null) {
                // Buffering reads the body into memory so callers can still read it after the
                // finally block shuts the connection manager down.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (error == null) {
                listener.onFinishedListener(result);
            } else {
                listener.onErrorListener(error);
            }
        }
    }
}
