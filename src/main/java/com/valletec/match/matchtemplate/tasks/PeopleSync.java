/*
 * Stores one batch of people from a People object in the local SQLite tables for a single
 * conference, running on a background thread. onPreExecute gathers the database helper singletons,
 * the saved login's user id, the signed-in user and the conference's session ids; doInBackground
 * passes the users to loadData, and onPostExecute calls the optional listener and then broadcasts
 * NOTIFICATION. For each user, loadData either removes them when their registration is marked
 * deleted or deactivated, or writes the user, badges, likes, registration, profile, education,
 * employment and full-text search rows. Inserts switch to updates when SQLite reports a duplicate
 * primary key.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.DownloadImageCache;
import com.valletec.match.matchtemplate.common.IPeopleSyncComplete;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.MediaConstants;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.data.RegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.data.UserDataHelper;
import com.valletec.match.matchtemplate.data.UserEducationInfoDataHelper;
import com.valletec.match.matchtemplate.data.UserEmploymentInfoDataHelper;
import com.valletec.match.matchtemplate.data.UserProfileDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.Education;
import com.valletec.match.matchtemplate.models.Employment;
import com.valletec.match.matchtemplate.models.People;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.Registration;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.models.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Task related to inserting/updating People in the database if they are new or have been modified
 */
public class PeopleSync extends AsyncTask<People, Void, Void> {

    private static final String TAG_EXCEPTION = "PeopleSyncException";
    private static final String TAG = "PeopleSync";
    /**
     * Action string of the completion broadcast sent in onPostExecute; receivers must filter on
     * this exact value.
     */
    public static final String NOTIFICATION = "com.valletec.match.tasks.PeopleSync";
    /**
     * Callers may set this to false before execute to leave the people sync time untouched. It is
     * read by unboxing in loadData's finally block, so a null value there would throw.
     */
    public Boolean shouldUpdateSyncedAtKey = true;

    private Context context;
    private UserDataHelper userDataHelper;
    private UserEducationInfoDataHelper userEducationInfoDataHelper;
    private UserEmploymentInfoDataHelper userEmploymentInfoDataHelper;
    private UserProfileDataHelper userProfileDataHelper;
    /**
     * Conference used for the badge, likes, session and sync-time rows and for the virtual table
     * lookup; a registration row takes its conference id from the registration instead.
     */
    private Integer conferenceId;
    private VirtualUserDataHelper virtualUserDataHelper;
    private ConferenceSessionDataHelper conferenceSessionDataHelper;
    /**
     * Session ids of the conference, loaded in onPreExecute; when this is null, removed users are
     * not taken out of any session.
     */
    private ArrayList<Integer> conferenceSessions;
    /**
     * Only the listener constructor sets this; with the other constructors it stays null and no
     * callback is made.
     */
    private IPeopleSyncComplete listener;
    /**
     * Stays false unless the Boolean constructor is used; passing a null Boolean there throws on
     * unboxing.
     */
    private boolean isLastInBatch;

    private MatchApplication app = MatchApplication.getInstance();
    private DemoHelper demoHelper;
    private DemoHelper.LoginInfo savedLoginInfo;
    /**
     * User id parsed from the saved login, or null when there is no saved login or id; profile
     * rows of this user are kept when their last registration is removed.
     */
    private Integer savedUserId;
    /**
     * Read once on the UI thread before the loop, so a later sign-in change has no effect on this
     * run.
     */
    private SignedInUser signedInUser;
    private RegistrationsDataHelper registrationsDataHelper;

    /**
     * isLastInBatch stays false with this constructor.
     */
    public PeopleSync(Context context,Integer conferenceId,IPeopleSyncComplete listener){
        this.context = context;
        this.conferenceId = conferenceId;
        this.listener = listener;
    }

    public PeopleSync(Context context, Integer conferenceId) {
        this.context = context;
        this.conferenceId = conferenceId;
    }

    public PeopleSync(Context context, Integer conferenceId, Boolean isLastInBatch) {
        this.context = context;
        this.conferenceId = conferenceId;
        this.isLastInBatch = isLastInBatch;
    }

    /**
     * Runs on the UI thread before doInBackground, so every helper and snapshot field below is set
     * before loadData reads it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // initialize database helpers
        registrationsDataHelper = RegistrationsDataHelper.getInstance(context);
        userDataHelper = UserDataHelper.getInstance(context);
        userEducationInfoDataHelper = UserEducationInfoDataHelper.getInstance(context);
        userProfileDataHelper = UserProfileDataHelper.getInstance(context);
        userEmploymentInfoDataHelper = UserEmploymentInfoDataHelper.getInstance(context);
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        conferenceSessionDataHelper = ConferenceSessionDataHelper.getInstance(context);

        // restore saved login info
        demoHelper = DemoHelper.getInstance(context);
        savedLoginInfo = demoHelper.restoreSavedLogin();
        // Integer.parseInt throws NumberFormatException here if the saved id is not a plain
        // integer string.
        savedUserId = savedLoginInfo != null && savedLoginInfo.getUserId() != null ? Integer.parseInt(savedLoginInfo.getUserId()) : null;
        // update signed in user
        signedInUser = app.getSignedInUser();

        // get conference sessions
        conferenceSessions = conferenceSessionDataHelper.getConferenceSessionIds(conferenceId);
    }

    /**
     * Only peoples[0] is read and any further arguments are ignored; execute must receive at least
     * one People whose users list is not null.
     */
    @Override
    protected Void doInBackground(People... peoples) {

        People listOfUsers = peoples[0];
        List<User> newUsers = listOfUsers.users;

        loadData(newUsers);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The listener runs on the UI thread, before the broadcast is sent.
        if(listener!=null){
            Log.d(TAG,"calling onPeopleSyncComplete");
            listener.onPeopleSyncComplete();
        }

        // send a broadcast signaling the action is complete
        Intent intent = new Intent();

        // set the action for this intent
        intent.setAction(NOTIFICATION);

        // The extra is added only when true, so receivers must read a missing "is_last_in_batch"
        // as false.
        if (isLastInBatch) intent.putExtra("is_last_in_batch", isLastInBatch);

        // broadcast the intent with the data
        context.sendBroadcast(intent);

    }

    /**
     * Load user data
     *
     * @param newUsersList - Perform inserts for each user in the newUsersList
     */
    private void loadData(List<User> newUsersList) {

        Gson gson = new Gson();
        String checkInJson = null;

        // Each user is handled on its own; a database failure for one user is logged and the loop
        // moves on to the next.
        for (User user : newUsersList) {

            Log.i(TAG, "User Json: " + checkInJson);
            Registration registration = user.getRegistration();

            // A registration counts as removed when its deleted-at or its deactivated-at string is
            // non-null and non-empty. Example: deleted-at "" and deactivated-at null means the
            // user is stored normally. A user without a registration is always stored.
            if (registration != null && (((registration.getDeletedAtString() != null && !registration.getDeletedAtString().isEmpty())) || (registration.getDeactivatedAtString() != null && !registration.getDeactivatedAtString().isEmpty()))) {

                Log.i(TAG, "Registration to delete: " + registration.getId() + " | user: " + user.profile.getFirstName() + " | conferenceId: " + conferenceId);

                // delete the registration
                registrationsDataHelper.delete(registration.getId());

                // delete the user from conference sessions
                if (conferenceSessions != null) {

                    // Takes the user out of the attendee and speaker lists of every session id of
                    // this conference.
                    conferenceSessionDataHelper.deleteAttendee(conferenceSessions, user.getId());
                    conferenceSessionDataHelper.deleteSpeaker(conferenceSessions, user.getId());
                }

                // For the signed-in user, the registration and session entries are still removed,
                // but the user's search row and profile rows are kept.
                if (signedInUser != null && signedInUser.getId() == user.getId()) {
                    // we don't want to remove or deactivate the registration associated with the
                    // loggedInUser
                    continue;
                }

                // Test again if there are any more registrations for this particular user
                if (registrationsDataHelper.getRegistrationsCount(user.getId()) != 0) {
                    continue;
                }

                Log.i(TAG, "No more registrations for this user. User to delete: " + user.profile.firstName);

                // Removes the user's row from the full-text search table so they no longer appear
                // in people search.
                virtualUserDataHelper.deleteUser(user.getId());

                // delete the profile corresponding to the user that's no longer active
                if (user.profile != null && (savedUserId == null || !savedUserId.equals(user.getId()))) {

                    // get the user profile id
                    int userProfileId = user.getProfile().getId();

                    // delete entry from user education info table
                    userEducationInfoDataHelper.delete(userProfileId);

                    // delete entry from user employment info table
                    userEmploymentInfoDataHelper.delete(userProfileId);

                    // delete entry from user profile data table
                    userProfileDataHelper.delete(userProfileId);
                }
                // This continue comes before the try/finally below, so a removed user never
                // updates the people sync time.
                continue;
            }

            // The users table gets only the id and saved_at. The virtual (full-text) row gets the
            // user JSON plus the searchable profile columns filled in further down.
            ContentValues userContentValues = new ContentValues();
            ContentValues virtualUserContentValues = new ContentValues();

            // Serializes the whole user, including registration and profile, into the virtual
            // row's json column.
            checkInJson = gson.toJson(user);
            virtualUserContentValues.put("json", checkInJson);

            int userId = user.getId();
            int userNumLikes = user.getNumLikes();

            userContentValues.put("_id", userId);
            virtualUserContentValues.put("_id", userId);
            List<String> badges = user.getBadges();

            String badgesCommaSeparated;

            // A null badge list is stored as an empty string; ["a","b"] becomes "a,b".
            if (badges == null) {
                badgesCommaSeparated = "";
            } else {
                badgesCommaSeparated = StringUtils.join(badges, ",");
            }

            // set saved timestamp on user
            long savedAt = Utils.getCurrentTime();
            userContentValues.put("saved_at", savedAt);

            // The outer catch takes any SQLiteException not handled inside. It skips the rest of
            // this user's writes, but the finally block still runs.
            try {

                // save the user information into database
                try {
                    userDataHelper.insert(userContentValues);
                    Log.d(TAG, "user saved: " + user.getId());
                } catch (android.database.sqlite.SQLiteConstraintException exception) {
                    Log.w("UserDataSyncManagerException", exception.getLocalizedMessage());
                    // Only a constraint error with exactly this message is treated as an existing
                    // user. Then _id is removed so the update changes saved_at on the row with
                    // that id. Any other constraint error is only logged.
                    if (exception.getLocalizedMessage().equals("PRIMARY KEY must be unique (code 19)")) {
                        Log.i("UserDataSyncManager", "Updating User Record for ID " + userId);
                        userContentValues.remove("_id");
                        userDataHelper.update(userContentValues, userId);
                    }
                }

                // Badges are stored per user and conference. A constraint failure is only logged;
                // no update is attempted for badges.
                ContentValues userBadgesContentValues = new ContentValues();

                userBadgesContentValues.put("user_id", userId);
                userBadgesContentValues.put("conference_id", conferenceId);
                userBadgesContentValues.put("badges", badgesCommaSeparated);

                try {
                    userDataHelper.insertBadges(userBadgesContentValues);
                } catch (SQLiteConstraintException exception) {
                    Log.e(TAG_EXCEPTION, "Unable to insert badges for user: " + user.getId() + " | " + user.profile.getFirstName() + " | conferenceId: " + conferenceId);
                }

                // save user's number of likes

                ContentValues userLikesContentValues = new ContentValues();

                // Likes are stored per user and conference; as with badges, a failed insert is
                // logged and not retried as an update.
                userLikesContentValues.put("user_id", userId);
                userLikesContentValues.put("conference_id", conferenceId);
                userLikesContentValues.put("value", userNumLikes);

                try {
                    userDataHelper.insertLikes(userLikesContentValues);
                } catch (SQLiteConstraintException exception) {
                    Log.e(TAG_EXCEPTION, "Unable to insert likes for user: " + user.getId() + " | " + user.profile.getFirstName() + " | conferenceId: " + conferenceId);
                }

                // The registration is only inserted; a duplicate is logged and the existing
                // registration row gets no update.
                if (registration != null) {

                    ContentValues registrationContentValues = new ContentValues();

                    registrationContentValues.put("user_id", user.getId());
                    registrationContentValues.put("_id", registration.getId());
                    // Uses the registration's own conference id, which may differ from the task's
                    // conferenceId.
                    registrationContentValues.put("conference_id", registration.getConferenceId());
                    registrationContentValues.put("contact_credits_available", registration.getContactCreditsAvailable());

                    try {
                        registrationsDataHelper.insert(registrationContentValues);
                    } catch (SQLiteConstraintException e) {
                        Log.e(TAG_EXCEPTION, "Unable to insert registration for user: " + user.getId() + " | " + user.profile.getFirstName());
                    }
                }

                // With a null profile, the virtual row holds only the id and json, and no profile,
                // education or employment rows are written.
                Profile profile = user.getProfile();
                ContentValues userProfileValues = new ContentValues();

                if (profile != null) {
                    String aboutMe = profile.getAboutMe();
                    String firstName = profile.getFirstName();
                    String lastName = profile.getLastName();

                    String affiliations = profile.getAffiliations();
                    String headline = profile.getHeadline();
                    String location = profile.getDisplayLocation();
                    String interests = profile.getInterests();
                    String photoURL = profile.getPhotoUrl();
                    String source = profile.getSource();
                    String twitterName = profile.getTwitterName();

                    // The photo is cached under "users" by user id, and the virtual row records
                    // the file name: for user 42 it is "42." followed by
                    // MediaConstants.DEFAULT_PHOTO_EXTENSION. With no photo URL, photo_file is not
                    // set.
                    if (photoURL != null) {
                        DownloadImageCache.cache("users", userId, photoURL);
                        String filename = userId + "." + MediaConstants.DEFAULT_PHOTO_EXTENSION;
                        virtualUserContentValues.put("photo_file", filename);
                    }

                    // The profile JSON and the separate name, headline, location and interest
                    // columns make up the searchable part of the full-text row.
                    String profileJSON = gson.toJson(profile);
                    virtualUserContentValues.put("profile", profileJSON);
                    virtualUserContentValues.put("about_me", aboutMe);
                    virtualUserContentValues.put("first_name", firstName);
                    virtualUserContentValues.put("last_name", lastName);
                    virtualUserContentValues.put("affiliations", affiliations);
                    virtualUserContentValues.put("headline", headline);
                    virtualUserContentValues.put("location", location);
                    virtualUserContentValues.put("interests", interests);
                    virtualUserContentValues.put("twitter_name", twitterName);

                    // save the user profile data
                    try {
                        // Profile rows are keyed by profile_id, linked to the user by user_id.
                        userProfileValues.put("profile_id", profile.getId());
                        userProfileValues.put("user_id", userId);
                        userProfileValues.put("first_name", firstName);
                        userProfileValues.put("last_name", lastName);
                        userProfileValues.put("about_me", aboutMe);
                        userProfileValues.put("affiliations", affiliations);
                        userProfileValues.put("created_at", Utils.getCurrentTime());
                        userProfileValues.put("headline", headline);
                        userProfileValues.put("display_location", location);
                        userProfileValues.put("interests", interests);
                        userProfileValues.put("photo_url", photoURL);
                        // A missing source is stored as "user".
                        userProfileValues.put("source", source != null ? source : "user");
                        userProfileValues.put("twitter_name", twitterName);
                        userProfileDataHelper.insert(userProfileValues);
                    } catch (android.database.sqlite.SQLiteConstraintException exception) {
                        Log.w("UserDataSyncManagerException", "Exception: " + exception.getLocalizedMessage());
                        // On a duplicate profile_id, both key columns are removed, update_at is
                        // added, and the row is updated by profile id. Other constraint errors and
                        // other SQLite errors on the profile are dropped.
                        if (exception.getLocalizedMessage().equals("PRIMARY KEY must be unique (code 19)")) {
                            Log.i("UserDataSyncManager", "Updating User Profile Record for profile ID " + profile.getId());
                            userProfileValues.remove("profile_id");
                            userProfileValues.remove("user_id");
                            userProfileValues.put("update_at", Utils.getCurrentTime());
                            userProfileDataHelper.update(userProfileValues, profile.getId());
                        }
                    } catch (SQLiteException exception) {
                        // other database errors on the profile are ignored
                    }

                    // save user education information

                    List<Education> educations = profile.getEducations();

                    // An empty or null list writes no educations column and no rows; rows stored
                    // earlier for this profile are not removed here.
                    if (educations != null && educations.size() > 0) {

                        String educationJSON = gson.toJson(educations);
                        virtualUserContentValues.put("educations", educationJSON);

                        for (Education education : educations) {

                            ContentValues userEducationValues = new ContentValues();

                            try {
                                Log.i(TAG, "Saving education info for " + profile.getFirstName() + " " + profile.getLastName());
                                // Each education row is keyed by its own id and linked to the
                                // profile by profile_id.
                                userEducationValues.put("_id", education.getId());
                                userEducationValues.put("degree", education.getDegree());
                                userEducationValues.put("name", education.getName());
                                userEducationValues.put("year", education.getYear());
                                userEducationValues.put("profile_id", profile.getId());
                                userEducationInfoDataHelper.insert(userEducationValues);
                            } catch (android.database.sqlite.SQLiteConstraintException exception) {
                                if (exception.getLocalizedMessage() != null) {
                                    Log.w("UserDataSyncManagerException", "Exception: " + exception.getLocalizedMessage());
                                }

                                // Same duplicate-key rule as the user row: _id is removed and the
                                // row with that education id is updated.
                                if (exception.getLocalizedMessage().equals("PRIMARY KEY must be unique (code 19)")) {
                                    userEducationValues.remove("_id");
                                    userEducationInfoDataHelper.update(userEducationValues, education.getId());
                                }
                            } catch (SQLiteException exception) {
                                exception.printStackTrace();
                            }
                        }
                    }

                    // save user employment information

                    List<Employment> employments = profile.getEmployments();

                    // As with educations, an empty or null list writes nothing and leaves stored
                    // employment rows in place.
                    if (employments != null && employments.size() > 0) {

                        String employmentJSON = gson.toJson(employments);
                        virtualUserContentValues.put("employments", employmentJSON);

                        for (Employment employment : employments) {
                            ContentValues userEmploymentValues = new ContentValues();

                            try {
                                Log.i(TAG, "Saving employment info for " + profile.getFirstName() + " " + profile.getLastName() +" , " + employment.getTitle() + ", " + employment.getId() + ", " + profile.getId() + ", company: " + employment.getId());
                                // Employment rows are keyed by their own id and linked to the
                                // profile by profile_id.
                                userEmploymentValues.put("_id", employment.getId());
                                userEmploymentValues.put("description", employment.getDescription());
                                userEmploymentValues.put("start_month", employment.getStartMonth());
                                userEmploymentValues.put("start_year", employment.getStartYear());
                                userEmploymentValues.put("end_month", employment.getEndMonth());
                                userEmploymentValues.put("end_year", employment.getEndYear());
                                userEmploymentValues.put("title", employment.getTitle());
                                userEmploymentValues.put("profile_id", profile.getId());
                                userEmploymentInfoDataHelper.insert(userEmploymentValues);

                            } catch (android.database.sqlite.SQLiteConstraintException exception) {
                                if (exception.getLocalizedMessage() != null) {
                                    Log.w("UserDataSyncManagerException", "Exception: " + exception.getLocalizedMessage());
                                }
                                // On a duplicate employment id, the row is updated in place with
                                // the values from the server.
                                if (exception.getLocalizedMessage().equals("PRIMARY KEY must be unique (code 19)")) {
                                    userEmploymentValues.remove("_id");
                                    userEmploymentInfoDataHelper.update(userEmploymentValues, employment.getId());
                                }
                            } catch (SQLiteException exception) {
                                exception.printStackTrace();
                                Log.e(TAG_EXCEPTION, " Exception Message " + exception.getLocalizedMessage());
                            }
                        }
                    }
                }
                try {
                    // The virtual row is updated when getUser finds one for this user and
                    // conference, and inserted otherwise, because the full-text table is written
                    // without the constraint-based upsert used above.
                    if (virtualUserDataHelper.getUser(userId, conferenceId) != null) {
                        virtualUserDataHelper.update(userId, virtualUserContentValues);
                    } else {
                        virtualUserDataHelper.insert(virtualUserContentValues);
                    }
                } catch (android.database.sqlite.SQLiteConstraintException exception) {
                    Log.e(TAG, "VirtualTable Exception: " + exception.getLocalizedMessage());
                }

            } catch (SQLiteException exception) {
                // A failure here still lets the finally block record the sync time, even though
                // this user's data may be only partly saved.
                Log.e(TAG, "Exception: " + exception.getLocalizedMessage());
            } finally {
                // update the resource sync date for the current (people) resource
                if (shouldUpdateSyncedAtKey) {
                    // Runs once for each stored user, so a batch of 50 users writes the sync time
                    // 50 times and the last write wins.
                    ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
                    // The time uses Utils.getSystemTimeInSeconds, unlike saved_at and created_at,
                    // which use Utils.getCurrentTime.
                    ResourceSyncTime resourceSyncTime = new ResourceSyncTime(conferenceId, ResourceType.PEOPLE, Utils.getSystemTimeInSeconds());
                    resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
                }
            }
        }
    }
}
