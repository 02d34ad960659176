/*
 * Hosts every event screen: it owns the toolbar, the navigation drawer and one content container
 * whose fragment displayView swaps. It routes launch intents, push notifications and deep links to
 * the right event and screen. Startup picks a screen from the app type (freemium or branded), demo
 * mode and the number of favorite conferences, and the same multi-event test comes back in
 * notification, sign-out and back handling. Private screens are gated through MatchApplication's
 * sign-in, unsigned and registration prompts, and AuthObserver finishes the navigation once
 * authentication reports success. Receivers are registered and unregistered in paired lifecycle
 * callbacks, and two repeating alarms drive background sync until the activity is destroyed.
 */
package com.valletec.match.matchtemplate.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.AlarmReceiver;
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.AuthenticationListener;
import com.valletec.match.matchtemplate.common.BundleConstants;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.DeepLinkParams;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.IndefiniteLoadingDialogFragment;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.MeetingActionCode;
import com.valletec.match.matchtemplate.common.MeetingActionType;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.NetworkChangeReceiver;
import com.valletec.match.matchtemplate.common.RegistrationAlertDialogListener;
import com.valletec.match.matchtemplate.common.RegistrationAlertType;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.UnsignedAlertDialogListener;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.data.ConferencePreferencesDataHelper;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.data.MapsDataHelper;
import com.valletec.match.matchtemplate.data.MessageDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.NavigationDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.data.SignedInUserRegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.fragments.BusinessCardExchangeFragment;
import com.valletec.match.matchtemplate.fragments.BusinessCardsFragment;
import com.valletec.match.matchtemplate.fragments.CompanyFragment;
import com.valletec.match.matchtemplate.fragments.ConferenceActivityListViewpagerFragment;
import com.valletec.match.matchtemplate.fragments.ConferenceSessionViewpagerFragment;
import com.valletec.match.matchtemplate.fragments.EditContactFragment;
import com.valletec.match.matchtemplate.fragments.EditUserProfileDialogFragment;
import com.valletec.match.matchtemplate.fragments.FeedFragment;
import com.valletec.match.matchtemplate.fragments.InfoFragment;
import com.valletec.match.matchtemplate.fragments.LoginFragment;
import com.valletec.match.matchtemplate.fragments.MapFragment;
import com.valletec.match.matchtemplate.fragments.MessageThreadsListFragment;
import com.valletec.match.matchtemplate.fragments.MessagesListFragment;
import com.valletec.match.matchtemplate.fragments.NavigationDrawerFragment;
import com.valletec.match.matchtemplate.fragments.PeopleFragment;
import com.valletec.match.matchtemplate.fragments.SponsorsFragment;
import com.valletec.match.matchtemplate.fragments.multievent.ConferencesEmptyFragment;
import com.valletec.match.matchtemplate.fragments.multievent.ConferencesFragment;
import com.valletec.match.matchtemplate.fragments.multievent.DemoIntroFragment;
import com.valletec.match.matchtemplate.fragments.multievent.FreemiumLandingFragment;
import com.valletec.match.matchtemplate.fragments.multievent.SplashImageDialogFragment;
import com.valletec.match.matchtemplate.helpers.BusinessCardExchangeHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.NavMenuItem;
import com.valletec.match.matchtemplate.models.NotificationAttributes;
import com.valletec.match.matchtemplate.models.Registration;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.models.User;
import com.valletec.match.matchtemplate.services.AppInstanceTrackService;
import com.valletec.match.matchtemplate.services.ConferencesService;
import com.valletec.match.matchtemplate.services.GCMRegistrationIntentService;
import com.valletec.match.matchtemplate.services.RegistrationService;
import com.valletec.match.matchtemplate.tasks.AuthenticationTask;
import com.valletec.match.matchtemplate.tasks.SyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses inherit all screen routing from here; drawer taps arrive through
 * onFragmentInteraction, which hands each one to NavInteractionHandler.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements NavigationDrawerFragment.OnFragmentInteractionListener {

    /**
     * Delay in milliseconds passed to Handler.postDelayed so the drawer can close before the next
     * screen or task starts. SyncTask and NavInteractionHandler wait this long, and the
     * message-thread nav mode change waits a third of it, 300 / 3 = 100 ms.
     */
    protected static final int DRAWERCLOSE_TO_ACTIVITY_LAUNCH_DELAY = 300;
    private static final String TAG = "BaseActivity";
    private static final String TAG_EXCEPTION = "BaseActivityException";
    /**
     * Static, so every BaseActivity instance shares it; displayView(itemType, shouldAnimate)
     * records the last requested item here.
     */
    protected static NavMenuItemType navMenuItemType;
    protected Bundle savedInstanceState;
    /**
     * Holds the fragment last chosen by displayView or startDefaultFragmentForEvent. It is
     * committed to R.id.content_container under the tag in fragmentName, and
     * refreshNavListSelection later maps that tag back to a drawer item.
     */
    protected Fragment fragment;
    protected DrawerLayout drawerLayout;
    protected EditUserProfileDialogFragment userProfileDialogFragment;
    protected int tabTextHeight;
    protected int tabUnderlineHeight;
    protected String fragmentName = "Unknown";
    Context context;
    public DrawerLayout mDrawerLayout;
    /**
     * Shared by every sign-in path: callers set its itemType just before calling authCheck, so the
     * screen opened after a successful sign-in is whichever itemType was set last.
     */
    AuthObserver observer;
    MatchApplication app;
    FavoritesDataHelper favoritesDataHelper;
    private Toolbar mToolbar;
    /**
     * Kept in step by setTitle and reused as the title of the offline notice built in
     * onFragmentInteraction.
     */
    private CharSequence title = getTitle();
    private VirtualUserDataHelper virtualUserDataHelper;
    private ConferencesDataHelper conferencesDataHelper;
    private MessageDataHelper messageDataHelper;
    private ResourceSyncTimeDataHelper resourceSyncTimeDataHelper;
    private MessageThreadDataHelper messageThreadDataHelper;
    private DemoHelper demoHelper;
    private SignedInUserRegistrationsDataHelper signedInUserRegistrationsDataHelper;
    /**
     * Both alarm intents are kept so stopPeriodicSync can cancel the two alarms that
     * schedulePeriodicSync set.
     */
    private PendingIntent alarmIntentLong;
    private PendingIntent alarmIntentShort;
    private AlarmManager alarmManager;
    private BroadcastReceiver gcmRegistrationReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Set to false only when the launching intent carries should_animate as false.
     */
    private boolean shouldAnimateOnActivityEnter = true;
    /**
     * Registered in onResume for the SignOutNotification action and removed in onPause. It acts
     * only while the app reports itself in the foreground: freemium builds resync registrations
     * through RegistrationService, branded builds refetch conferences for this app's uuid with
     * unlaunched conferences handled, and any other app type does nothing.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // sync user registrations with server
            if (app.getIsRunningInForeground()) {
                if (app.getAppType() == AppType.FREEMIUM) {
                    Intent registrationsIntent = new Intent(BaseActivity.this, RegistrationService.class);
                    startService(registrationsIntent);
                } else if (app.getAppType() == AppType.BRANDED) {
                    Intent conferencesIntent = new Intent(BaseActivity.this, ConferencesService.class);
                    conferencesIntent.putExtra("app_uuid", app.getApplicationContext().getString(R.string.app_uuid));
                    conferencesIntent.putExtra("should_handle_unlaunched_conferences", true);
                    startService(conferencesIntent);
                }
            }
        }
    };

    /**
     * Registered in onResume for the MessageThreadSync action. A broadcast acts only when the app
     * is in the foreground, carries both conference_id and is_last_in_batch, and the flag is true,
     * so canceled meetings are checked once per synced batch instead of once per thread.
     */
    private BroadcastReceiver messageThreadSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!app.getIsRunningInForeground()) {
                return;
            }

            if (intent.hasExtra("conference_id") && intent.hasExtra("is_last_in_batch")) {
                // The default of 0 is never used, because hasExtra was checked just above.
                Integer conferenceId = intent.getIntExtra("conference_id", 0);
                boolean isLastInBatch = intent.getBooleanExtra("is_last_in_batch", false);

                if (isLastInBatch) {
                  // check for canceled meetings in the synced conference
                  handleCanceledMeetings(conferenceId);
                }
            }
        }
    };
    private BusinessCardsDataHelper businessCardsDataHelper;
    public NavigationDataHelper navigationDataHelper;
    public NavigationDrawerFragment navigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;

        // lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The layout must supply toolbar, drawer_layout, fragment_navigation_drawer and
        // content_container, which are looked up here and in displayView.
        setContentView(R.layout.main_activity);

        app = MatchApplication.getInstance();
        context = this;
        // AuthObserver is created after context is set, because its constructor reads context to
        // get its data helper.
        observer = new AuthObserver();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is blanked and custom views are enabled so fragments can put their own view in
        // the action bar; setNavMode finds a fragment's toolbar through that custom view's parent.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Set up the drawer.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDataHelper = NavigationDataHelper.getInstance(context);
        // The drawer is set up with the menu items from NavigationDataHelper. Every later refresh,
        // setSelection, lock and open call assumes this fragment exists.
        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        navigationDrawerFragment.setUp(
                R.id.fragment_navigation_drawer,
                mDrawerLayout,
                mToolbar,
                navigationDataHelper.getItems());

        conferencesDataHelper = ConferencesDataHelper.getInstance(context);

        favoritesDataHelper = FavoritesDataHelper.getInstance(context);
        demoHelper = DemoHelper.getInstance(this);
        messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
        messageDataHelper = MessageDataHelper.getInstance(context);
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        signedInUserRegistrationsDataHelper = SignedInUserRegistrationsDataHelper.getInstance(context);
        resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
        businessCardsDataHelper = BusinessCardsDataHelper.getInstance(context);

        app.initializeFabric();

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .build();
        // ImageLoader has to be initialised before any fragment loads images through it, so this
        // runs before the first screen is chosen below.
        ImageLoader.getInstance().init(config);

        // Runs before any screen is shown; it cancels alarms this instance already holds, then
        // schedules new ones.
        schedulePeriodicSync();

        // setup Toolbar navigation
        setupToolbarNavigation();

        // Listens for the local gcm_registration_complete broadcast and only logs whether the
        // token flag in default shared preferences was set. It is registered in onResume and
        // removed in onPause.
        gcmRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("gcm_sent_token_to_server", false);
                if (sentToken) {
                    Log.i(TAG, "GCM Token sent to server.");
                } else {
                    Log.e(TAG_EXCEPTION, "GCM Token NOT sent to server.");
                }
            }
        };

        // When Play Services are available, registration is started with every favorite conference
        // of the signed-in user. startDefaultFragmentForEvent later starts it again for one
        // conference at a time.
        if (Utils.checkPlayServices(this)) {
            FavoritesDataHelper favoritesDataHelper = FavoritesDataHelper.getInstance(getBaseContext());
            List<Integer> favoriteConferenceIds = favoritesDataHelper.getConferenceIds(app.getSignedInUserId());

            Intent gcmRegistrationIntent = new Intent(this, GCMRegistrationIntentService.class);
            gcmRegistrationIntent.putIntegerArrayListExtra("conference_ids", (ArrayList<Integer>) favoriteConferenceIds);
            startService(gcmRegistrationIntent);
        }

        // handle data from launching Intent
        Intent currentIntent = getIntent();
        // extras stays null when there is no intent, which skips the extras handling at the end of
        // onCreate.
        Bundle extras = null;

        if (currentIntent != null) {
            extras = currentIntent.getExtras();
        }

         // Picks the first screen. Example: a freemium build in demo mode opens the demo
         // conference with animation and loading allowed, and a freemium build outside demo mode
         // lands on HOME. A branded build with exactly one favorite opens that conference,
         // animated but without the loading dialog, and reports the launch to
         // AppInstanceTrackService. Branded builds with zero or several favorites land on HOME.
         if (app.getAppType() == AppType.FREEMIUM && demoHelper.isDemoModeActive()) {
            startDefaultFragmentForEvent(getResources().getInteger(R.integer.demo_conference_id));
        } else if (app.getAppType() == AppType.FREEMIUM && !demoHelper.isDemoModeActive()) {
            // Set Home as the root screen
            displayView(NavMenuItemType.HOME, false);
        } else if (app.getAppType() == AppType.BRANDED
                && favoritesDataHelper.getCount() == 1) {

            List<Integer> conferenceIds = favoritesDataHelper.getConferenceIds();

            if (conferenceIds == null || conferenceIds.size() == 0) {
                 // Something wrong happened
                Log.e(TAG_EXCEPTION, "No conferences available locally!");
            } else {
                // The current event is set here and read back both for the default screen and for
                // the tracking intent below.
                app.setCurrentEventId(conferenceIds.get(0));
                startDefaultFragmentForEvent(app.getCurrentEventId(), true, false);

                Intent appInstanceTrackIntent =
                        new Intent(this, AppInstanceTrackService.class);
                appInstanceTrackIntent.putExtra("conference_id", app.getCurrentEventId());
                startService(appInstanceTrackIntent);
            }

        } else if (app.getAppType() == AppType.BRANDED
                && (favoritesDataHelper.getCount() == 0 || favoritesDataHelper.getCount() > 1)) {
            // Set Home as the root screen
            displayView(NavMenuItemType.HOME, false);
        } else {
            // We should not end up here. If we do, app_configs might
            // have a wrong configuration
            Log.e(TAG_EXCEPTION, "Configuration error. Check app_configs.");
        }

        // If launching Intent had data, handle it
        if (extras != null && !extras.isEmpty()) {
            // Handle GCM message
            String message = extras.getString("message", null);
            // A notification is handled only when both the message text and its attributes are
            // present.
            NotificationAttributes notificationAttributes =
                    (NotificationAttributes) extras.get("notification_attributes");
            if (message != null && notificationAttributes != null) {
                handleNotification(message, notificationAttributes);
            }

            // Handle deep links
            final DeepLinkParams deepLinkParams =
                    (DeepLinkParams) extras.get("deep_link_params");
            // The link's token is authenticated first. handleDeepLink runs only once conferences
            // have been fetched; any error leaves the screen chosen above in place.
            if (deepLinkParams != null) {
                authenticateWithDeepLink(deepLinkParams, new ITaskListener() {
                    @Override
                    public void onFinishedListener(Object result) {
                        handleDeepLink(deepLinkParams);
                    }

                    @Override
                    public void onErrorListener(Object result) {
                        // Do nothing...
                    }
                });

            }

            // check if activity transitions animation should be enabled or not
            shouldAnimateOnActivityEnter = extras.getBoolean("should_animate", true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // register network connectivity change receiver; it is unregistered in onStop
        monitorNetworkConnection();

        if (shouldAnimateOnActivityEnter) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The foreground flag set here gates the sign-out and thread-sync receivers and the
        // canceled-meetings alert; onPause clears it.
        app.setIsRunningInForeground(true);

        // gcm messages handling
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(gcmRegistrationReceiver,
                        new IntentFilter("gcm_registration_complete"));

        // message threads sync broadcast
        registerReceiver(messageThreadSyncReceiver,
                new IntentFilter("com.valletec.match.tasks.MessageThreadSync"));

        // sign out receiver
        registerReceiver(signOutReceiver,
                new IntentFilter("SignOutNotification"));

        // check for canceled meetings for current event
        handleCanceledMeetings(app.getCurrentEventId());
    }

    @Override
    protected void onPause() {
        // Every receiver registered in onResume is removed here. The two must stay paired, since
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(gcmRegistrationReceiver);
        unregisterReceiver(messageThreadSyncReceiver);
        unregisterReceiver(signOutReceiver);
        app.setIsRunningInForeground(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        BusinessCardExchangeHelper businessCardExchangeHelper =
                BusinessCardExchangeHelper.getInstance(this);
        // Any running business card exchange is stopped whenever the activity leaves view.
        businessCardExchangeHelper.deactivate();

        // unregister network connectivity change receiver
        Utils.unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Handles intents delivered to an already running instance. setIntent makes later getIntent
     * calls return the new intent. Unlike onCreate, a deep link here goes straight to
     * handleDeepLink without authenticateWithDeepLink, and should_animate is not read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Set new/different Intent as this activity's Intent
        setIntent(intent);

        // handle data from launching Intent
        Bundle extras = null;

        if (intent != null) {
            extras = intent.getExtras();
        }

        // If launching Intent had data, handle it
        if (extras != null && !extras.isEmpty()) {
            // Handle GCM message
            String message = extras.getString("message", null);
            NotificationAttributes notificationAttributes =
                    (NotificationAttributes) extras.get("notification_attributes");
            Log.i(TAG, "gcm_message_receieved: " + message);
            if (message != null && notificationAttributes != null) {
                handleNotification(message, notificationAttributes);
            }

            // Handle deep links
            DeepLinkParams deepLinkParams =
                    (DeepLinkParams) extras.get("deep_link_params");
            if (deepLinkParams != null) {
                handleDeepLink(deepLinkParams);
            }
        }
    }

    /**
     * Back from the hardware key is routed in onKeyDown. This override only logs, so the
     * framework's default of finishing the activity does not run.
     */
    public void onBackPressed() {
        // override back button behavior
        Log.i(TAG, "onBackPressed");
    }

    /**
     * Start monitoring network connectivity
     */
    private void monitorNetworkConnection() {
        // The receiver is created once and reused across onStart calls. onStop unregisters it, so
        // each start registers it again for CONNECTIVITY_ACTION.
        if (networkChangeReceiver == null) {
            Log.i(TAG, "networkChangeReceiver is null");
            networkChangeReceiver = new NetworkChangeReceiver();
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);
    }


    /**
     * Handle Push Notification received for current user.
     *
     * @param message              Notification message payload
     * @param notificationAttributes Notification attribute payload
     */
    private void handleNotification(String message, NotificationAttributes notificationAttributes) {

        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, so the
        // notification's screen opens from the root.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // The notification's conference becomes the current event before anything is shown, so
        // every displayView below works on that event.
        Integer conferenceId = notificationAttributes.getConferenceId();
        SignedInUser user = app.getSignedInUser();
        Integer userId = null;

        if (user != null) {
            userId = user.getId();
        }

        app.setCurrentEventId(conferenceId);

        // Branded builds use CONFLICT_IGNORE, so an existing favorite row is kept; other builds
        // use CONFLICT_REPLACE, so the row is rewritten. A failed insert is only logged, and
        // handling carries on.
        int conflict = app.getAppType().equals(AppType.BRANDED)
                ? SQLiteDatabase.CONFLICT_IGNORE
                : SQLiteDatabase.CONFLICT_REPLACE;
        try {
            favoritesDataHelper.insert(userId, conferenceId, conflict);
        } catch (SQLiteException ex) {
            Log.e(TAG_EXCEPTION, "Unable to insert favorite conferenceId: " + conferenceId);
        }

        // Refreshed after the current event and the favorites have changed.
        navigationDrawerFragment.refresh();

        // The type string picks the target. Only message and announcement open a screen; any other
        // type leaves just the cleared back stack, the new current event and the favorite.
        switch (notificationAttributes.getType()) {
            case "message":
                // Message notifications are dropped for an unsigned user or one not registered to
                // the conference. This guard is also why user is non-null at user.getId() further
                // down.
                if (user == null
                        || !user.isRegisteredToEvent(notificationAttributes.getConferenceId())) {
                    Log.w(TAG,
                            "Push Notification received for a conference that the user is NOT registered to!");
                    break;
                }

                // In multi-event mode, meaning freemium or branded with more than one favorite,
                // HOME is shown first.
                if (app.getAppType() == AppType.FREEMIUM
                        || (app.getAppType() == AppType.BRANDED
                        && favoritesDataHelper.getCount() > 1)) {
                    displayView(NavMenuItemType.HOME, false);
                }

                // Does the message have a cancellation action applied to it?
                if (notificationAttributes.getAction() != null
                        && notificationAttributes.getAction().equals(MeetingActionCode.getByMeetingActionType(MeetingActionType.CANCEL))) {
                    // Use the message server id to get the newly inserted message
                    Cursor cursor = messageDataHelper.getByServedId(notificationAttributes.getMessageId());
                    if (cursor != null) {
                        app.showCanceledMessagesAlert(this, conferenceId, cursor);
                    }
                    break;
                }

                // The thread list becomes the root content; the specific conversation is pushed on
                // top of it below when it can be found.
                displayView(NavMenuItemType.MESSAGES, false);

                //****************************************************
                // Open the message list fragment for the current user
                //****************************************************
                // Get message sender data
                Integer senderId = notificationAttributes.getSenderId();
                Integer conferenceIdFromNotification = notificationAttributes.getConferenceId();
                User sender = virtualUserDataHelper.getUser(senderId, conferenceIdFromNotification);

                // Get message thread data
                Cursor messageThreadCursor =
                        messageThreadDataHelper.getMessageThreadBetweenUsers(
                                user.getId(),
                                senderId,
                                conferenceIdFromNotification);

                final Handler handler = new Handler();

                // The conversation opens only when the sender is known locally and a thread
                // between the two users exists; otherwise the thread list stays. The thread id is
                // read from the _id column of the cursor's current row.
                if (sender != null
                        && messageThreadCursor != null
                        && messageThreadCursor.getCount() != 0) {

                    // Open message list for notification sender
                    Integer messageThreadId =
                            messageThreadCursor.getInt(
                                    messageThreadCursor.getColumnIndex(
                                            "_id"
                                    ));

                    MessagesListFragment messagesListFragment = MessagesListFragment.newInstance(
                            context, messageThreadId, sender, "MessageThreadListFragment");
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_container, messagesListFragment);
                    // Added to the back stack, so the back key or the toolbar navigation icon
                    // returns to the thread list.
                    fragmentTransaction.addToBackStack("MessageThreadListFragment");
                    fragmentTransaction.commit();

                    // After 300 / 3 = 100 ms the toolbar switches to the back arrow and the drawer
                    // is locked.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            setNavMode(NavMode.BACK);
                        }
                    }, DRAWERCLOSE_TO_ACTIVITY_LAUNCH_DELAY / 3);
                }
                // The cursor is closed on every path through this case, whether or not the
                // conversation was opened.
                if (messageThreadCursor != null) {
                    messageThreadCursor.close();
                }
                break;

            case "announcement":
                displayView(NavMenuItemType.FEED, false);
                break;

            default:
                break;
        }
    }

    /**
     * Schedule periodic sync jobs
     */
    private void schedulePeriodicSync() {

        // Cancelling first means scheduling again on the same instance does not leave two sets of
        // alarms.
        stopPeriodicSync();

        int longSyncFrequency = getResources().getInteger(R.integer.sync_interval);
        // A configured interval of zero or below falls back to BundleConstants.FIFTEEN_MINUTES.
        // The short interval equals the long one when the long one is at most FIFTEEN_MINUTES, and
        // half of it otherwise. For example, a long interval of twice FIFTEEN_MINUTES gives a
        // short one of exactly FIFTEEN_MINUTES. Integer division rounds down, so 45 becomes 22
        // when 45 exceeds FIFTEEN_MINUTES.
        longSyncFrequency = longSyncFrequency <= 0 ? BundleConstants.FIFTEEN_MINUTES : longSyncFrequency;
        int shortSyncFrequency = longSyncFrequency <= BundleConstants.FIFTEEN_MINUTES ?
                longSyncFrequency :
                longSyncFrequency / 2;

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Both alarms first fire one short interval, counted in minutes, from now and then repeat
        // inexactly on their own intervals. RTC alarms do not wake a sleeping device.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, shortSyncFrequency);

        Intent intentLong = new Intent(context, AlarmReceiver.class);
        intentLong.putExtra("alarm_interval_type", "alarm_interval_long");
        // Request codes 0 and 1 keep the two PendingIntents distinct. Intents that differ only in
        // extras count as equal, so with the same code the second getBroadcast would return the
        // first PendingIntent.
        alarmIntentLong = PendingIntent.getBroadcast(context, 0, intentLong, 0);
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                calendar.getTimeInMillis(),
                TimeUnit.MINUTES.toMillis(longSyncFrequency),
                alarmIntentLong);

        Intent intentShort = new Intent(context, AlarmReceiver.class);
        intentShort.putExtra("alarm_interval_type", "alarm_interval_short");
        alarmIntentShort = PendingIntent.getBroadcast(context, 1, intentShort, 0);
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                calendar.getTimeInMillis(),
                TimeUnit.MINUTES.toMillis(shortSyncFrequency),
                alarmIntentShort);
    }

    /**
     * Stop periodic sync jobs
     */
    private void stopPeriodicSync() {
        // Cancels only when all three fields are set, then clears them so a second call does
        // nothing. On a fresh instance, the first call from schedulePeriodicSync finds them null
        // and cancels nothing.
        if (alarmManager != null && alarmIntentLong != null && alarmIntentShort != null) {
            alarmManager.cancel(alarmIntentLong);
            alarmManager.cancel(alarmIntentShort);
            alarmManager = null;
            alarmIntentLong = null;
            alarmIntentShort = null;
            Log.w("ALARM", "Cancelled!");
        }
    }

    @Override
    protected void onDestroy() {
        // Both alarms are cancelled when the activity is destroyed.
        stopPeriodicSync();
        super.onDestroy();
    }

    /**
     * Shows the default interface for a new event.
     */
    public void startDefaultFragmentForEvent(Integer eventId) {
        // Convenience form that animates and allows the loading or splash interstitial.
        startDefaultFragmentForEvent(eventId, true, true);
    }

    /**
     * Shows the default interface for a new event.
     */
    public void startDefaultFragmentForEvent(Integer eventId,
                                             boolean shouldAnimate,
                                             boolean shouldDisplayLoadingIfNeeded) {

        // Chooses the first screen for an event and gates a private first screen behind sign-in or
        // registration prompts. In every branch it starts a sync one drawer delay later.
        ConferencesDataHelper conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        ConferencePreferencesDataHelper conferencePreferencesDataHelper =
                ConferencePreferencesDataHelper.getInstance(context);

        final int conferenceTimeStamp =
                resourceSyncTimeDataHelper.getSyncedAtTime(eventId, ResourceType.CONFERENCE);

        boolean isConferenceViewed = conferencePreferencesDataHelper.getIsViewed(eventId);

        // signedInUser is null whenever the app is not signed in, and the branches below treat
        // that as the unsigned case.
        final SignedInUser signedInUser = app.isSignedIn() ? app.getSignedInUser() : null;

        // The event switch comes before the drawer refresh and GCM registration so both see the
        // new event.
        app.setCurrentEventId(eventId);
        app.clearUIPreferences();

        navigationDrawerFragment.refresh();

        if (Utils.checkPlayServices(this)) {
            // Start IntentService to register this application with GCM.
            Intent gcmRegistrationIntent = new Intent(this, GCMRegistrationIntentService.class);
            gcmRegistrationIntent.putExtra("conference_id", eventId);
            startService(gcmRegistrationIntent);
        }

        // The public fallback may be null. The preferred initial item becomes FEED when the event
        // defines none.
        final NavMenuItem initialPublicNavMenuItem =
                conferencesDataHelper.getInitialPublicMenuItem(eventId);

        NavMenuItem navMenuItem = conferencesDataHelper.getInitialMenuItem(eventId);
        if (navMenuItem == null) {
            navMenuItem = new NavMenuItem(NavMenuItemType.FEED);
        }
        final NavMenuItemType navMenuItemType = navMenuItem.getType();

        // Both dialog listeners work the same way. Signing in retries authCheck for this event
        // with the preferred item queued on the observer. Continuing shows the public fallback, or
        // FEED when there is none, with the interstitial allowed; FEED always animates, while the
        // fallback follows shouldAnimate.
        final UnsignedAlertDialogListener unsignedAlertDialogListener = new UnsignedAlertDialogListener() {
            public void onSignInClick() {
                observer.itemType = navMenuItemType;
                MatchApplication.getInstance().authCheck(context, observer, eventId);
            }

            public void onContinueClick() {
                if (initialPublicNavMenuItem != null) {
                    displayView(initialPublicNavMenuItem.getType(), shouldAnimate, true);
                } else {
                    displayView(NavMenuItemType.FEED, true, true);
                }
            }
        };

        final RegistrationAlertDialogListener registrationAlertDialogListener = new RegistrationAlertDialogListener() {

            public void onSignInAsAnotherUserClick() {
                observer.itemType = navMenuItemType;
                MatchApplication.getInstance().authCheck(context, observer, eventId);
            }

            public void onContinueClick() {
                if (initialPublicNavMenuItem != null) {
                    displayView(initialPublicNavMenuItem.getType(), shouldAnimate, true);
                } else {
                    displayView(NavMenuItemType.FEED, true, true);
                }
            }

            public void onCancelClick() {
                // do nothing
            }
        };

        // handle all use cases
        if (app.getAppType() == AppType.FREEMIUM
                || (app.getAppType() == AppType.BRANDED
                && favoritesDataHelper.getCount() > 1)) {

            // Multi-event mode. Example: a private initial item, an unsigned user, a public
            // fallback of SESSIONS and a conference not yet viewed raise the unsigned prompt; once
            // the conference has been viewed, SESSIONS opens directly. A signed-in user not
            // registered to the event gets the registration prompt instead, and FEED takes the
            // fallback's place when the event has no public item.
            if (navMenuItem.getIsPublic()) {
                displayView(navMenuItem.getType(), shouldAnimate, shouldDisplayLoadingIfNeeded);
            } else if (!navMenuItem.getIsPublic()
                    && (signedInUser != null && signedInUser.isRegisteredToEvent(eventId))) {
                displayView(navMenuItem.getType(), shouldAnimate, shouldDisplayLoadingIfNeeded);
            } else if (!navMenuItem.getIsPublic() && initialPublicNavMenuItem != null) {
                if (signedInUser == null) {
                    if (isConferenceViewed) {
                        displayView(initialPublicNavMenuItem.getType(), shouldAnimate, shouldDisplayLoadingIfNeeded);
                    } else {
                        app.unsignedCheck(context, unsignedAlertDialogListener);
                    }
                } else if (signedInUser != null && !signedInUser.isRegisteredToEvent(eventId)) {
                    if (isConferenceViewed) {
                        displayView(initialPublicNavMenuItem.getType(), shouldAnimate, shouldDisplayLoadingIfNeeded);
                    } else {
                        app.registrationCheck(context, RegistrationAlertType.ACCESS_CONFERENCE,
                                registrationAlertDialogListener);
                    }
                }
            } else if (!navMenuItem.getIsPublic() && initialPublicNavMenuItem == null) {
                if (signedInUser == null) {
                    if (isConferenceViewed) {
                        displayView(NavMenuItemType.FEED, shouldAnimate, shouldDisplayLoadingIfNeeded);
                    } else {
                        app.unsignedCheck(context, unsignedAlertDialogListener);
                    }
                } else if (signedInUser != null && !signedInUser.isRegisteredToEvent(eventId)) {
                    if (isConferenceViewed) {
                        displayView(NavMenuItemType.FEED, shouldAnimate, shouldDisplayLoadingIfNeeded);
                    } else {
                        app.registrationCheck(context, RegistrationAlertType.ACCESS_CONFERENCE,
                                registrationAlertDialogListener);
                    }
                }
            } else {
                // launch the login screen
                observer.itemType = navMenuItem.getType();
                app.authCheck(context, observer, eventId);
            }

        } else {

            // Single-conference branded mode. Without access to a private first screen,
            // LoginFragment is committed at once as the visible content and authCheck starts;
            // AuthObserver then opens the queued item.
            if (navMenuItem.getIsPublic()) {
                displayView(navMenuItem.getType(), shouldAnimate, shouldDisplayLoadingIfNeeded);
            } else if (!navMenuItem.getIsPublic()
                    && (signedInUser != null && signedInUser.isRegisteredToEvent(eventId))) {
                displayView(navMenuItem.getType(), shouldAnimate, shouldDisplayLoadingIfNeeded);
            } else {
                // launch the login screen
                fragment = LoginFragment.newInstance();
                fragmentName = "LoginFragment";
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_container, fragment, "LoginFragment");
                fragmentTransaction.commit();
                observer.itemType = navMenuItem.getType();
                app.authCheck(context, observer, eventId);
            }
        }

        final Handler handler = new Handler();
        // The sync runs after the drawer delay on the thread that created the Handler, here the
        // main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Start SyncTask
                SyncTask syncTask = SyncTask.getInstance();
                syncTask.sync();
            }
        }, DRAWERCLOSE_TO_ACTIVITY_LAUNCH_DELAY);
    }

    /**
     * Set current fragment to be the HomeFragment
     */
    public void setHomeAsRootFragment() {
        // Clears the whole back stack before showing HOME, so HOME becomes the root with nothing
        // left to pop.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        displayView(NavMenuItemType.HOME, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void displayView(final NavMenuItemType itemType) {
        // Delegates to the two-argument form with animation, so the current-event check and
        // interstitial of the three-argument form do not apply.
        displayView(itemType, true);
    }

    public void displayView(final NavMenuItemType itemType, final boolean shouldAnimate, boolean canShowInterstitial) {

        // Nothing is shown without a current event, or when that event's conference is missing or
        // has id 0.
        if (app.getCurrentEventId() == null ||
                app.getCurrentEventId() == 0) {
            return;
        }

        // Show interstitial image for conference
        final Conference conference = conferencesDataHelper.getConference(app.getCurrentEventId());

        // Return early if this is an invalid item
        if (conference == null
                || conference.getId() == 0) {
            return;
        }

        // Without the interstitial, the screen is shown at once. Otherwise, branded conferences
        // with a splash URL get a splash dialog and the screen is shown beneath it. Other
        // conferences are shown directly when already synced and viewed, and behind a loading
        // dialog when not.
        if (!canShowInterstitial) {
            displayView(itemType, shouldAnimate);
        } else {
            int conferenceSyncedAtTime = resourceSyncTimeDataHelper.getSyncedAtTime(
                    conference.getId(), ResourceType.CONFERENCE);
            final ConferencePreferencesDataHelper conferencePreferencesDataHelper =
                    ConferencePreferencesDataHelper.getInstance(context);
            boolean isConferenceViewed = conferencePreferencesDataHelper.getIsViewed(conference.getId());

            // The splash delay is short only when the conference has synced at least once and was
            // viewed before; a first visit gets the long delay.
            if (app.getAppType().equals(AppType.BRANDED) && conference.getSplashUrl() != null) {
                SplashImageDialogFragment splashImageDialogFragment =
                        SplashImageDialogFragment.newInstance(
                                conference,
                                (conferenceSyncedAtTime > 0
                                        && isConferenceViewed) ?
                                        getResources().getInteger(R.integer.conference_splash_screen_short_delay) :
                                        getResources().getInteger(R.integer.conference_splash_screen_long_delay),
                                null);
                splashImageDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                splashImageDialogFragment.show(getSupportFragmentManager(), "SplashImageDialogFragment");
                // Marked viewed on first show, so the next visit uses the short splash delay once
                // the conference has also synced.
                conferencePreferencesDataHelper.markAsViewed(conference.getId());
                displayView(itemType, shouldAnimate);
            } else {

                if (conferenceSyncedAtTime != 0 && isConferenceViewed) {
                    displayView(itemType, shouldAnimate);
                } else {
                    final IndefiniteLoadingDialogFragment loadingDialogFragment =
                            new IndefiniteLoadingDialogFragment();
                    // Not cancelable, so it stays up for the full conference_loading_dialog_delay
                    // in milliseconds. dismissAllowingStateLoss avoids an exception if the state
                    // was saved during the wait.
                    loadingDialogFragment.setCancelable(false);
                    loadingDialogFragment.show(
                            getSupportFragmentManager(), "IndefiniteLoadingDialogFragment");

                    conferencePreferencesDataHelper.markAsViewed(conference.getId());

                    Handler displayViewHandler = new Handler();
                    displayViewHandler.postDelayed(new Runnable() {
                        public void run() {

                            loadingDialogFragment.dismissAllowingStateLoss();

                            displayView(itemType, shouldAnimate);

                        }
                    }, getResources().getInteger(R.integer.conference_loading_dialog_delay));
                }
            }
        }
    }

    /**
     * Builds the fragment for itemType, updates the drawer selection and commits the fragment
     * without a back stack entry. fragment is a field, so cases that only show a dialog, open a
     * browser or sign out without a new screen leave the last fragment in it, and that fragment is
     * what gets committed at the end.
     */
    public void displayView(final NavMenuItemType itemType, boolean shouldAnimate) {

        Log.d(TAG, "displayView: " + itemType.name() + " | shouldAnimate " + shouldAnimate);

        final FragmentActivity activity = ((FragmentActivity) context);

        // Recorded before the switch, so it is set even for types that return early.
        navMenuItemType = itemType;

        switch (itemType) {
            case HOME:
                // Example: a branded build with no favorites for the signed-in user gets
                // ConferencesEmptyFragment. A signed-in user, or any favorites, gets the
                // conference list tagged EventsFragment. An unsigned user with nothing favorited
                // gets the landing screen. handleBack relies on the EventsFragment and
                // FreemiumLandingFragment tags.
                List<Integer> favoritedConferenceIds =
                        favoritesDataHelper.getConferenceIds(app.getSignedInUserId());

                if (app.getAppType().equals(AppType.BRANDED)
                        && (favoritedConferenceIds == null
                        || favoritedConferenceIds.size() == 0)) {
                    fragment = ConferencesEmptyFragment.getInstance();
                    fragmentName = "ConferencesEmptyFragment";
                } else if (app.isSignedIn()
                        || (favoritedConferenceIds != null
                        && favoritedConferenceIds.size() > 0)) {
                    fragment = ConferencesFragment.getInstance();
                    fragmentName = "EventsFragment";
                } else {
                    fragment = FreemiumLandingFragment.newInstance();
                    fragmentName = "FreemiumLandingFragment";
                }
                break;

            case USER_PROFILE:
                // Shown as a full-screen dialog rather than content; app.getSignedInUser() must
                // not be null here.
                SignedInUser user = app.getSignedInUser();
                userProfileDialogFragment =
                        EditUserProfileDialogFragment.newInstance(
                                user.getId(), app.getCurrentEventId());
                userProfileDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                userProfileDialogFragment.show(getSupportFragmentManager(), "profile dialog");
                break;

            case BUSINESS_CARD_EXCHANGE:
                // A missing stored card is replaced by an empty one so the viewed check below can
                // run.
                BusinessCard myBusinessCard = businessCardsDataHelper.getStoredBusinessCardForSignedInUser();

                if (myBusinessCard == null) {
                    myBusinessCard = new BusinessCard();
                }

                // If we've never scanned a Business Card before (business card never viewed)
                // prompt the user to set its contact details first.
                if (myBusinessCard.getViewedAt() == null && !demoHelper.isDemoModeActive()) {
                    final EditContactFragment editContactFragment = EditContactFragment.getInstance(myBusinessCard);
                    editContactFragment.setStyle(
                            DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                    editContactFragment.setListener(new EditContactFragment.Listener() {
                        @Override
                        public void onSave(BusinessCard card) {
                            editContactFragment.setListener(null);
                            displayView(NavMenuItemType.BUSINESS_CARD_EXCHANGE, true);
                        }

                        public void onClose() {
                            refreshNavListSelection();
                        }
                    });
                    editContactFragment.show(getSupportFragmentManager(), "EditContactDialogFragment");
                } else {
                    // The exchange screen needs the signed-in user's registration for the current
                    // event. Without it the method returns before the drawer update and the
                    // commit.
                    Integer signedInUserRegistrationId = null;
                    Registration signedInUserRegistration = null;

                    if (app.getSignedInUser() != null) {
                        signedInUserRegistration =
                                signedInUserRegistrationsDataHelper.getRegistration(app.getCurrentEventId());
                    }

                    if (signedInUserRegistration != null) {
                        signedInUserRegistrationId = signedInUserRegistration.getId();
                    }

                    if (signedInUserRegistrationId != null) {
                        fragment = BusinessCardExchangeFragment.newInstance(
                                app.getCurrentEventId(),
                                signedInUserRegistrationId);
                        fragmentName = "BusinessCardExchangeFragment";
                    } else {
                        // User should be registered here!
                        Log.w(TAG, "Not registered to this event. Handle sceanrio");

                        return;
                    }

                }
                break;
            case ACTIVITIES:
                fragment = ConferenceActivityListViewpagerFragment.newInstance(0);
                fragmentName = "ConferenceActivityListViewpagerFragment";
                break;

            case MESSAGES:
                fragment = MessageThreadsListFragment.newInstance();
                fragmentName = "MessageListFragment";
                break;

            case FEED:
                fragment = FeedFragment.newInstance();
                fragmentName = "FeedFragment";
                break;

            case SESSIONS:
                fragment = ConferenceSessionViewpagerFragment.newInstance(0);
                fragmentName = "ConferenceSessionViewpagerFragment";
                break;

            case PEOPLE:
                fragment = PeopleFragment.newInstance();
                fragmentName = "PeopleFragment";
                break;

            case COMPANIES:
                fragment = CompanyFragment.newInstance(getApplicationContext());

                fragmentName = "CompanyFragment";
                break;

            case SPONSORS:
                fragment = SponsorsFragment.newInstance(getApplicationContext());

                fragmentName = "SponsorFragment";
                break;

            case MAPS:
                // Maps are read for the current event when the fragment is built.
                fragment = MapFragment.newInstance(MapsDataHelper.getInstance(context).getMaps(
                        app.getCurrentEventId()));
                fragmentName = "MapFragment";
                break;

            case INFO:
                fragment = InfoFragment.newInstance(context);
                fragmentName = "InfoFragment";
                break;

            case REGISTER:

                // Opens the conference's registration URL in a browser only for a positive event
                // id, an existing conference and a URL that URLUtil accepts; fragment is not
                // assigned.
                Integer conferenceId = app.getCurrentEventId();
                if (conferenceId > 0) {
                    Conference conference =
                            ConferencesDataHelper.getInstance(context).getConference(conferenceId);
                    if (conference != null
                            && conference.registrationUrl != null
                            && URLUtil.isValidUrl(conference.registrationUrl)) {
                        Intent browserIntent =
                                new Intent(Intent.ACTION_VIEW, Uri.parse(conference.registrationUrl));
                        startActivity(browserIntent);
                    }
                }
                break;

            case DEMO:
                // Shown as a full-screen dialog, not as content.
                final DemoIntroFragment demoIntroFragment = DemoIntroFragment.getInstance();
                demoIntroFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                demoIntroFragment.show(getSupportFragmentManager(), "DemoIntroDialogFragment");
                break;

            case SIGN_OUT:

                // After signing out, multi-event builds return to HOME. Otherwise the event's
                // initial item is shown unsigned, without the interstitial, when it is public;
                // when it is private, LoginFragment is set for the commit below and authCheck
                // queues the initial item on the observer.
                app.signOut();
                app.showSignOutMessage(getApplicationContext());

                navigationDrawerFragment.refresh();

                // handle all use cases (sign out)
                if (app.getAppType() == AppType.FREEMIUM
                        || (app.getAppType() == AppType.BRANDED
                        && favoritesDataHelper.getCount() > 1)) {

                    // favorites_count > 1 (branded) or freemium scenario
                    displayView(NavMenuItemType.HOME);
                } else {

                    // favorites_count <= 1
                    NavMenuItem navMenuItem = conferencesDataHelper.getInitialMenuItem(app.getCurrentEventId());
                    if (navMenuItem == null) {
                        navMenuItem = new NavMenuItem(NavMenuItemType.FEED);
                    }
                    // Is it a public resource
                    if (navMenuItem.getIsPublic()) {
                        // show public resource and stay unsigned
                        displayView(navMenuItem.getType(), true, false);
                    } else {
                        // launch the login screen
                        fragment = LoginFragment.newInstance();
                        fragmentName = "LoginFragment";
                        observer.itemType = navMenuItem.getType();
                        app.authCheck(context, observer, app.getCurrentEventId());
                    }
                }
                break;

            default:
                fragment = ConferenceSessionViewpagerFragment.newInstance(0);
                fragmentName = "ConferenceSessionViewpagerFragment";
                break;
        }

        // update drawer layout
        if (itemType != NavMenuItemType.SIGN_IN
                && itemType != NavMenuItemType.SIGN_OUT
                && itemType != NavMenuItemType.DEMO
                && itemType != NavMenuItemType.USER_PROFILE) {
            // Content screens are highlighted directly. Sign-in, sign-out, demo and profile open
            // no content screen, so the highlight is restored from the fragment actually showing.
            navigationDrawerFragment.setSelection(itemType);
        } else {
            refreshNavListSelection();
        }

        // commitAllowingStateLoss lets the swap run even after the state was saved, as can happen
        // from a delayed Handler callback; the replaced fragment is not put on the back stack.
        if (fragment != null) {
            if (shouldAnimate) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
                fragmentTransaction.replace(R.id.content_container, fragment, fragmentName);
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_container, fragment, fragmentName)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Maps the tag of the fragment in R.id.content_container back to its drawer item through
     * NavigationDataHelper. No fragment, no tag or an unknown tag leaves the selection unchanged.
     * Package-private so NavInteractionHandler can call it.
     */
    final void refreshNavListSelection() {
        Fragment currentFragment = getCurrentFragment();
        String fragmentTag = null;
        NavMenuItemType navMenuItemType = null;
        if (currentFragment != null) {
            fragmentTag = currentFragment.getTag();
        }
        if (fragmentTag != null) {
            navMenuItemType = navigationDataHelper.getNavMenuItemType(fragmentTag);
        }

        if (navMenuItemType != null) {
            navigationDrawerFragment.setSelection(navMenuItemType);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The stored title is reused for the offline notice in onFragmentInteraction.
        this.title = title;
        getSupportActionBar().setTitle(this.title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Keeps the drawer toggle icon in step with the drawer's open state after a restore.
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.syncState();
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first event of a press acts; key repeats are ignored. BusinessCardsFragment
        // runs its own animated back after the toolbar click listener is set up again, and every
        // other screen goes through handleBack. super.onKeyDown still runs, and the back action it
        // starts ends in the logging-only onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // if BackstackEntryCount > 0,
            // replace current Fragment with the previous one
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment != null
                    && currentFragment instanceof BusinessCardsFragment) {

                setupToolbarNavigation();
                ((BusinessCardsFragment) currentFragment).handleBackActionWithAnimation();
            } else {
                handleBack();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void handleBack() {
        Fragment currentFragment = getCurrentFragment();

        // Example: with one back stack entry, that entry is popped at once. With none, in
        // multi-event mode outside demo, any root other than the event list or the landing screen
        // is replaced by HOME; otherwise the drawer is asked to open unless the landing screen is
        // showing.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            // Handle backstack scenarios

            // if FreemiumLandingFragment --> do nothing
            // if branded (one favorite at most) or EventsFragment --> open the drawer
            // else show eventsFragment

            if (!demoHelper.isDemoModeActive()
                    && (app.getAppType() == AppType.FREEMIUM
                    || (app.getAppType() == AppType.BRANDED
                    && favoritesDataHelper.getCount() > 1))
                    && currentFragment != null
                    && !"EventsFragment".equals(currentFragment.getTag())
                    && !"FreemiumLandingFragment".equals(currentFragment.getTag())) {
                // show eventsFragment because
                // if weren't on EventsFragment
                displayView(NavMenuItemType.HOME);
            } else {
                // If currentFragment is FreemiumLandingFragment, do not open
                // the NavigationDrawer.
                if (currentFragment != null
                        && !currentFragment.getTag().equals("FreemiumLandingFragment")) {
                    navigationDrawerFragment.openIfNecessary();
                }
            }
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void showKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
        inputManager.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
    }

    public Fragment getCurrentFragment() {
        // The visible content is whatever fragment sits in R.id.content_container; this is null
        // before the first commit.
        return getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    // Getter for the NavigationDrawerFragment
    public NavigationDrawerFragment getNavigationDrawerFragment() {
        return navigationDrawerFragment;
    }

    // implementation of the NavigationDrawerFragment callback
    // onFragmentInteraction
    @Override
    public void onFragmentInteraction(final NavMenuItem navMenuItem) {
        // In Java && binds tighter than ||, so the direct path runs unless demo mode is active and
        // the item is HOME or SIGN_OUT. In that case demo mode is exited first behind a loading
        // dialog, and the selection then continues the same way on success or error.
        ConferencesDataHelper conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        final Integer conferenceId = app.getCurrentEventId();
        final NavMenuItemType navMenuItemType = navMenuItem.getType();

        if (navMenuItemType != NavMenuItemType.HOME
                && navMenuItemType != NavMenuItemType.SIGN_OUT
                || !demoHelper.isDemoModeActive()) {

            // Business card exchange while offline shows a notice first; its only button continues
            // with the selection anyway.
            if (navMenuItem.getType() == NavMenuItemType.BUSINESS_CARD_EXCHANGE
                    && !Utils.isConnectedToNetwork(context)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = this.getLayoutInflater();
                builder.setTitle(title);
                builder.setCancelable(false);
                builder.setView(inflater.inflate(R.layout.no_bluetooth_or_internet, null));
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        (new NavInteractionHandler(BaseActivity.this, navMenuItem, conferenceId)).continueAction();
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();

            } else {

                (new NavInteractionHandler(BaseActivity.this, navMenuItem, conferenceId)).continueAction();

            }
        } else {
            final IndefiniteLoadingDialogFragment loadingDialogFragment =
                    IndefiniteLoadingDialogFragment
                            .newInstance(getString(R.string.demo_event_exit_progress_message));
            loadingDialogFragment.setCancelable(false);
            loadingDialogFragment.show(
                    getSupportFragmentManager(), "IndefiniteLoadingDialogFragment");

            demoHelper.exit(new ITaskListener() {
                public void onFinishedListener(Object result) {
                    (new NavInteractionHandler(BaseActivity.this, navMenuItem, conferenceId)).continueAction();
                    loadingDialogFragment.dismissAllowingStateLoss();
                }

                public void onErrorListener(Object result) {
                    (new NavInteractionHandler(BaseActivity.this, navMenuItem, conferenceId)).continueAction();
                    loadingDialogFragment.dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Any current session is signed out first. authCheck then runs without a conference, and the
     * observer opens itemType on success.
     */
    public void promptLogin(final NavMenuItemType itemType) {
        observer.itemType = itemType;
        if (app.isSignedIn()) {
            app.signOut();
        }
        MatchApplication.getInstance().authCheck(context, observer);
    }

    public void setNavMode(NavMode navMode) {
        // update nav drawer fragment and mode
        ActionBar actionBar = getSupportActionBar();
        View customView = actionBar.getCustomView();
        // The target toolbar is the parent of the action bar's custom view when that parent is a
        // Toolbar, which covers fragments that bring their own toolbar; otherwise the activity
        // toolbar is used.
        Toolbar currentToolbar = mToolbar;

        // Get content view visible toolbar --> is it homepage toolbar or fragment toolbar

        if (customView != null) {
            ViewParent customViewParent = customView.getParent();
            if (customViewParent instanceof Toolbar) {
                currentToolbar = (Toolbar) customViewParent;
            }
        }

        // Each mode sets the navigation icon and the drawer lock together. Only MENU, AUTO with an
        // empty back stack, and unlisted modes unlock the drawer.
        switch (navMode) {
            case NONE:
                currentToolbar.setNavigationIcon(null);
                navigationDrawerFragment.lock();
                break;
            case MENU:
                currentToolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
                navigationDrawerFragment.unlock();
                break;
            case BACK:
                currentToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                navigationDrawerFragment.lock();
                break;
            case AUTO:
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    currentToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
                    navigationDrawerFragment.lock();
                } else {
                    currentToolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
                    navigationDrawerFragment.unlock();
                }
                break;
            case CLOSE:
                currentToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
                navigationDrawerFragment.lock();
                break;
            default:
                currentToolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
                navigationDrawerFragment.unlock();
                break;
        }
    }

    /**
     * The listener hears success only once conferences are fetched. Each of the four error
     * callbacks reports an error, and the other success callbacks only log. If
     * AuthenticationTask.getInstance returns null, nothing runs and the listener is never called.
     */
    public void authenticateWithDeepLink(final DeepLinkParams params, final ITaskListener listener) {
        Log.i(TAG, "authenticateWithDeepLink: " + params.getConferenceId());

        AuthenticationTask authenticationTask =
                AuthenticationTask.getInstance(this);

        AuthenticationListener authenticationListener = new AuthenticationListener() {
            @Override
            public void onSignInSuccess(int user) {
                Log.d(TAG, "AuthenticationListener | onSignInSuccess - " + user);
            }

            @Override
            public void onRegistrationsFetchSuccess(ArrayList registrationIds) {
                Log.d(TAG, "AuthenticationListener | onRegistrationsFetchSuccess: " + registrationIds);
            }

            @Override
            public void onSubscriptionsAvailable(ArrayList conferenceIds) {
                Log.d(TAG, "AuthenticationListener | onSubscriptionsAvailable: " + conferenceIds);
            }

            @Override
            public void onConferencesFetchSuccess() {
                Log.d(TAG, "AuthenticationListener | onConferencesFetchSuccess");
                listener.onFinishedListener(null);
            }

            @Override
            public void onSignInError(String message) {
                Log.d(TAG, "AuthenticationListener | onSignInError: " + message);
                listener.onErrorListener(null);
            }

            @Override
            public void onRegistrationsFetchError(String message) {
                Log.d(TAG, "AuthenticationListener | onRegistrationsFetchError: " + message);
                listener.onErrorListener(null);
            }

            @Override
            public void onSubscriptionsEmpty(String message) {
                Log.d(TAG, "AuthenticationListener | onSubscriptionsEmpty: " + message);
                listener.onErrorListener(null);
            }

            @Override
            public void onConferencesFetchError(String message) {
                Log.d(TAG, "AuthenticationListener | onConferencesFetchError: " + message);
                listener.onErrorListener(null);
            }
        };
        if (authenticationTask != null) {
            authenticationTask.authenticate(params.getAuthToken(), params.getConferenceId(), authenticationListener);
        }
    }

    /**
     * Handle valid DeepLink request
     */
    public void handleDeepLink(final DeepLinkParams params) {

        // HOME is committed first, unanimated and without the interstitial. The linked
        // conference's default screen then starts with animation and loading allowed.
        displayView(NavMenuItemType.HOME, false);
        startDefaultFragmentForEvent(params.getConferenceId());
    }


    /**
     * Find if there are canceled meetings for the current user and event
     */
    public void handleCanceledMeetings(Integer conferenceId) {
        // Returns without a query when the conference id is null or there is no positive signed-in
        // user id. The alert also needs a cursor and a foreground app.
        Integer signedInUserId = app.getSignedInUserId();

        if (conferenceId == null
                || signedInUserId == null
                || signedInUserId <= 0) {
            return;
        }

        Cursor cursor = messageDataHelper.getUnreadCanceledMessages(signedInUserId, conferenceId);
        if (cursor != null && app.getIsRunningInForeground()) {
            app.showCanceledMessagesAlert(this, conferenceId, cursor);
        }
    }

    /**
     * Setup Toolbar navigation icon logic
     */
    public void setupToolbarNavigation() {
        // add click listener to navigation icon
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap pops one back stack entry when there is one, matching the back arrow that
                // setNavMode shows; with an empty stack it opens the drawer. A failed pop is
                // caught and logged.
                Integer backStackCount = getSupportFragmentManager().getBackStackEntryCount();

                if (backStackCount > 0) {
                    // hide fragment and pop back from backstack
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    try {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right_fast,
                                R.anim.slide_out_right_fast);
                        fragmentManager.popBackStackImmediate();
                        fragmentTransaction.commit();
                    } catch (Exception ex) {
                        Log.e(TAG, "ERROR: Unable to pop back");
                    }
                } else {
                    // open navigation drawer
                    navigationDrawerFragment.open();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The finished-resolving broadcast goes out for every activity result, whatever the
        // request code. Only the nearby resolve request is then read: OK starts publish and
        // subscribe, canceled resets the exchange state, and any other result code is shown in a
        // toast.
        Intent finishedIntent = new Intent(BusinessCardExchangeHelper.GOOGLE_NEARBY_FINISHED_RESOLVING_PERMISSIONS_NOTIFICATION);
        context.sendBroadcast(finishedIntent);
        if (BusinessCardExchangeHelper.GOOGLE_NEARBY_REQUEST_RESOLVE_ERROR == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                Intent nearbyStartIntent = new Intent(BusinessCardExchangeHelper.GOOGLE_NEARBY_START_PUB_SUB);
                context.sendBroadcast(nearbyStartIntent);
            } else if (Activity.RESULT_CANCELED == resultCode) {
                Intent nearbyResetIntent = new Intent(BusinessCardExchangeHelper.GOOGLE_NEARBY_RESET_STATE);
                context.sendBroadcast(nearbyResetIntent);
            } else {
                // Failed result notify the user
                Toast.makeText(this, "Failed to resolve error with code " + resultCode, Toast.LENGTH_LONG).show();
            }
        }

    }



    /**
     * Completes navigation after authCheck: callers set itemType just before calling authCheck,
     * and it is read when the observable notifies.
     */
    class AuthObserver implements Observer {

        public NavMenuItemType itemType;

        private ResourceSyncTimeDataHelper resourceSyncTimeDataHelper;

        public AuthObserver() {
            // Reads the activity's context, so the observer must be created after context is
            // assigned in onCreate.
            resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
        }

        @Override
        public void update(Observable observable, Object data) {
            // Only a payload equal to Integer 1, with an itemType queued, opens the screen,
            // through the animated two-argument displayView. Any other payload is ignored and
            // itemType keeps its value.
            if (data != null
                    && data instanceof Integer
                    && data.equals(1)
                    && itemType != null) {

                displayView(itemType, true);
            }
        }
    }
}
