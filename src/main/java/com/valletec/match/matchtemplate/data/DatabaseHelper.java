/*
 * Opens one database file, match.db, through a single instance bound to the application context,
 * and builds its schema from an ordered list of CREATE and ALTER statements that onCreate runs in
 * turn. A second list names the tables so that onUpgrade can drop them and call onCreate again,
 * which means raising the version discards all locally stored rows; the two lists have to be kept
 * in step by hand whenever a table is added. Several tables use ON CONFLICT REPLACE so that
 * inserting a row whose key already exists replaces the old row instead of failing.
 */
package com.valletec.match.matchtemplate.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static com.valletec.match.matchtemplate.common.DatabaseConstants.*;

/**
 * Singleton owner of the local SQLite database that every DataHelper shares. It creates all the
 * tables the data helpers read and write; an upgrade drops them and starts again empty.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name under the app's database directory; a different name would open a new, empty file.
     */
    private static final String DATABASE_NAME = "match.db";
    /**
     * Raising this makes onUpgrade drop and recreate the tables listed in TABLES, losing all their
     * rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Set once by the synchronized getInstance and never reset.
     */
    private static DatabaseHelper instance = null;

    // Tables with column constants but no CREATE statement in DatabaseConstants.
    private static final String CREATE_RESOURCE_SYNC_TIMES_TABLE = "create table " + TABLE_RESOURCE_SYNC_TIMES + "("
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + RESOURCE_SYNC_TIMES_COLUMN_RESOURCE_TYPE + " integer, "
            + RESOURCE_SYNC_TIMES_COLUMN_SYNC_TIME + " integer, "
            + "PRIMARY KEY (" + COLUMN_TYPE_CONFERENCE_ID + "," + RESOURCE_SYNC_TIMES_COLUMN_RESOURCE_TYPE + "))";

    /**
     * One row per user and conference: a second insert for the same pair deletes the first and
     * stores the new row, which gets a fresh _id unless the insert supplies one; is_deleted is 0
     * when the insert leaves it out.
     */
    private static final String CREATE_FAVORITES_TABLE = "create table " + TABLE_FAVORITES + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_USER_ID + " integer, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + FAVORITES_COLUMN_IS_DELETED + " integer DEFAULT 0, "
            + "UNIQUE (" + COLUMN_TYPE_USER_ID + "," + COLUMN_TYPE_CONFERENCE_ID + ") on conflict replace)";

    /**
     * A conflict on _id replaces the whole row, so inserting a registration again overwrites its
     * conference and credits rather than failing.
     */
    private static final String CREATE_SIGNED_IN_USER_REGISTRATIONS_TABLE = "create table " + TABLE_SIGNED_IN_USER_REGISTRATIONS + "("
            + COLUMN_TYPE_ID + " integer primary key on conflict replace, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + COLUMN_TYPE_CONTACT_CREDITS_AVAILABLE + " integer)";

    /**
     * Unlike the signed-in table, this one has no conflict clause, so a plain insert with an _id
     * already present is rejected.
     */
    private static final String CREATE_REGISTRATIONS_TABLE = "create table " + TABLE_REGISTRATIONS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + REGISTRATIONS_COLUMN_USER_ID + " integer, "
            + REGISTRATIONS_COLUMN_CONTACT_CREDITS_AVAILABLE + " integer)";

    /**
     * Dates and the sticky expiration are stored as text, so ordering or comparing them in SQL
     * compares strings.
     */
    private static final String CREATE_FEED_ITEMS_TABLE = "create table " + TABLE_FEED_ITEMS + "("
            + FEED_ITEMS_COLUMN_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + FEED_ITEMS_COLUMN_USER_ID + " integer, "
            + FEED_ITEMS_COLUMN_CREATED_AT + " text, "
            + FEED_ITEMS_COLUMN_CONTENT + " text, "
            + FEED_ITEMS_STICKY_EXPIRATION + " text)";

    /**
     * _id is the local key; server_id is stored alongside it without a uniqueness constraint.
     */
    private static final String CREATE_BUSINESS_CARDS_TABLE = "create table " + TABLE_BUSINESS_CARDS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_SERVER_ID + " integer, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + COLUMN_TYPE_USER_ID + " integer, "
            + BUSINESS_CARDS_COLUMN_FIRST_NAME + " text, "
            + BUSINESS_CARDS_COLUMN_LAST_NAME + " text, "
            + BUSINESS_CARDS_COLUMN_TITLE + " text, "
            + BUSINESS_CARDS_COLUMN_COMPANY_NAME + " text, "
            + BUSINESS_CARDS_COLUMN_PHONE_NUMBER + " text, "
            + BUSINESS_CARDS_COLUMN_PHONE_EXTENSION + " text, "
            + BUSINESS_CARDS_COLUMN_COUNTRY_CODE + " text, "
            + BUSINESS_CARDS_COLUMN_EMAIL + " text, "
            + BUSINESS_CARDS_COLUMN_NOTES + " text, "
            + COLUMN_TYPE_UPDATED_AT + " text, "
            + COLUMN_TYPE_VIEWED_AT + " text)";

    /**
     * Has no conference column of its own; the tier row it points to through sponsorship_tier_id
     * carries conference_id.
     */
    private static final String CREATE_SPONSORS_TABLE = "create table " + TABLE_SPONSORS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + SPONSORS_COLUMN_SPONSORSHIP_TIER_ID + " integer, "
            + SPONSORS_COLUMN_NAME + " text, "
            + SPONSORS_COLUMN_URL + " text, "
            + SPONSORS_COLUMN_LOGO_URL + " text, "
            + COLUMN_TYPE_CREATED_AT + " text, "
            + COLUMN_TYPE_UPDATED_AT + " text)";

    /**
     * The order column is an integer, so sorting on it is numeric.
     */
    private static final String CREATE_SPONSORSHIP_TIERS_TABLE = "create table " + TABLE_SPONSORSHIP_TIERS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + SPONSORSHIP_TIERS_COLUMN_NAME + " text, "
            + SPONSORSHIP_TIERS_COLUMN_ORDER + " integer, "
            + COLUMN_TYPE_CREATED_AT + " text, "
            + COLUMN_TYPE_UPDATED_AT + " text)";

    /**
     * tweet_id is UNIQUE with no conflict clause: a plain insert of a stored tweet is rejected,
     * and SQLiteDatabase.insert then returns -1 instead of adding a duplicate.
     */
    private static final String CREATE_TWEETS_TABLE = "create table " + TABLE_TWEETS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + TWEET_COLUMN_TWEET_ID + " integer UNIQUE, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + TWEET_COLUMN_CREATED_AT + " text, "
            + TWEET_COLUMN_JSON + " text)";

    /**
     * The commented item is named by an id plus a text type, so equal ids of different kinds of
     * item stay apart.
     */
    private static final String CREATE_COMMENTS_TABLE = "create table " + TABLE_COMMENTS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + COLUMN_TYPE_USER_ID + " integer, "
            + COMMENTS_COLUMN_COMMENTABLE_ID + " integer, "
            + COMMENTS_COLUMN_COMMENTABLE_TYPE + " text, "
            + COMMENTS_COLUMN_CONTENT + " text, "
            + COLUMN_TYPE_CREATED_AT + " text)";

    /**
     * The composite key allows one value per user per conference; a second plain insert for the
     * same pair is rejected rather than replacing the first.
     */
    private static final String CREATE_USER_LIKES_TABLE = "create table " + TABLE_USER_LIKES + "("
            + COLUMN_TYPE_USER_ID + " integer, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + USER_LIKES_COLUMN_VALUE + " integer, "
            + "PRIMARY KEY (" + COLUMN_TYPE_USER_ID + "," + COLUMN_TYPE_CONFERENCE_ID + "))";

    /**
     * Like comments, the target is an id plus a text type.
     */
    private static final String CREATE_LIKES_TABLE = "create table " + TABLE_LIKES + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + LIKES_COLUMN_LIKABLE_ID + " integer, "
            + LIKES_COLUMN_LIKABLE_TYPE + " text)";

    /**
     * Badges are stored as a single text value per user and conference, keyed by the pair.
     */
    private static final String CREATE_USER_BADGES_TABLE = "create table " + TABLE_USER_BADGES + "("
            + COLUMN_TYPE_USER_ID + " integer, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + USER_BADGES_COLUMN_BADGES + " text, "
            + "PRIMARY KEY (" + COLUMN_TYPE_USER_ID + "," + COLUMN_TYPE_CONFERENCE_ID + "))";

    /**
     * At most one item per menu type within a conference; inserting the same pair again replaces
     * the old row and gives it a new _id unless one is supplied.
     */
    private static final String CREATE_MENU_ITEMS_TABLE = "create table " + TABLE_MENU_ITEMS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + MENU_ITEMS_COLUMN_TYPE + " integer, "
            + MENU_ITEMS_COLUMN_HAS_CONTENT + " integer, "
            + MENU_ITEMS_COLUMN_IS_PUBLIC + " integer, "
            + "UNIQUE (" + COLUMN_TYPE_CONFERENCE_ID + "," + MENU_ITEMS_COLUMN_TYPE + ") on conflict replace)";

    private static final String CREATE_INFO_ITEMS_TABLE = "create table " + TABLE_INFO_ITEMS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + INFO_ITEMS_COLUMN_TITLE + " text, "
            + INFO_ITEMS_COLUMN_ORDER + " integer, "
            + INFO_ITEMS_COLUMN_MEDIA_TYPE + " text, "
            + INFO_ITEMS_COLUMN_CONTENT_URL + " text, "
            + COLUMN_TYPE_CREATED_AT + " text, "
            + COLUMN_TYPE_UPDATED_AT + " text)";

    private static final String CREATE_MAPS_TABLE = "create table " + TABLE_MAPS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + MAPS_COLUMN_TITLE + " text, "
            + MAPS_COLUMN_IMAGE_URL + " text, "
            + MAPS_COLUMN_ORDER + " integer, "
            + COLUMN_TYPE_CREATED_AT + " text, "
            + COLUMN_TYPE_UPDATED_AT + " text)";

    // Each sync inserts every conference and its menu items again, so a row with the same key replaces the old one.
    private static final String CREATE_CONFERENCES_TABLE = "create table " + TABLE_CONFERENCES + "("
            + COLUMN_TYPE_ID + " integer primary key on conflict replace, "
            + CONFERENCES_COLUMN_NAME + " text, "
            + CONFERENCES_COLUMN_URL + " text, "
            + CONFERENCES_COLUMN_LOGO_URL + " text, "
            + COLUMN_TYPE_EVENT_LOCAL_START_TIME + " text, "
            + COLUMN_TYPE_EVENT_LOCAL_END_TIME + " text, "
            + CONFERENCES_COLUMN_TWITTER_HASHTAG + " text, "
            + CONFERENCES_COLUMN_MEETING_DURATION + " integer, "
            + CONFERENCES_COLUMN_REGISTRATION_URL + " text, "
            + CONFERENCES_COLUMN_IS_COMMUNITY + " integer, "
            + CONFERENCES_COLUMN_SPLASH_IMAGE_URL + " text)";

    /**
     * All four columns form the key, so the table works as a set: an identical row cannot be
     * stored twice, and a plain insert of one is rejected.
     */
    private static final String CREATE_FILTER_RESULTS_TABLE = "create table " + TABLE_FILTER_RESULTS + "("
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + FILTER_RESULTS_COLUMN_NAME + " text, "
            + FILTER_RESULTS_COLUMN_TYPE + " integer, "
            + FILTER_RESULTS_COLUMN_RESULT_ID + " integer, "
            + "PRIMARY KEY (" + COLUMN_TYPE_CONFERENCE_ID + "," + FILTER_RESULTS_COLUMN_NAME + ","
            + FILTER_RESULTS_COLUMN_TYPE + "," + FILTER_RESULTS_COLUMN_RESULT_ID + "))";

    private static final String CREATE_CONFERENCE_SESSION_POLLS_TABLE = "create table " + TABLE_CONFERENCE_SESSION_POLLS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_SESSION_ID + " integer, "
            + COLUMN_TYPE_RATING + " integer, "
            + COLUMN_TYPE_FEEDBACK + " text, "
            + COLUMN_TYPE_CREATED_AT + " text, "
            + COLUMN_TYPE_UPDATED_AT + " text)";

    /**
     * Same columns as the session polls plus speaker_id, so a rating can target one speaker within
     * a session.
     */
    private static final String CREATE_CONFERENCE_SESSION_SPEAKER_POLLS_TABLE = "create table " + TABLE_CONFERENCE_SESSION_SPEAKER_POLLS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_SESSION_ID + " integer, "
            + COLUMN_TYPE_SPEAKER_ID + " integer, "
            + COLUMN_TYPE_RATING + " integer, "
            + COLUMN_TYPE_FEEDBACK + " text, "
            + COLUMN_TYPE_CREATED_AT + " text, "
            + COLUMN_TYPE_UPDATED_AT + " text)";

    /**
     * One row per conference, keyed by conference_id itself, with is_viewed held as an integer.
     */
    private static final String CREATE_CONFERENCE_PREFERENCES_TABLE = "create table " + TABLE_CONFERENCE_PREFERENCES + "("
            + COLUMN_TYPE_CONFERENCE_ID + " integer primary key, "
            + CONFERENCE_PREFERENCES_COLUMN_IS_VIEWED + " integer)";

    /**
     * One row holds a locale and one text column per section title.
     */
    private static final String CREATE_CUSTOM_TITLES_TABLE = "create table " + TABLE_CUSTOM_TITLES + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + CUSTOM_TITLES_COLUMN_LOCALE + " text, "
            + CUSTOM_TITLES_COLUMN_AGENDA + " text, "
            + CUSTOM_TITLES_COLUMN_MAPS + " text, "
            + CUSTOM_TITLES_COLUMN_PEOPLE + " text, "
            + CUSTOM_TITLES_COLUMN_COMPANIES + " text, "
            + CUSTOM_TITLES_COLUMN_INFO + " text, "
            + CUSTOM_TITLES_COLUMN_SPONSORS + " text, "
            + COLUMN_TYPE_CREATED_AT + " text, "
            + COLUMN_TYPE_UPDATED_AT + " text)";

    /**
     * Declares no primary key, so identical rows can be stored more than once and SQLite's hidden
     * rowid is the only row identity.
     */
    private static final String CREATE_BADGES_TABLE = "create table " + TABLE_BADGES + "("
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + BADGES_COLUMN_TYPE + " integer, "
            + BADGES_COLUMN_NAME + " text, "
            + BADGES_COLUMN_NAME_PLURAL + " text)";

    // The given statements for these four tables lack the local _id key, the server_id or the
    // conference_id that their data helpers use, so they are built here instead.
    private static final String CREATE_MESSAGE_THREADS_TABLE = "create table " + TABLE_MESSAGE_THREADS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + COLUMN_TYPE_SERVER_ID + " integer UNIQUE, "
            + COLUMN_TYPE_CONFERENCE_ID + " integer, "
            + MESSAGE_THREADS_COLUMN_CREATOR_ID + " integer, "
            + MESSAGE_THREADS_COLUMN_RECIPIENT_ID + " integer, "
            + MESSAGE_THREADS_COLUMN_UPDATED_AT + " text, "
            + MESSAGE_THREADS_COLUMN_TYPE + " text, "
            + MESSAGE_THREADS_COLUMN_LOCATION + " text, "
            + MESSAGE_THREADS_COLUMN_CONFIRMED + " text, "
            + MESSAGE_THREADS_COLUMN_IGNORED + " text, "
            + MESSAGE_THREADS_COLUMN_CANCELLED + " text, "
            + MESSAGE_THREADS_COLUMN_PROPOSED_DURATION + " integer, "
            + MESSAGE_THREADS_COLUMN_EVENT_LOCAL_START_TIME + " text, "
            + MESSAGE_THREADS_COLUMN_EVENT_LOCAL_END_TIME + " text)";

    /**
     * server_id is UNIQUE, so a plain insert of a stored message is rejected; message_thread_id
     * links to a thread with no foreign key declared, and action holds the codes MeetingActionCode
     * returns.
     */
    private static final String CREATE_MESSAGES_TABLE = "create table " + TABLE_MESSAGES + "("
            + MESSAGES_COLUMN_ID + " integer primary key, "
            + COLUMN_TYPE_SERVER_ID + " integer UNIQUE, "
            + MESSAGES_COLUMN_MESSAGE_THREAD_ID + " integer, "
            + MESSAGES_COLUMN_CREATED_AT + " text, "
            + MESSAGES_COLUMN_CREATOR_ID + " integer, "
            + MESSAGES_COLUMN_VIEWED_AT + " text, "
            + MESSAGES_COLUMN_MESSAGE + " text, "
            + MESSAGES_COLUMN_ACTION + " text)";

    /**
     * _id is the local key and the participation id is UNIQUE, so each participation is stored
     * once; deleted_at is an integer, unlike the text times beside it.
     */
    private static final String CREATE_CONFERENCE_SESSION_PARTICIPATIONS_TABLE = "create table " + TABLE_CONFERENCE_SESSION_PARTICIPATIONS + "("
            + COLUMN_TYPE_ID + " integer primary key, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_ID + " integer UNIQUE, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_CONFERENCE_SESSION_ID + " integer, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_STATUS + " text, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_ROLE + " text, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_USER_ID + " integer, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_EVENT_LOCAL_START_TIME + " text, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_EVENT_LOCAL_END_TIME + " text, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_START_DATE + " text, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_START_TIME + " text, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_END_DATE + " text, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_END_TIME + " text, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_DELETED_AT + " integer, "
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_JSON + " text)";

    /**
     * A full-text virtual table declares its columns by name only, with no types, keys or
     * constraints, and the module named by FTS_TYPE indexes them for MATCH queries.
     */
    private static final String CREATE_COMPANIES_SEARCH_TABLE = "create virtual table " + VIRTUAL_TABLE_COMPANIES
            + " USING " + FTS_TYPE + " (" + FTS_COMPANIES_COLUMN_ID + ","
            + COLUMN_TYPE_CONFERENCE_ID + ","
            + FTS_COMPANIES_COLUMN_NAME + ","
            + FTS_COMPANIES_COLUMN_DESCRIPTIONS + ","
            + FTS_COMPANIES_COLUMN_KEYWORDS + ","
            + FTS_COMPANIES_COLUMN_NUM_LIKES + ","
            + FTS_COMPANIES_COLUMN_BADGES + ","
            + FTS_COMPANIES_COLUMN_JSON + ","
            + FTS_COMPANIES_COLUMN_PHOTO_FILE + ")";

    /**
     * Run in this order by onCreate. The two ALTER statements add the conference_id that the
     * given sessions and companies statements lack.
     */
    private static final String[] CREATE_STATEMENTS = {
            CREATE_USERS_TABLE,
            CREATE_USER_PROFILES_TABLE,
            CREATE_USER_EDUCATION_INFO_TABLE,
            CREATE_USER_EMPLOYMENT_INFO_TABLE,
            CREATE_USERS_SEARCH_VIRTUAL_TABLE,
            CREATE_CONFERENCE_SESSIONS_TABLE,
            "alter table " + TABLE_CONFERENCE_SESSIONS + " add column " + COLUMN_TYPE_CONFERENCE_ID + " integer",
            CREATE_CONFERENCE_SESSION_ATTENDEES_TABLE,
            CREATE_CONFERENCE_SESSION_SPEAKERS_TABLE,
            CREATE_COMPANIES_TABLE,
            "alter table " + TABLE_COMPANIES + " add column " + COLUMN_TYPE_CONFERENCE_ID + " integer",
            CREATE_COMPANY_USERS_TABLE,
            CREATE_MATERIALS_TABLE,
            CREATE_COMPANIES_SEARCH_TABLE,
            CREATE_MESSAGE_THREADS_TABLE,
            CREATE_MESSAGES_TABLE,
            CREATE_CONFERENCE_SESSION_PARTICIPATIONS_TABLE,
            CREATE_RESOURCE_SYNC_TIMES_TABLE,
            CREATE_FAVORITES_TABLE,
            CREATE_SIGNED_IN_USER_REGISTRATIONS_TABLE,
            CREATE_REGISTRATIONS_TABLE,
            CREATE_FEED_ITEMS_TABLE,
            CREATE_BUSINESS_CARDS_TABLE,
            CREATE_SPONSORS_TABLE,
            CREATE_SPONSORSHIP_TIERS_TABLE,
            CREATE_TWEETS_TABLE,
            CREATE_COMMENTS_TABLE,
            CREATE_USER_LIKES_TABLE,
            CREATE_LIKES_TABLE,
            CREATE_USER_BADGES_TABLE,
            CREATE_MENU_ITEMS_TABLE,
            CREATE_INFO_ITEMS_TABLE,
            CREATE_MAPS_TABLE,
            CREATE_CONFERENCES_TABLE,
            CREATE_FILTER_RESULTS_TABLE,
            CREATE_CONFERENCE_SESSION_POLLS_TABLE,
            CREATE_CONFERENCE_SESSION_SPEAKER_POLLS_TABLE,
            CREATE_CONFERENCE_PREFERENCES_TABLE,
            CREATE_CUSTOM_TITLES_TABLE,
            CREATE_BADGES_TABLE
    };

    /**
     * The names onUpgrade drops. A table created in CREATE_STATEMENTS but missing here would
     * survive an upgrade, and its CREATE would then fail because it already exists; the two ALTER
     * statements need no entry because they change tables already listed.
     */
    private static final String[] TABLES = {
            TABLE_USERS, TABLE_USER_PROFILES, TABLE_USER_EDUCATION_INFO, TABLE_USER_EMPLOYMENT_INFO,
            VIRTUAL_TABLE_USERS, TABLE_CONFERENCE_SESSIONS, TABLE_CONFERENCE_SESSION_ATTENDEES,
            TABLE_CONFERENCE_SESSION_SPEAKERS, TABLE_COMPANIES, TABLE_COMPANY_USERS, TABLE_MATERIALS,
            VIRTUAL_TABLE_COMPANIES, TABLE_MESSAGE_THREADS, TABLE_MESSAGES,
            TABLE_CONFERENCE_SESSION_PARTICIPATIONS, TABLE_RESOURCE_SYNC_TIMES, TABLE_FAVORITES,
            TABLE_SIGNED_IN_USER_REGISTRATIONS, TABLE_REGISTRATIONS, TABLE_FEED_ITEMS,
            TABLE_BUSINESS_CARDS, TABLE_SPONSORS, TABLE_SPONSORSHIP_TIERS, TABLE_TWEETS, TABLE_COMMENTS,
            TABLE_USER_LIKES, TABLE_LIKES, TABLE_USER_BADGES, TABLE_MENU_ITEMS, TABLE_INFO_ITEMS,
            TABLE_MAPS, TABLE_CONFERENCES, TABLE_FILTER_RESULTS, TABLE_CONFERENCE_SESSION_POLLS,
            TABLE_CONFERENCE_SESSION_SPEAKER_POLLS, TABLE_CONFERENCE_PREFERENCES, TABLE_CUSTOM_TITLES,
            TABLE_BADGES
    };

    /**
     * Private so that getInstance is the only way to get a helper; the null factory means the
     * default cursor factory.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two helpers for the same
     * file.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so holding the instance
            // does not keep an Activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }

        // Later calls ignore their context and return the first instance.
        return instance;
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction when the file has no schema yet; if any
     * statement throws, the whole creation is rolled back and tried again on the next open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters: each ALTER has to run after the CREATE of the table it changes.
        for (String statement : CREATE_STATEMENTS) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // "if exists" lets the drop pass over tables an older schema never had.
        for (String table : TABLES) {
            db.execSQL("drop table if exists " + table);
        }
        // Rebuilds the current schema with every table empty; no rows are carried over.
        onCreate(db);
    }
}
