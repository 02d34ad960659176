/*
 * Downloads deleted-item records for a conference page by page and passes each page to
 * DeletedItemSync. onHandleIntent reads the page, page size and conference id, takes the last sync
 * time for deleted items and queues the first GET request. Each reply reaches ResponseListener,
 * which stores the pagination counters in inherited fields, starts a sync for that page and queues
 * the next page until the last page arrives. On the last page the sync is flagged as last in its
 * batch, isDone is set and one success broadcast goes out.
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
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.models.DeletedItems;
import com.valletec.match.matchtemplate.tasks.DeletedItemSync;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class DeletedItemsService extends BaseIntentService {
    private static final String TAG = "DeletedItemsService";
    /**
     * Default page size when the intent carries no "per_page" extra; the server's reply can
     * replace it.
     */
    private static final int PER_PAGE = 250;

    private DeletedItems deletedItemsCollection;
    private Integer conferenceId;

    public static final String NOTIFICATION = "com.valletec.match.services.DeletedItemsService";

    public DeletedItemsService() {
        super("DeletedItemsService");
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        init();

        // Pages are 1-based; with no "page" extra the fetch starts at page 1.
        int page = intent.getIntExtra("page", 1);
        perPage = intent.getIntExtra("per_page", PER_PAGE);

        Bundle extras = intent.getExtras();

        if(extras != null) {
            if (intent.hasExtra("conference_id")) {
                conferenceId = extras.getInt("conference_id");
            }
			
			// Nothing is requested when no conference id has been set, or it is 0, so no broadcast
			// is sent either.
			if(conferenceId != null && conferenceId != 0) {
				ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(getBaseContext());
				// The sync time is looked up by the app's current event id, not by the conference
				// id used in the URL.
				since = resourceSyncTimeDataHelper.getSyncedAtTime(app.getCurrentEventId(), ResourceType.DELETED_ITEMS).intValue();

				// The placeholders are left in the stored url so ResponseListener can reuse it as
				// a template for the following pages.
				url = getString(R.string.base_url) +
						String.format(res.getString(R.string.get_deleted_items), apiVersion, conferenceId) +
						"?page=%1$s&per_page=%2$s&since=%3$s";

				// For example page 1, perPage 250 and since 1000 give a query of
				// "?page=1&per_page=250&since=1000".
				String formatted_url = String.format(url, page, perPage, since);

				headers = app.addSessionCookie(headers);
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

                    deletedItemsCollection = gson.fromJson(data_json_string, DeletedItems.class);

                    // getInt throws JSONException if a field is missing; the catch below logs it
                    // and no further page is queued.
                    totalPages = response.getInt("total_pages");
                    // The page size the server reports replaces the requested one, so later pages
                    // use the server's value.
                    perPage = response.getInt("per_page");
                    currentPage = response.getInt("current_page");
                    totalEntries = response.getInt("total_entries");
					
					DeletedItemSync deletedItemSync = new DeletedItemSync(getBaseContext(), conferenceId);
					
					// With total_pages 3, pages 1 and 2 each queue the next page, and page 3 lands
					// here, marking the sync as last in the batch.
					if(currentPage == totalPages) {
						deletedItemSync.setIsLastInBatch(true);
						isDone = true;
					}

					deletedItemSync.execute(deletedItemsCollection);

                    // If total_pages is 0 while current_page is 1, neither this branch nor the one
                    // above runs, so nothing is queued and this response does not set isDone.
                    if (currentPage < totalPages) {
                        int nextPageToGet = currentPage + 1;
                        Log.d(TAG, "Next Page: " + nextPageToGet);
                        Log.d(TAG, "Per Page: " + perPage);
                        Log.d(TAG, "Total Entries: " + totalEntries);
                        Log.d(TAG, "Total Pages: " + totalPages);

                        String formatted_url = String.format(url, nextPageToGet, perPage, since);
						// A new ResponseListener is attached, so the next reply repeats this same
						// step.
						jsonRequest = new CustomRequest(Request.Method.GET, formatted_url, params, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
                        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(defaultLongSyncTimeout, 1, 1f));
                        jsonRequest.setShouldCache(false);

                        queueJsonRequest(jsonRequest);

                        Log.i(TAG, formatted_url);
                    }

                    // Because isDone is only set here on the last page, the success broadcast is
                    // sent once per completed run, not per page.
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
