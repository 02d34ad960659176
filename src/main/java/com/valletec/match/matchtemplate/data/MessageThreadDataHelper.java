/*
 * Keeps local SQLite rows for message threads and their messages, and syncs new messages and
 * "viewed" times with the server. The create, insert and updateOrInsert methods write to
 * "message_threads" with replace-on-conflict. Lookups return a cursor already moved to its first
 * row, or null when nothing matched. saveMessage stores a message locally and then hands it to
 * postMessageToServer, whose Volley callbacks write the server ids back into both the thread and
 * the message, with MessageDataHelper handling the message row. markAsViewed marks messages read
 * locally and then PUTs the same timestamp. One shared instance from getInstance reassigns the
 * inherited db field on each call.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.PutParams;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Message;
import com.valletec.match.matchtemplate.tasks.PutRequestTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageThreadDataHelper extends DataHelper {
    /**
     * Action of the broadcast Intent sent when the server rejects a message with the "too many
     * messages or meeting requests" error; receivers register for this action string.
     */
    public static final String MESSAGE_FAILURE_NO_CONTACT_CREDITS_NOTIFICATION = "message_failure_no_contact_credits_notification";

    private static final String TAG = "MessageThreadDataHelper";
    private static final String TAG_EXCEPTION = "MessageThreadDataHelperException";

    //Event Message Thread Types
    private static final String TYPE_CHAT = "Chat";

    /**
     * Created lazily by getInstance from the application context, so the singleton does not keep
     * an activity alive.
     */
    private static MessageThreadDataHelper instance = null;

    private DemoHelper demoHelper;

    private Gson                                    gson      = null;
    /**
     * Private so instances come only from getInstance; the DemoHelper is resolved once here for
     * the demo-mode checks in saveMessage and markAsViewed.
     */
    private MessageThreadDataHelper(Context context){
        super(context);

        gson = new Gson();
        demoHelper = DemoHelper.getInstance(context);
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances; after the first call
     * the passed context is ignored.
     */
    public static synchronized MessageThreadDataHelper getInstance(Context context){
        if (instance == null)
            instance = new MessageThreadDataHelper(context.getApplicationContext());

        return instance;
    }

    /**
     * Builds a new local chat thread with its three status flags stored as the text 'false', which
     * is what the queries below compare against, and updated_at set to now. No server_id is set
     * here; postMessageToServer fills it in once the server replies.
     */
    public long create(int creatorId, int recipientId, int conferenceId){

        db=getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("creator_id", creatorId);
        values.put("recipient_id", recipientId);
        values.put("conference_id", conferenceId);
        values.put("confirmed", "false");
        values.put("cancelled", "false");
        values.put("ignored", "false");
        values.put("type", "Chat");
        values.put("updated_at", Utils.toString(new Date(), true));

        return create(values);
    }

    /**
     * Returns the new row id, or -1 if insertWithOnConflict fails without throwing, or 0 if a
     * SQLite exception was caught and logged. CONFLICT_REPLACE removes any existing row that
     * clashes on a unique key before inserting, so such a clash gives a fresh row rather than an
     * error.
     */
    public long create(ContentValues values){
        db=getWritableDatabase();

        long status = 0;

        try {
            status = db.insertWithOnConflict("message_threads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteConstraintException e){
            Log.e(TAG_EXCEPTION, "SQLiteConstraintException: Couldn't create a new message thread");
        } catch(SQLiteException e){
            Log.e(TAG_EXCEPTION, "Couldn't create a new message thread");
        }

        return status;
    }

    /**
     * Same insert as create(ContentValues), but any SQLiteException reaches the caller instead of
     * being logged.
     */
    public long insert(ContentValues messageThreadContentValues) throws SQLiteException{
        db = getWritableDatabase();
        long status = db.insertWithOnConflict("message_threads", null, messageThreadContentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return status;
    }

    /**
     * Upsert keyed on server_id. When the values carry a server_id that matches stored rows, those
     * rows are updated in place and the _id of the first match is returned, so local references to
     * the thread stay valid. With no server_id, or no row holding it, the values are inserted.
     * Example: server_id 42 stored as _id 7 returns 7, and an unknown server_id 43 inserts a row
     * and returns its new id.
     */
    public long updateOrInsert(ContentValues messageThreadContentValues) throws SQLiteException{
        long rowId = 0;
        Integer serverMessageThreadId = messageThreadContentValues.getAsInteger("server_id");
        db = getWritableDatabase();
        int rowsUpdated = 0;

        if (serverMessageThreadId != null) {
            rowsUpdated = db.update("message_threads", messageThreadContentValues, "server_id = ?", new String[] { Integer.toString(serverMessageThreadId)});
            if (rowsUpdated > 0) {
                // update() reports only a count, so the local _id is read back with a separate
                // query.
                String selectionQuery = "SELECT _id FROM message_threads where server_id = " + serverMessageThreadId;
                Cursor cursor = db.rawQuery(selectionQuery, null);
                if (cursor != null && cursor.moveToFirst())
                    rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                if (cursor != null)
                    cursor.close();
                return rowId;
            }
        }

        rowId = db.insertWithOnConflict("message_threads", null, messageThreadContentValues, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId;
    }

    /**
     * Returns how many rows changed, which is 0 when no row has that _id. postMessageToServer
     * relies on this throwing SQLiteConstraintException when the new server_id already belongs to
     * another row.
     */
    public int updateById(ContentValues messageThreadContentValues, int messageThreadId) throws SQLiteException{
        db = getWritableDatabase();
        int rowsUpdated = db.update("message_threads", messageThreadContentValues, "_id=" + messageThreadId, null);
        return rowsUpdated;
    }

    /**
     * Returns true only when a row was actually removed.
     */
    public boolean deleteMessageThread(int messageThreadId){
        db = getWritableDatabase();
        String where = "_id = ?";
        String[] args = new String[] { new Integer(messageThreadId).toString() };
        return db.delete("message_threads", where, args) > 0;
    }

    /**
     * Deletes the other active threads between the same two users in one conference and keeps
     * activeMessageThreadId. The IN lists match both directions, so a thread created by either
     * user counts. Cancelled or ignored threads are kept. It does not open a database itself and
     * uses db as last set by another method of this helper.
     */
    public void deleteStale(int currentUserId,
                            int recipientId,
                            int conferenceId,
                            int activeMessageThreadId) throws SQLiteException {

        String whereString =   "creator_id in (" + currentUserId + ", " + recipientId + ")" +

                               "  AND " +

                               "recipient_id in (" + currentUserId + ", " + recipientId + ")" +

                               "  AND " +

                               "conference_id = " + conferenceId +

                               " AND " +

                               "cancelled = 'false' AND " +

                               "ignored = 'false'" +

                               " AND " +

                               "_id != " + activeMessageThreadId;

        db.delete("message_threads", whereString, null);
    }

    public void deleteAll(){
        db = getWritableDatabase();
        db.delete("message_threads", null, null);
    }

    /**
     * Returns a cursor on the matching row, or null when there is none; the caller must close a
     * non-null cursor. getByServerId, getMessageThreadBetweenUsers, getUnread and
     * getUnreadMeetings follow the same contract.
     */
    public Cursor getMessageThread(int messageThreadId){
        Cursor cursor = null;

        db = getReadableDatabase();

        String selQuery = "SELECT * FROM message_threads where _id = "+ messageThreadId;

        cursor = db.rawQuery(selQuery, null);
        if(cursor == null || cursor.moveToFirst() == false){
            if(cursor != null){
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }

    /**
     * Matches on server_id instead of _id. A null argument becomes the text "server_id = null",
     * which SQL never treats as true, so the method then returns null.
     */
    public Cursor getByServerId(Integer messageThreadServerId){
        Cursor cursor = null;

        db = getReadableDatabase();

        String selection = "server_id = " + messageThreadServerId;

        cursor = db.query("message_threads", null,  selection,
                null, null, null, null);

        if(cursor == null || cursor.moveToFirst() == false){
            if(cursor != null){
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }

    /**
     * Picks the single most recently updated active thread between the two users in a conference,
     * whichever of them created it, through ORDER BY updated_at DESC LIMIT 1.
     */
    public Cursor getMessageThreadBetweenUsers(int currentUserId,
                                               int recipientId, int conferenceId){

        Cursor cursor = null;

        db = getReadableDatabase();

        String selQuery = "SELECT * FROM message_threads" +
                          " WHERE creator_id in (" + currentUserId + ", " + recipientId + ")" +
                          "  AND recipient_id in (" + currentUserId + ", " + recipientId + ")" +
                          "  AND " +
                          "conference_id = " + conferenceId +
                          " AND cancelled = 'false' AND ignored = 'false' " +
                          "ORDER BY updated_at " + "DESC" + " LIMIT 1";

        cursor = db.rawQuery(selQuery, null);

        if(cursor == null || cursor.moveToFirst() == false){
            if(cursor != null){
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }

    /**
     * Inserts into the messages table with replace-on-conflict and returns the row id, or -1 when
     * the insert fails without throwing.
     */
    public long insertMessage(ContentValues messageContentValues) throws SQLiteException, SQLiteConstraintException {
        db = getWritableDatabase();
        long status = db.insertWithOnConflict("messages", null, messageContentValues,  SQLiteDatabase.CONFLICT_REPLACE);
        return status;
    }

    /**
     * Stores an outgoing message under the given thread, then posts it to the server unless the
     * conference is the demo conference while demo mode is active. An exception from the insert is
     * logged and leaves msgId at 0, so nothing is posted.
     */
    public void saveMessage(int messageThreadId,
                            int recipientId,
                            Message msg,
                            int conferenceId){

        Log.w(TAG, msg.message);

        long msgId = 0;
        ContentValues msgValues = new ContentValues();

        // Server will set this field.
        msgValues.putNull("server_id");
        msgValues.put("message_thread_id", messageThreadId);
        msgValues.put("created_at", msg.createdAt);
        msgValues.put("creator_id", msg.creatorId);
        msgValues.put("viewed_at", msg.viewedAt);
        msgValues.put("message", msg.message);
        msgValues.put("action", msg.action);

        try{

            msgId = insertMessage(msgValues);

        } catch (SQLiteException sqer){

            Log.e(TAG_EXCEPTION, sqer.getLocalizedMessage());

        }

        // Both -1 (insert failed) and 0 (exception caught) land here, so a failed insert never
        // reaches the server.
        if(msgId <= 0){
            Log.e(TAG_EXCEPTION, "Unable to insert message for message_thread_id: " + messageThreadId);
        }
        else{
            //Set the message's local record id, so we can update it later.
            msg.id = (int) msgId;

            //Don't put to server if it's a demo message
            if( !(conferenceId == context.getResources().getInteger(R.integer.demo_conference_id)
                    && demoHelper.isDemoModeActive()) ){

                postMessageToServer(messageThreadId, recipientId, msg, conferenceId);
            }
        }

    }

    /**
     * Sends one message to the conference's post_messages endpoint and reconciles the local rows
     * with the reply. Nothing is sent if the local thread row no longer exists. The thread's
     * server_id goes out as event_id. The request runs asynchronously on the app's shared Volley
     * queue, so both listeners run after this method has returned.
     */
    public void postMessageToServer(final int messageThreadId, int recipientId, final Message msg, int conferenceId){

        final MessageDataHelper messageDataHelper = MessageDataHelper.getInstance(context);

        Cursor messageThreadCursor = getMessageThread(messageThreadId);

        if(messageThreadCursor != null){
            // The server id is read before close() because a closed cursor's values can no longer
            // be read.
            int messageThreadServerId = messageThreadCursor.getInt(messageThreadCursor.getColumnIndex("server_id"));
            messageThreadCursor.close();

            String url = context.getString(R.string.base_url) + String.format(

                    context.getResources().getString(R.string.post_messages),
                    context.getResources().getString(R.string.api_version),
                    conferenceId);

            Map<String, String> headers = new HashMap<String, String>();

            headers.put("Accept", "application/json");

            // Adds the app's session cookie so the server sees the request as coming from the
            // logged-in user.
            headers = MatchApplication.getInstance().addSessionCookie(headers);

            Map<String, String> params = new HashMap<String, String>(1);

            // Form fields are nested under event_message, matching what the endpoint reads.
            params.put("event_message[action]", msg.action);
            params.put("event_message[created_at]", msg.createdAt);
            params.put("event_message[event_id]", Integer.toString(messageThreadServerId));
            params.put("event_message[invitee_id]", Integer.toString(recipientId));
            params.put("event_message[message]", msg.message);

            CustomRequest request = new CustomRequest(Request.Method.POST,
                url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Each of the four keys must be present; a missing one throws
                        // JSONException and returns before any local row changes. event_created_at
                        // is read only so that its absence also aborts.
                        if(response != null){

                            Long messageServerId = Long.valueOf(0), messageThreadServerId = Long.valueOf(0);
                            String messageCreatedAt;

                            try {

                                messageServerId = response.getLong("event_message_id");
                                messageCreatedAt = response.getString("event_message_created_at");
                                messageThreadServerId = response.getLong("event_id");
                                response.getString("event_created_at");

                            } catch (JSONException e) {
                                Log.e(TAG_EXCEPTION, "Unable to parse the JSON object.");
                                return;
                            }

                            // Both ids must be non-zero. If storing the thread's server_id throws
                            // a constraint exception, another local thread already holds that
                            // server id, so this duplicate local thread is deleted. The message
                            // row then goes through the same update-or-delete step.
                            if(messageServerId.longValue() != 0L && messageThreadServerId.longValue() != 0L){

                                boolean erroneousUpdate = false;
                                ContentValues msgThreadValues = new ContentValues();
                                msgThreadValues.put("server_id", messageThreadServerId);

                                try {
                                    updateById(msgThreadValues, messageThreadId);
                                } catch(SQLiteConstraintException e){
                                    Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
                                    erroneousUpdate = true;
                                } catch(SQLiteException e){
                                    Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
                                }

                                if(erroneousUpdate){
                                    try {
                                        deleteMessageThread(messageThreadId);
                                    } catch(SQLiteException e){
                                        Log.e(TAG, "Unable to delete a row with dup server_id.");
                                    }
                                }

                                // Reset so the message step below reacts only to its own outcome.
                                erroneousUpdate = false;

                                ContentValues msgValues = new ContentValues();
                                msgValues.put("server_id", messageServerId);
                                msgValues.put("created_at", messageCreatedAt);

                                try {
                                    // msg.id is the local row id that saveMessage set after its
                                    // insert.
                                    messageDataHelper.updateById(msgValues, msg.id);
                                } catch(SQLiteConstraintException e){
                                    Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
                                    erroneousUpdate = true;
                                } catch(SQLiteException e){
                                    Log.e(TAG_EXCEPTION, e.getLocalizedMessage());
                                }

                                if(erroneousUpdate){
                                    try {
                                        messageDataHelper.deleteMessage(msg.id);
                                    } catch(SQLiteException e){
                                        Log.e(TAG_EXCEPTION, "Unable to delete 'message' with dup server_id.");
                                    }
                                }

                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    // Only an error body that parses as JSON with both "code" and "message" is
                    // examined. For the exact rate-limit message, every message in the thread and
                    // the thread itself are deleted locally, and then the broadcast is sent. Any
                    // other error leaves the local rows as they were.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                         String errorBody = null;
                         if(error.networkResponse != null && error.networkResponse.data != null){
                             // new String(byte[]) decodes with the platform default charset.
                             errorBody = new String(error.networkResponse.data);
                         }
                        if(errorBody != null && !errorBody.isEmpty()){

                            JSONObject errorBodyJSON = null;

                            try {
                                errorBodyJSON = new JSONObject(errorBody.toString());
                            } catch (JSONException e) {
                                Log.e(TAG_EXCEPTION, "Unable to parse result from server as JSON");
                            }

                            if(errorBodyJSON != null){

                                String errorMessage;

                                try {
                                    errorBodyJSON.getString("code");
                                    errorMessage = errorBodyJSON.getString("message");
                                } catch (JSONException e) {
                                    Log.e(TAG_EXCEPTION, "Unable to parse the JSON object.");
                                    return;
                                }

                                //TODO: Put this in R.string
                                if(errorMessage.equals("You have sent too many messages or meeting requests.")){
                                    //delete all the messages in the thread
                                    messageDataHelper.deleteMessages(messageThreadId);
                                    deleteMessageThread(messageThreadId);
                                    Intent intent = new Intent(MESSAGE_FAILURE_NO_CONTACT_CREDITS_NOTIFICATION);
                                    context.sendBroadcast(intent);
                                }
                            }
                        }
                    }
                },
                Request.Priority.NORMAL,
                headers);

            // The timeout comes from resources, while the retry count and backoff use Volley's
            // defaults; caching is turned off for this request.
            request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(R.integer.default_long_sync_timeout),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setShouldCache(false);

            RequestQueue queue = MatchApplication.getInstance().getRequestQueue();
            queue.add(request);
        }
    }

    /**
     * Returns active threads in the conference that have at least one message with viewed_at NULL.
     * DISTINCT collapses the join, so a thread with three unread messages appears once.
     */
    public Cursor getUnread(Integer conferenceId){

        Cursor cursor = null;

        db = getReadableDatabase();

        final String UNREAD_MESSAGE_THREADS = "SELECT DISTINCT mt.* " +
            "FROM message_threads AS mt " +
                      "JOIN messages as m ON mt._id" +
                      " = m.message_thread_id" +
                " WHERE mt.conference_id" +
                      " = " + conferenceId +
                " AND mt.cancelled = 'false' AND mt.ignored = 'false'" +

                " AND m.viewed_at is NULL";

        cursor = db.rawQuery(UNREAD_MESSAGE_THREADS, null);

        if (cursor == null || cursor.moveToFirst() == false) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }

    /**
     * Counts threads, not messages; for example, two threads holding five unread messages between
     * them give 2.
     */
    public int getUnreadCount(Integer conferenceId){
        Cursor unreadCursor = getUnread(conferenceId);

        int count = (unreadCursor != null) ? unreadCursor.getCount() : 0;
        if (unreadCursor != null)
            unreadCursor.close();
        return count;
    }

    /**
     * Like getUnread, but also requires confirmed = 'true' and a non-NULL event_local_start_time
     * on the thread.
     */
    public Cursor getUnreadMeetings(Integer conferenceId){
        Cursor cursor = null;

        db = getReadableDatabase();

        final String UNREAD_MESSAGE_THREADS = "SELECT DISTINCT mt.* " +
                "FROM message_threads AS mt " +
                "JOIN messages as m ON mt._id" +
                " = m.message_thread_id" +
                " WHERE mt.conference_id" +
                " = " + conferenceId +
                " AND mt.confirmed = 'true' AND mt.confirmed = 'true' " +

                " AND mt.cancelled = 'false' AND mt.ignored = 'false'" +

                " AND event_local_start_time IS NOT NULL" +

                " AND m.viewed_at is NULL";

        cursor = db.rawQuery(UNREAD_MESSAGE_THREADS, null);

        if (cursor == null || cursor.moveToFirst() == false) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }

        return cursor;
    }

    public int getUnreadMeetingsCount(Integer conferenceId){
        Cursor unreadCursor = getUnreadMeetings(conferenceId);

        int count = (unreadCursor != null) ? unreadCursor.getCount() : 0;
        if (unreadCursor != null)
            unreadCursor.close();
        return count;
    }

    /**
     * The WHERE clause fixes _id and DISTINCT collapses mt.*, so at most one row can come back,
     * and "exactly one" means the thread is confirmed, active and has an unread message. Passing
     * checkEventTime as true also requires event_local_start_time to be set.
     */
    public boolean isUnreadMeeting(int messageThreadId, boolean checkEventTime){
        Cursor cursor = null;

        db = getReadableDatabase();

        String SELECT_UNREAD_MTH = "SELECT DISTINCT mt.* " +
                                   "FROM message_threads AS mt " +

                                   "JOIN messages as m" +
                                   " ON mt._id = m.message_thread_id" +

                                   " WHERE mt._id = " + messageThreadId +

                                   " AND mt.confirmed = 'true'" +
                                   " AND mt.confirmed = 'true' " +

                                   " AND mt.cancelled = 'false'" +
                                   " AND mt.ignored = 'false'" +

                                   " AND m.viewed_at is NULL";

        if(checkEventTime == true)
            SELECT_UNREAD_MTH += (" AND event_local_start_time IS NOT NULL ");

        cursor = db.rawQuery(SELECT_UNREAD_MTH, null);

        boolean unread = cursor != null && cursor.getCount() == 1;
        if (cursor != null)
            cursor.close();
        return unread;
    }

    /**
     * Marks every message in the thread read locally with a single timestamp, then PUTs the same
     * timestamp as viewed_at to the server. The PUT is skipped when the conference has no url, or
     * when it is the demo conference and demo mode is active. Local marking happens even when
     * nothing is sent. getConference must return a Conference for conferenceId, since conf.url is
     * read without a null check.
     */
    public void markAsViewed(int messageThreadId, int conferenceId){

        Date date = new Date();

        MessageDataHelper messageDataHelper = MessageDataHelper.getInstance(context);

        messageDataHelper.markAsRead(messageThreadId, date);

        //get the message thread's server id
        Cursor messageThreadCursor = getMessageThread(messageThreadId);

        if(messageThreadCursor != null){

            int messageThreadServerId = messageThreadCursor.getInt(messageThreadCursor.getColumnIndex("server_id"));
            messageThreadCursor.close();

            // The same Date is formatted here, so the local and server viewed_at values agree.
            HttpEntity paramsHTTPEntity = getParametersForPut(Utils.toString(date, true));

            ConferencesDataHelper conferencesDataHelper = ConferencesDataHelper.getInstance(context);
            Conference conf = conferencesDataHelper.getConference(conferenceId);

            String confUrl = conf.url;

            if (confUrl != null && confUrl.length() != 0 && !(conferenceId == context.getResources().getInteger(R.integer.demo_conference_id)
                    && demoHelper.isDemoModeActive())){
                Log.d(TAG, "PUT 'viewed_at' to server");
                String url = context.getString(R.string.base_url) + String.format(
                        context.getResources().getString(R.string.put_message_threads),
                        context.getResources().getString(R.string.api_version),
                        confUrl,
                        Integer.toString(messageThreadServerId));

                PutParams pParams = new PutParams(url, paramsHTTPEntity);

                // The PUT body built by getParametersForPut is sent through PutRequestTask, so
                // this method does not wait for the server.
                PutRequestTask meetingStatusPUTTask = new PutRequestTask(context, null);
                meetingStatusPUTTask.execute(pParams);
            }
        }
    }

    /**
     * True only when the type column is exactly "Chat", the value create(int, int, int) writes;
     * the comparison is case-sensitive and a NULL type gives false. The cursor must already be on
     * a row.
     */
    public Boolean isChat(Cursor messageThreadCursor){
        String typeString = messageThreadCursor.getString(messageThreadCursor.getColumnIndex("type"));
        if(typeString != null && typeString.equals(TYPE_CHAT)){
            return true;
        }

        return false;
    }

    /**
     * Builds a form-encoded body with the single field viewed_at. It returns null only when the
     * encoding throws UnsupportedEncodingException, and that null goes into the PUT.
     */
    public HttpEntity getParametersForPut(String viewed_at){

        List<NameValuePair> eventMessageList = new ArrayList<NameValuePair>(1);
        eventMessageList.add(new BasicNameValuePair("viewed_at", viewed_at));

        HttpEntity entity = null;

        try {
            entity = new UrlEncodedFormEntity(eventMessageList);
        } catch (UnsupportedEncodingException ue){
            Log.e(TAG_EXCEPTION, ue.getLocalizedMessage());
        }

        return entity;
    }
}
