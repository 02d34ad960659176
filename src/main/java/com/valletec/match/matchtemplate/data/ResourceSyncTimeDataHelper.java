/*
 * Keeps a sync time for each conference and resource type in the resource_sync_times table.
 * putSyncedAtTime turns a ResourceSyncTime into column values and stores it through insert, which
 * replaces on conflict. getSyncedAtTime reads the time back, giving 0 when nothing is stored.
 * Every method stores or matches the resource type by its enum ordinal, so reordering the
 * ResourceType constants would make stored rows refer to other types.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

public class ResourceSyncTimeDataHelper extends DataHelper {

    private static final String TAG = "ResourcesSyncTimesDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private Gson gson;


    private static ResourceSyncTimeDataHelper instance = null;

    private
    ResourceSyncTimeDataHelper(Context context) {
        super(context);
        gson = new Gson();
    }

    public static synchronized ResourceSyncTimeDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceSyncTimeDataHelper(context.getApplicationContext());
        }

        return instance;
    }


    /**
     * CONFLICT_REPLACE drops a row that clashes on a unique key before inserting. The result is
     * the new row id, or -1 on failure.
     */
    public long insert(ContentValues values) throws SQLiteException {

        db = this.getWritableDatabase();

        long status = db.insertWithOnConflict(
                "resource_sync_times",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );

        return status;
    }

    /**
     *
     * @return The stored sync time, or 0 if none is stored.
     */
    public Integer getSyncedAtTime(Integer conferenceId, ResourceType resourceType) {


        db = getReadableDatabase();

        // Matches the pair written by putSyncedAtTime. Example: conference 4 and a type whose
        // ordinal is 2 give conference_id = 4 AND resource_type = 2.
        String selection = "conference_id = " + conferenceId + " AND " +
            "resource_type = " + resourceType.ordinal();

        Cursor cursor = db.query(
                "resource_sync_times",
                null, // All Columns
                selection,
                null,
                null,
                null,
                null
        );

        // A missing cursor and an empty result both return 0, the same value a caller gets when no
        // sync has been recorded.
        if (cursor == null) {
            return 0;
        }

        // Rewind cursor.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }


        // Return synced at time.
        int cursorSyncedAt = cursor.getInt(cursor.getColumnIndex("sync_time"));
        cursor.close();

        return cursorSyncedAt;
    }


    /**
     * Returns the inserted row id, or -1 after logging when the insert throws SQLiteException, so
     * callers never see the exception.
     */
    public long putSyncedAtTime(ResourceSyncTime resourceSyncTime) {

        // Store the sync time for the conference and resource type.
        ContentValues values = new ContentValues();
        values.put("conference_id", resourceSyncTime.getConferenceId());
        values.put("resource_type", resourceSyncTime.getResourceType().ordinal());
        values.put("sync_time", resourceSyncTime.getSyncTime());

        long status;
        try {
            status = insert(values);
        } catch (SQLiteException e) {
            status = -1;
            Log.e(TAG_EXCEPTION, "Unable to insert synced_at time for " + resourceSyncTime.getResourceType().name() + " | conferenceId: " + resourceSyncTime.getConferenceId());
        }

        return status;
    }


    /**
     * Removes the rows of one resource type across all conferences.
     */
    public void delete(ResourceType resourceType) {

        db = getWritableDatabase();

        String selection = "resource_type == " + resourceType.ordinal();

        db.delete("resource_sync_times", selection, null);
    }

    /**
     * Removes rows of every resource type except CONFERENCE, whose rows are kept.
     */
    public void deleteAll() {

        db = getWritableDatabase();

        String selection = "resource_type != " + ResourceType.CONFERENCE.ordinal();

        db.delete("resource_sync_times", selection, null);
    }
}
