package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.DeleteParams;
import com.valletec.match.matchtemplate.common.ITaskListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;

/**
 * Sends a DELETE to the params' url with the Accept header and the session cookie. The HTTP
 * status code (an Integer, for example 200) goes to onFinishedListener; a failure to get any
 * response goes to onErrorListener.
 */
public class DeleteRequestTask extends AsyncTask<DeleteParams, Void, Integer> {
    private static final String TAG = "DeleteRequestTask";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private Context context;
    private ITaskListener listener;
    private Exception error;

    public DeleteRequestTask(Context context, ITaskListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(DeleteParams... params) {
        DeleteParams deleteParams = params[0];
        try {
            HttpDelete httpDelete = new HttpDelete(deleteParams.url);
            HttpResponse response = PostRequestTask.send(context, httpDelete);
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "DELETE " + deleteParams.url + " failed: " + e.getLocalizedMessage());
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Integer statusCode) {
        super.onPostExecute(statusCode);
        if (listener != null) {
            if (error == null) {
                listener.onFinishedListener(statusCode);
            } else {
                listener.onErrorListener(error);
            }
        }
    }
}
