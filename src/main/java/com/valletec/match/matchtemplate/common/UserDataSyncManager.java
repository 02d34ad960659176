/*
 * Writes a list of users and their profiles into two local SQLite tables through the
 * UserDataHelper and UserProfileDataHelper singletons. For each user it first tries an insert.
 * When the insert fails with a duplicate primary key, it falls back to an update keyed by the id,
 * so running it again with the same users refreshes existing rows instead of adding new ones.
 */
package com.valletec.match.matchtemplate.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.valletec.match.matchtemplate.data.UserDataHelper;
import com.valletec.match.matchtemplate.data.UserProfileDataHelper;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.User;

import java.util.List;

public class UserDataSyncManager {
    public static void loadData(Context context, List<User> users) {
        UserDataHelper userDataHelper = UserDataHelper.getInstance(context);
        UserProfileDataHelper userProfileDataHelper = UserProfileDataHelper.getInstance(context);

        // load users and their profiles into the db, updating existing records
        ContentValues userValues = new ContentValues();
        ContentValues userProfileValues = new ContentValues();
        ContentValues contentValues;
        Profile profile;
        // Both ContentValues objects are created once and refilled for every user. Each key the
        // user insert needs is put again on each pass, so the _id removed for an update is
        // restored at the top of the next pass.
        for (User user : users) {
            userValues.put("_id", user.getId());
            List<String> badges = user.getBadges();
            // Writes the first badge name bare and prefixes each later one with a comma, with no
            // spaces, so [gold, speaker] becomes gold,speaker.
            StringBuffer badgeString = new StringBuffer();
            int cnt = 0;
            for (String badgeName : badges) {
                if (cnt == 0) {
                    badgeString.append(badgeName);
                }
                else {
                    badgeString.append("," + badgeName);
                }
                cnt++;
            }
            userValues.put("badges", badgeString.toString());
            userValues.put("saved_at", Utils.getCurrentTime());
            // Only a constraint failure whose message matches the SQLite unique-key text exactly
            // becomes an update. Any other constraint error, or that same error worded
            // differently, is only logged and the row is left as it was.
            try {
                userDataHelper.insert(userValues);
            }
            catch (SQLiteConstraintException ex) {
                Log.w("UserDataSyncManagerException",ex.getLocalizedMessage());
                if (ex.getLocalizedMessage().equals("PRIMARY KEY must be unique (code 19)")) {
                    Log.i("UserDataSyncManager", "Updating User Record for ID " + user.getId());
                    // _id is dropped so the update does not rewrite the key it matches on, and the
                    // row is chosen by user.getId() instead.
                    userValues.remove("_id");
                    userDataHelper.update(userValues, user.getId());
                }
            }
            catch (SQLiteException e) {
                // Any other SQLite error is logged at error level, and the loop carries on to this
                // user's profile.
                Log.e("UserDataSyncManagerException", e.getLocalizedMessage());
            }

            profile = user.getProfile();
            try {
                // contentValues is simply a second reference to userProfileValues, so every put
                // through it changes that shared object.
                contentValues = userProfileValues;
                contentValues.put("profile_id", profile.getId());
                contentValues.put("user_id", user.getId());
                contentValues.put("first_name", profile.getFirstName());
                contentValues.put("last_name", profile.getLastName());
                contentValues.put("about_me", profile.getAboutMe());
                contentValues.put("affiliations", profile.getAffiliations());
                contentValues.put("created_at", Utils.getCurrentTime());
                contentValues.put("headline", profile.getHeadline());
                contentValues.put("display_location", profile.getDisplayLocation());
                contentValues.put("interests", profile.getInterests());
                contentValues.put("photo_url", profile.getPhotoUrl());
                // A null source is stored as the string user.
                contentValues.put("source", profile.getSource() != null ? profile.getSource() : "user");
                contentValues.put("twitter_name", profile.getTwitterName());
                userProfileDataHelper.insert(contentValues);
            }
            catch (SQLiteConstraintException ex) {
                Log.w("UserDataSyncManagerException",ex.getLocalizedMessage());
                // As with users, only the exact duplicate-key message leads to an update.
                // profile_id is removed, update_at is set to the current time, and the row is
                // matched by the profile's id.
                if (ex.getLocalizedMessage().equals("PRIMARY KEY must be unique (code 19)")) {
                    Log.i("UserDataSyncManager", "Updating User Profile Record for profile ID " + profile.getId());
                    contentValues = userProfileValues;
                    contentValues.remove("profile_id");
                    contentValues.put("update_at", Utils.getCurrentTime());
                    userProfileDataHelper.update(userProfileValues, profile.getId());
                }
            }

        }
    }
}
