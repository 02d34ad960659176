/*
 * Runs a business-card exchange between nearby conference attendees over Google Nearby Messages,
 * as one shared helper bound to whichever Activity last asked for it. activate builds and connects
 * a GoogleApiClient and registers a receiver for permission-dialog broadcasts; once connected, the
 * helper subscribes and publishes a SHOW presence message. onFound parses each JSON message and
 * drops it unless it comes from another registration in the same conference, is broadcast or
 * addressed to the local registration, and has not been seen before. Accepted messages move a
 * per-device status in the NearbyList through REQUEST, SEND and DECLINE. Handled messages persist
 * as JSON strings in shared preferences, and non-SHOW messages published while disconnected are
 * queued until onConnected. onFound and updateStatus read nearbyList, which activate creates and
 * deactivate sets to null.
 */
package com.valletec.match.matchtemplate.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.PublishCallback;
import com.google.android.gms.nearby.messages.PublishOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.BusinessCardExchangeListener;
import com.valletec.match.matchtemplate.common.ContactExchangeStatus;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NearbyList;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.data.RegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.User;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Receives its own GoogleApiClient connection callbacks; activate registers this object as both
 * the connection and the failure listener when it builds the client.
 */
public class BusinessCardExchangeHelper implements GoogleApiClient.ConnectionCallbacks,
                                                          GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "BusinessCardExchangeHelper";
    private static final String TAG_EXCEPTION = "BusinessCardExchangeHelperException";
    /**
     * Single shared instance, created lazily by getInstance and reused across activities.
     */
    private static BusinessCardExchangeHelper instance = null;
    private BusinessCardExchangeListener businessCardExchangeListener;
    private static final int ttlSeconds = 60 * 30; // 30 minutes
    /**
     * Both strategies use earshot distance and the same time to live, so a subscription or
     * publication lapses after 30 minutes and its onExpired callback in subscribe or publish
     * resets the matching flag.
     */
    private static final Strategy SUB_STRATEGY =
            new Strategy.Builder().setTtlSeconds(ttlSeconds).setDistanceType(Strategy.DISTANCE_TYPE_EARSHOT).build();
    private static final Strategy PUB_STRATEGY =
            new Strategy.Builder().setTtlSeconds(ttlSeconds).setDistanceType(Strategy.DISTANCE_TYPE_EARSHOT).build();
    /**
     * Request code passed to startResolutionForResult, so the hosting Activity receives the
     * permission dialog's outcome under this value.
     */
    public static final int GOOGLE_NEARBY_REQUEST_RESOLVE_ERROR = 1001;
    private static final String GOOGLE_NEARBY_HAS_PERMISSION = "google_nearsy_has_permission";
    /**
     * The three action strings below are handled by nearByPermissionsDialogReceiver; they are
     * public so other components can broadcast them after the permission dialog finishes.
     */
    public static final String GOOGLE_NEARBY_RESET_STATE = "google_nearby_reset_state";
    public static final String GOOGLE_NEARBY_START_PUB_SUB = "google_nearby_start_pub_sub";
    public static final String GOOGLE_NEARBY_FINISHED_RESOLVING_PERMISSIONS_NOTIFICATION =
            "google_nearby_finished_resolving_permissions_notification";
    private Context context;
    private Activity activity;
    private GoogleApiClient googleApiClient;
    /**
     * Keeps a second resolution dialog from opening while one is already showing; it is set before
     * startResolutionForResult and cleared only by finishedResolvingNearbyPermissionError, which
     * runs on the FINISHED_RESOLVING broadcast.
     */
    private boolean resolvingNearbyPermissionError = false;
    private static final String PROCESSED_NEARBY_MESSAGES = "processed_nearby_messages";
    /**
     * Holds the Gson JSON of every message handled so far. A new message counts as a duplicate
     * only if its whole serialized form matches, createdAt included, so a resent message with a
     * fresh timestamp is handled again.
     */
    private static Set<String> processedNearbyMessages;
    /**
     * isSubscribing is true from the subscribe call until its result arrives; isSubscribed and
     * isPublished let startPubSub skip work that is already done, and expiry, failure, reset and
     * deactivate clear them.
     */
    private boolean isSubscribing;
    private boolean isSubscribed;
    private boolean isPublished;
    private MessageListener messageListener;
    private Gson gson;
    private RegistrationsDataHelper registrationsDataHelper;
    private VirtualUserDataHelper virtualUserDataHelper;
    private BusinessCardsDataHelper businessCardsDataHelper;
    private NearbyList nearbyList;
    private MatchApplication app;
    /**
     * Identify the local user: outgoing messages carry registrationId as their sender, and
     * incoming senders must be registered to conferenceId.
     */
    private Integer conferenceId;
    private Integer registrationId;
    /**
     * Time of the first activate since the last deactivate; while null, onFound drops every
     * message and didActivate returns false.
     */
    private Long activatedAt;
    /**
     * Last card received through a SEND message or simulateRequest, kept as a field rather than a
     * local.
     */
    private BusinessCard businessCard;
    /**
     * Non-SHOW messages published while the client was disconnected; publishPendingMessages sends
     * them from onConnected.
     */
    private ArrayList<NearbyMessageContent> pendingMessages = new ArrayList<NearbyMessageContent>();

    /**
     * Creates the helper on first use; synchronized so that simultaneous first calls still build
     * one instance. Every call overwrites activity, so dialogs, runOnUiThread and receiver
     * registration use the most recent caller.
     */
    public static synchronized BusinessCardExchangeHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new BusinessCardExchangeHelper();
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * Reported through onConnectionError: EXPIRED when the subscription lapses, NETWORK for
     * suspend cause 2 or NETWORK_ERROR, PERMISSION_DENIED on the reset broadcast, and UNKNOWN
     * otherwise.
     */
    public enum ConnectionErrorCause {
        UNKNOWN, EXPIRED, NETWORK, PERMISSION_DENIED
    }

    /**
     * Uses the application context so the data helpers are not tied to one activity. The message
     * listener is built once and reused, because unsubscribe must pass the same listener object
     * that subscribe registered.
     */
    private BusinessCardExchangeHelper() {
        app = MatchApplication.getInstance();
        context = app.getApplicationContext();
        gson = new Gson();
        registrationsDataHelper = RegistrationsDataHelper.getInstance(context);
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        businessCardsDataHelper = BusinessCardsDataHelper.getInstance(context);
        processedNearbyMessages = restoreProcessedMessages();
        messageListener = new MessageListener() {
            @Override
            public void onFound(final Message message) {
                // Handling runs on the activity's UI thread, where the REQUEST branch shows its
                // dialog and where listener callbacks are made.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final NearbyMessageContent messageContent = getMessageContent(message);
                        if (messageContent == null) {
                            Log.e(TAG_EXCEPTION, "onFound | Nearby message content json obj is null");
                            return;
                        }

                        if (messageContent.type == null) {
                            Log.e(TAG_EXCEPTION, "onFound | Nearby message content type is null");
                            return;
                        }

                        if (messageContent.from == null) {
                            Log.e(TAG_EXCEPTION, "onFound | Nearby message content from is null");
                            return;
                        }

                        // Messages without a timestamp are dropped, as is everything that arrives
                        // while the helper is not activated.
                        if (messageContent.createdAt == null || activatedAt == null) {
                            Log.e(TAG_EXCEPTION, "onFound | Nearby message content createdAt not acceptable.");
                            return;
                        }

                        // Our own published messages can be found again by our subscription; they
                        // are ignored here.
                        if (registrationId.equals(messageContent.from)) {
                            Log.e(TAG_EXCEPTION, "onFound | fromId " + messageContent.from +
                                    " same as registrationId");
                            return;
                        }

                        // The sender's registration must belong to the same conference as the
                        // local user, according to the local registration data.
                        if (!registrationsDataHelper.isRegistered(messageContent.from, conferenceId)) {
                            Log.e(TAG_EXCEPTION, "onFound | Nearby message content from " + messageContent.from +
                                    " is not registered to conference: " + conferenceId);
                            return;
                        }

                        // Looked up before the recipient check; null means no SHOW from this
                        // sender has been accepted yet.
                        NearbyDeviceInfo nearbyDeviceInfo = nearbyList.findById(messageContent.from);

                        // A null recipient means a broadcast. Otherwise the message must be
                        // addressed to the local registrationId, so a REQUEST meant for someone
                        // else is never shown here.
                        if (messageContent.to != null && !messageContent.to.equals(registrationId)) {
                            Log.d(TAG, "onFound | You are not the intended recepient.");
                            return;
                        }

                        // Resolves the sender's registration into the "user_id" and
                        // "conference_id" values that the BusinessCard constructor needs.
                        Map<String, Integer> ids = registrationsDataHelper.getUserIdAndConferenceId(messageContent.from);

                        if (ids == null) {
                            Log.e(TAG_EXCEPTION, "onFound | Unable to get userId and conferenceId from registration: " +messageContent.from);
                            return;
                        }

                        final Integer conferenceIdFromNearbyMessage = ids.get("conference_id");
                        final Integer userIdFromNearbyMessage = ids.get("user_id");
                        if (conferenceIdFromNearbyMessage == null || userIdFromNearbyMessage == null) {
                            Log.e(TAG_EXCEPTION,
                                    "onFound | conferenceIdFromNearbyMessage (or) userIdFromNearbyMessage is null");
                            return;
                        }

                        if (messageContent.type.equals(NearbyMessageContentType.SHOW)) {
                            Log.i(TAG, "onFound | show already seen? " + processedNearbyMessages.contains(gson.toJson(messageContent)) + " | message: " + gson.toJson(messageContent));
                        }

                        // The message is recorded before the type-specific checks below, so a
                        // message rejected later, for example a SEND arriving when no request is
                        // pending, is also skipped when it is redelivered.
                        if (processedNearbyMessages.contains(gson.toJson(messageContent))) {
                            Log.e(TAG_EXCEPTION, "onFound | Ignoring. Message already seen.");
                            return;
                        }
                        saveProcessedMessage(messageContent);

                        // Only SHOW can add a device; other types need a device already in the
                        // list.
                        if (nearbyDeviceInfo == null && !messageContent.type.equals(NearbyMessageContentType.SHOW)) {
                            Log.e(TAG_EXCEPTION, messageContent.type +
                                    " received but device not in the list? Happens when receiving an old message");
                            return;
                        }
                        switch (messageContent.type) {
                            case NearbyMessageContentType.SHOW:
                                // A new sender joins the list as IDLE and the listener is told.
                                // For a known sender, only createdAt is refreshed, which onLost
                                // later compares against.
                                if (nearbyDeviceInfo == null) {
                                    nearbyDeviceInfo = new NearbyDeviceInfo(messageContent.from,
                                            messageContent.createdAt);
                                    nearbyList.add(nearbyDeviceInfo);
                                    if (businessCardExchangeListener != null) {
                                        businessCardExchangeListener.onDeviceFound(nearbyDeviceInfo);
                                    }
                                } else {
                                    int index = nearbyList.indexOf(nearbyDeviceInfo);
                                    if (index >= 0) {
                                        nearbyDeviceInfo.createdAt = messageContent.createdAt;
                                        nearbyList.set(index, nearbyDeviceInfo);
                                    }
                                }
                                // Only presence messages from startPubSub and the subscribe
                                // callback set this flag. The reply is a SHOW with the flag false,
                                // so two devices answer each other once instead of echoing
                                // forever.
                                if (messageContent.shouldReceiverBroadcastPresence) {
                                    NearbyMessageContent nearbyMessageContentTypeShow =
                                            new NearbyMessageContent(NearbyMessageContentType.SHOW, null);
                                    publish(nearbyMessageContentTypeShow);
                                }
                                break;
                            case NearbyMessageContentType.SEND:
                                // A card is accepted only when it is addressed to us and we asked
                                // for it; requestBusinessCard sets the device to PROCESSING.
                                if (messageContent.to == null
                                        || nearbyDeviceInfo.getStatus() != ContactExchangeStatus.PROCESSING) {
                                    Log.e(TAG_EXCEPTION, "onFound | Business card from " + messageContent.from +
                                            " was not requested.");
                                    return;
                                }
                                // Combines the sender's card fields with the user and conference
                                // ids resolved from its registration, saves the card and marks the
                                // exchange SUCCESS.
                                businessCard = new BusinessCard(null, conferenceIdFromNearbyMessage,
                                        userIdFromNearbyMessage, messageContent.firstName,
                                        messageContent.lastName, messageContent.companyName,
                                        messageContent.title, messageContent.email,
                                        messageContent.countryCode, messageContent.phoneNumber,
                                        messageContent.phoneExtension, null);
                                businessCardsDataHelper.save(businessCard);
                                updateStatus(nearbyDeviceInfo.getId(), ContactExchangeStatus.SUCCESS);
                                break;
                            case NearbyMessageContentType.REQUEST:
                                // The requester's card is built now but saved only if the user
                                // accepts. The dialog cannot be cancelled, so the user must pick
                                // accept or decline.
                                final BusinessCard requesterBusinessCard = new BusinessCard(null, conferenceIdFromNearbyMessage,
                                        userIdFromNearbyMessage, messageContent.firstName,
                                        messageContent.lastName, messageContent.companyName,
                                        messageContent.title, messageContent.email,
                                        messageContent.countryCode, messageContent.phoneNumber,
                                        messageContent.phoneExtension, null);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // fullName stays empty when the requester has no local user or
                                // profile, and the alert then formats an empty name.
                                User user = virtualUserDataHelper.getUserByRegistrationId(messageContent.from);
                                String fullName = "";
                                if (user != null) {
                                    Profile profile = user.getProfile();
                                    if (profile != null) {
                                        fullName = profile.getFullName();
                                    }
                                }
                                String message = String.format(context.getString(R.string.exchange_request_alert), fullName);
                                builder.setMessage(message);
                                builder.setCancelable(false);
                                // Accepting saves the requester's card, marks that device SUCCESS
                                // and replies with a SEND holding the signed-in user's stored
                                // card, which the requester accepts because it is PROCESSING.
                                builder.setPositiveButton(
                                        context.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                businessCardsDataHelper.save(requesterBusinessCard);
                                                updateStatus(messageContent.from, ContactExchangeStatus.SUCCESS);
                                                BusinessCard myBusinessCard = businessCardsDataHelper.getStoredBusinessCardForSignedInUser();
                                                sendBusinessCard(messageContent.from, myBusinessCard);
                                                dialog.dismiss();
                                            }
                                        });
                                // Declining publishes a DECLINE addressed to the requester, whose
                                // onFound then marks this device DECLINED.
                                builder.setNegativeButton(
                                        context.getString(R.string.decline),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                declineRequest(messageContent.from);
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                Utils.vibrate(context);
                                break;
                            // A DECLINE that passes the recipient check sets the sender's device
                            // to DECLINED and notifies the listener through updateStatus.
                            case NearbyMessageContentType.DECLINE:
                                updateStatus(nearbyDeviceInfo.getId(), ContactExchangeStatus.DECLINED);
                                break;
                        }
                    }
                });
            }

            // Only a lost SHOW removes a device, and only if that SHOW is at least as new as the
            // stored one. For example, stored createdAt 2000 and lost createdAt 1000 keeps the
            // device, because a newer SHOW has arrived; lost createdAt 2000 removes it.
            @Override
            public void onLost(final Message message) {
                Log.d(TAG, "onLost | " + new String(message.getContent()));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NearbyMessageContent messageContent = getMessageContent(message);
                        if (messageContent == null) {
                            Log.e(TAG_EXCEPTION, "onLost | Nearby message content obj is null");
                            return;
                        }

                        if (messageContent.type == null || !messageContent.type.equals(NearbyMessageContentType.SHOW)) {
                            return;
                        }

                        NearbyDeviceInfo nearbyDeviceInfo = nearbyList.findById(messageContent.from);
                        if (nearbyDeviceInfo == null || messageContent.createdAt == null
                                || nearbyDeviceInfo.getCreatedAt() == null || nearbyDeviceInfo.getCreatedAt() > messageContent.createdAt) {
                            return;
                        }

                        nearbyList.remove(nearbyDeviceInfo);
                        if (businessCardExchangeListener != null) {
                            businessCardExchangeListener.onDeviceLost(nearbyDeviceInfo);
                        }
                    }
                });
            }
        };
    }

    /**
     * Reads an optional boolean resource by name; getIdentifier returns 0 when the resource is
     * absent, so builds without it are not in demo mode.
     */
    public boolean isDemoMode() {
        int resourceId = context.getResources().getIdentifier("is_business_card_exchange_demo", "bool", context.getPackageName());
        return resourceId == 0 ? false : context.getResources().getBoolean(resourceId);
    }

    /**
     * Allows the next permission error to open a resolution dialog again; the receiver calls it on
     * the FINISHED_RESOLVING action.
     */
    protected void finishedResolvingNearbyPermissionError() {
        resolvingNearbyPermissionError = false;
    }

    /**
     * Values of the type field on the wire; the outer class can read these private constants
     * because the class is nested in it.
     */
    public class NearbyMessageContentType {
        private static final String SHOW = "show";
        private static final String REQUEST = "request";
        private static final String SEND = "send";
        private static final String DECLINE = "decline";
    }

    /**
     * JSON wire format, serialized and parsed with Gson; the SerializedName annotations fix the
     * keys fromID, toID, company and phoneCC. It is an inner class, so its constructor can read
     * the outer registrationId.
     */
    private class NearbyMessageContent {
        private String type;
        @SerializedName("fromID")
        private Integer from;
        @SerializedName("toID")
        private Integer to;
        private Long createdAt;
        private boolean shouldReceiverBroadcastPresence;
        private String firstName;
        private String lastName;
        @SerializedName("company")
        private String companyName;
        private String title;
        private String email;
        @SerializedName("phoneCC")
        private String countryCode;
        private String phoneNumber;
        private String phoneExtension;

        /**
         * Stamps the current time and the local registrationId as sender. The card fields stay
         * null until requestBusinessCard or sendBusinessCard fills them.
         */
        private NearbyMessageContent(String type, Integer to) {
            this.createdAt = Utils.getCurrentTime();
            this.type = type;
            this.from = registrationId;
            this.to = to;
            this.shouldReceiverBroadcastPresence = false;
        }


    }

    /**
     * One entry in the NearbyList: id is the other device's registration id, and status starts
     * IDLE and then moves to PROCESSING, SUCCESS or DECLINED through updateStatus.
     */
    public class NearbyDeviceInfo {
        private Integer id;
        private Long createdAt;
        private ContactExchangeStatus status = null;

        private NearbyDeviceInfo(Integer id, Long createdAt) {
            this.id = id;
            this.createdAt = createdAt;
            this.status = ContactExchangeStatus.IDLE;
        }

        public Integer getId() {
            return id;
        }

        public Long getCreatedAt() { return createdAt; }

        public void setStatus(ContactExchangeStatus status) {
            this.status = status;
        }

        public ContactExchangeStatus getStatus() {
            return status;
        }
    }

    /**
     * Returns null when parsing throws, and callers drop null messages. The payload is decoded
     * with the platform default charset, trimmed, and round-tripped through UTF-8 bytes before
     * Gson parses it.
     */
    private NearbyMessageContent getMessageContent(Message message) {
        NearbyMessageContent messageContent = null;

        try {
            String messageContentString =
                    new String(new String(message.getContent()).trim().getBytes(Charset.forName("UTF-8")));
            messageContent = gson.fromJson(messageContentString, NearbyMessageContent.class);
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "getMessageContent() | Unable to parse the data from Nearby message");
        }
        return messageContent;
    }

    /**
     * The client calls this after every successful connect, including the reconnects that publish
     * and subscribe start, so pub/sub resumes first and queued messages follow.
     */
    @Override
    public void onConnected(Bundle bundle) {
        startPubSub();
        publishPendingMessages();
    }

    /**
     * Copies and clears the queue before publishing, because publish adds a message back to
     * pendingMessages if the client has dropped again; iterating the live list would then change
     * it mid-loop.
     */
    private void publishPendingMessages() {
        ArrayList<NearbyMessageContent> pending = new ArrayList<NearbyMessageContent>(pendingMessages);
        pendingMessages.clear();
        for (NearbyMessageContent content : pending) {
            publish(content);
        }
    }

    /**
     * Does only the missing half: it subscribes unless already subscribed and publishes presence
     * unless already published. The presence SHOW asks receivers to answer with their own SHOW.
     */
    public void startPubSub() {
        if (!isSubscribed) {
            Log.d(TAG, "startPubSub | subscribe");
            subscribe();
        }
        if (!isPublished) {
            Log.d(TAG, "startPubSub | publish");
            NearbyMessageContent nearbyMessageContent =
                    new NearbyMessageContent(NearbyMessageContentType.SHOW, null);
            nearbyMessageContent.shouldReceiverBroadcastPresence = true;
            publish(nearbyMessageContent);
        }
    }

    /**
     * Cause 2 is reported as NETWORK, matching the label connectionSuspendedCauseToString gives
     * it; any other cause is reported as UNKNOWN.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "GoogleApiClient connection suspended: " + connectionSuspendedCauseToString(cause));
        if (businessCardExchangeListener != null) {
            if (cause == 2) {
                businessCardExchangeListener.onConnectionError(ConnectionErrorCause.NETWORK);
            } else {
                businessCardExchangeListener.onConnectionError(ConnectionErrorCause.UNKNOWN);
            }
        }
    }

    /**
     * Used only to make the suspension log readable.
     */
    private static String connectionSuspendedCauseToString(int cause) {
        switch (cause) {
            case 1:
                return "CAUSE_SERVICE_DISCONNECTED";
            case 2:
                return "CAUSE_NETWORK_LOST";
            default:
                return "CAUSE_UNKNOWN: " + cause;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG_EXCEPTION, "onConnectionFailed");
        if (result.hasResolution()) {
            // 2802: the user has not yet granted the Nearby permission
            if (result.getErrorCode() == 2802) {
                if (!resolvingNearbyPermissionError) {
                    try {
                        resolvingNearbyPermissionError = true;
                        result.startResolutionForResult(activity, GOOGLE_NEARBY_REQUEST_RESOLVE_ERROR);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            } else if (result.getErrorCode() == ConnectionResult.NETWORK_ERROR) {
                if (businessCardExchangeListener != null) {
                    businessCardExchangeListener.onConnectionError(ConnectionErrorCause.NETWORK);
                }
            } else {
                if (businessCardExchangeListener != null) {
                    businessCardExchangeListener.onConnectionError(ConnectionErrorCause.UNKNOWN);
                }
            }
        } else {
            if (businessCardExchangeListener != null) {
                businessCardExchangeListener.onConnectionError(ConnectionErrorCause.UNKNOWN);
            }
        }
    }

    /**
     * Does nothing when no list exists; otherwise the listener receives the now-empty list.
     */
    private void clearNearbyList() {
        if (nearbyList != null) {
            nearbyList.clear();
            if (businessCardExchangeListener != null) {
                businessCardExchangeListener.onDeviceListCleared(nearbyList);
            }
        }
    }

    private void subscribe() {
        // Cannot proceed without a connected GoogleApiClient. Reconnect and execute the pending
        // task in onConnected().
        if (!googleApiClient.isConnected()) {
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else {
            // When the subscription outlives its time to live, onExpired clears the devices and
            // both subscribe flags and reports EXPIRED, so the next startPubSub subscribes again.
            SubscribeOptions options = new SubscribeOptions.Builder()
                    .setStrategy(SUB_STRATEGY)
                    .setCallback(new SubscribeCallback() {
                        @Override
                        public void onExpired() {
                            super.onExpired();
                            Log.e(TAG_EXCEPTION, "subscribe() | onExpired");
                            clearNearbyList();
                            isSubscribed = false;
                            isSubscribing = false;
                            if (businessCardExchangeListener != null) {
                                businessCardExchangeListener.onConnectionError(ConnectionErrorCause.EXPIRED);
                            }
                        }
                    })
                    .build();

            try {
                // Set before the asynchronous call, so isNearbySubscribingOrSubscribed reports
                // true while the result is pending.
                isSubscribing = true;
                Nearby.Messages.subscribe(googleApiClient, messageListener, options)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                // Success records that permission is granted and then publishes a
                                // presence SHOW that asks for replies, so devices already nearby
                                // announce themselves.
                                if (status.isSuccess()) {
                                    Log.i(TAG, "subscribe success");
                                    savePermissionState(true);
                                    isSubscribing = false;
                                    isSubscribed = true;
                                    if (businessCardExchangeListener != null) {
                                        businessCardExchangeListener.onNearbySubscriptionAvailable();
                                    }

                                    // broadcast presence
                                    NearbyMessageContent nearbyMessageContent
                                            = new NearbyMessageContent(NearbyMessageContentType.SHOW, null);
                                    nearbyMessageContent.shouldReceiverBroadcastPresence = true;
                                    publish(nearbyMessageContent);
                                } else {
                                    Log.e(TAG_EXCEPTION, "subscribe failure");
                                    handleUnsuccessfulNearbyResult(status);
                                }
                            }
                        });
            } catch (IllegalStateException e) {
                Log.e(TAG_EXCEPTION, "Exception in Nearby library");
                e.printStackTrace();
            }
        }
    }

    private void unsubscribe() {
        // Cannot proceed without a connected GoogleApiClient. Reconnect.
        if (!googleApiClient.isConnected()) {
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else {
            try {
                // Removes the subscription held by messageListener; only a successful result
                // clears isSubscribed, and failures go through the shared status handler.
                Nearby.Messages.unsubscribe(googleApiClient, messageListener).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {
                                    isSubscribed = false;
                                } else {
                                    Log.e(TAG_EXCEPTION, "unsubscribe failure");
                                    handleUnsuccessfulNearbyResult(status);
                                }
                            }
                        });
            } catch (IllegalStateException e) {
                Log.e(TAG_EXCEPTION, "Exception in Nearby library");
                e.printStackTrace();
            }
        }
    }

    /**
     * While disconnected, SHOW messages are dropped rather than queued, because startPubSub
     * publishes presence again on connect; other types wait in pendingMessages.
     */
    private void publish(final NearbyMessageContent messageContent) {
        // Cannot proceed without a connected GoogleApiClient. Keep the message and reconnect.
        if (!googleApiClient.isConnected()) {
            if (!NearbyMessageContentType.SHOW.equals(messageContent.type)) {
                pendingMessages.add(messageContent);
            }
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else {
            PublishOptions options = new PublishOptions.Builder()
                    .setStrategy(PUB_STRATEGY)
                    .setCallback(new PublishCallback() {
                        @Override
                        public void onExpired() {
                            super.onExpired();
                            // Clearing the flag on expiry lets the next startPubSub publish
                            // presence again.
                            isPublished = false;
                        }
                    }).build();

            // UTF-8 JSON bytes, the form getMessageContent parses on the receiving side.
            final Message nearbyMessage = new Message(gson.toJson(messageContent).getBytes(Charset.forName("UTF-8")));

            try {
                Nearby.Messages.publish(googleApiClient, nearbyMessage, options).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {
                                    // Any successful publish sets the flag, not only a presence
                                    // SHOW.
                                    isPublished = true;
                                    Log.i(TAG, "publish success : " + nearbyMessage.getContent().toString());
                                } else {
                                    Log.e(TAG_EXCEPTION, "publish failure - " + messageContent);
                                    isPublished = false;
                                    handleUnsuccessfulNearbyResult(status);
                                }
                            }
                        });
            } catch (IllegalStateException e) {
                Log.e(TAG_EXCEPTION, "Exception in Nearby library");
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the Message object itself, since Nearby removes the publication that matches it;
     * success clears isPublished.
     */
    private void unpublish(final Message nearbyMessage) {
        // Cannot proceed without a connected GoogleApiClient. Reconnect.
        if (!googleApiClient.isConnected()) {
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else {
            try {
                Nearby.Messages.unpublish(googleApiClient, nearbyMessage).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {
                                    isPublished = false;
                                } else {
                                    Log.e(TAG, "unpublish failure");
                                    handleUnsuccessfulNearbyResult(status);
                                }
                            }
                        });
            } catch (IllegalStateException e) {
                Log.e(TAG_EXCEPTION, "Exception in Nearby library");
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by subscribe, unsubscribe, publish and unpublish, with the same mapping as
     * onConnectionFailed but applied to a Status.
     */
    private void handleUnsuccessfulNearbyResult(Status status) {
        // 2802: the user has not yet granted the Nearby permission
        if (status.getStatusCode() == 2802) {
            if (!resolvingNearbyPermissionError) {
                try {
                    resolvingNearbyPermissionError = true;
                    status.startResolutionForResult(activity, GOOGLE_NEARBY_REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        } else if (status.getStatusCode() == ConnectionResult.NETWORK_ERROR) {
            if (businessCardExchangeListener != null) {
                businessCardExchangeListener.onConnectionError(ConnectionErrorCause.NETWORK);
            }
        } else {
            if (businessCardExchangeListener != null) {
                businessCardExchangeListener.onConnectionError(ConnectionErrorCause.UNKNOWN);
            }
        }
    }

    /**
     * activate registers this receiver and deactivate unregisters it, so permission broadcasts are
     * handled only while the helper is active.
     */
    private BroadcastReceiver nearByPermissionsDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG_EXCEPTION, "intent is null");
                return;
            }

            String action = intent.getAction();
            if (action != null && action.length() != 0) {
                switch (action) {
                    case GOOGLE_NEARBY_FINISHED_RESOLVING_PERMISSIONS_NOTIFICATION:
                        finishedResolvingNearbyPermissionError();
                        break;
                    case GOOGLE_NEARBY_START_PUB_SUB:
                        // The listener is captured before deactivate sets the field to null; after
                        // 1000 ms the helper reactivates with the same ids, which deactivate
                        // leaves untouched, and with that listener.
                        savePermissionState(true);
                        final BusinessCardExchangeListener finalizedBusinessCardExchangeListener =
                                businessCardExchangeListener;
                        deactivate();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activate(conferenceId, registrationId, finalizedBusinessCardExchangeListener);
                            }
                        }, 1000);
                        break;
                    case GOOGLE_NEARBY_RESET_STATE:
                        // Records the denial and clears the subscribe flags, so a later
                        // startPubSub tries again; the listener is told PERMISSION_DENIED.
                        savePermissionState(false);
                        isSubscribed = false;
                        isSubscribing = false;
                        if (businessCardExchangeListener != null) {
                            businessCardExchangeListener.onConnectionError(ConnectionErrorCause.PERMISSION_DENIED);
                        }
                        break;
                    default:
                        Log.e(TAG, "Unrecognized action: " + action);
                        break;
                }
            } else {
                Log.e(TAG_EXCEPTION, "intent action is null");
            }
        }
    };

    /**
     * Updates the in-memory set and writes a fresh copy synchronously with commit, so the record
     * survives even if the process ends right after handling.
     */
    private void saveProcessedMessage(NearbyMessageContent messageContent) {
        processedNearbyMessages.add(gson.toJson(messageContent));
        SharedPreferences.Editor sharedPreferencesEditor = app.getSharedPreferences().edit();
        sharedPreferencesEditor.putStringSet(PROCESSED_NEARBY_MESSAGES, new HashSet<String>(processedNearbyMessages));
        sharedPreferencesEditor.commit();
    }

    /**
     * Returns a mutable copy, because the set that getStringSet returns must not be modified.
     */
    private Set<String> restoreProcessedMessages() {
        SharedPreferences sharedPreferences = app.getSharedPreferences();
        Set<String> messages = sharedPreferences.getStringSet(PROCESSED_NEARBY_MESSAGES, new HashSet<String>());
        return new HashSet<String>(messages);
    }

    /**
     * Stores the flag synchronously; subscribe success and START_PUB_SUB set it true, RESET_STATE
     * sets it false.
     */
    private void savePermissionState(boolean hasPermission) {
        SharedPreferences.Editor sharedPreferencesEditor = app.getSharedPreferences().edit();
        sharedPreferencesEditor.putBoolean(GOOGLE_NEARBY_HAS_PERMISSION, hasPermission);
        sharedPreferencesEditor.commit();
    }

    public void setBusinessCardExchangeListener(BusinessCardExchangeListener listener) {
        businessCardExchangeListener = listener;
    }

    /**
     * A change in either id deactivates first, which drops the list, listener and activation time;
     * the listener is assigned afterwards, so it survives. Example: same conference but a new
     * registration gives one deactivate, then activate().
     */
    public void activate(Integer conferenceId, Integer registrationId,
                         BusinessCardExchangeListener listener) {
        if (this.conferenceId == null ? conferenceId != null : !this.conferenceId.equals(conferenceId)) {
            deactivate();
            this.conferenceId = conferenceId;
        }
        if (this.registrationId == null ? registrationId != null : !this.registrationId.equals(registrationId)) {
            deactivate();
            this.registrationId = registrationId;
        }
        this.businessCardExchangeListener = listener;

        activate();
    }

    /**
     * When already connected, this only fills in missing pub/sub. Otherwise it starts a fresh
     * device list, builds the client once, connects (onConnected then starts pub/sub) and
     * registers the receiver; activatedAt keeps its first value until deactivate.
     */
    public void activate() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            startPubSub();
        } else {
            nearbyList = new NearbyList();
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(activity)
                        .addApi(Nearby.MESSAGES_API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleApiClient.connect();

            IntentFilter nearbyPermissionDialogFilter = new IntentFilter();
            nearbyPermissionDialogFilter.addAction(GOOGLE_NEARBY_RESET_STATE);
            nearbyPermissionDialogFilter.addAction(GOOGLE_NEARBY_FINISHED_RESOLVING_PERMISSIONS_NOTIFICATION);
            nearbyPermissionDialogFilter.addAction(GOOGLE_NEARBY_START_PUB_SUB);
            activity.registerReceiver(nearByPermissionsDialogReceiver, nearbyPermissionDialogFilter);

            if (activatedAt == null) {
                activatedAt = Utils.getCurrentTime();
            }
        }
    }

    /**
     * During a configuration change the connection and subscription are kept, so a rotation does
     * not end the session; flags, list, receiver, listener and activation time are reset in every
     * case.
     */
    public void deactivate() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (!activity.isChangingConfigurations()) {
                unsubscribe();
                googleApiClient.disconnect();
            }
        }

        isSubscribing = false;
        isSubscribed = false;
        isPublished = false;

        clearNearbyList();
        nearbyList = null;
        Utils.unregisterReceiver(nearByPermissionsDialogReceiver, activity);
        businessCardExchangeListener = null;
        activatedAt = null;
        Log.d(TAG, "Deactivated");
    }

    /**
     * Publishes the requester's card addressed to one device and marks that device PROCESSING, the
     * state onFound requires before it accepts the device's SEND reply.
     */
    public void requestBusinessCard(BusinessCard requesterBusinessCard, Integer to) {
        NearbyMessageContent nearbyMessageContent = new NearbyMessageContent(NearbyMessageContentType.REQUEST, to);
        nearbyMessageContent.firstName = requesterBusinessCard.getFirstName();
        nearbyMessageContent.lastName = requesterBusinessCard.getLastName();
        nearbyMessageContent.companyName = requesterBusinessCard.getCompanyName();
        nearbyMessageContent.title = requesterBusinessCard.getTitle();
        nearbyMessageContent.email = requesterBusinessCard.getEmail();
        nearbyMessageContent.countryCode = requesterBusinessCard.getCountryCode();
        nearbyMessageContent.phoneNumber = requesterBusinessCard.getPhoneNumber();
        nearbyMessageContent.phoneExtension = requesterBusinessCard.getPhoneExtension();

        publish(nearbyMessageContent);
        updateStatus(to, ContactExchangeStatus.PROCESSING);
    }

    /**
     * Publishes a DECLINE addressed to the requester; no local status changes.
     */
    public void declineRequest(Integer to) {
        NearbyMessageContent nearbyMessageContent = new NearbyMessageContent(NearbyMessageContentType.DECLINE, to);
        publish(nearbyMessageContent);
    }

    /**
     * Publishes the sender's card addressed to one device; the receiver keeps it only while its
     * entry for us is PROCESSING.
     */
    public void sendBusinessCard(Integer to, BusinessCard senderBusinessCard) {
        NearbyMessageContent nearbyMessageContent = new NearbyMessageContent(NearbyMessageContentType.SEND, to);
        nearbyMessageContent.firstName = senderBusinessCard.getFirstName();
        nearbyMessageContent.lastName = senderBusinessCard.getLastName();
        nearbyMessageContent.companyName = senderBusinessCard.getCompanyName();
        nearbyMessageContent.title = senderBusinessCard.getTitle();
        nearbyMessageContent.email = senderBusinessCard.getEmail();
        nearbyMessageContent.countryCode = senderBusinessCard.getCountryCode();
        nearbyMessageContent.phoneNumber = senderBusinessCard.getPhoneNumber();
        nearbyMessageContent.phoneExtension = senderBusinessCard.getPhoneExtension();

        publish(nearbyMessageContent);
    }

    /**
     * Finds the device by registration id, sets its status, stores it back at the same index and
     * passes the index and list to the listener; an id not in the list changes nothing.
     */
    public void updateStatus(Integer nearbyDeviceId, ContactExchangeStatus status) {
        NearbyDeviceInfo nearbyDeviceInfo = nearbyList.findById(nearbyDeviceId);
        if (nearbyDeviceInfo != null) {
            int index = nearbyList.indexOf(nearbyDeviceInfo);
            if (index >= 0) {
                nearbyDeviceInfo.setStatus(status);
                nearbyList.set(index, nearbyDeviceInfo);
                if (businessCardExchangeListener != null) {
                    businessCardExchangeListener.onStatusUpdate(nearbyDeviceInfo, index, nearbyList);
                }
            }
        }
    }

    /**
     * Replaces the list with IDLE devices stamped now and reports each as found, without any
     * Nearby traffic.
     */
    public void simulateNearbyDevices(ArrayList<Integer> attendeeIds) {
        nearbyList = new NearbyList();
        for (Integer attendeeId: attendeeIds) {
            NearbyDeviceInfo info = new NearbyDeviceInfo(attendeeId, Utils.getCurrentTime());
            nearbyList.add(info);
            if (businessCardExchangeListener != null) {
                businessCardExchangeListener.onDeviceFound(info);
            }
        }
    }

    public void simulateRequest(final Integer registrationId) {
        Map<String, Integer> ids =
                registrationsDataHelper.getUserIdAndConferenceId(registrationId);

        if (ids == null) {
            Log.e(TAG_EXCEPTION, "simulateRequest | Unable to get userId and conferenceId for registration: " + registrationId);
            return;
        }

        final Integer conferenceId = ids.get("conference_id");
        final Integer userId = ids.get("user_id");
        if (conferenceId == null || userId == null) {
            Log.e(TAG_EXCEPTION,
                    "simulateRequest | conferenceId (or) userId is null");
            return;
        }

        final User user = virtualUserDataHelper.getUser(userId, conferenceId);
        Profile profile = null;
        if (user != null) {
            profile = user.getProfile();
        }

        if (profile != null) {
            final String firstName = profile.getFirstName();
            final String lastName = profile.getLastName();
            final String title = profile.getHeadline();
            final String email;

            if (firstName == null || lastName == null) {
                email = "";
            } else {
                email = firstName.replace(" ", "").toLowerCase() + "." +
                        lastName.replace(" ", "").toLowerCase() + "@example.com";
            }

            // fake to be processing
            updateStatus(registrationId, ContactExchangeStatus.PROCESSING);
            // The Handler posts to the calling thread's looper; after 1000 ms it saves the fake
            // card and marks the device SUCCESS.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    businessCard = new BusinessCard(null, conferenceId, userId, firstName,
                            lastName, "ABC Company", title, email,
                            "US", "6505551212", "123", null);
                    businessCardsDataHelper.save(businessCard);
                    updateStatus(registrationId, ContactExchangeStatus.SUCCESS);
                }
            }, 1000);
        }
    }

    public NearbyList getNearbyList() {
        return nearbyList;
    }

    public boolean isNearbyConnecting() {
        return googleApiClient != null && googleApiClient.isConnecting();
    }

    /**
     * True from the start of a subscribe call until it expires, is reset or is unsubscribed.
     */
    public boolean isNearbySubscribingOrSubscribed() {
        return isSubscribing || isSubscribed;
    }

    /**
     * True between activate setting activatedAt and deactivate clearing it.
     */
    public boolean didActivate() {
        return activatedAt != null;
    }
}
