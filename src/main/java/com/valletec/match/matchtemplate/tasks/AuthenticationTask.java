/*
 * Drives sign-in as a chain of background services linked by broadcast receivers. The order is
 * SignOnService, then BusinessCardsService and the BusinessCardsSync task, then
 * RegistrationService, then ConferencesService, whose completion triggers push registration and
 * app-instance tracking. Each receiver unregisters itself before registering the next stage's
 * receiver and starting that stage's service, so one stage listens at a time. Every entry point
 * first clears all four receivers. The target conferenceId and the listener are shared singleton
 * state: each new call overwrites them, every stage reads them, and the listener is cleared after
 * a successful conferences fetch.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.AuthenticationListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.services.AppInstanceTrackService;
import com.valletec.match.matchtemplate.services.BusinessCardsService;
import com.valletec.match.matchtemplate.services.ConferencesService;
import com.valletec.match.matchtemplate.services.GCMRegistrationIntentService;
import com.valletec.match.matchtemplate.services.RegistrationService;
import com.valletec.match.matchtemplate.services.SignOnService;

import java.util.ArrayList;
import java.util.List;

/**
 * Task class for managing the user authentication process.
 */
public class AuthenticationTask {

    private static final String TAG = "AuthenticationTask";
    private static final String TAG_EXCEPTION = "AuthenticationTaskException";

    /**
     * The single shared instance; the receivers registered in start hang on the application
     * context rather than a screen's context.
     */
    private static AuthenticationTask instance;
    private Context context;
    private MatchApplication app;
    private FavoritesDataHelper favoritesDataHelper;
    private ResourceSyncTimeDataHelper resourceSyncTimeDataHelper;
    /**
     * Target conference for the current run, where 0 means none. Later stages unbox it in
     * comparisons with 0, so callers must pass a non-null value.
     */
    private Integer conferenceId;
    private DemoHelper demoHelper;

    /**
     * Receives every stage's result. Each entry point replaces it, and it is set to null after
     * onConferencesFetchSuccess, so later events are dropped.
     */
    private AuthenticationListener listener;

    private AuthenticationTask() {
    }

    /**
     * Only the first call builds the instance, and later calls ignore their context argument. No
     * locking is done, so first use should come from a single thread.
     */
    public static AuthenticationTask getInstance(Context context) {
        if (instance == null) {
            instance = new AuthenticationTask();
            instance.app = MatchApplication.getInstance();
            instance.context = context.getApplicationContext();
            instance.favoritesDataHelper = FavoritesDataHelper.getInstance(context);
            instance.demoHelper = DemoHelper.getInstance(context);
            instance.resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
        }
        return instance;
    }

    /**
     * Initiates the authentication process with email and password.
     * @param email
     * @param password
     * @param conferenceId
     * @param listener
     */
    public void authenticate(String email, String password, Integer conferenceId, AuthenticationListener listener) {
        // The conference id is kept only in this object for later stages; unlike the token
        // overload, it is not sent to SignOnService.
        this.conferenceId = conferenceId;
        this.listener = listener;

        Intent signOnServiceIntent = new Intent(app.getAppContext(), SignOnService.class);
        signOnServiceIntent.putExtra("email", email);
        signOnServiceIntent.putExtra("password", password);
        start(signOnServiceIntent);
    }

    /**
     * Initiates the authentication process with an auth token.
     * @param authToken
     * @param conferenceId
     * @param listener
     */
    public void authenticate(String authToken, Integer conferenceId, AuthenticationListener listener) {
        this.conferenceId = conferenceId;
        this.listener = listener;

        Intent signOnServiceIntent = new Intent(app.getAppContext(), SignOnService.class);
        signOnServiceIntent.putExtra("auth_token", authToken);
        // This overload also passes the conference id to SignOnService.
        signOnServiceIntent.putExtra("conference_id", conferenceId);

        start(signOnServiceIntent);
    }

    /**
     * Initiates the authentication process with existing APP token.
     * @param listener
     */
    public void reauthenticateWithExistingToken(AuthenticationListener listener) {
        // Zero means no specific conference, so later stages accept whatever conferences the user
        // has.
        this.conferenceId = 0;
        this.listener = listener;

        // Skips sign-on and the sign-out done in start, and enters the chain at the business-cards
        // stage with the existing session.
        Utils.unregisterReceiver(signOnReceiver, this.context);
        Utils.unregisterReceiver(businessCardsReceiver, this.context);
        Utils.unregisterReceiver(userRegistrationsReceiver, this.context);
        Utils.unregisterReceiver(conferencesReceiver, this.context);

        IntentFilter intentFilter = new IntentFilter();
        // Listens for both the service's own broadcast and the sync task's completion, as after a
        // normal sign-on.
        intentFilter.addAction("com.valletec.match.services.BusinessCardsService");
        intentFilter.addAction(BusinessCardsSync.NOTIFICATION);

        this.context.registerReceiver(businessCardsReceiver, intentFilter);

        Intent intent = new Intent(this.context, BusinessCardsService.class);
        this.context.startService(intent);
    }

    /**
     * Starts/launches the SignOnService
     * @param signOnServiceIntent
     */
    public void start(Intent signOnServiceIntent) {
        // Any signed-in session is ended first, so the new sign-on starts from a signed-out state.
        if (app.isSignedIn()) {
            app.signOut();
        }

        // Clears receivers still registered from an earlier, unfinished run so its late broadcasts
        // don't drive this one.
        Utils.unregisterReceiver(signOnReceiver, this.context);
        Utils.unregisterReceiver(businessCardsReceiver, this.context);
        Utils.unregisterReceiver(userRegistrationsReceiver, this.context);
        Utils.unregisterReceiver(conferencesReceiver, this.context);

        // Registered before the service starts so its broadcast is not missed. Only the
        // SignOnService action is listened for, so the intent passed in should start that service.
        this.context.registerReceiver(signOnReceiver, new IntentFilter("com.valletec.match.services.SignOnService"));

        this.context.startService(signOnServiceIntent);
    }

    // Broadcast receiver for SignOnService.
    private BroadcastReceiver signOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive (Context context, Intent intent) {

            // Retrieve data included in the Intent received.
            Bundle bundle = intent.getExtras();

            // De-register from the notification events.
            Utils.unregisterReceiver(signOnReceiver, context);

            // The receiver is already unregistered, so a null bundle ends the flow silently.
            if (bundle != null) {

                int result = bundle.getInt("result");

                // Only results 1 and -1 are handled. Any other value, including 0 when the key is
                // absent, ends the chain with no listener call.
                switch (result) {

                    case 1:

                        int userId = bundle.getInt("user_id");

                        // Sign-in success is reported before business cards are fetched, so the
                        // listener hears it while later stages still run.
                        if (listener != null) {
                            listener.onSignInSuccess(userId);
                        }

                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.valletec.match.services.BusinessCardsService");
                        intentFilter.addAction(BusinessCardsSync.NOTIFICATION);

                        context.registerReceiver(businessCardsReceiver, intentFilter);

                        // Fetch user's business card(s).
                        Intent businessCardsIntent = new Intent(context, BusinessCardsService.class);

                        context.startService(businessCardsIntent);

                        break;

                    case -1:

                        if (listener != null) {
                            // A -1 sign-on ends the chain here, and the listener is kept.
                            listener.onSignInError(context.getString(R.string.signin_authentication_error));
                        }

                        break;
                }
            }
        }
    };

    private BroadcastReceiver businessCardsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {

            // Stays false for a success broadcast from the service, which waits for the sync
            // task's notification instead.
            boolean canContinue = false;

            switch (intent.getAction()) {

                case "com.valletec.match.services.BusinessCardsService":

                    // Retrieve data included in the Intent received.
                    Bundle bundle = intent.getExtras();

                    if (bundle != null) {

                        int result = bundle.getInt("result");

                        // On success the sync task broadcasts when done; only an error continues here.
                        if (result == -1) {
                            // Example: a result of -1 from the service moves straight on to
                            // registrations, so a failed card fetch does not block sign-in. A
                            // result of 1 waits for BusinessCardsSync.NOTIFICATION.
                            canContinue = true;
                        }
                    }

                    break;

                case BusinessCardsSync.NOTIFICATION:
                    canContinue = true;

                    break;
            }

            // This receiver stays registered until one of the two cases sets the flag.
            if (canContinue) {
                Utils.unregisterReceiver(businessCardsReceiver, context);

                context.registerReceiver(userRegistrationsReceiver, new IntentFilter("com.valletec.match.services.RegistrationService"));

                // Fetch user's registrations (user's conference(s)).
                Intent registrationIntent = new Intent(context, RegistrationService.class);

                context.startService(registrationIntent);
            }
        }
    };

    private BroadcastReceiver userRegistrationsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Unregistered at once so a repeated broadcast is not processed twice.
            Utils.unregisterReceiver(userRegistrationsReceiver, context);

            // Retrieve data included in the Intent received.
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                int result = bundle.getInt("result");

                switch (result) {

                    case 1:

                        Log.i(TAG, "Registrations fetched | conference id: " + String.valueOf(conferenceId));

                        // May be null. It is still passed to the listener and, for non-branded
                        // apps, to ConferencesService.
                        ArrayList<Integer> conferenceIds = bundle.getIntegerArrayList("conference_ids");

                        if (listener != null) {
                            listener.onRegistrationsFetchSuccess(conferenceIds);
                        }

                        // Example: conferenceId 7 with registrations [3, 5], or an empty list,
                        // meets the first part. If demo mode is off and a user is signed in,
                        // favorites for the ids from getConferenceIds(null) are assigned to that
                        // user.
                        if ((conferenceIds == null ||
                                conferenceIds.size() == 0 ||
                                (conferenceId > 0 && !conferenceIds.contains(conferenceId))) &&(!demoHelper.isDemoModeActive() && app.getSignedInUserId() != null)) {

                            List<Integer> conferenceIdsList = favoritesDataHelper.getConferenceIds(null);
                            if (conferenceIdsList != null && conferenceIdsList.size() > 0) {
                                favoritesDataHelper.assign(conferenceIdsList, app.getSignedInUserId());
                            }
                        }

                        // Listens for the ConferencesSync task action rather than a service
                        // action.
                        context.registerReceiver(conferencesReceiver, new IntentFilter("com.valletec.match.tasks.ConferencesSync"));

                        // Delete event feed items resource synced time (for all conferences).
                        resourceSyncTimeDataHelper.delete(ResourceType.FEED_ITEMS);

                        // Delete deleted items resource synced time (for all conferences).
                        resourceSyncTimeDataHelper.delete(ResourceType.DELETED_ITEMS);

                        // Fetch user's conference(s).
                        Intent conferencesIntent = new Intent(context, ConferencesService.class);

                        // Include UUID of the app to fetch conference(s) attached to the
                        // UUID if the app is a branded one.
                        if (app.getAppType().equals(AppType.BRANDED)) {
                            // Branded apps ask by app UUID and do not send the registration list.
                            conferencesIntent.putExtra("app_uuid", context.getString(R.string.app_uuid));
                            conferencesIntent.putExtra("should_handle_unlaunched_conferences", true);
                        } else {
                            // Other apps request exactly the registered conference ids.
                            conferencesIntent.putIntegerArrayListExtra("conferences", conferenceIds);
                        }

                        // Marks the fetch as part of authentication and asks it not to record a
                        // synced-at time.
                        conferencesIntent.putExtra("should_store_synced_at_time", false);
                        conferencesIntent.putExtra("triggered_by_authentication", true);

                        context.startService(conferencesIntent);

                        break;

                    case -1:

                        String msg;

                        // The message depends on whether a specific conference was requested. The
                        // chain ends here, and the listener is kept.
                        if (conferenceId > 0) {
                            msg = context.getString(R.string.signin_registration_verification_error);
                        } else {
                            msg = context.getString(R.string.signin_error);
                        }

                        if (listener != null) {
                            listener.onRegistrationsFetchError(msg);
                        }

                        break;
                }
            }
        }
    };

    private BroadcastReceiver conferencesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Unregistered first, so the error returns below leave no receiver behind.
            Utils.unregisterReceiver(conferencesReceiver, context);

            // Retrieve data included in the Intent received.
            Bundle bundle = intent.getExtras();

            // A missing bundle or id list is reported as a conference fetch error and ends the
            // chain, keeping the listener.
            if (bundle == null) {
                if (listener != null) {
                    listener.onConferencesFetchError(context.getString(R.string.signin_error));
                }

                return;
            }

            ArrayList<Integer> conferenceIds = bundle.getIntegerArrayList("conference_ids");

            if (conferenceIds == null) {
                if (listener != null) {
                    listener.onConferencesFetchError(context.getString(R.string.signin_error));
                }

                return;
            }

            // Push registration is skipped when Play Services is unavailable; tracking below still
            // runs.
            if (Utils.checkPlayServices(context)) {
                // Register with GCM for the fetched conferences.
                Intent gCMRegistrationIntent = new Intent(context, GCMRegistrationIntentService.class);
                gCMRegistrationIntent.putIntegerArrayListExtra("conference_ids", conferenceIds);
                context.startService(gCMRegistrationIntent);
            }

            // Send an app instance tracking request.
            Intent appInstanceTrackIntent = new Intent(context, AppInstanceTrackService.class);
            // putExtra stores the ArrayList as a Serializable extra, unlike the integer-list extra
            // used for GCM, so the receiving service must read it with the matching getter.
            appInstanceTrackIntent.putExtra("conference_ids", conferenceIds);
            context.startService(appInstanceTrackIntent);

            // Assigns favorites again, which also covers runs where the registrations stage
            // skipped it.
            if (!demoHelper.isDemoModeActive() && app.getSignedInUserId() != null) {

                List<Integer> conferenceIdsList = favoritesDataHelper.getConferenceIds(null);
                if (conferenceIdsList != null && conferenceIdsList.size() > 0) {
                    favoritesDataHelper.assign(conferenceIdsList, app.getSignedInUserId());
                }
            }

            ArrayList<Integer> subscribedConferenceIds = null;

            try {

                // Example: conferenceId 7 with fetched [3, 7] gives [7], and with [3, 5] it gives
                // null. With conferenceId 0 the whole fetched list is used.
                if (conferenceId > 0) {
                    // Sign on request verification was given for a specific conference.
                    // Verify and send conference id that was called.
                    if (conferenceIds.contains(conferenceId)) {
                        subscribedConferenceIds = new ArrayList<>(1);
                        subscribedConferenceIds.add(conferenceId);
                    }
                } else {
                    subscribedConferenceIds = conferenceIds;
                }
            } catch (NullPointerException ex) {
                Log.e(TAG_EXCEPTION, "NPE");
            }

            // With a target conference and no match, onSubscriptionsEmpty is the last event and
            // the listener is kept. With no target, an empty list skips the subscriptions callback
            // but still reaches success.
            if (subscribedConferenceIds == null || subscribedConferenceIds.size() == 0) {

                if (conferenceId > 0) {
                    if (listener != null) {
                        listener.onSubscriptionsEmpty(context.getString(R.string.signin_not_registered_error));
                    }

                    return;
                }
            } else {
                if (listener != null) {
                    listener.onSubscriptionsAvailable(subscribedConferenceIds);
                }
            }

            // The final success event; clearing the listener afterwards stops any later broadcast
            // from reaching it.
            if (listener != null) {
                listener.onConferencesFetchSuccess();
                // Nullify the listener.
                // No more events will be passed to the current listener.
                listener = null;
            }
        }
    };
}
