package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.InfoItem;
import com.valletec.match.matchtemplate.common.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * InfoDataHelper is the main interface to all actions related to the info items in the
 * match database
 */
public class InfoDataHelper extends DataHelper {
    private static final String TAG = "InfoDataHelper";
    private static final String TAG_EXCEPTION = "InfoDataHelperException";
    private static InfoDataHelper instance = null;

    private Gson gson;

    private InfoDataHelper(Context context) {
        super(context);
        gson = new Gson();
    }

    /**
     * Returns the singleton instance of this class
     *
     * @param context
     * @return
     */
    public static synchronized InfoDataHelper getInstance(Context context) {
        if (instance == null) {
            // The singleton keeps the application context, so it never holds on to the Activity or
            // Service that first asked for it.
            instance = new InfoDataHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Inserts or replaces an info item
     *
     * @param values
     * @return row id of the inserted record, or -1 on error
     */
    public long insert(ContentValues values)
            throws SQLiteException {

        db = getWritableDatabase();
        // CONFLICT_REPLACE means a row that clashes on a key is deleted and replaced, so storing
        // the same item again overwrites it instead of failing.
        long status =
                db.insertWithOnConflict("info_items", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Returns a cursor over the info items of the conference, or null if there are none
     *
     * @param conferenceId
     */
    private Cursor getInfoItemsCursor(Integer conferenceId) {
        db = getReadableDatabase();
        String where = "conference_id = " + conferenceId;
        // Items come back sorted by their "_order" column, and the returned list keeps that order.
        String orderBy = "_order";
        Cursor resultset = db.query("info_items", null, where, null, null, null, orderBy);
        // An empty result is reported as null, not as an empty cursor.
        if ((resultset == null) || (resultset.getCount() == 0)) {
            if (resultset != null) {
                resultset.close();
            }
            return null;
        }
        return resultset;
    }


    /**
     * gets all information items for the conference
     * @param conferenceId
     * @return the info items, or null if there are none
     */
    public List<InfoItem> getInfoItems(Integer conferenceId) {


        Cursor cursor = getInfoItemsCursor(conferenceId);

        // No rows gives null, not an empty list, so callers must check for null.
        if (cursor == null) {
            return null;
        }

        List<InfoItem> infoItems = new ArrayList<InfoItem>();

        while (cursor.moveToNext()) {
            InfoItem infoItem = null;

            // A row that cannot be converted is logged and skipped, and the remaining rows are
            // still read.
            try {
                Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                Integer order = cursor.getInt(cursor.getColumnIndex("_order"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String contentUrl = cursor.getString(cursor.getColumnIndex("content_url"));
                String mediaType = cursor.getString(cursor.getColumnIndex("media_type"));
                Date createdAt = Utils.toDate(cursor.getString(cursor.getColumnIndex("created_at")));
                Date updatedAt = Utils.toDate(cursor.getString(cursor.getColumnIndex("updated_at")));

                infoItem = new InfoItem(id, conferenceId, title, order, contentUrl, mediaType, createdAt, updatedAt);

            } catch (Exception e) {
                Log.e(TAG_EXCEPTION, "Unable to convert cursor " + e.getStackTrace().toString());

            }

            if (infoItem != null) {
                infoItems.add(infoItem);
            }
        }

        cursor.close();

        return infoItems;
    }

    /**
     * Deletes an information item from the match database
     *
     * @param infoItemId
     * @return true if DB record is deleted, otherwise false
     */
    public boolean deleteById(Integer infoItemId) {
        db = getWritableDatabase();
        String whereClause = "_id = " + infoItemId;
        // Returns true only if at least one row was removed. An unknown id gives false.
        return db.delete("info_items", whereClause, null) > 0;
    }


}
