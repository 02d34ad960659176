package com.valletec.match.matchtemplate.common;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.BaseActivity;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionParticipationsDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionPollsDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionSpeakerPollsDataHelper;
import com.valletec.match.matchtemplate.data.MessageDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.data.SignedInUserRegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.UserProfileDataHelper;
import com.valletec.match.matchtemplate.fragments.CanceledMessageDialogFragment;
import com.valletec.match.matchtemplate.fragments.SigninDialogFragment;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

/**
 * The application: app-wide state (app type, current event, signed-in user, session cookie),
 * the shared request queue and the sign-in and access prompts.
 */
public class MatchApplication extends Application {

    private static final String PREFERENCES_NAME = "match_preferences";

    /**
     * Colours of the session tracks, by the track's alphabetical position.
     */
    private static final String[] TRACK_COLORS = {
            "#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA",
            "#00897B", "#6D4C41", "#D81B60", "#3949AB", "#C0CA33"
    };

    private static MatchApplication instance;

    private RequestQueue requestQueue;
    private boolean isRunningInForeground;
    private Gson gson = new Gson();

    public static MatchApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Branch.getInstance() is used by the splash screen once this auto instance exists.
        Branch.getAutoInstance(this);
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * The app's own preferences: signed-in user, session cookie, current event and UI state.
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * BRANDED or FREEMIUM, from the app_type configuration string ("branded" or "freemium").
     */
    public AppType getAppType() {
        return AppType.valueOf(getString(R.string.app_type).toUpperCase(Locale.US));
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public void initializeFabric() {
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.twitter_key), getString(R.string.twitter_secret));
        Fabric.with(this, new TwitterCore(authConfig));
    }

    /**
     * 0 when no event has been chosen yet.
     */
    public Integer getCurrentEventId() {
        return getSharedPreferences().getInt(BundleConstants.CURRENT_EVENT_ID, 0);
    }

    public void setCurrentEventId(Integer eventId) {
        getSharedPreferences().edit().putInt(BundleConstants.CURRENT_EVENT_ID, eventId).commit();
    }

    /**
     * Forgets the list filters, which belong to the event they were chosen in.
     */
    public void clearUIPreferences() {
        getSharedPreferences().edit()
                .remove(BundleConstants.SESSION_FILTER)
                .remove(BundleConstants.PEOPLE_FILTER)
                .remove(BundleConstants.COMPANY_FILTER)
                .commit();
    }

    public boolean getIsRunningInForeground() {
        return isRunningInForeground;
    }

    public void setIsRunningInForeground(boolean isRunningInForeground) {
        this.isRunningInForeground = isRunningInForeground;
    }

    /**
     * The user id that sign-in stored, or null when no one is signed in.
     */
    public Integer getSignedInUserId() {
        String userId = getSharedPreferences().getString(BundleConstants.USER_ID, null);
        return userId != null ? Integer.valueOf(userId) : null;
    }

    public boolean isSignedIn() {
        return getSignedInUserId() != null;
    }

    /**
     * Built on every call from the stored id, the user's profile row, the registrations of the
     * signed-in user and the session cookie. Null when no one is signed in.
     */
    public SignedInUser getSignedInUser() {
        Integer userId = getSignedInUserId();
        if (userId == null) {
            return null;
        }

        SignedInUser signedInUser = new SignedInUser(userId);
        signedInUser.setProfile(getProfile(userId));
        signedInUser.setRegisteredConferenceIds(
                SignedInUserRegistrationsDataHelper.getInstance(this).getRegisteredConferenceIds());
        signedInUser.setSessionToken(getSessionId());
        return signedInUser;
    }

    /**
     * Decodes the user's user_profiles row, whose columns carry the profile's JSON names, except
     * profile_id for "id".
     */
    private Profile getProfile(int userId) {
        Profile profile = null;
        Cursor cursor = UserProfileDataHelper.getInstance(this).get(userId);
        if (cursor != null) {
            JsonObject json = new JsonObject();
            for (String column : cursor.getColumnNames()) {
                json.addProperty(column, cursor.getString(cursor.getColumnIndex(column)));
            }
            json.addProperty("id", cursor.getInt(cursor.getColumnIndex("profile_id")));
            cursor.close();
            profile = gson.fromJson(json, Profile.class);
        }
        return profile;
    }

    /**
     * Forgets the signed-in user: the stored id, session cookie and business card, and the data
     * that belonged to that user. Sync times other than the conferences' are reset, so the next
     * sync fetches everything again.
     */
    public void signOut() {
        getSharedPreferences().edit()
                .remove(BundleConstants.USER_ID)
                .remove(BundleConstants.SESSION_COOKIE)
                .remove(BundleConstants.USER_BUSINESS_CARD)
                .commit();

        SignedInUserRegistrationsDataHelper.getInstance(this).deleteAll();
        BusinessCardsDataHelper.getInstance(this).deleteAll();
        MessageThreadDataHelper.getInstance(this).deleteAll();
        MessageDataHelper.getInstance(this).deleteAll();
        ConferenceSessionParticipationsDataHelper.getInstance(this).deleteAll();
        ConferenceSessionPollsDataHelper.getInstance(this).deleteAll();
        ConferenceSessionSpeakerPollsDataHelper.getInstance(this).deleteAll();
        ResourceSyncTimeDataHelper.getInstance(this).deleteAll();

        sendBroadcast(new Intent("SignOutNotification"));
    }

    /**
     * The stored session cookie as its "_match_session=..." pair, or null.
     */
    public String getSessionId() {
        return getSharedPreferences().getString(BundleConstants.SESSION_COOKIE, null);
    }

    /**
     * Stores the session cookie that a response sets.
     * @param headers the response headers
     */
    public void checkSessionCookie(Map<String, String> headers) {
        String cookie = headers.get("Set-Cookie");
        if (cookie != null && cookie.startsWith(BundleConstants.SESSION_COOKIE + "=")) {
            // "_match_session=abc; path=/; HttpOnly" is stored as "_match_session=abc".
            String sessionId = cookie.split(";")[0];
            getSharedPreferences().edit().putString(BundleConstants.SESSION_COOKIE, sessionId).commit();
        }
    }

    /**
     * Adds the session cookie, when there is one, to the request headers.
     * @return the same headers map
     */
    public Map<String, String> addSessionCookie(Map<String, String> headers) {
        String sessionId = getSessionId();
        if (sessionId != null) {
            headers.put("Cookie", sessionId);
        }
        return headers;
    }

    public String getUserImagesDir() {
        return getFilesDir() + "/" + getString(R.string.users_dir_name);
    }

    public String getCompanyImagesDir() {
        return getFilesDir() + "/" + getString(R.string.companies_dir_name);
    }

    public String getSponsorImagesDir() {
        return getFilesDir() + "/" + getString(R.string.sponsors_dir_name);
    }

    /**
     * Colour of the track at the given alphabetical position, as "#RRGGBB".
     */
    public String getTrackColor(int trackIndex) {
        return TRACK_COLORS[trackIndex % TRACK_COLORS.length];
    }

    public void authCheck(Context context, Observer observer) {
        authCheck(context, observer, 0);
    }

    /**
     * Opens the sign-in dialog. The observer gets 1 once the user is signed in, and null when the
     * dialog is cancelled.
     * @param conferenceId the event to sign in to, or 0 for none
     */
    public void authCheck(Context context, Observer observer, Integer conferenceId) {
        Observable observable = new Observable() {
            @Override
            public void notifyObservers(Object data) {
                // The dialog notifies without marking a change first.
                setChanged();
                super.notifyObservers(data);
            }
        };
        observable.addObserver(observer);

        SigninDialogFragment signinDialogFragment = SigninDialogFragment.getInstance(observable, conferenceId);
        signinDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        signinDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "SigninDialogFragment");
    }

    /**
     * Tells a signed-in user who is not registered to the event that access needs a registration,
     * and passes on the choice: sign in as another user, continue, or cancel.
     */
    public void registrationCheck(Context context, RegistrationAlertType type, final RegistrationAlertDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(type == RegistrationAlertType.ACCESS_CONFERENCE
                ? R.string.registration_alert_conference_message
                : R.string.registration_alert_private_resource_message);
        builder.setPositiveButton(R.string.sign_in_as_another_user, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onSignInAsAnotherUserClick();
            }
        });
        builder.setNeutralButton(R.string.continue_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onContinueClick();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onCancelClick();
            }
        });
        builder.show();
    }

    /**
     * Tells a user who is not signed in that the event's content needs a sign-in, and passes on
     * the choice: sign in, or continue unsigned.
     */
    public void unsignedCheck(Context context, final UnsignedAlertDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(R.string.unsigned_alert_message);
        builder.setPositiveButton(R.string.menu_item_sign_in, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onSignInClick();
            }
        });
        builder.setNegativeButton(R.string.continue_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onContinueClick();
            }
        });
        builder.show();
    }

    /**
     * Shows a "meeting was canceled" dialog for each canceled message in the cursor, then closes
     * the cursor. A thread whose dialog is already showing is skipped.
     */
    public void showCanceledMessagesAlert(BaseActivity activity, Integer conferenceId, Cursor cursor) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        while (cursor.moveToNext()) {
            int messageThreadId = cursor.getInt(cursor.getColumnIndex("message_thread_id"));
            String tag = "CanceledMessageDialogFragment" + messageThreadId;
            if (fragmentManager.findFragmentByTag(tag) == null) {
                CanceledMessageDialogFragment.newInstance(conferenceId, messageThreadId,
                        cursor.getInt(cursor.getColumnIndex("creator_id")),
                        cursor.getString(cursor.getColumnIndex("message")))
                        .show(fragmentManager, tag);
            }
        }
        cursor.close();
    }

    public void showSignOutMessage(Context context) {
        Toast.makeText(context, R.string.sign_out_message, Toast.LENGTH_SHORT).show();
    }

    public void showProfileSavedMessage(Context context) {
        Toast.makeText(context, R.string.profile_saved_message, Toast.LENGTH_SHORT).show();
    }
}
