/*
 * Posts a system notification for an incoming event unless the user is already looking at what it
 * refers to. Callers take the one shared instance from getInstance and call sendNotification. That
 * method asks shouldDisplayNotification, which reads the foreground flag, current event id and
 * signed-in user from the application, and the visible fragment from MainActivity. A posted
 * notification opens MainActivity with the attributes and the message as extras, and a static
 * counter gives each one its own id.
 */
package com.valletec.match.matchtemplate.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.fragments.FeedFragment;
import com.valletec.match.matchtemplate.fragments.MessagesListFragment;
import com.valletec.match.matchtemplate.models.NotificationAttributes;
import com.valletec.match.matchtemplate.models.User;

/* Sends notifications to the local notifications center. */
public class NotificationsHelper {

    private static final String TAG = "NotificationsHelper";
    private static final String TAG_EXCEPTION = "NotificationsHelperException";

    /**
     * Created lazily by the first getInstance call and kept for the process. The constructor reads
     * MatchApplication.getInstance, so the application object has to exist by then.
     */
    private static NotificationsHelper instance = null;
    /**
     * Id passed to NotificationManager.notify. It grows by one after each posted notification, so
     * later notifications sit beside earlier ones instead of replacing them. It starts again at 0
     * when the process restarts.
     */
    private static int uniqueNotificationId = 0;
    private MatchApplication app;
    private Context context;

    private NotificationsHelper() {
        app = MatchApplication.getInstance();
        context = app.getApplicationContext();
    }

    public static NotificationsHelper getInstance() {
        if (instance == null) instance = new NotificationsHelper();
        return instance;
    }


    // Suppresses the notification when the user is already looking at the matching screen
    private boolean shouldDisplayNotification(NotificationAttributes notificationAttributes) {
        // Starts as true, so any case below that does not match leaves the notification visible.
        boolean shouldDisplayNotification = true;
        // Only in the foreground can the screen already show the content; in the background the
        // default stands.
        if (app.getIsRunningInForeground()) {
            MainActivity mainActivity = MainActivity.getInstance();
            Fragment currentFragment = null;
            if (mainActivity != null) {
                currentFragment = mainActivity.getCurrentFragment();
            }
            // Suppression needs a visible fragment and a notification for the event currently
            // selected in the app. A type string other than the two cases leaves the default.
            if (currentFragment != null &&
                    notificationAttributes.getConferenceId() == app.getCurrentEventId()) {
                switch (notificationAttributes.getType()) {
                    case "announcement":
                        if (currentFragment instanceof FeedFragment) shouldDisplayNotification = false;
                        break;
                    case "message":
                        if (currentFragment instanceof MessagesListFragment) {
                            User signedInUser = app.getSignedInUser();
                            User conversingUser = null;
                            // If reading the conversing user throws, the error is logged and the
                            // notification is still shown.
                            try {
                                conversingUser = ((MessagesListFragment) currentFragment).getConversingUser();
                            } catch (Exception e) {
                                Log.e(TAG_EXCEPTION,
                                        "Unable to get conversing user from MessagesListFragment");
                            }
                            // A message is hidden only when it comes from the user whose
                            // conversation is open. For example, sender id 7 while chatting with
                            // user 7 is hidden, but sender 8 still notifies.
                            if (signedInUser != null && conversingUser != null) {
                                if (notificationAttributes.getSenderId() == conversingUser.getId()) {
                                    shouldDisplayNotification = false;
                                }
                            }
                        }
                        break;
                }
            }
        }
        return shouldDisplayNotification;
    }


    public void sendNotification(NotificationAttributes notificationAttributes, String message) {
        if (shouldDisplayNotification(notificationAttributes)) {
            Intent intent = new Intent(context, MainActivity.class);
            // If MainActivity is already on top, it receives this intent instead of a new copy
            // being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("notification_attributes", notificationAttributes);
            intent.putExtra("message", message);
            // PendingIntents that differ only in extras count as the same one. With request code 0
            // and FLAG_UPDATE_CURRENT, every notification would then carry the newest extras. An
            // action made from the current milliseconds keeps each notification's own attributes
            // and message.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // message must be non-null. The split happens at the first newline only: "New
            // message\nHi\nthere" gives "New message" as content text and "Hi\nthere" as subtext.
            // Without a newline the subtext is empty.
            String[] messageContent = message.split("\n", 2);
            if (messageContent != null && messageContent.length != 0) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_template_icon_bg)
                        .setTicker(message)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(messageContent[0])
                        .setSubText((messageContent.length == 2) ? messageContent[1] : "")
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setSound(defaultSoundUri)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id is read before the increment, so the first notification of the process
                // uses 0, the next 1, and so on.
                notificationManager.notify(uniqueNotificationId, notificationBuilder.build());
                ++uniqueNotificationId;
            }
        }
    }
}
