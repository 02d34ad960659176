/*
 * Delivers a Cursor from a background step to the session list fragment: doInBackground returns
 * the cursor field, and onPostExecute passes it to the fragment instance's onSessionQueryComplete.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.fragments.ConferenceSessionListFragment;

public class UpdateConferenceSessionListTask extends AsyncTask<Void, Void, Cursor> {
    private static final String TAG = "UpdateConferenceSessionListTask";
    private static final String TAG_EXCEPTION = "UpdateConferenceSessionListTaskException";

    private ConferenceSessionDataHelper conferenceSessionDataHelper;
    private Context context;
    private Cursor cursor;

    private String dateString;

    public UpdateConferenceSessionListTask(Context context, String dateString){
        conferenceSessionDataHelper = ConferenceSessionDataHelper.getInstance(context);
        this.context = context;
        this.dateString = dateString;
    }


    @Override
    protected Cursor doInBackground(Void... params) {
        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        super.onPostExecute(cursor);
        // Runs on the UI thread, so the fragment may touch its views here.
        ConferenceSessionListFragment.getInstance().onSessionQueryComplete(cursor);
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so no cursor
     * reaches the fragment and the helper's connection is closed.
     */
    @Override
    protected void onCancelled() {
        conferenceSessionDataHelper.closeConnection();
    }
}
