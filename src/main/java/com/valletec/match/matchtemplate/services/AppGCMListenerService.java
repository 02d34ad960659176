/*
 * Receives push messages, reads the first entry of the JSON array in the notification_attributes
 * field as notification attributes, and hands the payload to a worker service chosen by the
 * attribute type. Type "message" goes to MessageThreadService only when a signed-in user is
 * registered to the attributes' conference. Type "announcement" always goes to FeedItemService.
 * Any other type, or attributes that fail to parse, start nothing. Both targets receive the same
 * three extras: conference_id, the parsed attributes and the raw message text.
 */
package com.valletec.match.matchtemplate.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.ConferencePreferencesDataHelper;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.models.NotificationAttributes;
import com.valletec.match.matchtemplate.models.SignedInUser;

import org.json.JSONArray;
import org.json.JSONException;

public class AppGCMListenerService extends GcmListenerService {
    private static final String TAG = "AppGCMListenerService";
    private static final String TAG_EXCEPTION = "AppGCMListenerServiceException";

    private static int uniqueNotificationId = 0;
    /**
     * Field initializers use the application singleton, so it must exist before the system
     * constructs this service.
     */
    private MatchApplication app = MatchApplication.getInstance();
    private ConferencesDataHelper conferencesDataHelper = ConferencesDataHelper.getInstance(app.getAppContext());
    private ConferencePreferencesDataHelper conferencePreferencesDataHelper = ConferencePreferencesDataHelper.getInstance(app.getAppContext());


    private Gson gson = new Gson();


    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("message");
        Log.d(TAG, "Received GCM | from: " + from + " | message: " + message);

        // Stays null when any step of parsing fails, for example a missing field, text that is not
        // a JSON array, or an empty array where get(0) throws. The null check below then skips all
        // dispatch.
        NotificationAttributes notificationAttributes = null;
        try {
            String notificationAttributesString = data.getString("notification_attributes");
            JSONArray notificationAttributesArray = new JSONArray(notificationAttributesString);
            // Only element 0 is used and further array entries are ignored. The element is turned
            // back into JSON text so Gson can map it onto NotificationAttributes.
            notificationAttributes = gson.fromJson(notificationAttributesArray.get(0).toString(), NotificationAttributes.class);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG_EXCEPTION, "Unable to parse notification_attributes");
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Unable to parse notification_attributes");
            e.printStackTrace();
        }

        if (notificationAttributes != null) {
            switch (notificationAttributes.getType()) {
                case "message":
                    SignedInUser signedInUser = null;
                    // signedInUser stays null for a signed-out session, so the registration check
                    // below only runs for a signed-in user.
                    if (app.isSignedIn()) {
                        signedInUser = app.getSignedInUser();
                    }

                    if (signedInUser != null) {
                        if(signedInUser.isRegisteredToEvent(notificationAttributes.getConferenceId())){


                            Intent messageThreadsIntent = new Intent(this, MessageThreadService.class);
                            messageThreadsIntent.putExtra("conference_id", notificationAttributes.getConferenceId());
                            messageThreadsIntent.putExtra("notification_attributes", notificationAttributes);
                            messageThreadsIntent.putExtra("message", message);
                            startService(messageThreadsIntent);

                        }
                    }
                    break;
                case "announcement":
                    Intent feedItemsIntent = new Intent(this, FeedItemService.class);
                    feedItemsIntent.putExtra("conference_id", notificationAttributes.getConferenceId());
                    feedItemsIntent.putExtra("notification_attributes", notificationAttributes);
                    feedItemsIntent.putExtra("message", message);
                    startService(feedItemsIntent);
                    break;
            }
        }
    }
}
