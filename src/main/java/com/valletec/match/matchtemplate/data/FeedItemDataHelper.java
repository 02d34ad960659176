package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.FeedItemType;
import com.valletec.match.matchtemplate.common.Utils;

import java.util.Date;

public class FeedItemDataHelper extends DataHelper {

    private static final String TAG = "FeedItemDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";
    private static FeedItemDataHelper instance = null;
    private Gson gson;

    private FeedItemDataHelper(Context mContext) {
        super(mContext);
        gson = new Gson();
    }

    public static synchronized FeedItemDataHelper getInstance(Context context) {
        if(instance == null) {
            instance = new FeedItemDataHelper(context.getApplicationContext());

        }
        return instance;
    }

    public long insert(ContentValues values) throws SQLiteException, SQLiteConstraintException {
        long status = 0;
        db = getWritableDatabase();
        // A clashing row is replaced rather than rejected.
        status = db.insertWithOnConflict("feed_items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return status;
    }

    /**
     * Combines three parts. First, announcements that never went sticky or are still sticky, with
     * priority 1. Second, announcements whose sticky time has passed, with priority 2. Third, up
     * to 100 tweets, with priority 2. Rows are sorted by priority, then newest first.
     * sticky_duration is the seconds left until expiry; an expiration of 10:05 at 10:00 gives 300.
     * Returns null on an empty result or a failed query.
     */
    public Cursor getFeedItems(Integer conferenceId) {
        db = getReadableDatabase();
        Cursor cursor = null;
        final String aggregateFeedItems = "SELECT " +
                "f._id AS _id, " +
                "'" + FeedItemType.ANNOUNCEMENT + "' AS type, " +
                "strftime('%Y-%m-%dT%H:%M:%S',f.created_at) as created_at, " +
                "f.content as content, " +
                "strftime('%s',f.sticky_expiration) - strftime('%s',?) as sticky_duration, " +
                "'1' as order_priority " +
                "FROM feed_items AS f " +
                "WHERE conference_id = " + conferenceId + " AND (sticky_duration is NULL OR sticky_duration >= 0) " +
                "UNION ALL " +
                "SELECT " +
                "f._id AS _id, " +
                "'" + FeedItemType.ANNOUNCEMENT + "' AS type, " +
                "strftime('%Y-%m-%dT%H:%M:%S',f.created_at) as created_at, " +
                "f.content as content, " +
                "-1 as sticky_duration, " +
                "'2' as order_priority " +
                "FROM feed_items AS f " +
                "WHERE conference_id = " + conferenceId + " AND " +
                "f.sticky_expiration is NOT NULL AND " +
                "strftime('%s',f.sticky_expiration) - strftime('%s',?) < 0 " +
                "UNION ALL " +
                "SELECT * FROM ( " +
                "SELECT " +
                "t._id AS _id, " +
                "'" + FeedItemType.TWEET + "' AS type, " +
                "strftime('%Y-%m-%dT%H:%M:%S',t.created_at) as created_at, " +
                "t.json as content, " +
                "'-1' as sticky_duration, " +
                "'2' as order_priority " +
                "FROM tweets AS t " +
                "WHERE conference_id = " + conferenceId + " " +
                "LIMIT 100 " +
                ") " +
                "ORDER BY order_priority, created_at DESC";
        // Both ? placeholders take the same "now", one for each sticky comparison. It is formatted
        // like setStickyExpiration's value, so that strftime reads both the same way.
        final Date now = new Date();
        String nowStr = Utils.toString(now, true);
        try {
            cursor = db.rawQuery(aggregateFeedItems, new String[]{nowStr, nowStr});
        } catch (SQLiteException exception) {
            Log.e(TAG, "Error aggregating feeditems (announcements + tweets)");
        }

        if (cursor != null) {
            // A non-null cursor is returned already on its first row, so callers must read that
            // row before calling moveToNext.
            boolean hasContent = cursor.moveToFirst();
            if (!hasContent) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    public void setStickyExpiration(Integer id, Date stickyExpiration) {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sticky_expiration", Utils.toString(stickyExpiration, true));
        String whereClause = "_id = ?";
        String[] whereArgs = {String.valueOf(id)};
        int numRowsUpdated = db.update("feed_items", values, whereClause, whereArgs);
        if (numRowsUpdated == 0) {
            Log.e(TAG, "setStickyExpiration - update failed for " + id);
        }
    }

    /**
     * Counts only announcements with no sticky_expiration. Setting one through setStickyExpiration
     * removes that item from the count.
     */
    public int getUnreadCount(Integer conferenceId) {
        db = getReadableDatabase();
        Cursor cursor = null;
        int unreadCount = 0;

        String whereClause = "conference_id = " + conferenceId + " AND sticky_expiration IS NULL";
        cursor = db.query("feed_items", null, whereClause, null, null, null, null);

        if (cursor == null) {
            unreadCount = 0;
        }

        try {
            unreadCount = cursor.getCount();
        } catch (IllegalStateException stateException) {
            Log.d(TAG_EXCEPTION, " | getUnreadCount ");
        }
        return unreadCount;
    }

    public void deleteAll(){
        db = getWritableDatabase();
        db.delete("feed_items", null, null);
    }
}
