/*
 * Applies a server list of deleted items to the local database, one item at a time, by dispatching
 * on the item's type to the matching data helper's delete call. Before the background pass,
 * onPreExecute gathers everything the pass reads: the helpers, the signed-in user, the saved-login
 * user id and the ids of this conference's sessions. A deleted registration always removes that
 * user from the conference's sessions. The user record and profile are removed only when the user
 * is neither the signed-in nor the saved user and has no registrations left. When the task is
 * flagged as last in its batch it records the deleted-items sync time, and onPostExecute then
 * broadcasts NOTIFICATION.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.APIModelType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.CompanyDataHelper;
import com.valletec.match.matchtemplate.data.CompanyUsersDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionParticipationsDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionPollsDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionSpeakerPollsDataHelper;
import com.valletec.match.matchtemplate.data.InfoDataHelper;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.data.MapsDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.RegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.data.SponsorDataHelper;
import com.valletec.match.matchtemplate.data.SponsorshipTierDataHelper;
import com.valletec.match.matchtemplate.data.UserEducationInfoDataHelper;
import com.valletec.match.matchtemplate.data.UserEmploymentInfoDataHelper;
import com.valletec.match.matchtemplate.data.UserProfileDataHelper;
import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.DeletedItem;
import com.valletec.match.matchtemplate.models.DeletedItems;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.models.User;

import java.util.ArrayList;
import java.util.List;

public class DeletedItemSync extends AsyncTask<DeletedItems, Void, Void> {

    /**
     * Log tag for normal progress messages; TAG_EXCEPTION below is used for failures.
     */
    private final static String TAG = "DeletedItemSync";
    private final static String TAG_EXCEPTION = TAG + "SyncManagerException";

    private RegistrationsDataHelper registrationsDataHelper;
    private ConferenceSessionDataHelper conferenceSessionDataHelper;
    private ConferenceSessionParticipationsDataHelper conferenceSessionParticipationsDataHelper;
    private ConferenceSessionPollsDataHelper conferenceSessionPollsDataHelper;
    private ConferenceSessionSpeakerPollsDataHelper conferenceSessionSpeakerPollsDataHelper;
    private VirtualUserDataHelper virtualUserDataHelper;
    private UserProfileDataHelper userProfileDataHelper;
    private UserEmploymentInfoDataHelper userEmploymentInfoDataHelper;
    private UserEducationInfoDataHelper userEducationInfoDataHelper;
    private CompanyDataHelper companyDataHelper;
    private VirtualCompanyDataHelper virtualCompanyDataHelper;
    private CompanyUsersDataHelper companyUsersDataHelper;
    private LikesDataHelper likesDataHelper;
    private SponsorDataHelper sponsorDataHelper;
    private SponsorshipTierDataHelper sponsorshipTierDataHelper;
    private MessageThreadDataHelper messageThreadDataHelper;
    private MapsDataHelper mapsDataHelper;
    private InfoDataHelper infoDataHelper;

    private DemoHelper demoHelper;

    private SignedInUser signedInUser;
    /**
     * User id from the saved demo login, or null when there is none; a user with this id keeps
     * their data when a registration is deleted.
     */
    private Integer savedUserId;

    /**
     * Session ids for the task's conference, loaded once in onPreExecute; registration deletions
     * use them to unlink a user from every session.
     */
    private ArrayList<Integer> conferenceSessionIds;

    /**
     * Defaults to false, so the sync time is written only after setIsLastInBatch(true) has been
     * called.
     */
    private boolean isLastInBatch;

    private Context context;
    private Integer conferenceId;
    private MatchApplication app;

    /**
     * Broadcast action sent once processing ends, whether or not every item succeeded.
     */
    public static final String NOTIFICATION = "com.valletec.match.tasks.DeletedItemSync";

    public DeletedItemSync(Context context, Integer conferenceId) {
        this.context = context;
        this.conferenceId = conferenceId;
        // Application singleton, used for the signed-in user and the current event id.
        app = MatchApplication.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read once here, so a sign-in change made while the task runs is not seen by the
        // background pass.
        signedInUser = app.getSignedInUser();

        conferenceSessionDataHelper = ConferenceSessionDataHelper.getInstance(context);
        conferenceSessionParticipationsDataHelper = ConferenceSessionParticipationsDataHelper.getInstance(context);
        conferenceSessionPollsDataHelper = ConferenceSessionPollsDataHelper.getInstance(context);
        conferenceSessionSpeakerPollsDataHelper = ConferenceSessionSpeakerPollsDataHelper.getInstance(context);
        registrationsDataHelper = RegistrationsDataHelper.getInstance(context);
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        userProfileDataHelper = UserProfileDataHelper.getInstance(context);
        userEmploymentInfoDataHelper = UserEmploymentInfoDataHelper.getInstance(context);
        userEducationInfoDataHelper = UserEducationInfoDataHelper.getInstance(context);
        companyDataHelper = CompanyDataHelper.getInstance(context);
        virtualCompanyDataHelper = VirtualCompanyDataHelper.getInstance(context);
        companyUsersDataHelper = CompanyUsersDataHelper.getInstance(context);
        likesDataHelper = LikesDataHelper.getInstance(context);
        sponsorDataHelper = SponsorDataHelper.getInstance(context);
        sponsorshipTierDataHelper = SponsorshipTierDataHelper.getInstance(context);
        messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
        mapsDataHelper = MapsDataHelper.getInstance(context);
        infoDataHelper = InfoDataHelper.getInstance(context);

        demoHelper = DemoHelper.getInstance(context);
        DemoHelper.LoginInfo savedLogin = demoHelper.restoreSavedLogin();
        // Converts the saved login's string id to an Integer; the result stays null when there is
        // no saved login or it has no user id.
        savedUserId = (savedLogin != null && savedLogin.getUserId() != null) ? Integer.parseInt(savedLogin.getUserId()) : null;

        // Loaded before the background pass starts, because registration deletions need these ids;
        // the pass checks for null before using them.
        conferenceSessionIds = conferenceSessionDataHelper.getConferenceSessionIds(conferenceId);
    }

    @Override
    protected Void doInBackground(DeletedItems... args) {
        // Only the first argument is read; any further DeletedItems passed to execute are ignored.
        DeletedItems listOfDeletedItems = args[0];
        loadData(listOfDeletedItems.deletedItems);
        return null;
    }

    private void loadData(List<DeletedItem> deletedItems) {

        try {

            // One try wraps the whole loop, so an exception from any item ends the pass and skips
            // the sync-time update; it is only logged.
            for (DeletedItem deletedItem : deletedItems) {

                int itemId = deletedItem.getItemId();
                String itemType = deletedItem.getItemType();
                int itemConferenceId = deletedItem.getConferenceId();

                // Items with a null type, a conference id of 0, or an id of 0 or less are skipped;
                // for example, id 5 with conference 0 does nothing.
                if (itemType != null && itemConferenceId != 0 && itemId > 0) {

                    // Types that match none of the branches below are skipped without logging.
                    if (itemType.equals(APIModelType.CONFERENCE_SESSION)) {
                        // The session's attendee and speaker links are removed before the session
                        // row itself.
                        conferenceSessionDataHelper.deleteAttendees(itemId);
                        conferenceSessionDataHelper.deleteSpeakers(itemId);
                        conferenceSessionDataHelper.deleteConferenceSession(itemId);
                    } else if (itemType.equals(APIModelType.CONFERENCE_SESSION_PARTICIPATION)) {
                        conferenceSessionParticipationsDataHelper.deleteConferenceSessionParticipation(itemId);
                    } else if (itemType.equals(APIModelType.CONFERENCE_SESSION_POLL)) {
                        conferenceSessionPollsDataHelper.deleteById(itemId);
                    } else if (itemType.equals(APIModelType.CONFERENCE_SESSION_SPEAKER_POLL)) {
                        conferenceSessionSpeakerPollsDataHelper.deleteById(itemId);
                    } else if (itemType.equals(APIModelType.EVENT)) {
                        messageThreadDataHelper.deleteMessageThread(itemId);
                    } else if (itemType.equals(APIModelType.MAP)) {
                        mapsDataHelper.deleteById(itemId);
                    } else if (itemType.equals(APIModelType.INFO)) {
                        infoDataHelper.deleteById(itemId);
                    } else if (itemType.equals(APIModelType.LIKE)) {
                        // The deleted item's id is used as the liked object's id, so this removes
                        // every like on that object.
                        likesDataHelper.deleteByLikeableId(itemId);
                    } else if (itemType.equals(APIModelType.REGISTRATION)) {

                        // The user id has to be read from the registration before that row is
                        // deleted, because it can no longer be looked up afterwards.
                        int userId = registrationsDataHelper.getUserId(itemId);

                        registrationsDataHelper.delete(itemId);

                        if (userId > 0) {
                            if (conferenceSessionIds != null) {
                                // Removes this user as attendee and speaker from every session of
                                // the task's conference, even when the user's data is kept below.
                                conferenceSessionDataHelper.deleteAttendee(conferenceSessionIds, userId);
                                conferenceSessionDataHelper.deleteSpeaker(conferenceSessionIds, userId);
                            }

                            // These checks guard only the user and profile cleanup. The count runs
                            // after this registration was deleted: a user who had two
                            // registrations and lost one still has 1 left and is kept.
                            if (signedInUser != null && signedInUser.getId() == userId) {
                                // Do not clean up data if the user being deleted is the signed in user
                                continue;
                            } else if (savedUserId != null && savedUserId.equals(userId)) {
                                // If the item that was deleted belongs to a saved user, keep the associated user data
                                continue;
                            } else if (registrationsDataHelper.getRegistrationsCount(userId) != 0) {
                                // Do not clean up this user or anything related to this user if there are remaining
                                //  registrations
                                continue;
                            }

                            Log.i(TAG, "No more registrations for this user. User to delete: " + userId);

                            // Looks the user up with the item's own conference id, not the
                            // conferenceId given to the task.
                            User user = virtualUserDataHelper.getUser(userId, itemConferenceId);
                            if (user == null) {
                                Log.i(TAG_EXCEPTION, "Unable to get user obj for " + userId);
                                continue;
                            }

                            // Delete user record
                            virtualUserDataHelper.deleteUser(user.getId());

                            // Delete associated profile info
                            if (user.profile != null) {
                                // The profile id keys the education, employment and profile rows;
                                // the two dependent tables are cleared before the profile row.
                                int deletedProfileId = user.getProfile().getId();
                                userEducationInfoDataHelper.delete(deletedProfileId);
                                userEmploymentInfoDataHelper.delete(deletedProfileId);
                                userProfileDataHelper.delete(deletedProfileId);

                                String logStr = "Deleted profile for user: " + userId + " | " + user.profile.getFirstName() + " " + user.profile.getLastName();
                                Log.d(TAG, logStr);
                            }
                        }
                    } else if (itemType.equals(APIModelType.COMPANY)) {

                        // Failures here are caught locally, so a failed company delete is logged
                        // and the loop moves on to the next item. Contacts are removed before the
                        // two company records.
                        try {
                            companyUsersDataHelper.deleteContacts(itemId);
                            companyDataHelper.deleteCompany(itemId);
                            virtualCompanyDataHelper.deleteCompany(itemId);
                        } catch (Exception e) {
                            Log.e(TAG_EXCEPTION, "Unable to delete " + APIModelType.COMPANY + " | " + itemId + " | "
                                    + e.getStackTrace().toString());
                        }
                    } else if (itemType.equals(APIModelType.SPONSORSHIP_TIER)) {
                        sponsorshipTierDataHelper.delete(itemId);
                    } else if (itemType.equals(APIModelType.SPONSOR)) {
                        sponsorDataHelper.delete(itemId);
                    }
                }
            }

            // If this is the last one in the batch of deleted items,
            // update last synced time
            if (isLastInBatch) {
                ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
                // Stamps the current time in seconds against the application's current event id,
                // which is not necessarily the conferenceId passed to this task.
                ResourceSyncTime resourceSyncTime = new ResourceSyncTime(app.getCurrentEventId(), ResourceType.DELETED_ITEMS, Utils.getSystemTimeInSeconds());
                resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
            }

        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Unable to process deleted items", e);
        }

    }

    @Override
    protected void onPostExecute(Void args) {
        super.onPostExecute(args);

        // Runs on the UI thread after the pass, and is sent even if the pass stopped on an
        // exception.
        Intent intent = new Intent(NOTIFICATION);
        context.sendBroadcast(intent);
    }

    /**
     * Read during the background pass, so it must be set before the task is executed.
     */
    public void setIsLastInBatch(boolean isLastInBatch) {
        this.isLastInBatch = isLastInBatch;
    }
}
