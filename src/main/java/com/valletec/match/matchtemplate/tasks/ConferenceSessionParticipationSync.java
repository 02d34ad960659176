/*
 * Applies a batch of conference session participation records to the local database on a
 * background thread, then broadcasts that it finished. A record with a non-empty deletion mark is
 * deleted by its id. Any other record is passed to the data helper's insert with its local start
 * and end times split into date and time columns, plus a Gson snapshot of the whole record.
 * However the batch goes, the current time in seconds is then saved as the sessions sync time for
 * the task's conference.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferenceSessionParticipationsDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.ConferenceSessionParticipation;
import com.valletec.match.matchtemplate.models.ConferenceSessionParticipations;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Run with execute and one ConferenceSessionParticipations batch; the context is used by the data
 * helpers in the background and for the broadcast afterwards.
 */
public class ConferenceSessionParticipationSync extends AsyncTask<ConferenceSessionParticipations,Void,Void> {

    private static final String TAG_EXCEPTION = "ConferenceSessionParticipationSyncManagerException";
    private static final String TAG = "ConferenceSessionParticipationSync";
    /**
     * Shared output formats: dateFormat writes yyyyMMdd with no separators and timeFormat a
     * 24-hour HH:mm:ss; neither sets a Locale, so the default one applies.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");


    private Context context;
    /**
     * Used only in loadData's finally block, as the key for the stored sync time.
     */
    private Integer conferenceId;

    public static final String NOTIFICATION = "com.valletec.match.tasks.ConferenceSessionParticipationSync";


    public ConferenceSessionParticipationSync(Context context,Integer conferenceId) {

        this.conferenceId = conferenceId;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ConferenceSessionParticipations... conferenceSessionParticipations) {
        // Only the first batch passed to execute is processed; calling execute with no argument
        // fails on this index.
        ConferenceSessionParticipations listOfSessionParticipations = conferenceSessionParticipations[0];
        loadData(listOfSessionParticipations.conferenceSessionParticipations);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute(aVoid);
        // The action equals NOTIFICATION, so receivers registered for that constant are told, even
        // when records failed, since loadData logs its errors instead of rethrowing them.
        Intent intent = new Intent("com.valletec.match.tasks.ConferenceSessionParticipationSync");
        context.sendBroadcast(intent);

    }


    /**
     * Records are handled in list order; an empty or null list writes nothing, but the finally
     * block still stamps the sync time.
     */
    private void loadData(List<ConferenceSessionParticipation> conferenceSessionParticipations) {


        try {

            Gson gson = new Gson();

            int conferenceSessionId;
            int participationId;
            String deletedAt;
            String json;
            String status;
            String role;
            String userId;
            String startDate;
            String endDate;
            String startTime;
            String endTime;
            String localStartTime;
            String localEndTime;

            try {
                for (ConferenceSessionParticipation conferenceSessionParticipation : conferenceSessionParticipations) {

                    ConferenceSessionParticipationsDataHelper conferenceSessionParticipationsDataHelper = ConferenceSessionParticipationsDataHelper.getInstance(context);
                    // A non-numeric session id throws NumberFormatException, which reaches the
                    // outer catch and ends the loop, so later records are skipped.
                    conferenceSessionId = Integer.parseInt(conferenceSessionParticipation.conferenceSessionID);
                    deletedAt = conferenceSessionParticipation.deletedAt;

                    // Null or empty deletedAt means a live record; any other text, whatever its
                    // format, deletes the row for this participation id.
                    if (deletedAt != null && deletedAt.length() > 0) {

                        //delete ConferenceSessionParticipations entry
                        Log.d(TAG, "Delete conference session participation: " + conferenceSessionParticipation.id + " - " + conferenceSessionId);
                        conferenceSessionParticipationsDataHelper.deleteConferenceSessionParticipation(conferenceSessionParticipation.id);

                    } else {

                        //convert to json
                        //create/update ConferenceSessionParticipations entry

                        Log.d(TAG, "Creating/updating conference session participation: " + conferenceSessionParticipation.id + " - " + conferenceSessionId);

                        // Keeps the whole record, including fields without their own column, as a
                        // JSON string.
                        json = gson.toJson(conferenceSessionParticipation);

                        participationId = conferenceSessionParticipation.id;


                        status = conferenceSessionParticipation.status;

                        role = conferenceSessionParticipation.role;
                        userId = conferenceSessionParticipation.userId;

                        // Reset for each record so that a failed parse below stores empty strings,
                        // not values left over from the previous record.
                        startDate = "";
                        endDate = "";
                        startTime = "";
                        endTime = "";
                        localStartTime = conferenceSessionParticipation.eventLocalStartTime;
                        localEndTime = conferenceSessionParticipation.eventLocalEndTime;


                        try{

                            // Input is expected as yyyy-MM-dd'T'HH:mm:ss; a value ending in
                            // T09:30:00 yields start_time 09:30:00 and a start_date of the year,
                            // month and day digits run together.
                            Date localStartTimeDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(localStartTime);
                            Date localEndTimeDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(localEndTime);

                            startDate = dateFormat.format(localStartTimeDate);
                            endDate = dateFormat.format(localEndTimeDate);
                            startTime = timeFormat.format(localStartTimeDate);
                            endTime = timeFormat.format(localEndTimeDate);


                            Log.d(TAG,"Start Date : " + startDate);



                        } catch (ParseException e) {
                            
                            // A malformed time only blanks the four derived columns; the raw local
                            // times are still stored as received.
                            Log.e(TAG_EXCEPTION,e.getMessage());
                        }




                        ContentValues values = new ContentValues();

                        values.put("conference_session_participation_id",participationId);
                        values.put("conference_session_id",conferenceSessionId);
                        values.put("status",status);
                        values.put("role",role);
                        values.put("user_id",userId);
                        values.put("start_date",startDate);
                        values.put("end_date",endDate);
                        values.put("start_time",startTime);
                        values.put("end_time",endTime);
                        values.put("event_local_start_time",localStartTime);
                        values.put("event_local_end_time",localEndTime);
                        values.put("deleted_at",deletedAt);
                        values.put("json",json);

                        try {
                            // A database error on one record is logged and the loop moves on to
                            // the next record.
                            conferenceSessionParticipationsDataHelper.insert(values);
                        } catch (SQLiteException ex) {

                            Log.e(TAG_EXCEPTION, ex.getLocalizedMessage());

                        }
                    }

                }
            } catch (Exception ex) {
                // Rows written before the failing record stay in place.
                Log.e(TAG_EXCEPTION, ex.getLocalizedMessage());
            }

        }
        finally {
            // Runs even if the batch failed partway, so the sync time is recorded for this
            // conference under ResourceType.SESSIONS in every case the try block exits.
            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
            ResourceSyncTime resourceSyncTime = new ResourceSyncTime(this.conferenceId, ResourceType.SESSIONS,
                    Utils.getSystemTimeInSeconds());
            resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
        }

    }
}
