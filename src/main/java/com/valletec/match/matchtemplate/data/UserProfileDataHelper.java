package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.valletec.match.matchtemplate.common.MatchApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used to update the profile of logged in user.
 */
public class UserProfileDataHelper extends DataHelper {
    /**
     * Action of the broadcast sent by updateByUserId, so that receivers can reload profile data.
     */
    public static final String NOTIFICATION = "UserProfileDataHelperNotification";
    private static UserProfileDataHelper instance = null;
    private static final String TAG = "UserProfileDataHelper";

    private UserProfileDataHelper(Context context) {
        super(context);
    }

    public synchronized static UserProfileDataHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new UserProfileDataHelper(ctx.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns a cursor already positioned on the first user_profiles row of the user, or null when
     * there is none. The caller must close a non-null cursor.
     */
    public Cursor get(int userId) {
        Cursor ret;
        db = this.getWritableDatabase();
        String query = "user_id = " + String.valueOf(userId);
        ret = db.query("user_profiles",
                null, query,
                null, null, null, null);
        if (ret != null) {
            if (!ret.moveToFirst()) {
                ret.close();
                ret = null;
            }
        }
        return ret;
    }
    /**
     * Saves a user profile to the database
     * @param cv ContentValues with all DB key/VAL sets
     */
    public long insert(ContentValues cv)
            throws SQLiteException, SQLiteConstraintException {
        long status;

        this.db = super.getWritableDatabase();
        status = this.db.insertWithOnConflict(
                "user_profiles",
                null,
                cv,
                SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Updates the user profile with the given id.
     * @param cv Column values to be updated.
     * @param id Profile id.
     * @return the number of rows updated
     */
    public int update(ContentValues cv, int id) throws SQLiteException {
        this.db = super.getWritableDatabase();
        // This matches on profile_id, while updateByUserId matches on user_id.
        String where = "profile_id=" + id;
        int count = this.db.update("user_profiles", cv, where, null);
        return count;
    }

    /**
     * Updates the user profile of the given user.
     * @param cv Column values to be updated.
     * @param userId User id.
     * @return the number of rows updated
     */
    public int updateByUserId(ContentValues cv, int userId) {
        this.db = super.getWritableDatabase();
        String where = "user_id = " + userId;
        int count = this.db.update("user_profiles", cv, where, null);

        // Create the intent to notify others there was a data change
        Intent intent = new Intent(NOTIFICATION);
        // The broadcast is sent even when no row matched and count is 0. The update method sends
        // none.
        context.sendBroadcast(intent);

        return count;
    }

    /**
     * Push the user profile to the server.
     * @param headline
     * @param interests
     * @param profileId
     */
    public void saveProfileToServer(String headline, String interests,
                                    int profileId) {
        // getString fills post_profile with "v5" and the profile id. The result is appended to
        // base_url.
        String url = context.getString(R.string.base_url) + String.format(
                context.getResources().getString(R.string.post_profile,
                "v5", Integer.valueOf(profileId)));
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", Integer.toString(profileId));
        params.put("profile[headline]", headline);
        params.put("profile[interests]", interests);
        Map<String, String> headers = new HashMap<String, String>();
        // The session cookie comes from the application, so the PUT carries the logged-in session.
        headers = MatchApplication.getInstance().
                addSessionCookie(headers);
        headers.put("Accept", "application/json");

        // Success and failure are only logged. Local data is not changed here, and the caller is
        // never told whether the PUT worked.
        CustomRequest req = new CustomRequest(Request.Method.PUT, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("success", "to post profile");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("failed", "to post profile");
                    }
                },
                Request.Priority.NORMAL,
                headers);
        RequestQueue rq = MatchApplication.getInstance().getRequestQueue();
        rq.add(req);
    }

    /**
     * Deletes the user profile with the given id
     * @param  profileId the profile id
     */
    public boolean delete(int profileId) {
        this.db = this.getWritableDatabase();
        String[] whereArgs = {
                new Integer(profileId).toString()
        };
        Log.i(TAG, "Deleting " + profileId);
        // Deletes by profile_id, not by the row _id.
        return this.db.delete("user_profiles", "profile_id = ?", whereArgs) > 0;
    }
}
