/*
 * Signs a user in by posting either email and password or a conference id with an auth token to
 * the login endpoint. The response cookie is stored and the response is not cached. When a login
 * response arrives, publishSuccessfulResults saves the user id to shared preferences. It then
 * upserts a user row and a profile row, broadcasts the outcome and starts a download of the
 * profile photo. A result of -1 is broadcast when the response lacks an id or profile, or when the
 * user or profile write fails.
 */
package com.valletec.match.matchtemplate.services;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.UserDataHelper;
import com.valletec.match.matchtemplate.data.UserProfileDataHelper;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.tasks.DownloadImageTask;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOnService extends BaseIntentService {

    private static final String TAG = "SignOnService";
    private static final String TAG_EXCEPTION = "SignOnServiceException";

    public static final String NOTIFICATION = "com.valletec.match.services.SignOnService";

    public SignOnService() {
        super(TAG);
    }

    @Override
    protected void init() {
        super.init();
        // The login path is the API-versioned login resource joined to the base URL with a slash.
        url = getString(R.string.base_url) +"/" + String.format(res.getString(R.string.login), apiVersion);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        init();
        Bundle extras = workIntent.getExtras();

        if (extras != null) {
            String email = extras.getString("email");
            String password = extras.getString("password");

            // Credentials are sent only when both email and password are present.
            if (email != null && password != null) {
                params.put("email", email);
                params.put("password", password);
            }

            Integer loggedInConferenceId = extras.getInt("conference_id", 0);
            String authToken = extras.getString("auth_token");

            // The token pair is added only for a positive conference id with a non-null token;
            // both pairs can be sent in the same request.
            if (loggedInConferenceId > 0 && authToken != null) {
                params.put("conference_id", String.valueOf(loggedInConferenceId));
                params.put("auth_token", authToken);
            }
        }

        // A fresh timestamp string is added to every login post.
        params.put("date", new Date().toString());
        headers.put("Accept", "application/json");

        jsonRequest = new CustomRequest(Request.Method.POST, url,
                params,
                new ResponseListener(), new ErrorListener(), Request.Priority.IMMEDIATE, headers);

        // Only this request, among these services, asks for its response cookie to be stored.
        jsonRequest.setShouldStoreMatchCookie(true);

        jsonRequest.setShouldCache(false);

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queueJsonRequest(jsonRequest);
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject response) throws JSONException {
        Intent intent = new Intent(NOTIFICATION);
        // The 0 default means a failed id lookup falls through to the error branch below.
        Integer userId = 0;

        Object userProfile = null;

        try {
            // If id is missing, the exception also skips reading the profile, so both stay at
            // their defaults.
            userId = response.getInt("id");
            userProfile = response.get("profile");
        } catch (JSONException jse) {
            Log.e(TAG_EXCEPTION, "Unable to extract userId/profile from SignIn JSON response");
        }

        if (userId > 0 && userProfile != null) {

            intent.putExtra("user_id", userId);

            SharedPreferences.Editor sharedPreferencesEditor =
                MatchApplication.getInstance().getSharedPreferences().edit();

            // The id is stored as a string, and commit writes it synchronously before the database
            // work starts.
            sharedPreferencesEditor.putString("user_id", String.valueOf(userId));
            sharedPreferencesEditor.commit();

            UserDataHelper userDataHelper =
                UserDataHelper.getInstance(getApplicationContext());

            ContentValues userContentValues = new ContentValues();
            userContentValues.put("_id", userId);
            userContentValues.put("saved_at", Utils.getCurrentTime());

            try {
                // This is an upsert by user id: the update runs first, and a row is inserted only
                // when no row was changed.
                int numRowsAffected =
                        userDataHelper.update(userContentValues, userId);

                if (numRowsAffected == 0) {
                    userDataHelper.insert(userContentValues);
                }
            } catch (SQLiteException sqe) {
                Log.e(TAG_EXCEPTION, "Unable to update/insert user: " + userId);
                intent.putExtra("result", -1);
                sendBroadcast(intent);
                return;
            }

            // The profile value is turned back into JSON text so Gson can map it onto Profile.
            Profile profile = gson.fromJson(userProfile.toString(), Profile.class);

            if (profile != null) {
                UserProfileDataHelper userProfileDataHelper = UserProfileDataHelper
                        .getInstance(getApplicationContext());

                ContentValues contentValues = new ContentValues();
                contentValues.put("user_id", userId);
                contentValues.put("first_name", profile.getFirstName());
                contentValues.put("last_name", profile.getLastName());
                contentValues.put("headline", profile.getHeadline());
                contentValues.put("about_me", profile.getAboutMe());
                contentValues.put("interests", profile.getInterests());
                contentValues.put("photo_url", profile.getPhotoUrl());
                // A missing source is saved as "user".
                contentValues.put("source", profile.getSource() != null ? profile.getSource() : "user");
                contentValues.put("twitter_name", profile.getTwitterName());
                contentValues.put("display_location", profile.getDisplayLocation());
                contentValues.put("affiliations", profile.getAffiliations());
                contentValues.put("update_at", Utils.getCurrentTime());

                try {
                    // The profile is updated by its own id; if no row matches, the insert drops
                    // update_at and adds profile_id and created_at instead.
                    int numRowsAffected =
                            userProfileDataHelper.update(contentValues, profile.getId());

                    if (numRowsAffected == 0) {
                        contentValues.remove("update_at");
                        contentValues.put("profile_id", profile.getId());
                        contentValues.put("created_at", Utils.getCurrentTime());
                        userProfileDataHelper.insert(contentValues);
                    }

                    // On success, the broadcast carries the full login response as a string.
                    intent.putExtra("result", result);
                    intent.putExtra("response", response.toString());
                    sendBroadcast(intent);
                } catch (SQLiteException sqe) {
                    Log.e(TAG_EXCEPTION,
                            "Unable to update/insert user profile for userId: " + profile.getUserId());
                    intent.putExtra("result", -1);
                    sendBroadcast(intent);
                }

                //Download user's photo
                DownloadImageTask downloadImageTask = new DownloadImageTask(getApplicationContext(),
                        userId, profile.getPhotoUrl(), getString(R.string.users_dir_name));
                // The photo download starts whether or not the profile write succeeded, since it
                // follows the try/catch; it is keyed by the user id and goes into the users
                // directory.
                downloadImageTask.execute();
            }
        } else {
            // Reached when id is missing or non-positive, or when profile is absent; receivers get
            // -1 with no message.
            Log.e(TAG_EXCEPTION, "Error: userId or profile from server is null");
            intent.putExtra("result", -1);
            sendBroadcast(intent);
        }
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {
        // Unlike the other services, this error broadcast has no error type.
        Log.e(TAG_EXCEPTION, "Signin error");
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("error_message", error.getMessage());

        sendBroadcast(intent);
    }
}
