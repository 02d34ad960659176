/*
 * Fetches one user's details from the API, stores them through PeopleSync, then broadcasts the
 * outcome on NOTIFICATION. onHandleIntent reads the user id and cookie flag, builds the URL in
 * init and queues a GET request. Its listener parses the reply with Gson, wraps the single User in
 * a People and runs PeopleSync. The success broadcast is sent from the sync-complete callback, so
 * receivers hear of success only after storage finishes. Error broadcasts carry the result code
 * and the error message.
 */
package com.valletec.match.matchtemplate.services;

import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.IPeopleSyncComplete;
import com.valletec.match.matchtemplate.models.People;
import com.valletec.match.matchtemplate.models.User;
import com.valletec.match.matchtemplate.tasks.PeopleSync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserInfoService extends BaseIntentService {

	public static final String NOTIFICATION = "com.valletec.match.services.UserInfoService";

	protected class ResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {

			// A null response sends no broadcast at all.
			if (response != null) {

				final JSONObject responseObj = response;

				try {
					String jsonString = response.toString();
					User user = gson.fromJson(jsonString, User.class);

					Log.d(TAG, user.toString());

					List<User> users = new ArrayList<>();

					users.add(user);

					// The lone user is wrapped in a one-element list so the existing People sync
					// path can store it.
					People people = new People(1, 1, users);

					PeopleSync peopleSync = new PeopleSync(getBaseContext(), 0, new IPeopleSyncComplete() {
						@Override
						public void onPeopleSyncComplete() {
							publishSuccessfulResults(1, responseObj);
						}
					});

					// Set before execute; turning it off keeps this single-user store from
					// updating the synced-at key.
					peopleSync.shouldUpdateSyncedAtKey = false;

					peopleSync.execute(people);
				} catch (Exception ex) {
					Log.e(TAG, "Failed to process user info response", ex);
				}
			}
		}
	}

	private static final String TAG = "UserInfoService";

	private int userId;
	private boolean shouldStoreMatchSessionCookie;

	public UserInfoService() {
		super("UserInfoService");
	}

	@Override
	protected void init() {
		super.init();

		// Must run after userId is read, since the format takes apiVersion, conferenceId and
		// userId in that order.
		this.url = getString(R.string.base_url) + String.format(res.getString(R.string.get_user_info), apiVersion, conferenceId, userId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A missing extra gives -1, which is still formatted into the URL.
		userId = intent.getIntExtra("user_id", -1);
		shouldStoreMatchSessionCookie = intent.getBooleanExtra("should_store_match_session_cookie", false);

		init();

		this.jsonRequest = new CustomRequest(
				Request.Method.GET,
				this.url,
				null,
				new ResponseListener(),
				new BaseIntentService.ErrorListener(),
				Request.Priority.IMMEDIATE,
				this.headers);
		this.jsonRequest.setShouldStoreMatchCookie(shouldStoreMatchSessionCookie);
		// Volley's DefaultRetryPolicy here means the long sync timeout, one retry, and a backoff
		// multiplier of 1.0, so the retry keeps the same timeout.
		this.jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, 1, 1.0f));

		queueJsonRequest(this.jsonRequest);
	}

	@Override
	protected void publishSuccessfulResults(int result, JSONObject response) {

		// Only the result code is sent; the response body is not included.
		Intent intent = new Intent(NOTIFICATION);

		intent.putExtra("result", result);

		sendBroadcast(intent);
	}

	@Override
	protected void publishErrorResults(int result, VolleyError error) {

		// Create a broadcast signal and publish the result.
		Intent intent = new Intent (NOTIFICATION);
		intent.putExtra("result", result);
		intent.putExtra("error_message", error.getMessage());

        sendBroadcast (intent);
	}
}
