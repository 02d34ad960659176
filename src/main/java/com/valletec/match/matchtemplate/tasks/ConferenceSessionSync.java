/*
 * Writes a batch of conference sessions into local storage. A session with no deletion marker is
 * stored with its attendee and speaker links, and a session with a deletion marker has its links
 * and its row removed. doInBackground hands the first argument's list to loadData, and
 * onPostExecute then broadcasts NOTIFICATION on the main thread. Each start and end timestamp is
 * also split into a date column and a time column. The sync time for this conference's sessions is
 * recorded only when the loop finishes without an escaping exception.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.DatabaseConstants;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.ConferenceSession;
import com.valletec.match.matchtemplate.models.ConferenceSessions;
import com.valletec.match.matchtemplate.models.Id;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConferenceSessionSync extends AsyncTask<ConferenceSessions, Void, Void>{

	private Context context;
	private MatchApplication app;
	
	private static final String TAG = "ConferenceSessionSync";
	private static final String TAG_EXCEPTION="ConferenceSessionSyncManagerException";
	public static final String NOTIFICATION = "com.valletec.match.tasks.ConferenceSessionSync";
	private Integer conferenceId;
	/**
	 * These formats are shared by every instance and split one parsed timestamp in two:
	 * "2015-03-04T09:30:00" becomes "20150304" and "09:30:00".
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	
	public Boolean shouldUpdateSyncedAtKey = true;
	
	
	public ConferenceSessionSync(Context context, Integer conferenceId){
		super();
		this.context = context;
		this.conferenceId = conferenceId;
		this.app = MatchApplication.getInstance();
	}
	
	 @Override
     protected void onPreExecute() {
		 super.onPreExecute();
     }
	 
	@Override
	protected Void doInBackground(ConferenceSessions... params) {
		// Only the first argument is read, so any further ConferenceSessions passed to execute are
		// ignored.
		ConferenceSessions listOfSessions = params[0];
		loadData(listOfSessions.conferenceSessions);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// The broadcast carries no extras and is sent even when loadData logged a failure.
		Intent intent = new Intent(NOTIFICATION);
		context.sendBroadcast(intent);
	}
	
	

	/**
	 * Inserts or deletes each session in list order, sharing one data helper that is closed once
	 * in the finally block.
	 */
	private void loadData(List<ConferenceSession> sessionsList ) {
		ConferenceSessionDataHelper conferenceSessionDataHelper= null;
		boolean failed = false;
		Gson gson = new Gson();
		try {
			for (ConferenceSession conferenceSession : sessionsList) {				
				// If the list is empty this never runs, the helper stays null, and the finally
				// block skips close.
				conferenceSessionDataHelper = ConferenceSessionDataHelper.getInstance(context);
				int id = conferenceSession.id;
				String deletedAt = conferenceSession.deletedAt;
				
				// A null or empty deletedAt means the session is live and should be stored; any
				// other value means it should be removed.
				if (deletedAt == null || deletedAt.length() <= 0) { // insert/update
					Log.d(TAG, "Creating/updating conference session: " + conferenceSession.title + " - " + id);
					
					// The whole session is kept as JSON beside the individual columns.
					String json = gson.toJson(conferenceSession);
					String location = conferenceSession.location;
					String title = conferenceSession.title;
					String description = conferenceSession.description;
					String trackTitle = conferenceSession.trackTitle;
					String localStartTime=conferenceSession.eventLocalStartTime;
					String localEndTime=conferenceSession.eventLocalEndTime;
					List<Id> attendees = conferenceSession.attendees;
					List<Id> speakers = conferenceSession.speakers;
					String uid=conferenceSession.uid;
					String startDate = "", endDate = "", startTime = "", endTime = "";
					// Formatting starts only after both timestamps parse, so if either parse fails
					// all four date and time strings are stored as empty.
					try {
						
						SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
						
						Date startDateObject = originalFormat.parse(localStartTime);
						Date endDateObject = originalFormat.parse(localEndTime);
						
						startDate = dateFormat.format(startDateObject);
						endDate = dateFormat.format(endDateObject);
						
						startTime = timeFormat.format(startDateObject);
						endTime = timeFormat.format(endDateObject);
						
						Log.d(TAG, "Start Date : " + startDate);
					} catch (ParseException e) {
						Log.e(TAG_EXCEPTION, e.getMessage());
					}
					ContentValues cvs = new ContentValues();
					cvs.put("conference_id", conferenceId);
					cvs.put("_id", id);
					cvs.put("json", json);
					cvs.put("description", description);
					cvs.put("event_local_start_time", localStartTime);
					cvs.put("event_local_end_time", localEndTime);
					cvs.put("title", title);
					cvs.put("track_title", trackTitle);
					cvs.put("location", location);
					cvs.put("uid", uid);
					cvs.put("start_date", startDate);
					cvs.put("end_date", endDate);
					cvs.put("start_time", startTime);
					cvs.put("end_time", endTime);
					
					
					// A failed session insert is logged and skipped, but its attendee and speaker
					// links are still written.
					try{
					conferenceSessionDataHelper.insert(cvs);
					}catch(SQLiteException e){
						Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
					}
					
					if (attendees != null && attendees.size() > 0) { 
						for (Id attendee : attendees) {
							int attendeeId = attendee.getId();	
							ContentValues cvs1 = new ContentValues();
							 // Each link row pairs one attendee id with this session's id, so a
							 // session with three attendees adds three rows.
							 cvs1.put(DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID, attendeeId);
				             cvs1.put(DatabaseConstants.CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID, id);
				             try{
				             conferenceSessionDataHelper.insertAttendee(cvs1);
				             }catch(SQLiteException e){
									Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
								}
						}
					}
					
					if(speakers!=null && speakers.size()>0) {
						for (Id speaker : speakers) {
							int speakerId = speaker.getId();	
							ContentValues cvs1 = new ContentValues();
							cvs1.put(DatabaseConstants.CONFERENCE_SESSION_SPEAKERS_COLUMN_SPEAKER_ID, speakerId);
							cvs1.put(DatabaseConstants.CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID, id);
				             try{
								conferenceSessionDataHelper.insertSpeaker(cvs1);
				             }catch(SQLiteException e){
									Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
								}
						}
						
					}
					
					
				} else { // delete
					Log.d(TAG, "Delete conference : " + conferenceSession.title + " - " + id);
					// Links are removed before the session row so that no link rows remain for
					// that session id.
					conferenceSessionDataHelper.deleteAttendees(id);
					conferenceSessionDataHelper.deleteSpeakers(id);
					conferenceSessionDataHelper.deleteConferenceSession(id);
				}
			}
		
		} catch (Exception e) {
			// Any other exception abandons the remaining sessions, and the flag stops the sync
			// time from being recorded.
			failed = true;
			Log.e(TAG_EXCEPTION, "Unable to sync conference sessions");
			e.printStackTrace();
		} finally {
			if(conferenceSessionDataHelper !=null){
				conferenceSessionDataHelper.close();
			}
			
			//store synced sessions time
			if (!failed) {
			// The sync time is stored in seconds under this task's conference id with the SESSIONS
			// type.
			ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
            ResourceSyncTime resourceSyncTime = new ResourceSyncTime(conferenceId
                    , ResourceType.SESSIONS, Utils.getSystemTimeInSeconds());
            resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
			}
		}
	}

	
	
}
