/*
 * Switches the app between the user's own account and a fixed demo account, keeping what it needs
 * to switch back in the app's shared preferences. enter saves the current user id, session token
 * and event id, signs out, then authenticates with the demo token and demo conference id. exit
 * signs out and restores the saved event id. It then copies the saved credentials to the user_id
 * and _match_session keys, reauthenticates, writes back the user's favorite conference ids, and
 * clears the saved values. A preferences flag records whether demo mode is on, and every error
 * during enter calls exit so the previous account is restored.
 */
package com.valletec.match.matchtemplate.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.AuthenticationListener;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.tasks.AuthenticationTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a singleton helper to wrap up the functionality needed to support the Demo Mode
 * feature.  It handles logging in and out of the demo account.
 */
public class DemoHelper {
    private static final String TAG = "DemoHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    /**
     * These keys hold the pre-demo account apart from the user_id and _match_session keys that
     * exit writes.
     */
    private static final String SAVED_USER_ID = "SAVED_USER_ID";
    private static final String SAVED_SESSION_COOKIE = "SAVED_SESSION_COOKIE";
    private static final String SAVED_CONFERENCE_ID = "SAVED_CONFERENCE_ID";
    private static final String IS_DEMO_MODE_ACTIVE = "IS_DEMO_MODE_ACTIVE";

    private static DemoHelper instance;
    private MatchApplication app;
    private FavoritesDataHelper favoritesDataHelper;
    /**
     * Comes from the first getInstance call; later calls with another context do not replace it.
     */
    private Context context;

    /**
     * The user id is kept as a String; exit turns it back into an int with Integer.parseInt, which
     * throws if the stored value is not numeric.
     */
    public class LoginInfo {
        private String userId, sessionToken;

        public LoginInfo(String userId, String sessionToken) {
            this.userId = userId;
            this.sessionToken = sessionToken;
        }
        public String getUserId() { return userId; }
        public String getSessionToken() { return sessionToken; }
    }

    /*****
     * private constructor
     */
    private DemoHelper(Context context) {
        this.context = context;
        app = MatchApplication.getInstance();
        favoritesDataHelper = FavoritesDataHelper.getInstance(context);
    }

    /*****
     * public singleton accessor function
     */
    public static DemoHelper getInstance(Context context) {
        // Created lazily on first use; the context passed then is the one kept for the helper's
        // lifetime.
        if (instance == null) {
            instance = new DemoHelper(context);
        }

        return instance;
    }


    /*****
     * saveCurrentLogin
     *
     * saves the current user information
     */
    private void saveCurrentLogin() {
        SignedInUser signedInUser = app.getSignedInUser();
        // With no signed-in user nothing is written, so restoreSavedLogin returns null unless
        // values from an earlier save remain.
        if (signedInUser != null) {
            SharedPreferences.Editor prefsEditor = app.getSharedPreferences().edit();
            prefsEditor.putString(SAVED_USER_ID, String.valueOf(signedInUser.getId()));
            prefsEditor.putString(SAVED_SESSION_COOKIE, signedInUser.getSessionToken());
            // commit writes synchronously, so the values are stored before enter goes on to sign
            // out.
            prefsEditor.commit();
        }
    }

    /******
     * restoreSavedLogin
     *
     * retrieve the saved user information, or null if none is saved
     */
    public LoginInfo restoreSavedLogin() {
        SharedPreferences sharedPreferences = app.getSharedPreferences();
        LoginInfo loginInfo = new LoginInfo(
                sharedPreferences.getString(SAVED_USER_ID, null),
                sharedPreferences.getString(SAVED_SESSION_COOKIE, null));
        // Both values are required; if either is missing the result is null, which exit treats as
        // no previous user.
        if (loginInfo.getUserId() == null || loginInfo.getSessionToken() == null) {
            loginInfo = null;
        }
        return loginInfo;
    }

    private void clearSavedLogin() {
        SharedPreferences.Editor prefsEditor = app.getSharedPreferences().edit();
        prefsEditor.remove(SAVED_USER_ID);
        prefsEditor.remove(SAVED_SESSION_COOKIE);
        prefsEditor.commit();
    }

    /*****
     * saveConferenceId
     *
     * saves the current conference ID
     */
    private void saveConferenceId(Integer conferenceId) {
        // Null and 0 are never stored; since restoreSavedConferenceId defaults to 0, "nothing
        // saved" and "no event" read the same.
        if (conferenceId != null && conferenceId != 0) {
            SharedPreferences.Editor prefsEditor = app.getSharedPreferences().edit();
            prefsEditor.putInt(SAVED_CONFERENCE_ID, conferenceId);
            prefsEditor.commit();
        }
    }

    /******
     * restoreSavedConferenceId
     *
     * retrieve the saved conference ID
     */
    private Integer restoreSavedConferenceId() {
        // Returns 0 when nothing was saved, and exit passes that 0 to setCurrentEventId.
        return app.getSharedPreferences().getInt(SAVED_CONFERENCE_ID, 0);
    }

    private void clearSavedConferenceId() {
        SharedPreferences.Editor prefsEditor = app.getSharedPreferences().edit();
        prefsEditor.remove(SAVED_CONFERENCE_ID);
        prefsEditor.commit();
    }

    /******
     * enter
     * logs out of the exiting user account and into the demo user account
     */
    public void enter(final ITaskListener listener) {
        // save the current login and the conference ID the user was last viewing so they can be restored later
        saveCurrentLogin();
        saveConferenceId(app.getCurrentEventId());
        // saveCurrentLogin reads app.getSignedInUser(), so it must run before this sign-out.
        app.signOut();

        AuthenticationTask authenticationTask = AuthenticationTask.getInstance(context);
        // Signs in with the demo token and demo conference id from resources; the listener is told
        // about each stage of sign-in and fetching.
        authenticationTask.authenticate(
                context.getString(R.string.demo_account_auth_token),
                context.getResources().getInteger(R.integer.demo_conference_id),
                new AuthenticationListener() {
                    @Override
                    public void onSignInSuccess(int userId) { }

                    @Override
                    public void onRegistrationsFetchSuccess(ArrayList registeredConferenceIds) {
                        // The demo flag is set only once registrations have been fetched, so a
                        // failed sign-in leaves it false.
                        setIsDemoModeActive(true);
                    }

                    @Override
                    public void onSubscriptionsAvailable(ArrayList conferenceIds) { }

                    @Override
                    public void onConferencesFetchSuccess() {
                        // The caller hears of success only after conferences have been fetched,
                        // the last stage reported.
                        if (listener != null) {
                            listener.onFinishedListener(null);
                        }
                    }

                    @Override
                    public void onSignInError(String errorMessage) {
                        // Each error path first calls exit(null) to sign out of the demo account,
                        // clear the flag and restore the saved user, then passes the message on.
                        exit(null);
                        if (listener != null) {
                            listener.onErrorListener(errorMessage);
                        }
                    }

                    @Override
                    public void onRegistrationsFetchError(String errorMessage) {
                        exit(null);
                        if (listener != null) {
                            listener.onErrorListener(errorMessage);
                        }
                    }

                    @Override
                    public void onSubscriptionsEmpty(String errorMessage) {
                        exit(null);
                        if (listener != null) {
                            listener.onErrorListener(errorMessage);
                        }
                    }

                    @Override
                    public void onConferencesFetchError(String errorMessage) {
                        exit(null);
                        if (listener != null) {
                            listener.onErrorListener(errorMessage);
                        }
                    }
                });
    }

    /*****
     * exit
     * logs out of the demo user account and returns in the previous user account
     */
    public void exit(final ITaskListener listener)
    {
        app.signOut();
        // Read here, before clearSavedLogin and clearSavedConferenceId remove them at the end of
        // the method.
        final LoginInfo loginInfo = restoreSavedLogin();
        Integer savedConferenceId = restoreSavedConferenceId();
        setIsDemoModeActive(false);
        // With no saved id this sets the current event to 0.
        app.setCurrentEventId(savedConferenceId);

        // check to see if the user was signed in
        if (loginInfo != null) {
            // store the user information in the saved preferences so we can silently log in with it
            SharedPreferences.Editor prefsEditor = app.getSharedPreferences().edit();
            prefsEditor.putString("user_id", loginInfo.getUserId());
            prefsEditor.putString("_match_session", loginInfo.getSessionToken());
            prefsEditor.commit();

            final List<Integer> savedUserFavorites;
            // The favorites are read before reauthenticating and reversed in place;
            // onConferencesFetchSuccess writes them back under the same user id.
            savedUserFavorites = favoritesDataHelper.getConferenceIds(Integer.parseInt(loginInfo.getUserId()));
            if (savedUserFavorites != null) {
                Collections.reverse(savedUserFavorites);
            }

            // re-authenticate the original user now
            AuthenticationTask authenticationTask = AuthenticationTask.getInstance(context);
            authenticationTask.reauthenticateWithExistingToken(new AuthenticationListener() {
                @Override
                public void onSignInSuccess(int userId) { }

                @Override
                public void onRegistrationsFetchSuccess(ArrayList registeredConferenceIds) { }

                @Override
                public void onSubscriptionsAvailable(ArrayList conferenceIds) { }

                @Override
                public void onConferencesFetchSuccess() {
                    favoritesDataHelper.insert(Integer.parseInt(loginInfo.getUserId()), savedUserFavorites, 5);
                    if (listener != null) {
                        listener.onFinishedListener(null);
                    }
                }

                @Override
                public void onSignInError(String errorMessage) { }

                @Override
                public void onRegistrationsFetchError(String errorMessage) {
                    if (listener != null) {
                        // Error callbacks from reauthentication pass null to the listener rather
                        // than the error message.
                        listener.onErrorListener(null);
                    }
                }

                @Override
                public void onSubscriptionsEmpty(String errorMessage) {
                    if (listener != null) {
                        listener.onErrorListener(null);
                    }
                }

                @Override
                public void onConferencesFetchError(String errorMessage) {
                    if (listener != null) {
                        listener.onErrorListener(null);
                    }
                }
            });

        } else {
            if (listener != null) {
                listener.onFinishedListener(null);
            }
        }

        // Runs right after reauthentication has been started; its callbacks use the captured
        // loginInfo and favorites list, not these saved keys.
        clearSavedLogin();
        clearSavedConferenceId();

        // modify the navigation drawer to indicate we're no longer in demo mode
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.getNavigationDrawerFragment().refresh();
        } else {
            Log.e(TAG_EXCEPTION, "Unable to refresh Navigation Drawer, MainActivity is null");
        }
    }

    private void setIsDemoModeActive(boolean active) {
        SharedPreferences.Editor prefsEditor = app.getSharedPreferences().edit();
        prefsEditor.putBoolean(IS_DEMO_MODE_ACTIVE, active);
        prefsEditor.commit();
    }

    public boolean isDemoModeActive() {
        // Defaults to false when the flag has never been written.
        return app.getSharedPreferences().getBoolean(IS_DEMO_MODE_ACTIVE, false);
    }
}
