/*
 * Stores each custom title set from the first argument's list as a row keyed by its id, then
 * broadcasts NOTIFICATION. Each of the six title columns is written as its value or as an explicit
 * NULL. A row whose insert throws SQLiteException is logged and skipped, while any other exception
 * ends the loop.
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
import com.valletec.match.matchtemplate.data.CustomTitleSetsDataHelper;
import com.valletec.match.matchtemplate.models.CustomTitleSet;
import com.valletec.match.matchtemplate.models.CustomTitleSets;

import java.util.List;

public class CustomTitleSetsSync extends AsyncTask<CustomTitleSets, Void, Void>{

	private Context context;
	private MatchApplication app;
	
	private static final String TAG = "CustomTitleSetsSync";
	private static final String TAG_EXCEPTION="CustomTitleSetsSyncException";
	public static final String NOTIFICATION = "com.valletec.match.tasks.CustomTitleSetsSync";
	
	public CustomTitleSetsSync(Context context){
		super();
		this.context = context;
		this.app = MatchApplication.getInstance();
	}
	
	 @Override
     protected void onPreExecute() {
		 super.onPreExecute();
     }
	 
	@Override
	protected Void doInBackground(CustomTitleSets... params) {
		CustomTitleSets listOfCustomTitleSets = params[0];
		loadData(listOfCustomTitleSets.getCustomTitleSetList());
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		Intent intent = new Intent(NOTIFICATION);
		context.sendBroadcast(intent);
	}
	
	private void loadData(List<CustomTitleSet> customTitleList ) {
		// The helper is fetched once for the whole list and is not closed here.
		CustomTitleSetsDataHelper customTitleSetsDataHelper= CustomTitleSetsDataHelper.getInstance(context);		
		try {
			for (CustomTitleSet conferenceCustomTitle : customTitleList) {
				ContentValues cvs = new ContentValues();
				cvs.put("_id", conferenceCustomTitle.getId());
				cvs.put("conference_id", conferenceCustomTitle.getConferenceId());
				cvs.put("locale", conferenceCustomTitle.getLocale());
				// putNull keeps the key in the ContentValues so the column is written as NULL
				// instead of being left out; the same rule holds for the five columns below.
				if(conferenceCustomTitle.getAgenda() != null){
					cvs.put("agenda", conferenceCustomTitle.getAgenda());				
				}else{
					cvs.putNull("agenda");	
				}
				if(conferenceCustomTitle.getPeople() != null){
			        cvs.put("people", conferenceCustomTitle.getPeople());				   			
				}else{
					cvs.putNull("people");	
				}
				if(conferenceCustomTitle.getCompanies() != null){
			        cvs.put("companies", conferenceCustomTitle.getCompanies());				   			
				}else{
					cvs.putNull("companies");	
				}
				if(conferenceCustomTitle.getSponsors() != null){
			        cvs.put("sponsors", conferenceCustomTitle.getSponsors());				   			
				}else{
					cvs.putNull("sponsors");	
				}
				if(conferenceCustomTitle.getMaps() != null){
			        cvs.put("maps", conferenceCustomTitle.getMaps());				   			
				}else{
					cvs.putNull("maps");	
				}
				if(conferenceCustomTitle.getInfo() != null){
			        cvs.put("info", conferenceCustomTitle.getInfo());				   			
				}else{
					cvs.putNull("info");	
				}
				
				// Both timestamps are stored as strings converted by Utils.toString2.
				cvs.put("created_at", Utils.toString2(conferenceCustomTitle.getCreatedAt()));
				cvs.put("updated_at", Utils.toString2(conferenceCustomTitle.getUpdatedAt()));
					
					// Only an SQLiteException is caught here, so the loop can carry on with the
					// next title set.
					try{
						customTitleSetsDataHelper.insert(cvs);
					}catch(SQLiteException e){
						Log.e(TAG_EXCEPTION, "Unable to insert custom titles");
						e.printStackTrace();
					}
			}

		} catch (Exception e) {
			// Reached by any other exception, which stops the remaining title sets; onPostExecute
			// still broadcasts afterwards.
			Log.e(TAG_EXCEPTION, "Unable to sync Custom titles");
			e.printStackTrace();
		} 
	}	
}
