package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.MeetingActionCode;
import com.valletec.match.matchtemplate.common.MeetingActionType;
import com.valletec.match.matchtemplate.common.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Database manager for processing messages.
 *
 */
public class MessageDataHelper extends DataHelper {
    private static final String TAG = MessageDataHelper.class.getSimpleName();
    private static final String TAG_EXCEPTION = TAG + "Exception";
    private static MessageDataHelper instance = null;

    private Gson gson;

    private MessageDataHelper(Context context) {
        super(context);
        gson = new Gson();
    }

    public static synchronized MessageDataHelper getInstance(Context context) {
        // The singleton keeps the application context rather than the caller's context.
        if (instance == null)
            instance = new MessageDataHelper(context.getApplicationContext());

        return instance;
    }

    public long insert(ContentValues cv) throws SQLiteException, SQLiteConstraintException {
        db = getWritableDatabase();
        // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and a new
        // one is inserted. Returns the new row id, or -1 on failure.
        return db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long updateOrInsert(ContentValues cv) throws SQLiteException, SQLiteConstraintException {
        long id = 0;
        Integer serverId = cv.getAsInteger("server_id");
        db = getWritableDatabase();
        if (serverId != null) {
            // Update by server_id first so an existing row keeps its local _id. Only when no row
            // matches, or server_id is absent, does the code fall through to the insert below.
            int rows = db.update("messages", cv, "server_id = ?", new String[]{Integer.toString(serverId)});
            if (rows > 0) {
                String sql = "SELECT _id FROM messages where server_id = " + serverId;
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("_id");
                    id = cursor.getInt(idIndex);
                }
                if (cursor != null)
                    cursor.close();
                // Returns the _id of the first row matching server_id, or 0 if the follow-up query
                // finds none.
                return id;
            }
        }
        id = db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    public Cursor getByServedId(int id) throws SQLiteException {
        db = getReadableDatabase();
        return db.query("messages", null, "server_id = " + id, null, null, null, null);
    }

    public int updateById(ContentValues cv, int id) throws SQLiteException {
        db = getWritableDatabase();
        return db.update("messages", cv, "_id=" + id, null);
    }

    public boolean deleteMessage(int eventMessageId) {
        db = getWritableDatabase();

        String[] whereArgs = new String[]{
                new Integer(eventMessageId).toString()
        };
        String whereClause = "_id = ?";
        return db.delete("messages", whereClause, whereArgs) > 0;
    }

    public boolean deleteMessages(int messageThreadId) {
        db = getWritableDatabase();
        String whereClause = "message_thread_id = " + messageThreadId;

        return db.delete("messages", whereClause, null) > 0;
    }

    public Cursor getMessages(int messageThreadId) {
        db = getReadableDatabase();
        String selectQuery = "SELECT * FROM messages WHERE message_thread_id = " + messageThreadId + " ORDER BY _id";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            // An empty result is closed and returned as null, not as an empty cursor. Callers must
            // null-check; a non-null cursor is already on its first row.
            if (!cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    public HttpEntity getParametersForPost(int eventId, String action, String createdAt, int inviteeId, String message) {

        // Sends five form fields, each keyed as event_message[name].
        List<NameValuePair> setUserParams = new ArrayList<NameValuePair>(5);
        setUserParams.add(new BasicNameValuePair("event_message[action]", action));
        setUserParams.add(new BasicNameValuePair("event_message[created_at]", createdAt));
        setUserParams.add(new BasicNameValuePair("event_message[event_id]", Integer.toString(eventId)));
        setUserParams.add(new BasicNameValuePair("event_message[invitee_id]", Integer.toString(inviteeId)));
        setUserParams.add(new BasicNameValuePair("event_message[message]", message));

        UrlEncodedFormEntity getParams = null;
        try {
            getParams = new UrlEncodedFormEntity(setUserParams);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the error is logged and null is returned, so callers must handle
            // a null entity.
            Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
        }
        return getParams;
    }

    public boolean hasUnreadMessages(int messageThreadId) {
        db = getReadableDatabase();
        String whereClause = "message_thread_id = ? AND viewed_at IS NULL";
        Cursor cursor = db.query("messages", null, whereClause, new String[]{Integer.toString(messageThreadId)}, null, null, null);
        // The cursor is only counted and then closed here, so no cursor leaves this method.
        boolean hasUnread = cursor != null && cursor.getCount() > 0;
        if (cursor != null)
            cursor.close();
        return hasUnread;

    }

    public Cursor getUnreadMessages(int messageThreadId) {
        db = getReadableDatabase();
        String whereClause = "message_thread_id = ? AND viewed_at IS NULL";
        Cursor cursor = db.query("messages", null, whereClause, new String[]{Integer.toString(messageThreadId)}, null, null, null);
        // Returns null when the thread has no unread messages, so callers never receive an empty
        // cursor.
        if (cursor != null && cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }

        return cursor;
    }

    public Cursor getUnreadCanceledMessages(int currentUserId, int eventId) {
        db = getReadableDatabase();
        String query = "SELECT DISTINCT m.* FROM messages AS m" +
                " JOIN message_threads AS mt" +
                " ON mt._id = m.message_thread_id" +
                " WHERE mt.cancelled = 'true'" +
                " AND mt.conference_id = " + eventId +
                " AND m.creator_id != " + currentUserId +
                " AND m.action = '" + MeetingActionCode.getByMeetingActionType(MeetingActionType.CANCEL) + "'" +
                " AND m.viewed_at IS NULL";
        Cursor cursor = db.rawQuery(query, null);
        // Returns null when nothing matches. The thread's cancelled flag is compared with the text
        // 'true'. DISTINCT removes duplicate message rows produced by the join.
        if (cursor != null && cursor.getCount() == 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    public int markAsRead(int messageThreadId, Date viewDate) {
        db = getReadableDatabase();
        String viewedAt = Utils.toString(viewDate, true);

        ContentValues cv = new ContentValues();
        cv.put("viewed_at", viewedAt);

        // Sets viewed_at on every message in the thread, including ones already viewed, and
        // returns the number of rows changed.
        String whereClause = "message_thread_id = ?";
        return db.update("messages", cv, whereClause, new String[]{Integer.toString(messageThreadId)});
    }

    public void deleteAll() {
        db = getWritableDatabase();
        // Removes every row from messages.
        db.delete("messages", null, null);
    }
}
