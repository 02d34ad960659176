/*
 * Bulk-stores a list of conferences, starts logo and splash image downloads for each one,
 * optionally records per-conference sync times, and writes favorite entries for the user.
 * doInBackground runs loadData. When both setters were called before execute, it then keeps only
 * the favorites whose conference ids are in the given batch. onPostExecute broadcasts the
 * conference ids that loadData collected.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Conferences;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConferencesSync extends AsyncTask<Conferences, Void, Void> {

    private static final String TAG = "ConferencesSync";
    private static final String TAG_EXCEPTION = "ConferencesSyncException";

    public static final String NOTIFICATION = "com.valletec.match.tasks.ConferencesSync";

    private MatchApplication app;
    private Context context;
    private FavoritesDataHelper favoritesDataHelper;
    private ResourceSyncTimeDataHelper resourceSyncTimeDataHelper;
    private ConferencesDataHelper dataHelper;
    /**
     * Filled by loadData on the background thread in newest-first order and read by onPostExecute
     * for the broadcast extra.
     */
    private ArrayList<Integer> conferenceIds;

    private boolean triggeredByAuthentication;
    private boolean shouldStoreSyncedAtTime;
    private boolean shouldHandleUnlaunchedConferences;
    private List<Integer> conferenceIdsInEntireBatch;

    /**
     * When shouldStoreSyncedAtTime is false, no per-conference sync time is written.
     */
    public ConferencesSync(Context context, boolean shouldStoreSyncedAtTime) {
        super();
        this.app = MatchApplication.getInstance();
        this.context = context;
        this.shouldStoreSyncedAtTime = shouldStoreSyncedAtTime;
        dataHelper = ConferencesDataHelper.getInstance(context);
        resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
        favoritesDataHelper = FavoritesDataHelper.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Conferences... params) {
        Conferences conferenceCollection = params[0];
        loadData(conferenceCollection.conferences);
        // The pruning needs the flag and a non-null id list, so both setters must be called before
        // execute.
        if(shouldHandleUnlaunchedConferences && conferenceIdsInEntireBatch!=null) {
            favoritesDataHelper.retainAndDeleteRest(conferenceIdsInEntireBatch);
        }
        return null;
    }

    private void loadData(final List<Conference> conferenceList) {
        try {
            // A failed bulk insert is only logged, and the downloads and favorite writes below
            // still run.
            dataHelper.insert(conferenceList);
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Error: Unable to bulk insert conferences");
        }

        // newest start time first
        Collections.sort(conferenceList, new Comparator<Conference>() {
            public int compare(Conference o1, Conference o2) {
                int ret = 0;

                if(o2.startTime!= null && o1.startTime != null) {
                    long startTime2= o2.startTime.getTime();
                    long startTime1= o1.startTime.getTime();
                    if (startTime2 == startTime1) {
                        ret = 0;
                    } else if (startTime2 < startTime1) {
                        ret = -1;
                    } else {
                        ret = 1;
                    }
                } else if (o1.startTime != null) {
                    ret = -1;
                } else if (o2.startTime != null) {
                    ret = 1;
                }
                return ret;
            }
        });
        

        conferenceIds = new ArrayList<Integer>(conferenceList.size());

        for (Conference conference : conferenceList) {
            // download logo
            if (conference.logo != null && conference.logo.url != null && conference.logo.url.length() > 0) {
                Log.i(TAG, "conference: " + conference.id + " | logo url: " + conference.logo.url);
                // Each image gets its own download task; logos go in the conferences directory and
                // splash images in its splash subdirectory.
                DownloadImageTask downloadImageTask = new DownloadImageTask(context, conference.id, conference.logo.url, context.getString(R.string.conferences_dir_name));
                downloadImageTask.execute();
            }

            // Download splash screen
            if (conference.getSplashUrl() != null) {
                Log.i(TAG, "conference: " + conference.id + " | splash: " + conference.getSplashUrl());
                DownloadImageTask downloadImageTask = new DownloadImageTask(context, conference.getId(), conference.getSplashUrl(),
                        context.getString(R.string.conferences_dir_name) + "/" + context.getString(R.string.splash_dir_name));
                downloadImageTask.execute();
            }

            //store synced conference time
            if(shouldStoreSyncedAtTime){
                ResourceSyncTime resourceSyncTime = new ResourceSyncTime(conference.getId(), ResourceType.CONFERENCE, Utils.getSystemTimeInSeconds());
                resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
            }

            conferenceIds.add(conference.getId());
        }

        // Copies the sorted ids. When a user is signed in, the conferences that user deleted are
        // removed and the rest are reversed to oldest first: [30,20,10] with 20 deleted gives
        // [30,10], then [10,30]. With no user, the newest-first order is kept and a null user id
        // is passed on.
        List<Integer> interestedIds = new ArrayList<Integer>(conferenceIds);
        Integer userId = app.getSignedInUserId();
        if(userId != null) {
            List<Integer> uninterestedConferenceIds = favoritesDataHelper.getDeletedConferenceIds(userId);
            interestedIds.removeAll(uninterestedConferenceIds);
            Collections.reverse(interestedIds);
        }

        // 4: favorite status value for entries stored by this sync
        favoritesDataHelper.insert(userId, interestedIds, 4);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Intent intent = new Intent(NOTIFICATION);
        // The ids are sent in sorted order, newest start time first.
        intent.putIntegerArrayListExtra("conference_ids", conferenceIds);
        // The extra is added only when the flag is true, so receivers should treat an absent key
        // as false.
        if(triggeredByAuthentication) {
            intent.putExtra("triggered_by_authentication", triggeredByAuthentication);
        }
        context.sendBroadcast(intent);
    }
    
    /**
     * Holds the full set of conference ids used to prune favorites after loading.
     */
    public void setConferenceIdsInEntireBatch(List<Integer> conferenceIdsInEntireBatch) {
        this.conferenceIdsInEntireBatch = conferenceIdsInEntireBatch;
    }
    
    /**
     * Enables favorite pruning in doInBackground; it takes effect only if a batch id list was also
     * set.
     */
    public void setShouldHandleUnlaunchedConferences(boolean shouldHandleUnlaunchedConferences) {
        this.shouldHandleUnlaunchedConferences = shouldHandleUnlaunchedConferences;
    }
}
