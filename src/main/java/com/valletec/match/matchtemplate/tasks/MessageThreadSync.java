/*
 * Syncs one conference's message threads and their messages into the local database and then
 * notifies the rest of the app. Callers set an optional notification and the last-in-batch flag
 * through the setters before execute. doInBackground passes the thread list to loadData, which
 * deletes threads or writes threads with their messages, then records a MESSAGE_THREADS sync time.
 * onPostExecute, on the main thread, shows the notification when both of its parts were set and
 * always sends the NOTIFICATION broadcast carrying the conference id.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.MessageDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.helpers.NotificationsHelper;
import com.valletec.match.matchtemplate.models.Message;
import com.valletec.match.matchtemplate.models.MessageThread;
import com.valletec.match.matchtemplate.models.MessageThreads;
import com.valletec.match.matchtemplate.models.NotificationAttributes;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.text.SimpleDateFormat;
import java.util.List;

public class MessageThreadSync extends AsyncTask<MessageThreads, Void, Void> {

    private static final String TAG = "MessageThreadSync";
    private static final String TAG_EXCEPTION = "MessageThreadSyncManagerException";
    public static final String NOTIFICATION = "com.valletec.match.tasks.MessageThreadSync";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    private Context context;

    private MessageThreadDataHelper messageThreadDataHelper;
    private MessageDataHelper messageDataHelper;

    private MatchApplication app;

    private Integer conferenceId;
    /**
     * Set through setIsLastInBatch before execute; onPostExecute adds it to the broadcast only
     * when it is true.
     */
    private boolean isLastInBatch;

    /**
     * Both notification fields are read in onPostExecute, and both must be non-null for a
     * notification to be sent.
     */
    private String notificationMessage;
    private NotificationAttributes notificationAttributes;

    public MessageThreadSync(Context context, Integer conferenceId) {
        this.context = context;
        this.conferenceId = conferenceId;
        this.app = MatchApplication.getInstance();

        this.messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
        this.messageDataHelper = MessageDataHelper.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(MessageThreads... params) {
        // Only params[0] is read, so execute needs at least one MessageThreads argument.
        MessageThreads listOfMessageThreads = params[0];

        loadData(listOfMessageThreads.messageThreads);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (notificationAttributes != null && notificationMessage != null) {
            NotificationsHelper nHelper = NotificationsHelper.getInstance();
            nHelper.sendNotification(notificationAttributes, notificationMessage);
        }

        Intent broadcastIntent = new Intent(NOTIFICATION);
        broadcastIntent.putExtra("conference_id", conferenceId);
        // The extra is added only when true, so a receiver that reads it with a false default sees
        // the same value either way.
        if (isLastInBatch) {
            broadcastIntent.putExtra("is_last_in_batch", isLastInBatch);
        }
        context.sendBroadcast(broadcastIntent);
    }

    private void loadData(List<MessageThread> messageThreads) {
        try {
            for (MessageThread messageThread : messageThreads) {
                int messageThreadId = messageThread.id;
                String deletedAt = messageThread.deletedAt;

                // A thread with a non-empty deleted-at string is removed by its server id, and
                // none of its messages are touched here.
                if (deletedAt != null && deletedAt.length() > 0) {
                    Log.d(TAG, "Delete messageThread " + messageThreadId);
                    this.messageThreadDataHelper.deleteMessageThread(messageThreadId);
                } else {
                    Log.d(TAG, "Creating/updating message thread: " + messageThreadId);

                    List<Message> messages = messageThread.messages;

                    /* Creating or updating MessageThread models */
                    long messageThreadModelId = 0;
                    // The local id starts at 0 and stays 0 if the write below throws; in that case
                    // the messages are skipped and 0 is passed to deleteStale.
                    ContentValues messageThreadContentValues = new ContentValues();
                    messageThreadContentValues.put("server_id", messageThread.id);
                    messageThreadContentValues.put("conference_id", conferenceId);
                    messageThreadContentValues.put("creator_id", messageThread.creatorId);
                    messageThreadContentValues.put("recipient_id", messageThread.recepientId);
                    messageThreadContentValues.put("updated_at", messageThread.updatedAt);
                    messageThreadContentValues.put("type", messageThread.type);
                    messageThreadContentValues.put("location", messageThread.location);

                    // Flags are stored as text; for example, true becomes the string "true" rather
                    // than an integer.
                    messageThreadContentValues.put("confirmed", String.valueOf(messageThread.isConfirmed));
                    messageThreadContentValues.put("ignored", String.valueOf(messageThread.isIgnored));
                    messageThreadContentValues.put("cancelled", String.valueOf(messageThread.isCancelled));

                    messageThreadContentValues.put("proposed_duration", String.valueOf(messageThread.proposedDuration));
                    messageThreadContentValues.put("event_local_start_time", messageThread.eventLocalStartTime);
                    messageThreadContentValues.put("event_local_end_time", messageThread.eventLocalEndTime);

                    try {
                        // The returned long is treated as the thread's local row id, which links
                        // each message through message_thread_id.
                        messageThreadModelId = messageThreadDataHelper.updateOrInsert(messageThreadContentValues);
                    } catch (SQLiteException eSqlite) {
                        Log.e(TAG_EXCEPTION, eSqlite.getLocalizedMessage());
                    }

                    /* Creating or updating messages */
                    if (messages != null && messages.size() > 0 && messageThreadModelId > 0) {
                        // Messages are written only when the thread has some and its local id is
                        // positive, and each one is tied to that local id rather than to the
                        // server thread id.
                        for (Message message : messages) {
                            ContentValues messageContentValues = new ContentValues();

                            messageContentValues.put("server_id", message.id);
                            messageContentValues.put("message_thread_id", messageThreadModelId);
                            messageContentValues.put("created_at", message.createdAt);
                            messageContentValues.put("creator_id", message.creatorId);
                            messageContentValues.put("viewed_at", message.viewedAt);
                            messageContentValues.put("message", message.message);
                            messageContentValues.put("action", message.action);

                            try {
                                // A failed message write is logged, and the remaining messages are
                                // still processed.
                                messageDataHelper.updateOrInsert(messageContentValues);
                            } catch (SQLiteException eSqlite) {
                                Log.e(TAG_EXCEPTION, eSqlite.getLocalizedMessage());
                            }
                        }
                    }

                    /* Deleting stale message threads */
                    this.messageThreadDataHelper.deleteStale(
                            messageThread.creatorId,
                            messageThread.recepientId,
                            conferenceId,
                            (int) messageThreadModelId
                    );
                }
            }

            // Reached only if every thread was handled without an uncaught exception; the stamp
            // uses the constructor's conference id.
            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
            ResourceSyncTime resourceSyncTime = new ResourceSyncTime(conferenceId, ResourceType.MESSAGE_THREADS, Utils.getSystemTimeInSeconds());

            resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
        } catch (Exception e) {
            // Any uncaught exception, such as one from deleteStale or deleteMessageThread, stops
            // the remaining threads and skips the stamp, while onPostExecute still broadcasts.
            Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
        }
    }

    /**
     * Must be called before execute, since only onPostExecute reads this value.
     */
    public void setNotificationAttributes(NotificationAttributes notificationAttributes) {
        this.notificationAttributes = notificationAttributes;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    /**
     * Must be called before execute; the value only affects the broadcast extras.
     */
    public void setIsLastInBatch(boolean isLastInBatch) {
        this.isLastInBatch = isLastInBatch;
    }
}
