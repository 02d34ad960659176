/*
 * Writes a batch of speaker poll records to the local database on a background thread, then
 * broadcasts an intent whose action equals NOTIFICATION. Each poll becomes one row passed to the
 * data helper's updateOrInsert, carrying its own id in _id, the session and speaker it rates, and
 * timestamps converted to strings by Utils.toString2.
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
import com.valletec.match.matchtemplate.data.ConferenceSessionSpeakerPollsDataHelper;
import com.valletec.match.matchtemplate.models.ConferenceSessionSpeakerPoll;
import com.valletec.match.matchtemplate.models.ConferenceSessionSpeakerPolls;

import java.util.List;

public class ConferenceSessionSpeakerPollsSync extends AsyncTask<ConferenceSessionSpeakerPolls,Void,Void> {
    private static final String TAG_EXCEPTION = "ConferenceSessionSpeakerPollsSyncException";
    private static final String TAG = "ConferenceSessionSpeakerPollsSync";
    public static final String NOTIFICATION = "com.valletec.match.tasks.ConferenceSessionSpeakerPollsSync";

    /**
     * Singleton helper fetched once in the constructor and reused for every row of the batch.
     */
    private ConferenceSessionSpeakerPollsDataHelper dataHelper;
    private MatchApplication app;
    private Context context;

    public ConferenceSessionSpeakerPollsSync(Context context) {

        this.context = context;
        this.app = MatchApplication.getInstance();
        this.dataHelper = ConferenceSessionSpeakerPollsDataHelper.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ConferenceSessionSpeakerPolls... conferenceSessionPolls) {
        // Only the first batch passed to execute is used; an empty argument list fails on this
        // index.
        ConferenceSessionSpeakerPolls conferenceSessionPolls1 = conferenceSessionPolls[0];
        loadData(conferenceSessionPolls1.getConferenceSessionSpeakerPolls());
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Intent intent = new Intent("com.valletec.match.tasks.ConferenceSessionSpeakerPollsSync");
        // Sent on the main thread even when some or all rows failed, because loadData logs errors
        // instead of rethrowing them.
        context.sendBroadcast(intent);
    }

    /**
     * A database error is logged for that poll and the loop continues; any other exception,
     * including a null list, ends the loop, keeping earlier rows and skipping the rest.
     */
    private void loadData(List<ConferenceSessionSpeakerPoll> conferenceSessionSpeakerPolls) {


        try {

            for (ConferenceSessionSpeakerPoll conferenceSessionSpeakerPoll : conferenceSessionSpeakerPolls) {

                ContentValues values = new ContentValues();
                // The local row key is the poll's own id, not a locally generated one.
                values.put("_id",conferenceSessionSpeakerPoll.getId());
                values.put("conference_session_id",conferenceSessionSpeakerPoll.getConferenceSessionId());
                // Unlike a session poll row, each row here also names the speaker being rated.
                values.put("speaker_id",conferenceSessionSpeakerPoll.getSpeakerId());
                values.put("rating",conferenceSessionSpeakerPoll.getRating());
                values.put("feedback",conferenceSessionSpeakerPoll.getFeedback());
                values.put("created_at",Utils.toString2(conferenceSessionSpeakerPoll.getCreatedAt()));
                values.put("updated_at",Utils.toString2(conferenceSessionSpeakerPoll.getUpdatedAt()));

                try {
                    dataHelper.updateOrInsert(values);
                } catch (SQLiteException e) {
                    Log.e(TAG_EXCEPTION, "Unable to store data for conference_session_speaker_poll_id: " + conferenceSessionSpeakerPoll.getId());
                }

            }
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Unable to conference session speaker polls data");
        }

    }
}
