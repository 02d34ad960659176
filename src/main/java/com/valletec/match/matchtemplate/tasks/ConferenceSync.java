/*
 * Stores one conference's url, Twitter hashtag and meeting duration through ConferencesDataHelper
 * on a background thread, then broadcasts NOTIFICATION.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.models.Conference;

public class ConferenceSync extends AsyncTask<Conference, Void, Void>{

	private Context context;
	
	private static final String TAG_EXCEPTION="ConferenceSyncException";
    private static final String TAG = "ConferenceSync";
	public static final String NOTIFICATION = "com.valletec.match.tasks.ConferenceSync";
	
	public ConferenceSync(Context context){
		super();
		this.context = context;
	}
	
	 @Override
     protected void onPreExecute() {
		 super.onPreExecute();
     }
	 
	@Override
	protected Void doInBackground(Conference... params) {
		// Only the first Conference passed to execute is stored.
		Conference conferenceCollection = params[0];
		loadData(conferenceCollection);
		return null;
	}

	 private void loadData(Conference conference) {
		 ConferencesDataHelper dataHelper = ConferencesDataHelper.getInstance(context);
		
	        try {
	        	ContentValues cvs = new ContentValues();
		        cvs.put("url", conference.url);
		        cvs.put("twitter_hashtag", conference.twitterHashtag);
		        cvs.put("meeting_duration", conference.meetingDuration);
	            // An insert failure is logged here and any other exception is logged by the outer
	            // catch; either way onPostExecute still broadcasts.
	            try{
		            dataHelper.insert(cvs);
	            }catch(SQLiteException e){
					Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
				}    
	        
	        } catch (Exception e) {
	        	Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
	        } 
	     
	 }
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Intent intent = new Intent(NOTIFICATION);
		context.sendBroadcast(intent);
	}
	
}
