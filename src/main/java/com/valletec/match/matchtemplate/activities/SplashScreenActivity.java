/*
 * Shows a splash image and starts MainActivity only once two flags are both true:
 * hasAppSplashBeenDisplayed, set when the splash delay ends, and canTransitionToNextPhase, set at
 * once for FREEMIUM apps or by a conferences broadcast for BRANDED apps. Whichever of the delayed
 * runnable or a receiver sets its flag second is the one that calls startNextPhase. That method
 * may first load a conference splash image with Picasso and then start MainActivity from its
 * callback. In parallel, the Branch session started in onStart may capture deep-link parameters,
 * which go to MainActivity as an intent extra or straight to a MainActivity that already exists.
 */
package com.valletec.match.matchtemplate.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.DeepLinkParams;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.services.ConferencesService;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This activity is the first activity that is loaded on launch.
 *
 * We show the App's splash in the resource's R.layout.splash_screen_activity_layout.
 *
 */
public class SplashScreenActivity extends FragmentActivity {
    private static final String TAG = "SplashScreenActivity";
    private static final String TAG_EXCEPTION = "SplashScreenActivityException";

    private MatchApplication app;
    private AppType appType;
    private ConferencesDataHelper conferencesDataHelper;
    private FavoritesDataHelper favoritesDataHelper;
    private boolean shouldMaintainFavoritesOrder;

    private Intent mainIntent;

    /**
     * Stays null unless Branch returns both a non-zero conference_id and an auth_token;
     * startMainActivity adds it as an extra only when it is set.
     */
    private DeepLinkParams deepLinkParams = null;

    // Splash display
    private String appSplashDrawableName = "splash_screen";
    /**
     * Set by the delayed runnable posted at the end of onCreate; the receivers and the Branch
     * callback check it so MainActivity is never reached before the splash delay has run.
     */
    private boolean hasAppSplashBeenDisplayed;
    /**
     * Milliseconds for Handler.postDelayed, read from R.integer.splash_screen_delay and halved in
     * the BRANDED single-conference case so the conference splash can use the other half.
     */
    private int delay;
    private ImageView appSplashImageView;
    private ImageView conferenceSplashImageView;
    /**
     * True for FREEMIUM from the start; for BRANDED it is set by the sync receiver, or by the
     * service receiver when fetching fails but conferences are already stored.
     */
    private boolean canTransitionToNextPhase;
    private BroadcastReceiver conferencesSyncReceiver;
    private BroadcastReceiver conferencesServiceReceiver;

    @Override
    public void onStart() {
        super.onStart();

        // Branch init
        Branch branch = Branch.getInstance();

        // The link URI comes from the current intent; because onNewIntent calls setIntent, a
        // relaunch through a new link hands that link's data to Branch here.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    // params are the deep linked params associated with the link that the user clicked -> was re-directed to this app
                    Log.i("BranchConfigTest", "deep link data received");

                    // Starting at 0 means a missing conference_id leaves the id at 0. If getString
                    // throws after getInt has succeeded, authToken stays null, and the check below
                    // skips the link either way.
                    Integer conferenceId = 0;
                    String authToken = null;

                    try {
                        conferenceId = referringParams.getInt("conference_id");
                        authToken = referringParams.getString("auth_token");
                    } catch (JSONException e) {
                        Log.i(TAG, "No conference_id/auth_token from Branch IO link");
                    }

                    if (conferenceId != 0 && authToken != null) {
                        deepLinkParams = new DeepLinkParams(conferenceId, authToken);

                        // If MainActivity is already running, it authenticates now. handleDeepLink
                        // runs only if the splash delay has already passed; otherwise the params
                        // travel as an extra when startMainActivity runs.
                        final MainActivity mainActivity = MainActivity.getInstance();
                        if (mainActivity != null) {
                            mainActivity.authenticateWithDeepLink(deepLinkParams, new ITaskListener() {
                                @Override
                                public void onFinishedListener(Object result) {
                                    if (hasAppSplashBeenDisplayed) {
                                        mainActivity.handleDeepLink(deepLinkParams);
                                    }
                                }

                                @Override
                                public void onErrorListener(Object result) {
                                    // Nothing to do here
                                }
                            });
                        }
                    }
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keep the latest intent so later calls to getIntent() see it
        this.setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen_activity_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get the app-splash image view
        View v = findViewById(android.R.id.content);
        if (v != null) {
            // The splash drawable is looked up by name; if the lookup returns null, the image view
            // keeps whatever background the layout gives it.
            Drawable appSplashDrawable = Utils.getDrawable(appSplashDrawableName, getBaseContext());

            appSplashImageView = (ImageView)v.findViewById(R.id.app_splash_image_view);

            if (appSplashDrawable != null) {
                appSplashImageView.setBackground(appSplashDrawable);
            }

            conferenceSplashImageView = (ImageView)v.findViewById(R.id.conference_splash_image_view);
        }

        app = MatchApplication.getInstance();
        delay = getResources().getInteger(R.integer.splash_screen_delay);
        conferencesDataHelper = ConferencesDataHelper.getInstance(app.getAppContext());
        favoritesDataHelper = FavoritesDataHelper.getInstance(app.getApplicationContext());

        appType = app.getAppType();
        // FREEMIUM apps keep the order of the favourites list when conferences are fetched; the
        // same flag is reused in startNextPhase.
        shouldMaintainFavoritesOrder = appType.equals(AppType.FREEMIUM);

        List<Integer> favoritedConferenceIds = favoritesDataHelper.getConferenceIds();
        List<Conference> conferences = conferencesDataHelper.getConferences(favoritedConferenceIds, shouldMaintainFavoritesOrder);
        // A null list counts as zero conferences, which matters to the service receiver's failure
        // path below.
        long conferencesCount = conferences != null ? conferences.size() : 0;

        String appUUID = getString(R.string.app_uuid);
        // Returning here happens before any receiver is registered or the delayed runnable is
        // posted, so nothing in this class moves on from the splash.
        if (appUUID == null || appUUID.length() == 0) {
            Log.e(TAG_EXCEPTION, "Configuration error. No app_uuid. Check app_configs.");
            return;
        }

        if (appType.equals(AppType.BRANDED)) {
            // In the case of a BRANDED app, if we only have one conference so far and it has a conference splash, ...
            // ... the app splash delay is halved.
            if (conferencesCount == 1) {
                Conference conference = conferences.get(0);
                if (shouldShowConferenceSplash(conference)) {
                    delay = getResources().getInteger(R.integer.splash_screen_delay) / 2;
                }
            }

            // Handles the sync result. It unregisters itself first so it acts only once, makes a
            // lone conference the current event, and then allows the transition even if the id
            // list was empty.
            conferencesSyncReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregister ourselves
                    unregisterReceiver(this);

                    Bundle extras = intent.getExtras();
                    if (extras != null && intent.hasExtra("conference_ids")) {
                        ArrayList<Integer> conferenceIds = extras.getIntegerArrayList("conference_ids");
                        // The error is only logged; execution still falls through and sets
                        // canTransitionToNextPhase.
                        if (conferenceIds == null || conferenceIds.size() == 0) {
                            Log.e(TAG, "No conferenceIds in sync receiver");
                        }

                        // If only one event, make it the current event
                        if (conferenceIds != null && conferenceIds.size() == 1) {
                            app.setCurrentEventId(conferenceIds.get(0));
                        }

                        canTransitionToNextPhase = true;
                        if (hasAppSplashBeenDisplayed) {
                            startNextPhase();
                        }
                    } else {
                        Log.e(TAG_EXCEPTION, "No extras in conferences sync receiver");
                    }
                }
            };

            // Local conferences count, used by the receiver when fetching fails
            final long localConferencesCount = conferencesCount;
            // Handles the service's own result. A result of 1 means the sync goes on and
            // conferencesSyncReceiver will be called. Any other code is a failure, which lets the
            // app proceed only when conferences were already stored when onCreate ran.
            conferencesServiceReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Unregister ourselves
                    unregisterReceiver(this);

                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int resultCode = bundle.getInt("result");
                        if (resultCode == 1) {
                            // Sync service should complete and broadcast its results -> conferencesSyncReceiver's onReceive

                        } else {
                            if (localConferencesCount == 0) {
                                Log.e(TAG_EXCEPTION, "Unable to fetch conferences and no conferences available locally. Cannot proceed");
                            } else {
                                canTransitionToNextPhase = true;
                                if (hasAppSplashBeenDisplayed) {
                                    startNextPhase();
                                }
                            }
                        }
                    }
                }
            };

            // Start conferences sync - 1. Conferences Service
            Utils.unregisterReceiver(conferencesServiceReceiver, this);
            Utils.unregisterReceiver(conferencesSyncReceiver, this);

            // Both receivers are registered before startService so the service's broadcasts cannot
            // arrive before anyone is listening.
            registerReceiver(conferencesServiceReceiver, new IntentFilter("com.valletec.match.services.ConferencesService"));
            registerReceiver(conferencesSyncReceiver, new IntentFilter("com.valletec.match.tasks.ConferencesSync"));

            Intent conferencesIntent = new Intent(this, ConferencesService.class);
            conferencesIntent.putExtra("app_uuid", appUUID);
            conferencesIntent.putExtra("should_handle_unlaunched_conferences", true);
            startService(conferencesIntent);

        } else if (appType.equals(AppType.FREEMIUM)) {
            // No sync needed; proceed once the app splash has been displayed
            canTransitionToNextPhase = true;
        } else {
            Log.e(TAG_EXCEPTION, "Configuration error. Check app_configs. app_type should be 'freemium' (or) 'branded'");
            return;
        }

        // The Handler is created on the UI thread in onCreate, so the runnable runs there. If the
        // sync has not finished when it fires, the receiver that finishes later calls
        // startNextPhase instead.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hasAppSplashBeenDisplayed = true;
                if (canTransitionToNextPhase) {
                    Log.i(getBaseContext().getClass().getName(), "Done displaying app splash page.");
                    startNextPhase();
                }
            }
        }, delay);
    }

    @Override
    protected void onResume() {
        // Reset the intent action
        this.getIntent().setAction(null);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Either receiver may still be registered if the activity is destroyed before its
        // broadcast arrives.
        if (conferencesServiceReceiver != null) {
            Utils.unregisterReceiver(conferencesServiceReceiver, this);
        }
        if (conferencesSyncReceiver != null) {
            Utils.unregisterReceiver(conferencesSyncReceiver, this);
        }
        super.onDestroy();
    }

    /**
     * On success, fades the app splash out over 500 ms to reveal the loaded conference splash,
     * then waits half the configured splash delay before starting MainActivity. A failed load goes
     * straight on.
     */
    private Callback conferenceSplashImageLoadCallback = new Callback() {
        @Override
        public void onSuccess() {
            appSplashImageView.animate().alpha(0f).setDuration(500);
            int delay = getResources().getInteger(R.integer.splash_screen_delay) / 2;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                }
            }, delay);
        }

        @Override
        public void onError() {
            Log.e(TAG_EXCEPTION, "Unable to load splash image for conference");
            startMainActivity();
        }
    };

    /**
     * Conferences are read again because the sync may have changed them since onCreate. A
     * conference splash is considered only for BRANDED apps with exactly one conference.
     */
    private void startNextPhase() {
        List<Integer> favoritedConferenceIds = favoritesDataHelper.getConferenceIds();
        List<Conference> conferences = conferencesDataHelper.getConferences(favoritedConferenceIds, shouldMaintainFavoritesOrder);

        Conference conference = null;
        if (app.getAppType().equals(AppType.BRANDED)) {
            if (conferences != null && conferences.size() == 1) {
                conference = conferences.get(0);
            }
        }

        if (shouldShowConferenceSplash(conference)) {
            // A cached file is tried first, named after the conference id (id 42 gives "42.PNG")
            // in the splash folder under the conferences folder; the splash URL is the fallback.
            File file = Utils.getFile(
                    conference.getId() + ".PNG",
                    getString(R.string.conferences_dir_name) + "/" + getString(R.string.splash_dir_name),
                    getBaseContext()
            );
            if (file != null && file.exists()) {
                Picasso.with(getApplicationContext()).load(file).into(conferenceSplashImageView, conferenceSplashImageLoadCallback);
            } else if (conference.getSplashUrl() != null) {
                Picasso.with(getApplicationContext()).load(conference.getSplashUrl()).into(conferenceSplashImageView, conferenceSplashImageLoadCallback);
            } else {
                Log.e(TAG_EXCEPTION, "No splash image available for SplashScreenActivity");
                startMainActivity();
            }
        } else {
            startMainActivity();
        }
    }

    private void startMainActivity() {
        // Start the main activity
        mainIntent = new Intent(getApplicationContext(), MainActivity.class);

        if (deepLinkParams != null) {
            mainIntent.putExtra("deep_link_params", deepLinkParams);
        }

        startActivity(mainIntent);
        // finish removes the splash from the back stack, so pressing Back in MainActivity does not
        // return here.
        finish();
    }

    private boolean shouldShowConferenceSplash(Conference conference) {
        // False for a null conference (FREEMIUM, or not exactly one conference) or for a
        // conference with no splash URL.
        return conference != null && conference.getSplashUrl() != null;
    }
}
