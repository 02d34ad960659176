/*
 * Stores and reads comments in the local SQLite comments table and posts new comments to the
 * server. save() builds a form POST with the session cookie; when the server replies with JSON, it
 * writes the server's copy through insert() and then sends a NOTIFICATION broadcast. For the demo
 * conference with demo mode on, save() skips the network and writes the comment directly.
 * getComments() reads one session's stored comments joined with their authors. Every method
 * reassigns the shared db field before use, and all callers share the one instance.
 */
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
import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.Comment;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subclass of the DataHelper class that is used to persist, retrieve, and delete local comments
 * data stored in the SQLite database.
 *
 */
public class CommentsDataHelper extends DataHelper {
    private static final String TAG = "CommentsDataHelper";
    private static final String TAG_EXCEPTION = "CommentsDataHelperException";
    private DemoHelper demoHelper;

    /**
     * Action string of the broadcast sent after a comment row is written,
     * "CommentsDataHelperNotification"; receivers can use it to reload comments.
     */
    public static final String NOTIFICATION = TAG + "Notification";

    private Gson gson = new Gson();

    /**
     * Created lazily by getInstance() from the application context, so every caller shares one
     * helper and its db field.
     */
    private static CommentsDataHelper instance = null;

    /**
     * Constructor
     * @param context The Context within which to work.
     */
    private CommentsDataHelper(Context context) {
        super(context);
        // Used by save() to decide whether a post goes to the server or stays local.
        demoHelper = DemoHelper.getInstance(context);
    }

    /**
     * Singleton design pattern.
     * @param context The Context within which to work.
     * @return CommentsDataHelper instance.
     */
    public static synchronized CommentsDataHelper getInstance(Context context) {
        // Synchronized so two threads cannot each build an instance; the application context is
        // kept rather than the caller's context.
        if (instance == null)
            instance = new CommentsDataHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Persist a comment to the comments local SQLite table.
     * @param commentData New data to be used to insert new local comment.
     * @return ID of new local comment.
     */
    public long insert(ContentValues commentData) throws SQLiteException, SQLiteConstraintException {
        db = getWritableDatabase();
        // CONFLICT_REPLACE makes a row that clashes on a unique key replace the stored one, so
        // writing a comment whose _id is already present overwrites it instead of failing; the
        // result is the row ID, or -1 on error.
        long status = db.insertWithOnConflict("comments", null,
                commentData, SQLiteDatabase.CONFLICT_REPLACE);
        return status;
    }

    /**
     * Get comment posts for a given session
     * @param sessionId of requested session to get comment posts for
     * @return a Cursor with the comment data, or null if there is none.
     */
    public Cursor getComments(Integer sessionId) {
        db = getReadableDatabase();
        // Matches only comments whose commentable_type is ConferenceSession, joins each to its
        // author in users and orders by comment _id. Both tables' columns are returned, so a name
        // both tables have, such as _id, appears twice in the cursor.
        String query = "SELECT * FROM comments AS c " +
                        " JOIN users AS u" +
                            " ON u._id = c.user_id" +
                        " WHERE c.commentable_id = " + sessionId +
                        " AND c.commentable_type" +
                            " = " + "\"ConferenceSession\"" +
                        " ORDER BY c._id";

        Cursor c = db.rawQuery(query, null);
        // A cursor with no first row is closed here so callers see null for "no comments";
        // otherwise it comes back positioned on the first row and the caller must close it.
        if (c == null) {
            c = null;
        } else if (!c.moveToFirst()) {
            c.close();
            c = null;
        }

        return c;
    }

    /**
     * Persist a comment to the server and the device
     * @param comment object to persist to server and device
     */
    public void save(final Comment comment, final int conferenceId) {
        // A missing signed-in user is only logged; the request is still built and sent.
        final SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
        if (signedInUser == null) {
            Log.e(TAG_EXCEPTION, "Unable to find signed-in user!. Something terribly wrong. Should not enter this state");
        }

        String urlString = context.getString(R.string.base_url) + String.format(context.getResources().getString(R.string.post_comments, "v5", conferenceId));

        // Form fields use the nested comment[...] naming, and the session id is sent both as
        // conference_session_id and as comment[commentable_id].
        Map<String, String> params = new HashMap<String, String>();
        params.put("conference_session_id", Integer.toString(comment.getCommentableId()));
        params.put("comment[content]", comment.getContentString());
        params.put("comment[user_id]", Integer.toString(comment.getUserId()));
        params.put("comment[commentable_id]", Integer.toString(comment.getCommentableId()));
        params.put("comment[commentable_type]", comment.getCommentableType());


        Map<String,String> headers = new HashMap<>();
        // The map returned by addSessionCookie replaces the empty one, and the Accept header is
        // added to it so the reply is requested as JSON.
        headers = MatchApplication.getInstance().addSessionCookie(headers);
        headers.put("Accept", "application/json");

        // Captures the outer helper for the listener, where this would refer to the anonymous
        // listener.
        final CommentsDataHelper helper = this;

        CustomRequest commentPostRequest = new CustomRequest(Request.Method.POST, urlString, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Runs when the server accepts the post; the JSON reply carries the saved
                        // comment.
                        db = getWritableDatabase();

                        ContentValues commentValues = new ContentValues();
                        try {
                            // The server's id becomes the local _id, so a repeated reply for the
                            // same comment replaces the row instead of adding a duplicate;
                            // conference_id is taken from the save() argument, not from the reply.
                            commentValues.put("_id", response.getInt("id"));
                            commentValues.put("content", response.getString("content"));
                            commentValues.put("user_id", response.getInt("user_id"));
                            commentValues.put("commentable_id", response.getInt("commentable_id"));
                            commentValues.put("commentable_type", response.getString("commentable_type"));
                            commentValues.put("created_at", response.getString("created_at"));
                            commentValues.put("conference_id", conferenceId);

                            // If a field is missing, getInt or getString throws JSONException
                            // before this insert, so nothing is written and no broadcast is sent.
                            helper.insert(commentValues);

                            // Sent only after the insert, so receivers that read the table see the
                            // new comment.
                            Intent intent = new Intent(CommentsDataHelper.NOTIFICATION);
                            context.sendBroadcast(intent);
                        } catch (JSONException e) {
                            Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("failed","to post comments");
            }
        }, Request.Priority.NORMAL, headers);

        RequestQueue requestQueue = MatchApplication.getInstance().getRequestQueue();
        // The post goes to the server unless the conference is the demo conference and demo mode
        // is also active; for example, the demo conference with demo mode off still posts.
        if ((conferenceId != context.getResources().getInteger(R.integer.demo_conference_id)) || (!demoHelper.isDemoModeActive())) {
            // not demo mode
            requestQueue.add(commentPostRequest);
        } else {
            // demo mode
            ContentValues values = new ContentValues();
            // On the demo path, the row is built from the local Comment with no _id, so the key is
            // left to the table, and created_at is the device's current time formatted by
            // Utils.toString2.
            values.put("content", comment.getContentString());
            values.put("user_id", comment.getUserId());
            values.put("commentable_id", comment.getCommentableId());
            values.put("commentable_type", comment.getCommentableType());
            values.put("created_at", Utils.toString2(new Date()));
            values.put("conference_id", conferenceId);

            // Written and broadcast at once, with no server round trip.
            insert(values);
            Intent intent = new Intent(CommentsDataHelper.NOTIFICATION);
            context.sendBroadcast(intent);
        }

    }

}
