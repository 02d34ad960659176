/*
 * Syncs the message threads of one conference changed since the last recorded sync time, one page
 * at a time. For each page it gathers the distinct creator and invitee users from the events and
 * stores them through PeopleSync first. Only in PeopleSync's completion callback does it run
 * MessageThreadSync for that page and then either publish success or queue the next page. The
 * users a page refers to are therefore handed to their sync before that page's threads. Optional
 * notification attributes and a message from the intent are attached only to the sync of the final
 * page.
 */
package com.valletec.match.matchtemplate.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.IPeopleSyncComplete;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.MessageThreads;
import com.valletec.match.matchtemplate.models.NotificationAttributes;
import com.valletec.match.matchtemplate.models.People;
import com.valletec.match.matchtemplate.models.User;
import com.valletec.match.matchtemplate.tasks.MessageThreadSync;
import com.valletec.match.matchtemplate.tasks.PeopleSync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync available Message threads for Interactive feature.
 */
public class MessageThreadService extends BaseIntentService {

    private static final String TAG = MessageThreadService.class.getSimpleName();
    public static final String NOTIFICATION = "com.valletec.match.services.MessageThreadService";

    private MessageThreads messageThreads;
    /**
     * Comes from the intent's conference_id extra and is reused by the callbacks of every page.
     */
    private Integer conferenceId;
    private String conferenceUrl;
    private ConferencesDataHelper conferencesDataHelper;
    private NotificationAttributes notificationAttributes;
    /**
     * Set only when the intent carries both notification_attributes and message.
     */
    private String notificationMessage;

    private static final int FIRST_PAGE = 1;

    public MessageThreadService() {
        super(TAG);
    }

    @Override
    protected void init(){
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();
        int page = intent.getIntExtra("page", FIRST_PAGE);
        perPage = intent.getIntExtra("per_page", defaultPerPage);
        // This overrides the intent's per_page, so the first page always asks for 50 records.
        perPage = 50;

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The stored conference's url, not its numeric id, becomes the path segment of the
            // request.
            if (intent.hasExtra("conference_id")) {
                conferenceId = bundle.getInt("conference_id");

                conferencesDataHelper = ConferencesDataHelper.getInstance(this);
                Conference conference = conferencesDataHelper.getConference(conferenceId);
                conferenceUrl = conference.url;
            }
        }

        // The service stops here without any broadcast when there are no extras, the id is 0 or
        // the conference has no url.
        if (bundle == null || conferenceId == 0 || conferenceUrl == null || conferenceUrl.length() == 0) {
            return;
        }

        // Both extras are needed; if either is missing, neither is used.
        if (intent.hasExtra("notification_attributes") && intent.hasExtra("message")) {
            notificationAttributes = (NotificationAttributes) bundle.get("notification_attributes");
            notificationMessage = bundle.getString("message", null);
        }

        ResourceSyncTimeDataHelper syncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(getBaseContext());
        // Takes the stored sync time for MESSAGE_THREADS of this conference as an int, so only
        // threads after that point are requested.
        since = syncTimeDataHelper.getSyncedAtTime(conferenceId, ResourceType.MESSAGE_THREADS).intValue();

        // The placeholders are page, per-page and since, filled for each request in that order.
        url = getString(R.string.base_url) +
                String.format(res.getString(R.string.get_message_threads), apiVersion, conferenceUrl) +
                "?page=%1$s&per_page=%2$s&since=%3$s";

        String firstUrl = String.format(url, page, perPage, since);

        // The same headers field, with the session cookie added, is reused for every later page
        // request.
        headers = MatchApplication.getInstance().addSessionCookie(headers);

        jsonRequest = new CustomRequest(Request.Method.GET, firstUrl, params, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The first page is requested with caching off; the follow-up page requests queued in the
        // callback turn caching on.
        jsonRequest.setShouldCache(false);
        queueJsonRequest(jsonRequest);
    }

    @Override
    protected void publishSuccessfulResults(int result, JSONObject results) throws JSONException {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int result, VolleyError error) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", result);
        intent.putExtra("error_message", error.getMessage());
        sendBroadcast(intent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            if (response != null) {
                try {
                    String jsonString = response.toString();
                    messageThreads = gson.fromJson(jsonString, MessageThreads.class);
                    totalPages = response.getInt("total_pages");
                    perPage = response.getInt("per_page");
                    currentPage = response.getInt("current_page");
                    totalEntries = response.getInt("total_entries");

                    // A missing events array throws, and the catch below only logs it, so that
                    // page is neither synced nor continued.
                    JSONArray eventsArray = response.getJSONArray("events");
                    // userIDs removes duplicates within one page only. Events (A creates, B
                    // invited) and (B creates, A invited) yield users [A, B].
                    List<String> userIDs = new ArrayList<String>();
                    List<User> users = new ArrayList<User>();
                    for (int i = 0; i < eventsArray.length(); i++) {
                        JSONObject event_json = eventsArray.getJSONObject(i);

                        // Each user's JSON text is parsed again by Gson into a User, and its id is
                        // taken from the separate creator_id field.
                        String creator = event_json.getString("creator");
                        String creator_id = event_json.getString("creator_id");
                        if (creator_id != null &&
                                !creator_id.isEmpty() &&
                                !userIDs.contains(creator_id) &&
                                creator != null &&
                                !creator.isEmpty()) {
                            User user = gson.fromJson(creator, User.class);
                            users.add(user);
                            userIDs.add(creator_id);
                        }

                        String invitee = event_json.getString("invitee");
                        String invitee_id = event_json.getString("invitee_id");
                        if (invitee_id != null &&
                                !invitee_id.isEmpty() &&
                                !userIDs.contains(invitee_id) &&
                                invitee != null &&
                                !invitee.isEmpty()) {
                            User user = gson.fromJson(invitee, User.class);
                            users.add(user);
                            userIDs.add(invitee_id);
                        }
                    }

                    // All users collected from this page go into one People batch, even when the
                    // list is empty.
                    People people = new People(1, users.size(), users);
                    // The callback decides what happens next, so thread syncing and paging wait
                    // until this people sync reports completion.
                    PeopleSync peopleSync = new PeopleSync(getBaseContext(), conferenceId, new IPeopleSyncComplete() {
                        @Override
                        public void onPeopleSyncComplete() {
                            MessageThreadSync messageThreadSync = new MessageThreadSync(getBaseContext(), conferenceId);
                            // Stops on the last page or at a positive messageThreadLimit. With
                            // totalPages 8 and a limit of 2, page 2 is treated as final.
                            if (currentPage == totalPages || (messageThreadLimit > 0 && currentPage == messageThreadLimit)) {
                                if (notificationAttributes != null && notificationMessage != null) {
                                    messageThreadSync.setNotificationAttributes(notificationAttributes);
                                    messageThreadSync.setNotificationMessage(notificationMessage);
                                }
                                // These flags are set before execute so that the last page's sync
                                // task sees them.
                                messageThreadSync.setIsLastInBatch(true);
                                isDone = true;
                            }

                            messageThreadSync.execute(messageThreads);

                            // The same end test is evaluated again after the task starts, to
                            // choose between publishing and fetching the next page.
                            if (currentPage == totalPages || (messageThreadLimit > 0 && currentPage == messageThreadLimit)) {
                                isDone = true;
                                try {
                                    // Passing null is allowed because publishSuccessfulResults
                                    // ignores the JSON argument.
                                    publishSuccessfulResults(1, null);
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getLocalizedMessage());
                                }
                            }
                            else if (currentPage < totalPages) {
                                int nextPage = currentPage + 1;
                                Log.d(TAG, "Next Page: " + nextPage);
                                Log.d(TAG, "Per Page: " + perPage);

                                // Every page of one run reuses the same since value, so the window
                                // does not shift while paging.
                                String url = String.format(MessageThreadService.this.url, nextPage, perPage, since);
                                Log.d(TAG, "Total Entries: " + totalEntries);
                                Log.d(TAG, "Total Pages: " + totalPages);

                                jsonRequest = new CustomRequest(Request.Method.GET, url, params, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
                                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                jsonRequest.setShouldCache(true);
                                queueJsonRequest(jsonRequest);
                            }
                        }
                    });
                    // The flag is cleared before execute, so this PeopleSync run starts with it
                    // off.
                    peopleSync.shouldUpdateSyncedAtKey = false;
                    peopleSync.execute(people);

                    if (isDone) {
                        publishSuccessfulResults(1, response);
                    }
                } catch (Exception e) {
                    // Any parse or sync-start failure is only logged; receivers get no error
                    // broadcast.
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

}
