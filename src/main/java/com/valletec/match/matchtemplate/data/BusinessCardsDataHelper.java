/*
 * Stores business cards in the local business_cards table, keyed by conference and user, and
 * mirrors changes to the server with Volley requests on the application's request queue. save
 * writes the row through updateOrInsert, then reads the row's server_id to pick a POST for a card
 * the server has not seen or a PUT for one it has. The POST callback writes the returned id back
 * into server_id, so later saves of that card become PUTs. The signed-in user's own card is kept
 * apart, as JSON in shared preferences, and its id field holds the server id. Server calls are
 * skipped while demo mode is active, and for stored cards only when they belong to the demo
 * conference.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.helpers.DemoHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class BusinessCardsDataHelper extends DataHelper
{
    private static final String TAG = "BusinessCardsDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    /**
     * Supplies the request queue, the session cookie and the shared preferences used by the
     * network and own-card methods.
     */
    private MatchApplication app = MatchApplication.getInstance();
    private Gson gson = new Gson();
    /**
     * Checked for demo mode before server calls in save, delete and saveSignedInUserBusinessCard.
     */
    private DemoHelper demoHelper;
    /**
     * Turns a registration id into user and conference ids for getBusinessCardByRegistrationId.
     */
    private RegistrationsDataHelper registrationsDataHelper;
    private static BusinessCardsDataHelper instance = null;

    private BusinessCardsDataHelper(Context context)
    {
        super(context);
        demoHelper = DemoHelper.getInstance(context);
        registrationsDataHelper = RegistrationsDataHelper.getInstance(context);
    }

    /**
     * Same lazy singleton as the other data helpers; built on the application context so the
     * helper does not hold an Activity.
     */
    public static synchronized BusinessCardsDataHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new BusinessCardsDataHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Update a business card if it exists already, and insert it if not
     */
    public long updateOrInsert(ContentValues contentValues) throws SQLiteException
    {
        // Returns -1 when conference_id or user_id is missing, otherwise the row id. The update is
        // tried first so an existing card keeps its _id, and with it the server_id the values
        // never set. Example: saving conference 5, user 9 a second time updates that row and reads
        // its _id back instead of inserting a new one.
        long id = -1;
        Integer conferenceId = contentValues.getAsInteger("conference_id");
        Integer userId = contentValues.getAsInteger("user_id");
        if (conferenceId == null || userId == null) return id;
        String whereClause = "conference_id" + " = ? AND "
                           + "user_id" + " = ?";
        String[] whereArgs = new String[] {String.valueOf(conferenceId), String.valueOf(userId)};

        db = getWritableDatabase();
        int numRowsAffected = db.update("business_cards", contentValues, whereClause, whereArgs);
        if (numRowsAffected > 0)
        {
            // update only reports a count, so the _id is read back with the same conference and
            // user filter; if several rows match, the first one the query returns is used.
            Cursor cursor = db.query("business_cards",
                    new String[] { "_id" },
                    whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            if (cursor != null)
                cursor.close();
        }
        else
        {
            // Reached only when no row has this conference and user. CONFLICT_REPLACE makes a
            // clash with any unique constraint replace the clashing row instead of failing, and -1
            // comes back if the insert fails.
            id = db.insertWithOnConflict("business_cards", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return id;
    }

    /**
     * Updates by local _id and returns the number of rows changed; the POST callback uses it to
     * store the server id.
     */
    private int update(Integer id, ContentValues contentValues)
    {
        String whereClause = "_id" + " = ?";
        String[] whereArgs = new String[] {String.valueOf(id)};
        db = getWritableDatabase();
        int numRowsAffected = db.update("business_cards", contentValues, whereClause, whereArgs);
        return numRowsAffected;
    }

    /**
     * Returns the local row id, or -1 when the local write fails. The server request is only
     * queued, so the return value says nothing about whether the server accepted the card.
     */
    public long save(BusinessCard businessCard)
    {
        long id = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("conference_id", businessCard.getConferenceId());
        contentValues.put("user_id", businessCard.getUserId());
        contentValues.put("first_name", businessCard.getFirstName());
        contentValues.put("last_name", businessCard.getLastName());
        // Optional fields are written as explicit NULLs so that an update clears a value the card
        // no longer has instead of keeping the old one.
        if (businessCard.getCompanyName() != null)
            contentValues.put("company_name", businessCard.getCompanyName());
        else
            contentValues.putNull("company_name");
        if (businessCard.getTitle() != null)
            contentValues.put("title", businessCard.getTitle());
        else
            contentValues.putNull("title");
        if (businessCard.getEmail() != null)
            contentValues.put("email", businessCard.getEmail());
        else
            contentValues.putNull("email");
        if (businessCard.getCountryCode() != null)
            contentValues.put("country_code", businessCard.getCountryCode());
        else
            contentValues.putNull("country_code");
        if (businessCard.getPhoneNumber() != null)
            contentValues.put("phone_number", businessCard.getPhoneNumber());
        else
            contentValues.putNull("phone_number");
        if (businessCard.getPhoneExtension() != null)
            contentValues.put("phone_extension", businessCard.getPhoneExtension());
        else
            contentValues.putNull("phone_extension");
        // notes is left out when null, so an update keeps the notes already stored and an insert
        // leaves the column at its default.
        if (businessCard.getNotes() != null)
            contentValues.put("notes", businessCard.getNotes());

        // Each save stamps updated_at, which orders getBusinessCards, and clears viewed_at so the
        // card counts as unread again in getUnreadCount.
        contentValues.put("updated_at", Utils.toString2(new Date()));
        contentValues.putNull("viewed_at");

        try
        {
            id = updateOrInsert(contentValues);
        } catch (SQLiteException e)
        {
            Log.e(TAG_EXCEPTION, "Unable to update/insert business card");
            e.printStackTrace();
        } finally
        {
            // The finally block also runs after the catch, where id is still -1, so a failed write
            // returns -1 here and sends nothing to the server.
            if (id == -1)
            {
                Log.e(TAG_EXCEPTION, "Unable to update/insert business card");
                return -1;
            }

            // The demo conference id comes from an integer resource; its cards stay local only
            // while demo mode is also active.
            if (businessCard.getConferenceId().equals(context.getResources().getInteger(R.integer.demo_conference_id)) && demoHelper.isDemoModeActive())
            {
                return id;
            }

            // The long row id is narrowed to int for the lookup. A zero or missing server id means
            // the server has not assigned one yet, so the card is POSTed; otherwise it is PUT to
            // that id.
            Integer serverId = getServerId(Long.valueOf(id).intValue());
            if (serverId == null || serverId == 0) // it does not exist yet, do a post
            {
                postToServer(Long.valueOf(id).intValue(), businessCard);
            }
            else // do a put
            {
                putToServer(serverId, businessCard);
            }
        }
        return id;
    }

    /**
     * Looks up server_id by local _id and returns 0 when no row is found, so callers treat 0 the
     * same as no server id.
     */
    private Integer getServerId(Integer id)
    {
        Integer serverId = null;
        db = getReadableDatabase();
        String selection = "_id" + " = " + id;
        Cursor cursor = db.query("business_cards",
                                 new String[] {"server_id"},
                                 selection, null, null, null, null);
        if (cursor != null && cursor.moveToFirst())
        {
            serverId = cursor.getInt(cursor.getColumnIndex("server_id"));
            cursor.close();
            if (serverId == null)
                serverId = 0;
        }
        else // cursor could not be found or move to first, make server_id = 0
        {
            if (cursor != null)
                cursor.close();
            serverId = 0;
        }
        return serverId;
    }

    private void postToServer(final Integer id, final BusinessCard businessCard)
    {
        // Base URL resource plus the contact-info path, formatted with the API version resource.
        String url = context.getString(R.string.base_url) + String.format(context.getString(R.string.post_contact_info), context.getString(R.string.api_version));
        Map<String, String> headers = new HashMap<String, String>();
        // Headers carry the application's session cookie and ask for a JSON response.
        MatchApplication.getInstance().addSessionCookie(headers);
        headers.put("Accept", "application/json");
        Map<String, String> params = getParams(businessCard);

        CustomRequest customRequest = new CustomRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        // -1 marks that no id was read. response.get throws when id is absent, and
                        // the cast throws when it is not an Integer; the catch turns both cases
                        // into -1.
                        Integer serverId = -1;

                        try
                        {
                            serverId = (Integer) response.get("id");
                        } catch (Exception e)
                        {
                            Log.e(TAG_EXCEPTION, "Unable to get 'id' from response after POST. ");
                        } finally
                        {
                            // A return inside finally ends the callback here, so nothing is
                            // written locally when no id could be read.
                            if (serverId == -1)
                            {
                                Log.e(TAG_EXCEPTION, "server_id is -1 after POST. Wrong");
                                return;
                            }

                            Log.i(TAG, "POST succeeded for id: " + String.valueOf(id) + " | server_id returned: " + serverId);

                            // A null local id marks a POST made for the signed-in user's own card,
                            // which has no table row. Its server id goes into the card's id, and
                            // the card is stored again in preferences with false, so no second
                            // request is sent.
                            if (id == null) // the signed-in user's own business card
                            {
                                businessCard.setId(serverId);
                                saveSignedInUserBusinessCard(businessCard, false);
                            }
                            else
                            {
                                // Stores the server id on the local row so that the next save of
                                // this card becomes a PUT instead of another POST.
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("server_id", serverId);
                                int numRowsAffected = update(id, contentValues);
                                if (numRowsAffected == 0)
                                    Log.e(TAG_EXCEPTION, "numRowsAffected: 0 | Update in localdb failed");
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG_EXCEPTION, "Server response error");
                    }
                }, Request.Priority.NORMAL, headers);

        // The timeout comes from the default_long_sync_timeout resource, with one retry and a
        // backoff multiplier of 1.0, so the retry waits no longer than the first try.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_long_sync_timeout), 1, 1.0f));
        customRequest.setShouldCache(false);
        app.getRequestQueue().add(customRequest);
    }

    /**
     * Sends the current fields of a card the server already knows, addressed by its server id; the
     * response body is only logged.
     */
    private void putToServer(final Integer serverId, final BusinessCard businessCard)
    {
        String url = context.getString(R.string.base_url) + String.format(context.getString(R.string.put_contact_info), context.getString(R.string.api_version), String.valueOf(serverId));
        Map<String, String> headers = new HashMap<String, String>();
        MatchApplication.getInstance().addSessionCookie(headers);
        headers.put("Accept", "application/json");

        Map<String, String> params = getParams(businessCard);

        CustomRequest customRequest = new CustomRequest(Request.Method.PUT, url, params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.i(TAG, "PUT succeeded for server_id: " + String.valueOf(serverId));
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG_EXCEPTION, "PUT server response error | server_id: " + String.valueOf(serverId));
                    }
                }, Request.Priority.NORMAL, headers);

        customRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_long_sync_timeout), 1, 1.0f));
        customRequest.setShouldCache(false);
        app.getRequestQueue().add(customRequest);
    }

    private void deleteToServer(final Integer serverId)
    {
        // Uses the same put_contact_info path as putToServer, addressed by server id, but with the
        // DELETE method and no form body.
        String url = context.getString(R.string.base_url) + String.format(context.getString(R.string.put_contact_info), context.getString(R.string.api_version), String.valueOf(serverId));
        Map<String, String> headers = new HashMap<String, String>();
        MatchApplication.getInstance().addSessionCookie(headers);
        headers.put("Accept", "application/json");

        CustomRequest customRequest = new CustomRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.i(TAG, "DELETE succeeded for server_id: " + String.valueOf(serverId));
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG_EXCEPTION, "DELETE server response error | server_id: " + String.valueOf(serverId));
                    }
                }, Request.Priority.NORMAL, headers);

        customRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_long_sync_timeout), 1, 1.0f));
        customRequest.setShouldCache(false);
        app.getRequestQueue().add(customRequest);
    }

    /**
     * Asks the server to export the conference's contact infos. Only the outcome is reported: both
     * listener callbacks receive null, and a null listener is allowed.
     */
    public void export(final Integer conferenceId, final ITaskListener taskListener)
    {
        String url = context.getString(R.string.base_url) + String.format(context.getString(R.string.export_contact_infos), context.getString(R.string.api_version));
        Map<String, String> headers = new HashMap<String, String>();
        MatchApplication.getInstance().addSessionCookie(headers);
        Map<String, String> params = new HashMap<>(1);
        params.put("conference_id", String.valueOf(conferenceId));

        CustomRequest customRequest = new CustomRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        Log.i(TAG, "export succeeded for conferenceId: " + String.valueOf(conferenceId));
                        if (taskListener != null)
                            taskListener.onFinishedListener(null);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG_EXCEPTION, "export error | conferenceId: " + String.valueOf(conferenceId));
                        if (taskListener != null)
                            taskListener.onErrorListener(null);
                    }
                }, Request.Priority.NORMAL, headers);

        customRequest.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(R.integer.default_long_sync_timeout), 1, 1.0f));
        customRequest.setShouldCache(false);
        app.getRequestQueue().add(customRequest);
    }

    /**
     * Form fields are nested as contact_info[...], and some server names differ from the column
     * names: company, phone_country_code and phone_ext. Each value passes through
     * Utils.toNonNullString.
     */
    private Map<String, String> getParams(BusinessCard businessCard)
    {
        Map<String, String> params = new HashMap<>();
        params.put("contact_info[" + "conference_id"                                          + "]",  Utils.toNonNullString(businessCard.getConferenceId()));
        params.put("contact_info[" + "user_id"                                                + "]",  Utils.toNonNullString(businessCard.getUserId()));
        params.put("contact_info[" + "first_name"                                             + "]",  Utils.toNonNullString(businessCard.getFirstName()));
        params.put("contact_info[" + "last_name"                                              + "]",  Utils.toNonNullString(businessCard.getLastName()));
        params.put("contact_info[" + "company"                                                + "]",  Utils.toNonNullString(businessCard.getCompanyName()));
        params.put("contact_info[" + "title"                                                  + "]",  Utils.toNonNullString(businessCard.getTitle()));
        params.put("contact_info[" + "email"                                                  + "]",  Utils.toNonNullString(businessCard.getEmail()));
        params.put("contact_info[" + "phone_country_code"                                     + "]",  Utils.toNonNullString(businessCard.getCountryCode()));
        params.put("contact_info[" + "phone_number"                                           + "]",  Utils.toNonNullString(businessCard.getPhoneNumber()));
        params.put("contact_info[" + "phone_ext"                                              + "]",  Utils.toNonNullString(businessCard.getPhoneExtension()));
        params.put("contact_info[" + "notes"                                                  + "]",  Utils.toNonNullString(businessCard.getNotes()));
        return params;
    }

    /**
     * Returns an open cursor with the newest updated_at first, or null when the conference has no
     * rows; the caller must close a non-null cursor.
     */
    private Cursor getBusinessCardsCursor(Integer conferenceId)
    {
        db = getReadableDatabase();
        String whereClause = "conference_id" + " = " + conferenceId;
        Cursor cursor = db.query("business_cards", null, whereClause, null, null, null, "updated_at" + " DESC");
        if (cursor == null) return null;
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Returns null, not an empty list, when the conference has no cards; rows that fail to convert
     * are left out.
     */
    public List<BusinessCard> getBusinessCards(Integer conferenceId)
    {
        List<BusinessCard> list = null;
        Cursor cursor = getBusinessCardsCursor(conferenceId);

        if (cursor == null) return list;
        else list = new ArrayList<>();

        while (cursor.moveToNext())
        {
            BusinessCard businessCard = convert(cursor);
            if (businessCard != null)
                list.add(businessCard);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the first matching card, or null when no row matches or the row cannot be converted.
     */
    public BusinessCard getBusinessCard(Integer conferenceId, Integer userId)
    {
        BusinessCard businessCard = null;
        db = getReadableDatabase();
        String whereClause = "conference_id" + " = " + conferenceId + " AND " +
                             "user_id" + " = " + userId;
        Cursor cursor = db.query("business_cards", null, whereClause, null, null, null, null);
        if (cursor != null && cursor.getCount() != 0)
        {
            if (cursor.moveToFirst())
                businessCard = convert(cursor);
        }
        if (cursor != null)
            cursor.close();
        return businessCard;
    }

    /**
     * Resolves the registration to its user and conference and looks the card up by those ids;
     * returns null if the map or either id is missing.
     */
    public BusinessCard getBusinessCardByRegistrationId(Integer registrationId)
    {
        BusinessCard businessCard = null;
        Map<String, Integer> map = registrationsDataHelper.getUserIdAndConferenceId(registrationId);
        if (map == null) return businessCard;
        Integer conferenceId = map.get("conference_id");
        Integer userId = map.get("user_id");
        if (conferenceId == null || userId == null) return businessCard;
        businessCard = getBusinessCard(conferenceId, userId);
        return businessCard;
    }

    /**
     * Reads the cursor's current row into a card. Any exception is logged and yields null, which
     * getBusinessCards skips.
     */
    private BusinessCard convert(Cursor cursor)
    {
        BusinessCard businessCard = null;
        try
        {
            Integer id                  = cursor.getInt(cursor.getColumnIndex("_id"));
            Integer conferenceId        = cursor.getInt(cursor.getColumnIndex("conference_id"));
            Integer userId              = cursor.getInt(cursor.getColumnIndex("user_id"));
            String  firstName           = cursor.getString(cursor.getColumnIndex("first_name"));
            String  lastName            = cursor.getString(cursor.getColumnIndex("last_name"));
            String  companyName         = cursor.getString(cursor.getColumnIndex("company_name"));
            String  title               = cursor.getString(cursor.getColumnIndex("title"));
            String  email               = cursor.getString(cursor.getColumnIndex("email"));
            String  countryCode         = cursor.getString(cursor.getColumnIndex("country_code"));
            String  phoneNumber         = cursor.getString(cursor.getColumnIndex("phone_number"));
            String  phoneExtension      = cursor.getString(cursor.getColumnIndex("phone_extension"));
            String  notes               = cursor.getString(cursor.getColumnIndex("notes"));
            Date    updatedAt           = Utils.toDate2(cursor.getString(cursor.getColumnIndex("updated_at")));
            Date    viewedAt            = Utils.toDate2(cursor.getString(cursor.getColumnIndex("viewed_at")));

            businessCard = new BusinessCard(id, conferenceId, userId,
                                    firstName, lastName, companyName, title, email,
                                    countryCode, phoneNumber, phoneExtension, notes);
            businessCard.setUpdatedAt(updatedAt);
            businessCard.setViewedAt(viewedAt);
        } catch (Exception e)
        {
            Log.e(TAG_EXCEPTION, "Unable to convert cursor " + e.getStackTrace().toString());
        }
        return businessCard;

    }

    public boolean delete(BusinessCard businessCard)
    {
        db = getWritableDatabase();
        String whereClause = "_id" + " = " + businessCard.getId();
        // The server id is read before the local delete, because the row and its server_id are
        // gone afterwards.
        Integer serverId = getServerId(businessCard.getId());
        boolean isDeleted = db.delete("business_cards", whereClause, null) > 0;
        // The server delete is sent for a posted card whether or not a local row was removed,
        // except for the demo conference while demo mode is active.
        if (!businessCard.getConferenceId().equals(context.getResources().getInteger(R.integer.demo_conference_id)) || !demoHelper.isDemoModeActive())
        {
            if (serverId != null && serverId != 0)
                deleteToServer(serverId);
        }
        return isDeleted;
    }


    /**
     * Overwrites the stored own card in preferences with its JSON, and commit writes it
     * synchronously. When a sync is asked for and demo mode is off, a card with no id is POSTed
     * and one with an id is PUT, the id here being the server id.
     */
    public void saveSignedInUserBusinessCard(BusinessCard businessCard, boolean shouldSaveToServer)
    {
        String businessCardString = gson.toJson(businessCard, BusinessCard.class);
        SharedPreferences.Editor sharedPreferencesEditor = app.getSharedPreferences().edit();
        sharedPreferencesEditor.putString("business_card", businessCardString);
        sharedPreferencesEditor.commit();

        if (shouldSaveToServer && !demoHelper.isDemoModeActive())
        {
            Integer serverId = businessCard.getId();
            if (serverId == null || serverId == 0)
                postToServer(null, businessCard);
            else
                putToServer(serverId, businessCard);
        }
    }

    /**
     * Returns null when nothing was stored, since Gson gives null for a null JSON string.
     */
    public BusinessCard getStoredBusinessCardForSignedInUser()
    {
        String businessCardString = app.getSharedPreferences().getString("business_card", null);
        BusinessCard businessCard = gson.fromJson(businessCardString, BusinessCard.class);
        return businessCard;
    }

    /**
     * Counts the conference's cards that have no viewed_at, and returns 0 when the conference has
     * no cards.
     */
    public int getUnreadCount(Integer conferenceId)
    {
        int count = 0;
        List<BusinessCard> businessCards = getBusinessCards(conferenceId);
        if (businessCards == null || businessCards.size() == 0) return count;
        ArrayList<BusinessCard> unreadBusinessCards = new ArrayList<>(businessCards.size());
        for (BusinessCard businessCard : businessCards)
        {
            if (businessCard.getViewedAt() == null)
                unreadBusinessCards.add(businessCard);
        }
        count = unreadBusinessCards.size();
        return count;
    }

    /**
     * Stamps viewed_at on every card of the conference in one update and returns the number of
     * rows changed. Example: ids 3, 7 and 12 give the clause _id IN (3,7,12).
     */
    public int markAllAsViewed(Integer conferenceId)
    {
        int rowsAffected = 0;
        List<BusinessCard> businessCards = getBusinessCards(conferenceId);
        if (businessCards == null || businessCards.size() == 0) return rowsAffected;
        ArrayList<Integer> ids = new ArrayList<>(businessCards.size());
        for (BusinessCard businessCard : businessCards)
        {
            ids.add(businessCard.getId());
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("viewed_at", Utils.toString2(new Date()));

        String whereClause = "_id" + " IN (" + StringUtils.join(ids, ",") + ")";
        rowsAffected = db.update("business_cards", contentValues, whereClause, null);
        return rowsAffected;
    }

    /**
     * Empties the table for all conferences; the own card in preferences and the copies on the
     * server are left as they are.
     */
    public void deleteAll()
    {
        db = getWritableDatabase();
        db.delete("business_cards", null, null);
    }

}
