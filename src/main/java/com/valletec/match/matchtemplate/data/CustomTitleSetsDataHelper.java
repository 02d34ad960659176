/*
 * Reads and writes localized custom section titles for a conference in the "custom_titles" table,
 * using the shared database handles from the DataHelper base. getInstance builds one process-wide
 * instance on the application context and wires in the conference helper, which the lookup needs
 * to learn a conference's primary language. getCustomTitleSet asks getCustomTitlesCursor for rows,
 * converts them into a CustomTitleSet and closes the cursor. The cursor method queries the
 * requested locale and, when nothing matches, retries once with the primary language.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.CustomTitleSet;

import java.util.Date;

public class CustomTitleSetsDataHelper extends DataHelper {

    private static final String TAG = "CustomTitleSetsDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";
    private static CustomTitleSetsDataHelper instance = null;
    private ConferencesDataHelper conferencesDataHelper;

    private CustomTitleSetsDataHelper(Context mContext) {
        super(mContext);
    }

    /**
     * Synchronized lazy creation, so concurrent first calls build a single instance; the
     * conference helper is attached before the instance is returned.
     */
    public static synchronized CustomTitleSetsDataHelper getInstance(Context context) {
        if(instance == null) {
            instance = new CustomTitleSetsDataHelper(context.getApplicationContext());
            instance.conferencesDataHelper = ConferencesDataHelper.getInstance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * CONFLICT_REPLACE makes a row that clashes with an existing unique key replace it;
     * insertWithOnConflict returns the new row id, or -1 on failure.
     */
    public long insert(ContentValues values) throws SQLiteException {
        long status = 0;
        db = getWritableDatabase();
        status = db.insertWithOnConflict("custom_titles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return status;
    }

    /**
     * Returns an open cursor holding at least one row, or null; the caller owns it and must close
     * it.
     */
    private Cursor getCustomTitlesCursor(Integer conferenceId, String locale) {
        Cursor result = null;

        db = getReadableDatabase();
        String whereClause = "conference_id = " + conferenceId + " AND locale = ?";
        Cursor cursor = db.query("custom_titles", null, whereClause, new String[]{String.valueOf(locale)}, null, null, null);

        Conference conference = conferencesDataHelper.getConference(conferenceId);
        String primaryLanguage = conference.primaryLanguage;

        // With no primary language on the conference, the string resource supplies the fallback
        // locale.
        if(TextUtils.isEmpty(primaryLanguage)) {
            primaryLanguage = context.getString(R.string.conference_primary_language);
        }

        // No titles for this locale: fall back to the conference's primary language
        if(cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            // The nested call gets primaryLanguage as its locale, so an empty result there matches
            // case-insensitively and is not retried again. Example: locale "fr" and primary "en"
            // with no "fr" rows queries "en"; if "en" is empty too, the nested call returns null.
            if(locale == null || !locale.equalsIgnoreCase(primaryLanguage)) {
                cursor = getCustomTitlesCursor(conferenceId, primaryLanguage);
            }
        }

        if (cursor != null && cursor.getCount() > 0) {
            result = cursor;
        }
        return result;
    }

    public CustomTitleSet getCustomTitleSet(Integer conferenceId, String locale) {
        CustomTitleSet customtitleSet = null;
        Cursor cursor = getCustomTitlesCursor(conferenceId, locale);

        if (cursor != null) {
            // When several rows match, each one is converted and the last wins; a row that fails
            // to convert is logged and skipped, leaving the earlier result.
            while (cursor.moveToNext()) {
                try {
                    Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String agenda = cursor.getString(cursor.getColumnIndex("agenda"));
                    String people = cursor.getString(cursor.getColumnIndex("people"));
                    String companies = cursor.getString(cursor.getColumnIndex("companies"));
                    String sponsors = cursor.getString(cursor.getColumnIndex("sponsors"));
                    String maps = cursor.getString(cursor.getColumnIndex("maps"));
                    String info = cursor.getString(cursor.getColumnIndex("info"));
                    Date createdAt = Utils.toDate2(cursor.getString(cursor.getColumnIndex("created_at")));
                    Date updatedAt = Utils.toDate2(cursor.getString(cursor.getColumnIndex("updated_at")));
                    // The set carries the requested locale even when its rows came from the
                    // primary-language fallback.
                    customtitleSet = new CustomTitleSet(id, conferenceId, locale, agenda, people, companies, sponsors, maps, info, createdAt, updatedAt);
                } catch (Exception conversionException) {
                    Log.e(TAG_EXCEPTION, "Unable to convert cursor ");
                    conversionException.printStackTrace();
                }
            }
            cursor.close();
        }
        return customtitleSet;
    }

    /**
     * Returns true when at least one row with this _id was removed, and false when the id matched
     * nothing.
     */
    public boolean deleteById(Integer customTitleId) {

        db = getWritableDatabase();
        String whereClause = "_id = " + customTitleId;
        int numRowsAffected = db.delete("custom_titles", whereClause, null);
        boolean status = numRowsAffected > 0 ? true : false;
        return status;
    }
}
