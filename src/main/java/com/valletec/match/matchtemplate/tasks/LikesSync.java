/*
 * Applies a batch of likes for one conference to the local database on a background thread. The
 * conference id fixed in the constructor scopes every delete and is stored on every inserted row.
 * loadData deletes the likes whose deleted-at string is non-empty and inserts the rest. It then
 * closes the likes helper and records a LIKES sync time only if the whole loop finished.
 * onPostExecute sends the NOTIFICATION broadcast on the main thread in every case.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Like;
import com.valletec.match.matchtemplate.models.Likes;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.util.List;

public class LikesSync extends AsyncTask<Likes, Void, Void> {

    private static final String TAG = "LikesSync";
    private static final String TAG_EXCEPTION = "LikesSyncManagerException";
    public static final String NOTIFICATION = "com.valletec.match.tasks.LikesSync";

    private Context context;

    private MatchApplication app;

    private Integer conferenceId;

    public LikesSync(Context context, Integer conferenceId) {
        this.context = context;
        this.conferenceId = conferenceId;

        this.app = MatchApplication.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Likes... params) {
        // Only params[0] is used, so execute needs at least one Likes argument.
        Likes listOfLikes = params[0];

        loadData(listOfLikes.likes);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Intent broadcastIntent = new Intent(NOTIFICATION);

        context.sendBroadcast(broadcastIntent);
    }

    private void loadData(List<Like> likes) {
        Gson gson = new Gson();
        ContentValues contentValues;

        LikesDataHelper likesDataHelper = LikesDataHelper.getInstance(context);
        boolean synced = false;

        try {
            for (Like like : likes) {
                Log.d("likeid", Integer.toString(like.getId()));
                String deletedAt = like.getDeletedAtString();
                int likeId = like.getId();
               // A like counts as deleted only when its deleted-at string is non-null and
               // non-empty; for example, an empty string falls through to the insert branch.
               if (deletedAt != null && deletedAt.length() > 0) {
                    Log.d(TAG, "Delete like " + likeId);
                    likesDataHelper.deleteLikeLocally(likeId, conferenceId);
                } else {
                    Log.d(TAG, "Creating/updating like: " + likeId);
                    contentValues = new ContentValues();

                    contentValues.put("_id", like.getId());
                    contentValues.put("likable_id", like.getLikableId());
                    contentValues.put("likable_type", like.getLikableTypeString());
                    // The conference id comes from the constructor, not from the like, so every
                    // row written in one run shares it.
                    contentValues.put("conference_id", conferenceId);
                    // Insert failures are caught here and logged, so they neither stop the loop
                    // nor prevent synced from being set; a failure in deleteLikeLocally is not
                    // caught here and ends the loop.
                    try {
                        likesDataHelper.insert(contentValues);
                    } catch (SQLiteException eSqlite) {
                        Log.e(TAG_EXCEPTION, eSqlite.getLocalizedMessage());
                    }
                }
            }
            // Reached only when every like was processed without an uncaught exception; the
            // finally block reads this flag.
            synced = true;
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
        } finally {
            // Runs even if the loop threw, but the sync time is recorded only when the loop
            // completed. The helper is closed before the stamp is written.
            if (likesDataHelper != null) likesDataHelper.close();

            if (synced) {
                ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
                ResourceSyncTime resourceSyncTime = new ResourceSyncTime(conferenceId, ResourceType.LIKES, Utils.getSystemTimeInSeconds());

                resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
            }
        }
    }
}
