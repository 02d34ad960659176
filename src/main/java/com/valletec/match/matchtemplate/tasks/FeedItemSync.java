/*
 * Writes a batch of server feed items into the local feed table under the task's conference id. It
 * then records the feed-items sync time for the application's current event. Back on the UI
 * thread, it shows a notification when both a message and attributes were set through the setters,
 * and it always broadcasts NOTIFICATION.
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
import com.valletec.match.matchtemplate.data.FeedItemDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.helpers.NotificationsHelper;
import com.valletec.match.matchtemplate.models.FeedItem;
import com.valletec.match.matchtemplate.models.FeedItems;
import com.valletec.match.matchtemplate.models.NotificationAttributes;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.util.List;

public class FeedItemSync extends AsyncTask<FeedItems, Void, Void> {

    private final static String TAG = "FeedItemSync";
    private final static String TAG_EXCEPTION = TAG + "ManagerException";

    private Context context;
    /**
     * Stored in every inserted row's conference_id column.
     */
    private Integer conferenceId;

    /**
     * Optional notification text; shown only when notificationAttributes is also set.
     */
    private String notificationMessage;
    private NotificationAttributes notificationAttributes;

    private MatchApplication app;

    public static final String NOTIFICATION = "com.valletec.match.tasks.FeedItemSync";

    public FeedItemSync(Context context, Integer conferenceId) {
        this.context = context;
        this.conferenceId = conferenceId;
        app = MatchApplication.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(FeedItems... feedCollection) {
        // Only the first FeedItems argument is processed.
        FeedItems listOfFeedItems = feedCollection[0];
        loadData(listOfFeedItems.feedItems);
        return null;
    }

    private void loadData(List<FeedItem> feedItems) {
        Gson gson = new Gson();
        FeedItemDataHelper feedItemDataHelper = FeedItemDataHelper.getInstance(context);
        try {

            for (FeedItem feedItem : feedItems) {

                // The server id becomes the row's _id, so a later sync of the same item reuses
                // that key.
                int id = feedItem.id;

                ContentValues cv = new ContentValues();
                cv.put("_id", id);
                cv.put("conference_id", conferenceId);
                cv.put("user_id", feedItem.userId);
                cv.put("created_at", feedItem.createdAt);
                cv.put("content", feedItem.content);

                // A SQLiteException from one row is logged and the remaining rows are still
                // inserted.
                try {
                    feedItemDataHelper.insert(cv);
                } catch (SQLiteException e) {
                    Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
                }
            }

            // Written even if some rows failed to insert, but skipped when any other exception
            // ends the loop.
            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
            ResourceSyncTime resourceSyncTimeObj = new ResourceSyncTime(app.getCurrentEventId(), ResourceType.FEED_ITEMS, Utils.getSystemTimeInSeconds());
            resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTimeObj);

        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
        }
    }

    @Override
    protected void onPostExecute(Void args) {
        super.onPostExecute(args);

        // Both setters must have been called before the task finishes; with either value null,
        // only the broadcast is sent.
        if (notificationAttributes != null && notificationMessage != null) {
            NotificationsHelper notificationsHelper = NotificationsHelper.getInstance();
            notificationsHelper.sendNotification(notificationAttributes, notificationMessage);
        }

        Intent intent = new Intent(NOTIFICATION);
        context.sendBroadcast(intent);
    }

    public void setNotificationAttributes(NotificationAttributes notificationAttributes) {
        this.notificationAttributes = notificationAttributes;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }
}
