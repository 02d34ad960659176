/*
 * Writes a batch of session poll records to the local database on a background thread, then
 * broadcasts an intent whose action equals NOTIFICATION. Each poll becomes one row passed to the
 * data helper's updateOrInsert, with its own id in _id and its timestamps converted to strings by
 * Utils.toString2.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferenceSessionPollsDataHelper;
import com.valletec.match.matchtemplate.models.ConferenceSessionPoll;
import com.valletec.match.matchtemplate.models.ConferenceSessionPolls;

import java.util.List;

public class ConferenceSessionPollsSync extends AsyncTask<ConferenceSessionPolls,Void,Void> {
    private static final String TAG_EXCEPTION = "ConferenceSessionPollsSyncException";
    private static final String TAG = "ConferenceSessionPollsSync";
    public static final String NOTIFICATION = "com.valletec.match.tasks.ConferenceSessionPollsSync";

    /**
     * Singleton helper fetched once in the constructor and reused for every row of the batch.
     */
    private ConferenceSessionPollsDataHelper dataHelper;
    private MatchApplication app;
    private Context context;

    public ConferenceSessionPollsSync(Context context) {

        this.context = context;
        this.app = MatchApplication.getInstance();
        this.dataHelper = ConferenceSessionPollsDataHelper.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ConferenceSessionPolls... conferenceSessionPolls) {
        // Only the first batch passed to execute is used; an empty argument list fails on this
        // index.
        ConferenceSessionPolls conferenceSessionPolls1 = conferenceSessionPolls[0];
        loadData(conferenceSessionPolls1.getConferenceSessionPolls());
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Sent on the main thread even when some or all rows failed, because loadData logs errors
        // instead of rethrowing them.
        Intent intent = new Intent("com.valletec.match.tasks.ConferenceSessionPollsSync");
        context.sendBroadcast(intent);
    }

    /**
     * A database error is logged for that poll and the loop continues; any other exception,
     * including a null list, ends the loop, keeping earlier rows and skipping the rest.
     */
    private void loadData(List<ConferenceSessionPoll> conferenceSessionPolls) {


        try {

            for (ConferenceSessionPoll conferenceSessionPoll : conferenceSessionPolls) {

                ContentValues values = new ContentValues();
                // The local row key is the poll's own id, not a locally generated one.
                values.put("_id",conferenceSessionPoll.getId());
                values.put("conference_session_id",conferenceSessionPoll.getConferenceSessionId());
                values.put("rating",conferenceSessionPoll.getRating());
                values.put("feedback",conferenceSessionPoll.getFeedback());
                values.put("created_at",Utils.toString2(conferenceSessionPoll.getCreatedAt()));
                values.put("updated_at",Utils.toString2(conferenceSessionPoll.getUpdatedAt()));

                try {
                    dataHelper.updateOrInsert(values);
                } catch (SQLiteException e) {
                    Log.e(TAG_EXCEPTION, "Unable to store data for conference_session_poll_id: " + conferenceSessionPoll.getId());
                }

            }
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Unable to conference session polls data");
        }

    }
}
