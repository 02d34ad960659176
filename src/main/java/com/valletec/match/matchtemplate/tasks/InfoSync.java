/*
 * Writes a batch of info items into the local database on a background thread, then announces that
 * it has finished with a broadcast. doInBackground takes the first InfoItems argument and hands
 * its list to loadData. loadData inserts one row per item and then records an INFO sync time for
 * the application's current event. onPostExecute runs on the main thread after that and sends the
 * NOTIFICATION broadcast whether or not the writes succeeded.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.InfoItem;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.InfoDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.InfoItems;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.util.List;

public class InfoSync extends AsyncTask<InfoItems, Void, Void> {

    private static final String TAG = "InfoSync";
    private static final String TAG_EXCEPTION = "InfoSyncException";
    public static final String NOTIFICATION = "com.valletec.match.tasks.InfoSync";

    private Context context;

    private MatchApplication app;

    public InfoSync(Context context) {
        this.context = context;

        this.app = MatchApplication.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(InfoItems... params) {
        // Only the first argument is read, so execute must be given at least one InfoItems or
        // indexing params throws before any write.
        InfoItems listOfInfoItems = params[0];

        loadData(listOfInfoItems.getInfoItemList());
        return null;
    }

    private void loadData(List<InfoItem> infoItems) {
        InfoDataHelper infoDataHelper = InfoDataHelper.getInstance(context);

        try {
            for (InfoItem infoItem: infoItems) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_id", infoItem.getId());
                contentValues.put("conference_id", infoItem.getConferenceId());
                contentValues.put("title", infoItem.getTitle());
                contentValues.put("content_url", infoItem.getContentUrl());

                // A null media type goes through putNull, so the media_type column is stored as
                // NULL instead of being left out.
                if (infoItem.getMediaType() != null) {
                    contentValues.put("media_type", infoItem.getMediaType());
                } else {
                    contentValues.putNull("media_type");
                }


                contentValues.put("_order", infoItem.getOrder());
                contentValues.put("created_at", Utils.toString2(infoItem.getCreatedAt()));
                contentValues.put("updated_at", Utils.toString2(infoItem.getUpdatedAt()));

                // A failed insert is logged and the loop moves on, so one bad row stops neither
                // the remaining rows nor the sync-time stamp.
                try {
                    infoDataHelper.insert(contentValues);
                } catch (SQLiteException eSqlite) {
                    Log.e(TAG_EXCEPTION, Log.getStackTraceString(eSqlite));
                }
            }

            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
            // The stamp uses the application's current event id rather than any id passed to this
            // task, with the time taken from Utils.getSystemTimeInSeconds.
            ResourceSyncTime resourceSyncTime = new ResourceSyncTime(app.getCurrentEventId(), ResourceType.INFO, Utils.getSystemTimeInSeconds());

            resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
        } catch (Exception e) {
            // Any other exception, including one from a data helper or a null list, ends the loop
            // early, and no new sync time is written.
            Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Intent broadcastIntent = new Intent(NOTIFICATION);

        context.sendBroadcast(broadcastIntent);
    }
}
