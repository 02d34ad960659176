/*
 * Keeps favorited conferences in the "favorites" table, keyed by conference_id and user_id, with
 * an is_deleted flag for soft deletion. A null user id is always written and matched as user_id
 * -1. Reads return conference ids for active or soft-deleted rows. Writes insert favorites singly
 * or as a batch in one transaction, move rows between a user and -1, prune rows and toggle
 * is_deleted. Restoring a favorite also marks its conference as viewed through the preferences
 * helper.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FavoritesDataHelper extends DataHelper {

    private static final String TAG = "FavoritesDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";
    private static FavoritesDataHelper instance = null;
    private ConferencePreferencesDataHelper conferencePreferencesDataHelper;

    private FavoritesDataHelper(Context mContext) {
        super(mContext);
    }

    /**
     * The preferences helper is fetched with the caller's context as passed, while this instance
     * keeps the application context.
     */
    public static synchronized FavoritesDataHelper getInstance(Context context) {
        if(instance == null) {
            instance = new FavoritesDataHelper(context.getApplicationContext());
            instance.conferencePreferencesDataHelper = ConferencePreferencesDataHelper.getInstance(context);
        }
        return instance;
    }

    /**
     * Grouping by conference_id counts distinct conferences across all users, soft-deleted rows
     * included. Example: rows (5, user 1), (5, -1), (7, user 1) give 2.
     */
    public long getCount() {
        db = getReadableDatabase();
        String[] columns = null;
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = "conference_id";
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query("favorites", columns, selection, selectionArgs, groupBy, having, orderBy);
        long numRows = 0;

        if (cursor != null) {
            numRows = cursor.getCount();
            cursor.close();
        }

        return numRows;
    }

    /**
     * Non-deleted favorites of every user, one entry per conference, highest conference id first;
     * the result is null only when the query returns no cursor.
     */
    public List<Integer> getConferenceIds() {

        List<Integer> list = null;
        db = getReadableDatabase();
        String[] columns = null;
        String selection = "is_deleted = 0";
        String[] selectionArgs = null;
        String groupBy = "conference_id";
        String having = null;
        String orderBy = "conference_id DESC";

        Cursor cursor = db.query("favorites", columns, selection, selectionArgs, groupBy, having, orderBy);

        if (cursor != null) {
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Integer conferenceId = cursor.getInt(cursor.getColumnIndex("conference_id"));
                list.add(conferenceId);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * With no grouping, a conference appears once per matching row; rows come newest first by _id.
     */
    public List<Integer> getConferenceIds(Integer userId) {

        List<Integer> list = null;

        db = getReadableDatabase();
        String[] columns = null;
        String selection = "is_deleted = 0 AND ";
        selection += userId == null ? "user_id = -1" : "user_id = " + userId;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "_id DESC";
        String limit = null;

        Cursor cursor = db.query("favorites", columns, selection,
                selectionArgs, groupBy, having, orderBy, limit);

        if (cursor != null) {
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Integer conferenceId = cursor.getInt(cursor.getColumnIndex("conference_id"));
                list.add(conferenceId);
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Soft-deleted favorites of one user, in the order the database returns them.
     */
    public List<Integer> getDeletedConferenceIds(Integer userId) {

        List<Integer> list = null;

        db = getReadableDatabase();
        String[] columns = null;
        String selection = "is_deleted = 1 AND ";
        selection += userId == null ? "user_id = -1" : "user_id = " + userId;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = db.query("favorites", columns, selection, selectionArgs, groupBy, having, orderBy);

        if (cursor != null) {
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Integer conferenceId = cursor.getInt(cursor.getColumnIndex("conference_id"));
                list.add(conferenceId);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * updateStrategy is a SQLiteDatabase CONFLICT_* constant that decides what happens when the
     * table's constraints report a conflict. The returned value is the row id from
     * insertWithOnConflict, or -1 on failure.
     */
    public long insert(Integer userId, Integer conferenceId, int updateStrategy) throws SQLiteException {
        long status = 0;

        db = getWritableDatabase();

        String selection = "conference_id = " + conferenceId + " AND ";
        selection += userId == null ? "user_id = -1" : "user_id = " + userId;

        Cursor cursor = db.query("favorites", null, selection, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                cursor.moveToFirst();
            } catch (SQLiteException exception) {
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // is_deleted is not set here, so a new row takes the column default; under a replace
        // strategy the replacing row takes that default as well.
        ContentValues values = new ContentValues();
        values.put("conference_id", conferenceId);
        if (userId != null) {
            values.put("user_id", userId);
        } else {
            values.put("user_id", -1);
        }

        status = db.insertWithOnConflict("favorites", null, values, updateStrategy);

        return status;
    }

    public void insert(Integer userId, List<Integer> conferenceIds, int updateStrategy) {

        db = getWritableDatabase();

        // CONFLICT_IGNORE maps to INSERT OR IGNORE; every other strategy value becomes INSERT OR
        // REPLACE.
        String updateOrIgnore = updateStrategy == SQLiteDatabase.CONFLICT_IGNORE ? "IGNORE" : "REPLACE";
        String updateStr = "INSERT OR " + updateOrIgnore + " INTO favorites (user_id, conference_id) VALUES (?,?)";

        SQLiteStatement statement = null;
        statement = db.compileStatement(updateStr);

        // All rows share one transaction: if any execute throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back the whole batch. The finally block closes the
        // statement either way.
        db.beginTransactionNonExclusive();
        try {
            for (Integer id : conferenceIds) {
                // Bindings are cleared for each id so that no value from the previous row carries
                // over.
                statement.clearBindings();

                if (userId != null) {
                    statement.bindLong(1, userId);
                } else {
                    statement.bindLong(1, -1);
                }

                statement.bindLong(2, id);
                statement.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }

    }

    /**
     * Moves the listed conferences' favorites, whatever user they had, to userId. A null user or a
     * null or empty list returns 0 without touching the database, so no empty "IN ()" is built.
     * Example: ids [3, 8] give "conference_id IN (3,8)".
     */
    public int assign(List<Integer> favoritedConferenceIds, Integer userId) {
        int numRowsAffected = 0;

        if (userId != null && favoritedConferenceIds != null && favoritedConferenceIds.size() != 0) {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            String whereClause = "conference_id IN (" + StringUtils.join(favoritedConferenceIds, ",") + ")";
            numRowsAffected = db.update("favorites", values, whereClause, null);
        }

        return numRowsAffected;
    }

    /**
     * Hands the listed conferences' favorites back to user -1, whatever user held them; returns
     * the number of rows changed.
     */
    public int unAssign(List<Integer> favoritedConferenceIds) {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", -1);
        String whereClause = "conference_id IN (" + StringUtils.join(favoritedConferenceIds, ",") + ")";
        int numRowsAffected = db.update("favorites", values, whereClause, null);
        return numRowsAffected;
    }

    /**
     * Resets every favorite in the table to user -1.
     */
    public int unAssign() {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", -1);
        int numRowsAffected = db.update("favorites", values, null, null);
        return numRowsAffected;
    }

    /**
     * Deletes the favorites of every conference not in the list, for all users; a null or empty
     * list is a no-op rather than clearing the table. Example: [2, 4] removes the rows for
     * conferences 1 and 3.
     */
    public void retainAndDeleteRest(List<Integer> conferenceIdsToRetain) {

        if (conferenceIdsToRetain != null && conferenceIdsToRetain.size() != 0) {
            db = getWritableDatabase();
            String whereClause = "conference_id NOT IN (" + StringUtils.join(conferenceIdsToRetain, ",") + ")";
            int numRowsAffected = db.delete("favorites", whereClause, null);
            Log.d(TAG, "retainAndDeleteRest | numRowsAffected: " + numRowsAffected);
        }
    }

    /**
     * Targets one user's row for a conference.
     */
    public void setIsDeleted(Integer userId, Integer conferenceId, boolean value) {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_deleted", value ? 1 : 0);

        // Restoring (value false) marks the conference viewed before the update runs, even when no
        // row ends up matching.
        if(!value){
            conferencePreferencesDataHelper.markAsViewed(conferenceId);
        }

        String whereClause = "conference_id = " + conferenceId + " AND ";
        whereClause += userId == null ? "user_id = -1" : "user_id = " + userId;
        int numRowsAffected = db.update("favorites", values, whereClause, null);
        // A missing row is only logged; nothing is inserted.
        if (numRowsAffected == 0) {
            Log.d(TAG, "setIsDeleted | No rows affected - conferenceId: " + conferenceId + " value: " + value);
        }
    }

    /**
     * Removes the favorites of every user, soft-deleted or not.
     */
    public void deleteAll(){
        db = getWritableDatabase();
        db.delete("favorites", null, null);

    }
}
