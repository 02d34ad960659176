/*
 * Reads and clears rows of the badges table through one shared helper instance, filtering by
 * conference id and by a badge type stored as its enum ordinal. The list lookup gives the plural
 * names for a conference and type. The single lookup takes one such plural name and returns the
 * matching row's name column.
 */
package com.valletec.match.matchtemplate.data;

import android.content.Context;
import android.database.Cursor;

import com.valletec.match.matchtemplate.common.BadgeType;

import java.util.ArrayList;

public class BadgesDataHelper extends DataHelper
{
    private static final String TAG = "BadgesDataHelper";

    /**
     * Created lazily by getInstance and reused by every later caller.
     */
    private static BadgesDataHelper instance = null;

    private BadgesDataHelper(Context context)
    {
        super(context);
    }

    /**
     * Synchronized so that two first calls at once still build only one helper; it is built on the
     * application context, so passing an Activity does not tie the helper to that Activity's
     * lifetime.
     */
    public static synchronized BadgesDataHelper getInstance(Context context)
    {
        if (instance == null)
            instance = new BadgesDataHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Returns name_plural values in query order, an empty list when no row matches, or null if the
     * query gives no cursor; type is matched by ordinal, so reordering BadgeType constants changes
     * which stored rows match.
     */
    public ArrayList get(Integer conferenceId, BadgeType type)
    {
        ArrayList<String> results = null;
        db = getReadableDatabase();
        String whereClause = "conference_id = " + conferenceId + " AND type = " + type.ordinal();
        Cursor cursor = db.query("badges", null, whereClause, null, null, null, null);
        if (cursor != null)
        {
            results = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext())
            {
                String namePlural = cursor.getString(cursor.getColumnIndex("name_plural"));
                results.add(namePlural);
            }
            cursor.close();
        }
        return results;
    }

    /**
     * Returns the name of the first matching row, or null when none matches; namePlural is bound
     * as a query argument, and a null value becomes the text "null" through String.valueOf.
     */
    public String get(Integer conferenceId, BadgeType type, String namePlural)
    {
        String name = null;
        db = getReadableDatabase();
        String whereClause = "conference_id = " + conferenceId + " AND type = " + type.ordinal() + " AND name_plural = ?";
        String[] whereArgs = new String[] {String.valueOf(namePlural)};
        Cursor cursor = db.query("badges", null, whereClause, whereArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst())
        {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        if (cursor != null)
            cursor.close();
        return name;
    }

    /**
     * Removes every badge of the conference, whatever its type.
     */
    public void delete(Integer conferenceId)
    {
        db = getWritableDatabase();
        String whereClause = "conference_id = " + conferenceId;
        db.delete("badges", whereClause, null);
    }
}
