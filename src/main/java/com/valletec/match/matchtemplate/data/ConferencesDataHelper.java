/*
 * Stores conference records in a local SQLite database and reads them back, along with each
 * conference's navigation menu rows and badge names. A single shared instance built on the
 * application context writes a whole list of conferences in one transaction. It reads them back as
 * Conference objects or raw cursors, looked up by id, by a list of ids or by url. Menu rows become
 * NavMenuItem objects whose labels come from a per-conference, per-language custom title set
 * fetched through a companion helper, with string resources as the fallback. Badge rows are
 * cleared through a second helper before being rewritten, and both helpers are attached only in
 * getInstance.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.BadgeType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.CustomTitleSet;
import com.valletec.match.matchtemplate.models.NavMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConferencesDataHelper extends DataHelper {
    private static final String TAG = "ConferencesDataHelper";
    private static final String TAG_EXCEPTION = "ConferencesDataHelperException";

    /**
     * Lazily created singleton. It is only read and written inside the synchronized getInstance,
     * so two threads cannot both build one.
     */
    private static ConferencesDataHelper instance = null;

    /**
     * Set by getInstance right after construction, because the constructor is private; it supplies
     * custom menu labels for the current device language.
     */
    private CustomTitleSetsDataHelper customTitleSetsDataHelper = null;
    /**
     * Used by the bulk insert to remove a conference's existing badge rows before the new ones are
     * written.
     */
    private BadgesDataHelper badgesDataHelper = null;

    private Gson gson = new Gson();

    private ConferencesDataHelper(Context context) {
        super(context);
    }

    /**
     * The helper is built with the application context rather than the caller's context, so the
     * long-lived singleton does not keep a shorter-lived context alive. If the context is null or
     * has no application context, the application object's context is used instead. Later calls
     * ignore the argument and return the first instance.
     */
    public static synchronized ConferencesDataHelper getInstance(Context context) {
        if (instance == null) {
            Context appContext;
            if (context != null && context.getApplicationContext() != null) {
                appContext = context.getApplicationContext();
            } else {
                appContext = MatchApplication.getInstance().getAppContext();
            }
            instance = new ConferencesDataHelper(appContext);
            instance.customTitleSetsDataHelper = CustomTitleSetsDataHelper.getInstance(appContext);
            instance.badgesDataHelper = BadgesDataHelper.getInstance(appContext);
        }
        return instance;
    }

    /**
     * Writes a single conference row. CONFLICT_REPLACE means a row that collides on a unique key
     * such as _id replaces the stored one instead of failing. Per SQLiteDatabase, the new row id
     * is returned, or -1 on error. The handle is kept in the inherited db field.
     */
    public long insert(ContentValues values) throws SQLiteException, SQLiteConstraintException {
        db = getWritableDatabase();

        return db.insertWithOnConflict("conferences", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes every conference, its menu rows and its badges inside one transaction. The three
     * statements are compiled once and rebound for each row. An exception from a conference or
     * menu insert leaves the transaction unmarked, so nothing from the call is kept. A failing
     * badge insert is only logged and does not roll the batch back.
     */
    public void insert(List<Conference> conferences) {
        String statement = "INSERT INTO conferences(_id, name, url, logo_url, event_local_start_time, event_local_end_time, twitter_hashtag, meeting_duration, registration_url, is_community, splash_image_url) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?);";
        db = getWritableDatabase();
        SQLiteStatement sql = db.compileStatement(statement);

        String statement2 = "INSERT INTO menu_items(conference_id, type, has_content, is_public) VALUES (?,?,?,?);";
        SQLiteStatement sql2 = db.compileStatement(statement2);

        String statement3 = "INSERT INTO badges(conference_id, name, name_plural, type) VALUES (?,?,?,?);";
        SQLiteStatement sql3 = db.compileStatement(statement3);

        // Non-exclusive mode lets readers on other connections keep reading while this batch
        // writes.
        db.beginTransactionNonExclusive();
        try {
        for (Conference conference : conferences) {

            // Clears parameters left over from the previous conference before rebinding all eleven
            // for this one.
            sql.clearBindings();
            sql.bindLong(1, conference.id);
            sql.bindString(2, conference.name);
            sql.bindString(3, conference.url);

            // Optional text columns are bound as SQL NULL when absent, because bindString cannot
            // take a null value.
            if (conference.logo != null && conference.logo.url != null) {
                sql.bindString(4, conference.logo.url);
            } else {
                sql.bindNull(4);
            }

            if (conference.eventLocalStartTime != null) {
                // Dates are stored as text through Utils.toString2, and convert reads them back
                // with Utils.toDate2.
                sql.bindString(5, Utils.toString2(conference.eventLocalStartTime));
            } else {
                sql.bindNull(5);
            }

            if (conference.eventLocalEndTime != null) {
                sql.bindString(6, Utils.toString2(conference.eventLocalEndTime));
            } else {
                sql.bindNull(6);
            }

            if (conference.twitterHashtag == null) {
                sql.bindNull(7);
            } else {
                sql.bindString(7, conference.twitterHashtag);
            }

            // meeting_duration is always bound from the field, with no null check.
            sql.bindLong(8, conference.meetingDuration);

            if (conference.registrationUrl == null) {
                sql.bindNull(9);
            } else {
                sql.bindString(9, conference.registrationUrl);
            }

            // is_community is stored as 1 or 0, and convert turns any non-zero value back into
            // true.
            if (conference.isCommunity) {
                sql.bindLong(10, 1);
            } else {
                sql.bindLong(10, 0);
            }

            // Only the first splash whose aspect ratio is "two_by_three" is stored. For splashes
            // [one_by_one, two_by_three, two_by_three], the second one's image url is kept. If
            // there is no match or no list, the column is NULL.
            if (conference.splashes != null) {
                String backgroundUrl = null;

                for (Conference.Splash splash : conference.splashes) {
                    if (splash.aspectRatio.equals("two_by_three")) {
                        backgroundUrl = splash.imageUrl;
                        break;
                    }
                }

                if (backgroundUrl != null) {
                    sql.bindString(11, backgroundUrl);
                } else {
                    sql.bindNull(11);
                }
            } else {
                sql.bindNull(11);
            }


            // The conference row goes in before its menu and badge rows, which refer to it by
            // conference_id.
            sql.execute();


            // Insert menu items
            for (String conferenceMenuItemType : conference.menuItems.keySet()) {
                Conference.ResponseMenuItemDetails menuItemDetails = conference.menuItems.get(conferenceMenuItemType);

                int type = -1;
                switch (conferenceMenuItemType) {
                    case "agenda":
                        type = NavMenuItemType.SESSIONS.ordinal();
                        break;
                    case "people":
                        type = NavMenuItemType.PEOPLE.ordinal();
                        break;
                    case "companies":
                        type = NavMenuItemType.COMPANIES.ordinal();
                        break;
                    case "sponsors":
                        type = NavMenuItemType.SPONSORS.ordinal();
                        break;
                    case "maps":
                        type = NavMenuItemType.MAPS.ordinal();
                        break;
                    case "infos":
                        type = NavMenuItemType.INFO.ordinal();
                        break;
                    default:
                        break;
                }

                // A menu row is written only when type is above zero, so unrecognised keys (still
                // -1) write nothing. The content and public flags are stored as 1 or 0, and the
                // readers filter on them.
                if(type > 0) {
                    sql2.clearBindings();
                    sql2.bindLong(1, conference.id);
                    sql2.bindLong(2, type);
                    sql2.bindLong(3, menuItemDetails.hasContent ? 1 : 0);
                    sql2.bindLong(4, menuItemDetails.isPublic ? 1 : 0);
                    sql2.execute();
                }
            }

            // Badges for this conference are deleted before being re-added, so running the import
            // again does not pile up duplicate badge rows.
            badgesDataHelper.delete(conference.id);

            // Add user badges
            if (conference.userBadges != null
                    && conference.userBadgesPluralized != null
                    && conference.userBadges.size() == conference.userBadgesPluralized.size()) {
                // User badges are paired by index, singular with plural. For example,
                // ["Speaker","Guest"] with ["Speakers","Guests"] gives two PEOPLE rows. If either
                // list is missing or the sizes differ, no user badges are written.
                int size = conference.userBadges.size();

                for (int i = 0; i < size; i++) {
                    sql3.clearBindings();
                    sql3.bindLong(1, conference.getId());
                    sql3.bindString(2, conference.userBadges.get(i));
                    sql3.bindString(3, conference.userBadgesPluralized.get(i));
                    sql3.bindLong(4, BadgeType.PEOPLE.ordinal());
                    // A failed badge insert is logged and skipped, so the remaining badges and the
                    // outer transaction carry on.
                    try {
                        sql3.executeInsert();
                    } catch ( SQLiteException exception ) {
                        Log.e(TAG, "error");
                    }
                }
            }

            // Add company badges
            if (conference.companyBadges != null
                    && conference.companyBadgesPluralized != null
                    && conference.companyBadges.size() == conference.companyBadgesPluralized.size()) {

                // Company badges follow the same pairing rule, stored with type COMPANIES.
                int size = conference.companyBadges.size();
                for (int i = 0; i < size; i++) {
                    sql3.clearBindings();
                    sql3.bindLong(1, conference.getId());
                    sql3.bindString(2, conference.companyBadges.get(i));
                    sql3.bindString(3, conference.companyBadgesPluralized.get(i));
                    sql3.bindLong(4, BadgeType.COMPANIES.ordinal());
                    try {
                        sql3.executeInsert();
                    } catch ( SQLiteException exception ) {
                        Log.e(TAG, "error");
                    }
                }
            }

        }
        // Reached only when every conference was written without an escaping exception. Without
        // this call, endTransaction rolls everything back.
        db.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure, so the transaction is always ended and all three
            // compiled statements are released.
            db.endTransaction();
            sql.close();
            sql2.close();
            sql3.close();
        }
    }

    /**
     * Returns the raw cursor for one conference id, and the caller must close it. A null id builds
     * "_id = null", which SQL matches to no row, so the cursor comes back empty.
     */
    public Cursor get(Integer id) throws SQLiteException {
        db = getReadableDatabase();

        String selection = "_id = " + String.valueOf(id);

        return db.query("conferences", null, selection, null, null, null, null, null);
    }


    /**
     * Returns a cursor over the conferences whose ids are in the list, or null when the list is
     * null or empty. The rows are ordered either by their position in the list or by start time,
     * newest first. The caller owns and closes the cursor.
     */
    public Cursor get(List<Integer> conferenceIdsList, boolean wantOrderedByList) throws SQLiteException {
        Cursor cursor = null;

        if (conferenceIdsList != null && conferenceIdsList.size() != 0) {
            db = getReadableDatabase();

            // The CASE expression gives each id its list index as a sort key. For ids [12, 7], the
            // filter becomes "_id IN (12,7)" and the order becomes "CASE _id WHEN 12 THEN 0 WHEN 7
            // THEN 1 END", so 12 sorts before 7.
            StringBuilder orderByQuery = new StringBuilder();
            orderByQuery.append("CASE _id ");

            String prepend = "";
            int n = conferenceIdsList.size();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("_id");
            stringBuilder.append(" IN (");
            for (int i = 0; i < n; i++) {

                Integer id = conferenceIdsList.get(i);
                stringBuilder.append(prepend);
                stringBuilder.append(id);
                // The separator is empty only before the first id, so no comma leads the IN list.
                prepend = ",";

                orderByQuery.append("WHEN " + id + " THEN " + i + " ");
            }
            stringBuilder.append(")");

            orderByQuery.append("END");


            String orderby;

            // The CASE text is built on every call but is used only when list order is asked for.
            // Otherwise rows sort by the stored start-time text in descending order.
            if ( wantOrderedByList == true ) {
                orderby = orderByQuery.toString();
            } else {
                orderby = "event_local_start_time DESC";
            }

            cursor = db.query("conferences",
                    null,
                    stringBuilder.toString(),
                    null, null, null, orderby, null);
        }


        return cursor;
    }

    /**
     * Defaults to ordering by start time rather than by list position.
     */
    public Cursor get(List<Integer> conferenceIdsList) throws SQLiteException  {
        return get(conferenceIdsList, false);
    }

    /**
     * Counts all rows in the conferences table without loading them.
     */
    public long getCount() {
        db = getReadableDatabase();

        return DatabaseUtils.queryNumEntries(db, "conferences");
    }

    /**
     * Reads every conference id, then loads the full rows through getConferences with list
     * ordering, so the result keeps the order the first query returned. The result is null rather
     * than an empty list when the table has no rows.
     */
    public List<Conference> getConferences() {
        List<Conference> conferences = null;

        db = getReadableDatabase();

        Cursor cursor = db.query(
                "conferences",
                null, null, null, null, null, null);

        if (cursor != null && cursor.getCount() != 0) {
            List<Integer> conferenceIds = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                int conferenceId = cursor.getInt(cursor.getColumnIndex("_id"));
                conferenceIds.add(conferenceId);
            }

            // This reload runs while the id cursor is still open; that cursor is closed just
            // afterwards.
            conferences = getConferences(conferenceIds, true);
        }
        if (cursor != null) {
            cursor.close();
        }

        return conferences;
    }

    public List<Conference> getConferences(List<Integer> conferenceIdsList) {
        return getConferences(conferenceIdsList, false);
    }

    /**
     * Returns null when the id list is null or empty, or when the query throws SQLiteException.
     * Otherwise it returns one Conference per matching row, which can be an empty list if no ids
     * match.
     */
    public List<Conference> getConferences(List<Integer> conferenceIdsList, boolean wantOrderedByList) {
        List<Conference> conferences = null;

        Cursor cursor = null;
        try {
            cursor = get(conferenceIdsList, wantOrderedByList);

            if(cursor == null) {
                return conferences;
            }
        } catch (SQLiteException e) {
            return conferences;
        }

        // Each row is converted in cursor order, so the list order is the ORDER BY chosen in get.
        conferences = new ArrayList<Conference>(cursor.getCount());
        while (cursor.moveToNext()) {
            Conference conference = convert(cursor);
            conferences.add(conference);
        }
        cursor.close();

        return conferences;
    }

    /**
     * Returns the conference with this id, or null when there is none. On an empty cursor,
     * moveToFirst leaves no current row, and convert's first read throws
     * CursorIndexOutOfBoundsException. That exception is logged, and conference stays null.
     */
    public Conference getConference(Integer id) {
        db = getReadableDatabase();

        String selection = "_id = " + id;

        Cursor cursor = db.query("conferences", null, selection, null, null, null, null, null);

        Conference conference = null;
        if (cursor != null) {

            try {
                cursor.moveToFirst();
                conference = convert(cursor);

            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }
            cursor.close();
        }

        return conference;
    }

    /**
     * Looks a conference up by its stored url through a bound parameter. It returns null when no
     * row matches. When several rows share the url, only the first one is returned.
     */
    public Conference getConference(String url) {
        db = getReadableDatabase();

        String selection = "url = ?";
        String[] selectionArgs = {String.valueOf(url)};

        Cursor cursor = db.query("conferences", null, selection, selectionArgs, null, null, null, null);

        Conference conference = null;
        // The row count is checked first, so an empty result skips conversion and returns null.
        // The placeholder Conference is always replaced by convert's result, unless convert
        // throws.
        if (cursor != null && cursor.getCount() != 0) {
            conference = new Conference();

            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    conference = convert(cursor);

                } catch (CursorIndexOutOfBoundsException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return conference;
    }

    /**
     * Lists the menu items that have content for one conference, in the order the rows come back,
     * with labels for the device language. It returns null only when the query itself fails. Rows
     * whose stored type matches no NavMenuItemType are dropped.
     */
    public List<NavMenuItem> getMenuItems(Integer conferenceId) {
        List<NavMenuItem> menuItems = null;

        db = getReadableDatabase();

        String selection = "conference_id = " + conferenceId;
        selection += " AND has_content = 1";

        Cursor cursor = null;
        try {
            cursor = db.query("menu_items", null, selection, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG_EXCEPTION, "Unable to retrieve menu items");
        }


        if(cursor != null) {
            menuItems = new ArrayList<NavMenuItem>(cursor.getCount());

            // The custom title set is fetched once per call and shared by all rows, rather than
            // being looked up again for each row.
            CustomTitleSet customTitleSet
                    = customTitleSetsDataHelper.getCustomTitleSet(
                        conferenceId,
                        Locale.getDefault().getLanguage());

            while (cursor.moveToNext()) {
                try {
                    NavMenuItem menuItem = convertToNavMenuItem(cursor, customTitleSet);
                    if(menuItem != null) {
                        menuItems.add(menuItem);
                    }
                } catch (CursorIndexOutOfBoundsException e) {
                    Log.e(TAG_EXCEPTION, "CursorIndexOutOfBoundsException for nav menu item cursor");
                    e.printStackTrace();
                }


            }
            cursor.close();
        }

        return menuItems;
    }


    /**
     * Returns the menu item of one type for a conference, whether or not it has content, or null
     * when no such row exists. When several rows match, the first row is used.
     */
    public NavMenuItem getMenuItem(Integer conferenceId, NavMenuItemType menuItemType) {
        db = getReadableDatabase();

        String selection = "conference_id = " + conferenceId
                + " AND type = " + menuItemType.ordinal();

        Cursor cursor = db.query("menu_items", null, selection, null, null, null, null, null);

        NavMenuItem menuItem = null;
        if (cursor == null) {
            return menuItem;
        }


        // The title set is fetched only when a row exists, which saves the extra lookup when
        // nothing is found.
        if (cursor.moveToFirst()) {

            CustomTitleSet customTitleSet
                    = customTitleSetsDataHelper.getCustomTitleSet(
                        conferenceId,
                        Locale.getDefault().getLanguage());


            try {
                menuItem = convertToNavMenuItem(cursor, customTitleSet);
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG_EXCEPTION, "CursorIndexOutOfBoundsException for nav menu item cursor");
            }
        }

        cursor.close();
        return menuItem;
    }


    /**
     * Picks the content-bearing menu item with the lowest _id, using ORDER BY _id with LIMIT 1. It
     * returns null when the conference has none.
     */
    public NavMenuItem getInitialMenuItem(Integer conferenceId) {
        db = getReadableDatabase();

        String selection = "conference_id = " + conferenceId;
        selection += " AND has_content = 1";

        String orderby = "_id";
        String limit = "1";

        Cursor cursor = db.query("menu_items", null, selection, null, null, null,
                orderby, limit);

        NavMenuItem menuItem = null;
        if (cursor != null && cursor.moveToFirst()) {

            CustomTitleSet customTitleSet
                    = customTitleSetsDataHelper.getCustomTitleSet(
                        conferenceId,
                        Locale.getDefault().getLanguage());

            try {
                menuItem = convertToNavMenuItem(cursor, customTitleSet);
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG_EXCEPTION, "CursorIndexOutOfBoundsException for nav menu item cursor");
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return menuItem;
    }


    /**
     * Works like getInitialMenuItem, but also requires is_public = 1, so only items flagged as
     * public can be chosen.
     */
    public NavMenuItem getInitialPublicMenuItem(Integer conferenceId) {
        db = getReadableDatabase();

        String selection = "conference_id = " + conferenceId;
        selection += " AND has_content = 1";
        selection += " AND is_public = 1";

        String orderby = "_id";
        String limit = "1";

        Cursor cursor = db.query("menu_items", null, selection, null, null, null,
                orderby, limit);

        NavMenuItem menuItem = null;
        if (cursor != null && cursor.moveToFirst()) {

            CustomTitleSet customTitleSet
                    = customTitleSetsDataHelper.getCustomTitleSet(
                        conferenceId,
                        Locale.getDefault().getLanguage());

            try {
                menuItem = convertToNavMenuItem(cursor, customTitleSet);
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG_EXCEPTION, "CursorIndexOutOfBoundsException for nav menu item cursor");
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return menuItem;
    }


    /**
     * Reads the hashtag column through get(Integer). When no row matches, getString throws on the
     * empty cursor, the exception is logged, and null is returned.
     */
    public String getTwitterHashtag(Integer conferenceId) {
        String twitterHashtag = null;

        Cursor cursor = get(conferenceId);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                twitterHashtag = cursor.getString(cursor.getColumnIndex("twitter_hashtag"));
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }
            cursor.close();
        }

        return twitterHashtag;
    }

    /**
     * Sums three unread counts for the conference: message threads, meetings and feed items. Each
     * count comes from its own data helper singleton.
     */
    public int getUnreadCount(Integer conferenceId) {
        MessageThreadDataHelper messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
        FeedItemDataHelper feedItemDataHelper = FeedItemDataHelper.getInstance(context);
        BusinessCardsDataHelper.getInstance(context);

        int messageCount = messageThreadDataHelper.getUnreadCount(conferenceId);
        int meetingCount = messageThreadDataHelper.getUnreadMeetingsCount(conferenceId);
        int feedCount = feedItemDataHelper.getUnreadCount(conferenceId);

        return messageCount + meetingCount + feedCount;
    }

    /**
     * Builds a Conference from the cursor's current row. It throws CursorIndexOutOfBoundsException
     * when the cursor has no current row, and callers catch that to mean "not found".
     */
    private Conference convert(Cursor cursor) throws CursorIndexOutOfBoundsException {
        Conference conference = new Conference();

        conference.id = cursor.getInt(cursor.getColumnIndex("_id"));
        conference.twitterHashtag = cursor.getString(cursor.getColumnIndex("twitter_hashtag"));
        conference.name = cursor.getString(cursor.getColumnIndex("name"));
        conference.url = cursor.getString(cursor.getColumnIndex("url"));
        conference.meetingDuration = cursor.getInt(cursor.getColumnIndex("meeting_duration"));

        conference.eventLocalStartTime = Utils.toDate2(cursor.getString(cursor.getColumnIndex("event_local_start_time")));
        conference.eventLocalEndTime = Utils.toDate2(cursor.getString(cursor.getColumnIndex("event_local_end_time")));
        conference.registrationUrl = cursor.getString(cursor.getColumnIndex("registration_url"));

        // primaryLanguage is not stored in the table; every conference gets the same value from an
        // app string resource.
        conference.primaryLanguage = context.getString(R.string.conference_primary_language);

        int isCommunityValue = cursor.getInt(cursor.getColumnIndex("is_community"));
        conference.isCommunity = (isCommunityValue != 0);

        String backgroundImageUrl = cursor.getString(cursor.getColumnIndex("splash_image_url"));
        String logoUrl =  cursor.getString(cursor.getColumnIndex("logo_url"));

        // Get background image
        if(backgroundImageUrl != null) {
            // The single stored splash url is rebuilt as a one-item list with the same
            // "two_by_three" ratio that insert selected, so code reading splashes finds it the
            // same way.
            Conference.Splash splash = new Conference().new Splash();
            splash.aspectRatio = "two_by_three";
            splash.imageUrl = backgroundImageUrl;

            conference.splashes = new ArrayList<Conference.Splash>(1);
            conference.splashes.add(splash);
        }

        // Get logo
        if(logoUrl != null) {
            // A logo object is created only when a url was stored, so conference.logo stays null
            // otherwise.
            Conference.ConferenceLogo logo = conference.new ConferenceLogo();
            logo.url = logoUrl;
            conference.logo = logo;
        }

        return conference;
    }

    /**
     * Turns a menu_items row into a NavMenuItem. It returns null when the stored type is not a
     * valid NavMenuItemType ordinal.
     */
    private NavMenuItem convertToNavMenuItem(Cursor cursor, CustomTitleSet customTitleSet) throws CursorIndexOutOfBoundsException {
        int typeValue = cursor.getInt(cursor.getColumnIndex("type"));
        NavMenuItemType menuItemType;

        int isPublicAsNumber = cursor.getInt(cursor.getColumnIndex("is_public"));
        // Only a stored 1 counts as public; any other number is treated as not public.
        boolean isPublic = (isPublicAsNumber == 1) ? true : false;

        menuItemType = null;

        // Get menu item type
        try {
            // The stored int is used directly as an index into values(). A value of -1, or one at
            // or above the enum size, throws ArrayIndexOutOfBoundsException, which the first catch
            // handles.
            menuItemType = NavMenuItemType.values()[typeValue];
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG_EXCEPTION, "IndexOutOfBoundsException | Unrecognized menu item type: " + typeValue);
            menuItemType = null;
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Exception | Unrecognized menu item type: " + typeValue);
        }

        // Build menu item from type
        NavMenuItem menuItem = null;
        // A null type produces a null item, and getMenuItems skips null items instead of adding
        // them to its list.
        if (menuItemType == null) {
            menuItem = null;
        } else {
            String title = getNavMenuItemLabel(menuItemType, customTitleSet);
            menuItem = new NavMenuItem(menuItemType, title, isPublic);
        }

        return menuItem;
    }

    /**
     * Chooses the label for a menu type. A non-null, non-empty custom title wins; otherwise the
     * matching string resource is used. For example, a custom agenda title of "Program" labels
     * SESSIONS as "Program", while an empty custom title falls back to the resource. Types without
     * a case return null.
     */
    private String getNavMenuItemLabel(NavMenuItemType menuItemType, CustomTitleSet customTitleSet) {
        String label = null;

        switch (menuItemType) {
            case PEOPLE:
                if(customTitleSet != null && customTitleSet.getPeople() != null && !customTitleSet.getPeople().isEmpty()) {
                    label = customTitleSet.getPeople();
                } else {
                    label = context.getString(R.string.menu_item_people);}
                break;
            case COMPANIES:
                if(customTitleSet != null && customTitleSet.getCompanies() != null && !customTitleSet.getCompanies().isEmpty()) {
                    label = customTitleSet.getCompanies();
                } else {
                    label = context.getString(R.string.menu_item_companies);}
                break;
            case SPONSORS:

                if(customTitleSet != null && customTitleSet.getSponsors() != null && !customTitleSet.getSponsors().isEmpty()) {
                    label = customTitleSet.getSponsors();
                } else {
                    label = context.getString(R.string.menu_item_sponsors);}
                break;
            case SESSIONS:


                if(customTitleSet != null && customTitleSet.getAgenda() != null && !customTitleSet.getAgenda().isEmpty()) {
                    label = customTitleSet.getAgenda();
                } else {
                    label = context.getString(R.string.menu_item_sessions);}
                break;
            case MAPS:
                if(customTitleSet != null && customTitleSet.getMaps() != null && !customTitleSet.getMaps().isEmpty()) {
                    label = customTitleSet.getMaps();
                } else {
                    label = context.getString(R.string.menu_item_maps);}
                break;
            case INFO:
                if(customTitleSet != null && customTitleSet.getInfo() != null && !customTitleSet.getInfo().isEmpty()) {
                    label = customTitleSet.getInfo();
                } else {
                    label = context.getString(R.string.menu_item_info);}
                break;
            default:
                break;
        }

        return label;
    }
}
