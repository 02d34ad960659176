package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.PutParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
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

            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers = MatchApplication.getInstance().addSessionCookie(headers);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                httpPut.setHeader(header.getKey(), header.getValue());
            }

            if (putParams.entity != null) {
                httpPut.setEntity(putParams.entity);
            }

            int timeout = context.getResources().getInteger(R.integer.default_long_sync_timeout);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);

            HttpResponse response = new DefaultHttpClient(httpParams).execute(httpPut);
            int statusCode = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");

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
        if (listener != null) {
            if (error == null) {
                listener.onFinishedListener(result);
            } else {
                listener.onErrorListener(error);
            }
        }
    }
}
