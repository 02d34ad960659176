/*
 * Caches filter matches per conference. Each result id is stored in "filter_results" against the
 * conference, the filter name and the ordinal of the filter type, and get reads the ids back by
 * that same triple. insert reuses one compiled INSERT OR REPLACE statement for every id.
 */
package com.valletec.match.matchtemplate.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.valletec.match.matchtemplate.models.Filter;

import java.util.ArrayList;

public class FilterResultsDataHelper extends DataHelper {

    private static final String TAG = "FilterResultsDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";
    private static FilterResultsDataHelper instance = null;

    private FilterResultsDataHelper(Context context) {
        super(context);
    }

    public static synchronized FilterResultsDataHelper getInstance(Context context) {
        if(instance == null) {
            instance = new FilterResultsDataHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each id is inserted on its own, outside any transaction; a row that fails is logged and
     * skipped, so the rest are still written. A row that conflicts with a uniqueness constraint
     * replaces the older row.
     */
    public void insert(Integer conferenceId, Filter filter, ArrayList<Integer> resultIds) {
        db = getWritableDatabase();

        final String INSERT_STR = "INSERT OR REPLACE INTO " +
                "filter_results(conference_id, name, type, result_id) " +
                "VALUES (?,?,?,?); ";

        SQLiteStatement statement = null;
        statement = db.compileStatement(INSERT_STR);

        for (Integer id : resultIds) {
            statement.clearBindings();
            statement.bindLong(1, conferenceId);
            statement.bindString(2, filter.getName());
            // The type is stored as its enum ordinal, so reordering the FilterType constants
            // changes the key, and rows written earlier no longer match get.
            statement.bindLong(3, filter.getType().ordinal());
            statement.bindLong(4, id);

            try {
                statement.executeInsert();
            } catch (SQLiteException exception) {
                Log.e(TAG_EXCEPTION, "Unable to insert result id " + id + " for filter " + filter.getType() + " - " + filter.getName());
            }
        }
        statement.close();
    }

    /**
     * Returns ids in query order; an empty list when nothing matches, and null only when the query
     * returns no cursor.
     */
    public ArrayList<Integer> get(Integer conferenceId, Filter filter) {

        ArrayList<Integer> list = null;
        db = getReadableDatabase();
        String whereClause = "conference_id = " + conferenceId + " AND name = ? AND type = " + filter.getType().ordinal();
        // The filter name is bound as a parameter; String.valueOf turns a null name into the text
        // "null".
        Cursor cursor = db.query("filter_results", null, whereClause, new String[]{String.valueOf(filter.getName())}, null, null, null);

        if (cursor != null) {
            list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("result_id"));
                list.add(id);
            }
            cursor.close();
        }
        return list;
    }
}
