/*
 * Runs scheduled background work when an alarm broadcast arrives, choosing it by the interval
 * extra. With no extra, a full SyncTask sync runs and the Twitter service starts without a
 * conference id. The long interval runs only the sync, and the short interval starts only the
 * Twitter service, passing the current event id.
 */
package com.valletec.match.matchtemplate.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.services.TwitterIntentService;
import com.valletec.match.matchtemplate.tasks.SyncTask;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    private MatchApplication app;
    private ConferencesDataHelper conferencesDataHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        String interval = intent.getStringExtra(BundleConstants.ALARM_INTERVAL_TYPE);

        // Alarms set without the interval extra take this path and run both jobs.
        if (interval == null) {
            Log.i(TAG, "interval is NULL. Possibly from previous alarms");

            SyncTask syncTask = SyncTask.getInstance();
            syncTask.sync();

            Intent intentService = new Intent(context, TwitterIntentService.class);
            context.startService(intentService);
        }

        if (interval != null && interval.equals(BundleConstants.ALARM_INTERVAL_LONG)) {
            Log.i(TAG, "long interval");

            SyncTask syncTask = SyncTask.getInstance();
            syncTask.sync();
        }

        if (interval != null && interval.equals(BundleConstants.ALARM_INTERVAL_SHORT)) {
            Log.i(TAG, "short interval");

            MatchApplication app = MatchApplication.getInstance();
            Integer conferenceId = app.getCurrentEventId();

            Intent intentService = new Intent(context, TwitterIntentService.class);
            // Only this path passes a conference id to the Twitter service.
            intentService.putExtra(BundleConstants.CONFERENCE_ID, conferenceId);
            context.startService(intentService);
        }
    }
}
