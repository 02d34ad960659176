/*
 * A background task that writes business cards from the API into local storage, then broadcasts
 * NOTIFICATION on the main thread. With no conference id, it treats the list as the signed-in
 * user's own card and saves at most the first one. With a conference id, it upserts every card as
 * a row built from its fields. Exceptions during loading are caught and logged, so the completion
 * broadcast is sent whether or not the writes succeeded. AuthenticationTask waits for that
 * broadcast before moving on to registrations.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.models.BusinessCards;

import java.util.Date;
import java.util.List;

public class BusinessCardsSync extends AsyncTask<BusinessCards, Void, Void> {

	private static final String TAG = "BusinessCardsSync";
	public static final String NOTIFICATION = "com.valletec.match.tasks.BusinessCardsSync";
	private static final String TAG_EXCEPTION = "BusinessCardsSyncException";

	private Context context;
	private Integer conferenceId;

	private MatchApplication app;

	public BusinessCardsSync(Context context, Integer conferenceId) {
		this.context = context;
		this.conferenceId = conferenceId;
		this.app = MatchApplication.getInstance();
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(BusinessCards... businessCardsCollection) {

		// Only the first argument is used; any further BusinessCards passed to execute are
		// ignored.
		BusinessCards listOfBusinessCards = businessCardsCollection[0];

		// A null list is not checked here. The exception it causes in loadData is caught there and
		// logged, and the broadcast still follows.
		List<BusinessCard> businessCards = listOfBusinessCards.getBusinessCardList();
		
		loadData(businessCards);
		
		return null;
	}

	private void loadData(List<BusinessCard> businessCards) {

		BusinessCardsDataHelper businessCardsDataHelper = BusinessCardsDataHelper.getInstance(context);

		try {
			// A null conferenceId selects the signed-in user's own card.
			if (conferenceId == null) {
                if (businessCards.size() == 0) {
                    Log.i(TAG, "No saved business card for current user");
                } else {
                    // We are currently handling at Most one business card.
                    BusinessCard businessCard = businessCards.get(0);

                    // Cards after the first are ignored.
                    businessCardsDataHelper.saveSignedInUserBusinessCard(businessCard, false);
                }
            } else {

                ContentValues values;

                for (BusinessCard businessCard: businessCards) {

                    values = new ContentValues();

                    values.put("server_id", businessCard.getId());
                    // The stored conference id comes from each card, not from this task's
                    // conferenceId.
                    values.put("conference_id", businessCard.getConferenceId());
                    values.put("user_id", businessCard.getUserId());

                    values.put("first_name", businessCard.getFirstName());
                    values.put("last_name", businessCard.getLastName());

                    // Missing optional fields are written as explicit NULL, so an update clears
                    // any old value rather than leaving the column out.
                    if (businessCard.getCompanyName() != null) {
                        values.put("company_name", businessCard.getCompanyName());
                    } else {
                        values.putNull("company_name");
                    }

                    if (businessCard.getTitle() != null) {
                        values.put("title", businessCard.getTitle());
                    } else {
                        values.putNull("title");
                    }

                    if (businessCard.getEmail() != null) {
                        values.put("email", businessCard.getEmail());
                    } else {
                        values.putNull("email");
                    }

                    if (businessCard.getCountryCode() != null) {
                        values.put("country_code", businessCard.getCountryCode());
                    } else {
                        values.putNull("country_code");
                    }

                    if (businessCard.getPhoneNumber() != null) {
                        values.put("phone_number", businessCard.getPhoneNumber());
                    } else {
                        values.putNull("phone_number");
                    }

                    if (businessCard.getPhoneExtension() != null) {
                        values.put("phone_extension", businessCard.getPhoneExtension());
                    } else {
                        values.putNull("phone_extension");
                    }

                    if (businessCard.getNotes() != null) {
                        values.put("notes", businessCard.getNotes());
                    }else {
                        values.putNull("notes");
                    }

                    // Both timestamps are "now" but come from separate Date objects formatted by
                    // Utils.toString2, so they can differ by milliseconds.
                    values.put("updated_at", Utils.toString2(new Date()));
                    values.put("viewed_at", Utils.toString2(new Date()));

                    // A database error on one card is logged and the loop goes on to the next
                    // card. Any other exception leaves the loop through the outer catch and skips
                    // the remaining cards.
                    try {
                        businessCardsDataHelper.updateOrInsert(values);
                    } catch (SQLiteException ex) {
                        Log.e(TAG_EXCEPTION,"Error trying to update/insert business card (from api) : " + businessCard.getId());
                        ex.printStackTrace();
                    }
                }
            }
		} catch (Exception ex) {
			Log.e(TAG_EXCEPTION, "Error processing business cards");
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Void aVoid) {

		super.onPostExecute(aVoid);

		// Broadcast that the business cards sync has finished.
		Intent intent = new Intent (NOTIFICATION);
		// Sent even if loading failed, so receivers learn only that the task finished.
		context.sendBroadcast(intent);
	}
}
