package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.models.User;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Data helper for the people search table (users_fts). users_fts has no conference column: a
 * user belongs to a conference through that conference's user_likes and user_badges rows. Its
 * columns have no type affinity, so ids are matched through typed columns or a CAST.
 */
public class VirtualUserDataHelper extends DataHelper {

    private static VirtualUserDataHelper instance = null;
    private static final String TAG = "VirtualUserDataHelper";
    private static final String TAG_EXCEPTION = "VirtualUserDataHelperException";
    /**
     * One Gson instance is reused for every JSON decode in this helper.
     */
    private Gson gson;

    /**
     * Columns of the people lists, as the list adapters read them.
     */
    private static final String[] COLUMNS = new String[] {
            "uf._id",
            "uf.first_name",
            "uf.last_name",
            "uf.headline",
            "ul.value AS num_likes",
            "b.badges",
            "uf.json",
            "uf.photo_file"
    };

    private VirtualUserDataHelper(Context context) {
        super(context);
        this.gson = new Gson();
    }

    public synchronized static VirtualUserDataHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new VirtualUserDataHelper(ctx.getApplicationContext());
        }

        return instance;
    }

    /**
     * Saves a user to the people search table
     * @param  cv  ContentValues with all DB key/VAL sets
     */
    public long insert(ContentValues cv)
            throws SQLiteException, SQLiteConstraintException {
        long status;

        this.db = super.getWritableDatabase();
        status = this.db.insertWithOnConflict(
                "users_fts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Deletes a user with the given id
     * @param  userId the user id
     */
    public boolean deleteUser(int userId) {
        this.db = this.getWritableDatabase();
        String[] whereArgs = {
                String.valueOf(userId)
        };
        return this.db.delete("users_fts", "_id = CAST(? AS INTEGER)", whereArgs) > 0;
    }

    /**
     * Gets a cursor of and filters the people of a conference
     * @param query a full text query by which to filter the list of people
     * @param badgeName a badge name the people's badges must contain
     * @param ids the user ids to restrict the list to
     * @return a Cursor of people, or null when the query fails
     */
    public Cursor getUsers(Integer conferenceId, String query, String badgeName, ArrayList<Integer> ids) {
        Cursor cursor = null;
        this.db = this.getReadableDatabase();

        String sql = "SELECT " + StringUtils.join(COLUMNS, ", ") + " FROM users_fts AS uf";
        sql += " JOIN user_likes AS ul ON ul.user_id = uf._id";
        sql += " JOIN user_badges AS b ON b.user_id = uf._id";
        sql += " WHERE ul.conference_id = ? AND b.conference_id = ?";

        // queryArgs must be added in the same order as the ? placeholders.
        ArrayList<String> queryArgs = new ArrayList<String>();
        queryArgs.add(String.valueOf(conferenceId));
        queryArgs.add(String.valueOf(conferenceId));

        if (badgeName != null) {
            sql += " AND b.badges LIKE (?)";
            queryArgs.add("%" + badgeName + "%");
        }

        if (ids != null) {
            // An empty list gives "IN ()", which matches nothing.
            sql += " AND ul.user_id IN (" + StringUtils.repeat("?", ",", ids.size()) + ")";
            for (Integer id : ids) {
                queryArgs.add(String.valueOf(id));
            }
        }

        if ((query != null) && (query.length() > 0)) {
            // The trailing * makes the last term a prefix, so "ann sm" finds "Ann Smith".
            sql += " AND uf.users_fts MATCH ?";
            queryArgs.add(query + "*");
        }

        sql += " ORDER BY num_likes desc, uf.last_name asc";

        try {
            cursor = this.db.rawQuery(sql, queryArgs.toArray(new String[0]));
        } catch (SQLiteException ex) {
            Log.e(TAG_EXCEPTION, "Unable to getUsers() | SQLiteException - " + ex.getStackTrace());
        } catch (IllegalStateException ex) {
            Log.e(TAG_EXCEPTION, "Unable to getUsers() | IllegalStateException - " + ex.getStackTrace());
        }

        return cursor;
    }

    /**
     * The other users the signed-in user has message threads with in the conference, one row per
     * thread with its local id as message_thread_id, latest thread first.
     * @return a cursor on its first row, or null when there are none
     */
    public Cursor getUsersWithMessageThreadsForSignedInUser(Integer conferenceId) {
        this.db = this.getReadableDatabase();
        String signedInUserId = String.valueOf(MatchApplication.getInstance().getSignedInUserId());

        String sql = "SELECT " + StringUtils.join(COLUMNS, ", ") + ", mt._id AS message_thread_id"
                + " FROM message_threads AS mt"
                + " JOIN users_fts AS uf ON uf._id ="
                + " (CASE WHEN mt.creator_id = ? THEN mt.recipient_id ELSE mt.creator_id END)"
                + " JOIN user_likes AS ul ON ul.user_id = uf._id AND ul.conference_id = mt.conference_id"
                + " JOIN user_badges AS b ON b.user_id = uf._id AND b.conference_id = mt.conference_id"
                + " WHERE mt.conference_id = ? AND (mt.creator_id = ? OR mt.recipient_id = ?)"
                + " ORDER BY mt.updated_at DESC";

        Cursor cursor = this.db.rawQuery(sql, new String[] {
                signedInUserId, String.valueOf(conferenceId), signedInUserId, signedInUserId
        });
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        return cursor;
    }

    /**
     * Gets the other user of a message thread, the one who is not signed in
     * @param  messageThreadId the local message thread id
     * @return a cursor on the user's row, or null when there is none
     */
    public Cursor getConversingUser(int messageThreadId) {
        this.db = this.getReadableDatabase();
        String sql = "SELECT uf.* FROM message_threads AS mt"
                + " JOIN users_fts AS uf ON uf._id ="
                + " (CASE WHEN mt.creator_id = ? THEN mt.recipient_id ELSE mt.creator_id END)"
                + " WHERE mt._id = ?";

        Cursor cursor = this.db.rawQuery(sql, new String[] {
                String.valueOf(MatchApplication.getInstance().getSignedInUserId()),
                String.valueOf(messageThreadId)
        });
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        return cursor;
    }

    /**
     *    Returns a user of a conference
     *    @param userId the user id
     *    @param conferenceId the conference whose like count is set on the user
     */
    public User getUser(Integer userId, Integer conferenceId) {
        User user = null;
        this.db = this.getReadableDatabase();
        // The User is decoded from the stored json, with the headline and interests of the row (a
        // profile edit updates those columns alone). num_likes is then taken from the conference's
        // user_likes row and overrides the decoded value.
        String sqlQuery = "SELECT uf.json, uf.headline, uf.interests, ul.value AS num_likes FROM users_fts AS uf"
                + " JOIN user_likes AS ul ON ul.user_id = uf._id"
                + " WHERE ul.user_id = ? AND ul.conference_id = ?";

        Cursor cur = null;
        try {
            cur = db.rawQuery(sqlQuery, new String[] { String.valueOf(userId), String.valueOf(conferenceId) });
        } catch (SQLiteException e) {
            Log.e(TAG_EXCEPTION, "Unable to getUser() for " + userId);
        }

        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            JsonObject json = gson.fromJson(cur.getString(cur.getColumnIndex("json")), JsonObject.class);
            JsonObject profile = json.getAsJsonObject("profile");
            if (profile != null) {
                profile.addProperty("headline", cur.getString(cur.getColumnIndex("headline")));
                profile.addProperty("interests", cur.getString(cur.getColumnIndex("interests")));
            }
            user = gson.fromJson(json, User.class);
            user.numLikes = cur.getInt(cur.getColumnIndex("num_likes"));
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        return user;
    }

    /**
     *    Returns the user of a registration
     *    @param registrationId the registration id
     */
    public User getUserByRegistrationId(Integer registrationId) {
        User user = null;
        this.db = this.getReadableDatabase();
        String sqlQuery = "SELECT uf.json FROM users_fts AS uf"
                + " JOIN registrations AS r ON r.user_id = uf._id"
                + " WHERE r._id = ?";

        Cursor cur = null;
        try {
            cur = db.rawQuery(sqlQuery, new String[] { String.valueOf(registrationId) });
        } catch (SQLiteException e) {
            Log.e(TAG_EXCEPTION, "Unable to getUserByRegistrationId() for " + registrationId);
        }

        if (cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            user = gson.fromJson(cur.getString(cur.getColumnIndex("json")), User.class);
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        return user;
    }

    /**
     * Updates a user with the given user id
     * @param userId the user id
     * @param cv  ContentValues with all DB key/VAL sets
     * @return the number of rows updated
     */
    public long update(int userId, ContentValues cv) {
        this.db = this.getWritableDatabase();
        long status = this.db.update("users_fts", cv, "_id = CAST(? AS INTEGER)", new String[] { String.valueOf(userId) });
        return status;
    }
}
