/*
 * Records and removes the signed-in user's likes of users or companies for a conference, keeping a
 * server and a local "likes" table in step. save posts the like and, once the response carries an
 * id, insertLike stores it and updateNumLikes writes the new count to the user or company tables
 * and broadcasts NOTIFICATION so screens can refresh. deleteLike first looks up the local row id,
 * sends a DELETE, and on success removes the row and updates the count the same way. For the demo
 * conference while demo mode is on, both paths skip the network and apply the local steps at once.
 * The class is a singleton built on the application context.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.Like;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * DataHelper to manage likes
 */
public class LikesDataHelper extends DataHelper {
    private static final String TAG = "LikesDataHelper";
    private static final String TAG_EXCEPTION = "LikesDataHelperException";
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static LikesDataHelper instance = null;
    private DemoHelper demoHelper;
    private UserDataHelper userDataHelper;
    private CompanyDataHelper companyDataHelper;

    /**
     * Broadcast action sent after every successful local count update; the extra "likeType" is
     * "User" or "Company" so receivers can tell which list to reload.
     */
    public static final String NOTIFICATION = "LikesDataHelperNotification";

    /**
     * The collaborating helpers are their own singletons, fetched with the same application
     * context that getInstance passes in.
     */
    private LikesDataHelper(Context context) {
        super(context);
        this.demoHelper = DemoHelper.getInstance(context);
        this.companyDataHelper = CompanyDataHelper.getInstance(context);
        this.userDataHelper = UserDataHelper.getInstance(context);
    }

    /**
     * Returns the singleton instance of this class
     *
     * @param context
     * @return
     */
    public static synchronized LikesDataHelper getInstance(Context context) {
        // The method is synchronized, so concurrent first calls still create only one instance,
        // and the application context is kept rather than a possibly short-lived caller context.
        if (instance == null) {
            instance = new LikesDataHelper(context.getApplicationContext());
        }

        return instance;
    }


    /**
     * Save Like for the specified content (company or user)
     * @param like
     * @param conferenceId
     */
    public void save(final Like like, final int conferenceId, final int numLikes, final LikeType type) {
        // The signed-in user is only checked and logged; the request is built either way.
        SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
        if (signedInUser == null) {
            Log.e(TAG_EXCEPTION, "Unable to find signed-in user!. Something terribly wrong. Should not enter this state");
        }

        String url = context.getString(R.string.base_url) + String.format(context.getResources().getString(R.string.post_likes, "v5", conferenceId));
        Map<String, String> likeObj = new HashMap<>();
        // The body has a single key: user_id for LikeType.User, company_id for every other type,
        // with the likable id as a decimal string, e.g. likable id 42 of type User gives
        // {"user_id": "42"}.
        if(type == LikeType.User) {
            likeObj.put("user_id", Integer.toString(like.getLikableId()));
        } else {
            likeObj.put("company_id", Integer.toString(like.getLikableId()));
        }
        Map<String, String> headers = new HashMap<>();
        // The session cookie lets the server tie the like to the current session; Accept asks for
        // a JSON reply, which the listener parses.
        headers = MatchApplication.getInstance().addSessionCookie(headers);
        headers.put("Accept", "application/json");

        CustomRequest jsonRequest = new CustomRequest(
                Request.Method.POST,
                url,
                likeObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Integer id = null;
                        try {
                            // If the reply lacks an integer "id", the JSONException is logged and
                            // id stays null, so nothing is stored and no broadcast is sent.
                            id = response.getInt("id");
                        } catch (JSONException e) {
                            Log.e(TAG_EXCEPTION, "Unable to parse json exception");
                        }
                        if (id != null) {
                            // The server id becomes the local _id, which deleteLike later reads
                            // back and puts in the DELETE URL.
                            like.setId(id);
                            insertLike(like, type, conferenceId, numLikes);
                        }
                    }
                },
                new Response.ErrorListener() {

                    // On a failed request nothing is stored locally and the count is not changed.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, Request.Priority.NORMAL, headers);

        RequestQueue requestQueue = MatchApplication.getInstance().getRequestQueue();
        // Demo path: the like is stored with whatever id it already carries, without contacting
        // the server.
        if (conferenceId == context.getResources().getInteger(R.integer.demo_conference_id) && demoHelper.isDemoModeActive()) {
            insertLike(like, type, conferenceId, numLikes);
        } else {
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Inserts like locally and send broadcast to refresh UI
     * @param like
     * @param type
     * @param conferenceId
     * @param numLikes
     */
    private void insertLike(Like like, LikeType type, int conferenceId, int numLikes) {
        db = getWritableDatabase();
        ContentValues likesValues = new ContentValues();
        try {

            // An id of 0 is treated as "no id": _id is left out so SQLite assigns the row id.
            if (like.getId() != 0) {
                likesValues.put("_id", like.getId());
            }

            likesValues.put("likable_id", like.getLikableId());
            likesValues.put("likable_type", like.getLikableTypeString());
            likesValues.put("conference_id", conferenceId);
            // The count is updated only after the insert; if the insert throws SQLiteException, it
            // is logged and neither the count nor the broadcast happens.
            this.insert(likesValues);
            updateNumLikes(type, like.getLikableId(), conferenceId, numLikes);
        } catch (SQLiteException ex) {
            Log.e(TAG_EXCEPTION, "Unable to insert likes");
            ex.printStackTrace();
        }
    }

    /**
     * build map of parameters to send on POST
     *
     * @param userId
     * @return
     */
    public Map<String, String> getParametersForPost(int userId) {
        // Builds the same single-key user_id map that save sends for user likes.
        Map<String, String> likeObj = new HashMap<>();
        likeObj.put("user_id", Integer.toString(userId));

        return likeObj;
    }

    /**
     * Inserts or replaces a like
     *
     * @param values
     * @return row id of the inserted record, or -1 on error
     */
    public long insert(ContentValues values)
            throws SQLiteException, SQLiteConstraintException {

        // CONFLICT_REPLACE makes a row with an existing key overwrite the old one instead of
        // failing, so saving the same like twice leaves one row.
        db = getWritableDatabase();
        long status =
                db.insertWithOnConflict("likes", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Get locally record likeId based on likeable id
     * @param id
     * @param conferenceId
     * @param type
     * @return
     */
    public int getLikeIdFromId(int id, int conferenceId, LikeType type) {
        db = getWritableDatabase();
        // Matches one conference, one likable type (compared with type.toString()) and one likable
        // id, e.g. id 7 in conference 3 gives conference_id = 3 AND likable_type = "<type>" AND
        // likable_id = 7.
        String where = "conference_id = " + conferenceId + " AND "
                + "likable_type = \"" + type.toString() + "\" AND "
                + "likable_id = " + id;
        Cursor result = db.query("likes", null, where, null, null, null, null);
        if (result == null) {
            return 0;
        }

        // Only the first matching row's _id is returned.
        result.moveToFirst();
        int likeId = result.getInt(result.getColumnIndex("_id"));
        result.close();
        return likeId;

    }

    /**
     * Delete remote and local like specific
     * @param id
     * @param conferenceId
     * @param numLikes
     * @param type
     */
    public void deleteLike(int id, int conferenceId, int numLikes, LikeType type) {
        // check if user is logged in from Application class
        SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
        if (signedInUser == null) {
            Log.e(TAG_EXCEPTION, "Unable to find signed-in user!. Something terribly wrong. Should not enter this state");
        }

        // The local id is looked up before the request because the URL needs it and the success
        // callback deletes by it; it is final so the callback can capture it.
        final int likeId = getLikeIdFromId(id, conferenceId, type);
        // The delete_likes format is filled with "v5", the conference id and the like id, in that
        // order.
        String url = context.getString(R.string.base_url) + String.format(context.getResources().getString(R.string.delete_likes), "v5", conferenceId, likeId);

        Map<String, String> headers = new HashMap<>();
        headers = MatchApplication.getInstance().addSessionCookie(headers);
        headers.put("Accept", "application/json");
        CustomRequest jsonRequest = new CustomRequest(
                Request.Method.DELETE,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The local row is removed only once the server confirms, then the count
                        // is updated and the broadcast sent.
                        deleteLikeLocally(likeId, conferenceId);
                        updateNumLikes(type, id, conferenceId, numLikes);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, Request.Priority.NORMAL, headers);


        RequestQueue requestQueue = MatchApplication.getInstance().getRequestQueue();
        // Demo path applies the same local steps immediately.
        if (conferenceId == context.getResources().getInteger(R.integer.demo_conference_id) && demoHelper.isDemoModeActive()) {
            deleteLikeLocally(likeId, conferenceId);
            updateNumLikes(type, id, conferenceId, numLikes);
        } else {
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Update number of likes locally
     * @param likeType
     * @param id
     * @param conferenceId
     * @param numLikes
     */
    private void updateNumLikes(LikeType likeType, int id, int conferenceId, int numLikes) {
        // numLikes is stored as given by the caller; this method does not count rows. User counts
        // go to a separate row keyed by user and conference, written through
        // userDataHelper.insertLikes.
        if(likeType == LikeType.User) {
            ContentValues userLikesContentValues = new ContentValues();
            userLikesContentValues.put("user_id", id);
            userLikesContentValues.put("conference_id", conferenceId);
            userLikesContentValues.put("value", numLikes);
            try {
                userDataHelper.insertLikes(userLikesContentValues);
                Intent notificationIntent = new Intent(NOTIFICATION);
                notificationIntent.putExtra("likeType", "User");
                // The broadcast is sent only when the write does not throw
                // SQLiteConstraintException.
                context.sendBroadcast(notificationIntent);
            } catch (SQLiteConstraintException ex) {
                Log.e(TAG_EXCEPTION, "Unable to insert likes");
            }
        } else {
            ContentValues companyLikesContentValues = new ContentValues();
            // For companies only the num_likes column of the company row with this id is changed.
            companyLikesContentValues.put("num_likes", numLikes);
            try {
                companyDataHelper.updateById(companyLikesContentValues, id);
                Intent notificationIntent = new Intent(NOTIFICATION);
                notificationIntent.putExtra("likeType", "Company");
                context.sendBroadcast(notificationIntent);
            } catch (SQLiteConstraintException ex) {
                Log.e(TAG_EXCEPTION, "Unable to insert likes");
            }
        }
    }

    /**
     * Delete like locally
     * @param likeId
     * @param conferenceId
     * @return
     */
    public boolean deleteLikeLocally(int likeId, int conferenceId) {
        db = getWritableDatabase();
        // Both ids are passed as bound arguments for the two placeholders.
        String[] whereParams = {new Integer(likeId).toString(), new Integer(conferenceId).toString()};
        // Returns true only when at least one row was removed.
        return db.delete("likes", "_id = ? AND conference_id = ?", whereParams) > 0;
    }

    /**
     * delete likes for likable ids
     * @param likeableId
     * @return
     */
    public boolean deleteByLikeableId(int likeableId) {
        db = getWritableDatabase();
        // Removes likes for this likable id in every conference and of every type.
        String where = "likable_id = " + likeableId;
        return db.delete("likes", where, null) > 0;
    }

    /**
     * get local saved likes by type
     * @param conferenceId
     * @param type
     * @return
     */
    public ArrayList getLikeIds(Integer conferenceId, LikeType type) {

        db = getReadableDatabase();
        // Selects rows of one conference whose likable_type equals type.toString().
        String where = "conference_id = " + conferenceId + " AND likable_type = \"" + type.toString() + "\"";
        Cursor resultset = db.query("likes", null, where, null, null, null, null);

        if (resultset == null) {
            return null;
        }

        // The result holds likable ids, not like row ids, and is an empty list when no rows match.
        ArrayList<Integer> likeIds = new ArrayList<>();

        if ((resultset != null) && (resultset.getCount() > 0)) {
            likeIds = new ArrayList<>();

            while (resultset.moveToNext()) {
                try {
                    int likableId = resultset.getInt(resultset.getColumnIndex("likable_id"));
                    likeIds.add(likableId);
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }
        }
        resultset.close();
        return likeIds;
    }


}
