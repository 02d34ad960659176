/*
 * Syncs a conference's feed items page by page and can pass a push notification on to the sync of
 * the final page. onHandleIntent looks up the conference by id to get its url, reads optional
 * notification extras and the feed sync time, then queues the first GET request. ResponseListener
 * stores the pagination counters, runs FeedItemSync on each page and queues the next page until
 * the last page or the configured page limit. When it stops it sets isDone, and the next broadcast
 * on NOTIFICATION carries result 1.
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
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.FeedItems;
import com.valletec.match.matchtemplate.models.NotificationAttributes;
import com.valletec.match.matchtemplate.tasks.FeedItemSync;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class FeedItemService extends BaseIntentService {
    private static final String TAG = "FeedItemService";
    private static final int FIRST_PAGE = 1;

    /**
     * Holds the most recently parsed page; each response overwrites it.
     */
    private FeedItems feedItems;
    private Integer conferenceId;
    private String conferenceUrl;

    private ConferencesDataHelper conferencesDataHelper;

    /**
     * Cleared for every intent that lacks the extras, so a notification from an earlier intent is
     * not replayed.
     */
    private NotificationAttributes notificationAttributes;
    private String notificationMessage;

    public static final String NOTIFICATION = "com.valletec.match.services.FeedItemService";

    public FeedItemService() {
        super("FeedItemService");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();

        // Pages are 1-based; the default page size comes from the base class's defaultPerPage.
        int page = intent.getIntExtra("page", FIRST_PAGE);
        perPage = intent.getIntExtra("per_page", this.defaultPerPage);

        Bundle extras = intent.getExtras();

        if(extras != null) {
            if(intent.hasExtra("conference_id")) {
                conferenceId = extras.getInt("conference_id");
                conferencesDataHelper = ConferencesDataHelper.getInstance(this);
                Conference conference = conferencesDataHelper.getConference(conferenceId);
                // The conference's url, not its id, goes into the request path, so a conference
                // without a url stops the request below.
                conferenceUrl = conference.url;
            }
			if(conferenceId != null && conferenceId != 0 && conferenceUrl != null && conferenceUrl.length() != 0) {
				//get extras
				if(intent.hasExtra("notification_attributes") && intent.hasExtra("message")) {
					// Both "notification_attributes" and "message" must be present; with only one,
					// both fields are cleared.
					notificationAttributes = (NotificationAttributes) extras.get("notification_attributes");
					notificationMessage = extras.getString("message", null);
				} else {
					notificationAttributes = null;
					notificationMessage = null;
				}

				ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(getBaseContext());
				// The sync time is looked up by the app's current event id, not by conferenceId.
				since = resourceSyncTimeDataHelper.getSyncedAtTime(app.getCurrentEventId(), ResourceType.FEED_ITEMS).intValue();

				// The page, per_page and since placeholders stay in url so later pages can be
				// formatted from it.
				url = getString(R.string.base_url) +
				String.format(res.getString(R.string.get_feed_items), apiVersion, conferenceUrl) +
				"?page=%1$s&per_page=%2$s&since=%3$s";

				// For example page 1, perPage 20 and since 500 give
				// "?page=1&per_page=20&since=500".
				String formatted_url = String.format(url, page, perPage, since);

				headers = MatchApplication.getInstance().addSessionCookie(headers);
				jsonRequest = new CustomRequest(Request.Method.GET, formatted_url, params, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, 1, 1f));
                jsonRequest.setShouldCache(false);

				this.queueJsonRequest(jsonRequest);

				Log.i(TAG, formatted_url);
			}
        }
    }

    @Override
    protected void publishSuccessfulResults(int resultCode, JSONObject data) throws JSONException {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", resultCode);
        sendBroadcast(intent);
    }

    @Override
    protected void publishErrorResults(int resultCode, VolleyError error) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("result", resultCode);
        intent.putExtra("error_message", error.getMessage());
        sendBroadcast(intent);
    }

    protected class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response != null) {
                    String data_json_string = response.toString();

                    feedItems = gson.fromJson(data_json_string, FeedItems.class);

                    // getInt throws JSONException if a pagination field is missing; the catch logs
                    // it and the chain of pages stops.
                    totalPages = response.getInt("total_pages");
                    perPage = response.getInt("per_page");
                    currentPage = response.getInt("current_page");
                    totalEntries = response.getInt("total_entries");

                    FeedItemSync feedItemSync = new FeedItemSync(getBaseContext(), conferenceId);

                    // The notification goes only with the last server page, so a run cut short by
                    // feedItemLimit delivers none.
                    if(currentPage == totalPages) {
                        if(notificationAttributes != null && notificationMessage != null) {
                            feedItemSync.setNotificationAttributes(notificationAttributes);
                            feedItemSync.setNotificationMessage(notificationMessage);
                        }
                    }

                    feedItemSync.execute(feedItems);
					
					// stop on the last page, or once the configured page limit is reached
					if(currentPage != totalPages && (feedItemLimit <= 0 || currentPage != feedItemLimit)) {
						// Guards the case where current_page is past total_pages, such as
						// total_pages 0; then nothing is queued and isDone is not set by this
						// response.
						if (currentPage < totalPages) {
							// With total_pages 10 and feedItemLimit 3, pages 1 and 2 queue the
							// next page, and page 3 matches the limit and takes the else branch.
							int nextPageToGet = currentPage + 1;
							Log.d(TAG, "Next Page: " + nextPageToGet);
							Log.d(TAG, "Per Page: " + perPage);

							String formatted_url = String.format(url, nextPageToGet, perPage, since);
							Log.d(TAG, "Total Entries: " + totalEntries);
							Log.d(TAG, "Total Pages: " + totalPages);

							// The new ResponseListener repeats this step for the next page using
							// the same headers and params.
							jsonRequest = new CustomRequest(Request.Method.GET, formatted_url, params, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
                            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, 1, 1f));
                            jsonRequest.setShouldCache(false);

							queueJsonRequest(jsonRequest);
							Log.i(TAG, formatted_url);
						}
					} else {
						isDone = true;
					}

                    // isDone is set only by the stopping branch, so the broadcast goes out once,
                    // when paging ends.
                    if(isDone) {
                        publishSuccessfulResults(1, response);
                    }
                }
            }
            catch(Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }
}
