/*
 * Defines the SQLite schema as string constants: table names, the column names of each table, and
 * CREATE statements built from them by concatenation. Each CREATE string reads only name constants
 * declared above it. Renaming a column constant therefore changes the table definition and any
 * query that uses the same constant. Tables link to one another through FOREIGN KEY clauses, for
 * example user_profiles to users and education and employment rows to user_profiles. Two full-text
 * virtual tables use the fts4 module. The class has no methods and no instance data; it is used
 * only through its static fields.
 */
package com.valletec.match.matchtemplate.common;

/**
 * Every member is static, so callers use the class name and never need an instance.
 */
public class DatabaseConstants {

    // Common column names
    public static final String COLUMN_TYPE_SERVER_ID = "server_id";
    /**
     * The COLUMN_TYPE_ constants hold column names that occur in several tables. Their values
     * equal the matching table-specific constants, so either spelling reaches the same column:
     * COLUMN_TYPE_USER_ID and REGISTRATIONS_COLUMN_USER_ID are both user_id.
     */
    public static final String COLUMN_TYPE_USER_ID = "user_id";
    public static final String COLUMN_TYPE_REGISTRATION_ID = "registration_id";
    public static final String COLUMN_TYPE_SPEAKER_ID = "speaker_id";
    public static final String COLUMN_TYPE_CONFERENCE_ID = "conference_id";
    public static final String COLUMN_TYPE_CONFERENCE_SESSION_ID = "conference_session_id";
    /**
     * Most tables created below use _id as their primary key: users, conference_sessions,
     * messages, materials, companies and both profile detail tables. user_profiles,
     * conference_session_participations and message_threads use other key names.
     */
    public static final String COLUMN_TYPE_ID = "_id";
    public static final String COLUMN_TYPE_CONTACT_CREDITS_AVAILABLE = "contact_credits_available";
    public static final String COLUMN_TYPE_RATING = "rating";
    public static final String COLUMN_TYPE_FEEDBACK = "feedback";
    public static final String COLUMN_TYPE_EVENT_LOCAL_START_TIME = "event_local_start_time";
    public static final String COLUMN_TYPE_EVENT_LOCAL_END_TIME = "event_local_end_time";
    public static final String COLUMN_TYPE_CREATED_AT = "created_at";
    public static final String COLUMN_TYPE_UPDATED_AT = "updated_at";
    public static final String COLUMN_TYPE_DELETED_AT = "deleted_at";
    /**
     * In CREATE_USER_PROFILES_TABLE this column defaults to 0, so a profile inserted without it
     * reads back as 0 and not NULL.
     */
    public static final String COLUMN_TYPE_IS_DIRTY = "is_dirty";
    public static final String COLUMN_TYPE_VIEWED_AT = "viewed_at";

    // Table names
    public static final String TABLE_RESOURCE_SYNC_TIMES = "resource_sync_times";
    public static final String TABLE_FAVORITES = "favorites";
    public static final String TABLE_SIGNED_IN_USER_REGISTRATIONS = "signed_in_user_registrations";
    public static final String TABLE_REGISTRATIONS = "registrations";
    public static final String TABLE_CONFERENCE_SESSION_ATTENDEES = "conference_session_attendees";
    public static final String TABLE_CONFERENCE_SESSION_SPEAKERS = "conference_session_speakers";
    /**
     * Five CREATE strings below read this value: the users table itself and the foreign keys of
     * user_profiles, conference_session_attendees, conference_session_speakers and company_users.
     * The users_fts statement writes USERS(ID) as literal text and does not read this constant.
     */
    public static final String TABLE_USERS = "users";
    public static final String TABLE_USER_PROFILES = "user_profiles";
    public static final String TABLE_CONFERENCE_SESSIONS = "conference_sessions";
    public static final String TABLE_CONFERENCE_SESSION_PARTICIPATIONS = "conference_session_participations";
    public static final String TABLE_COMPANIES = "companies";
    /**
     * The fts4 table built by CREATE_COMPANIES_SEARCH_VIRTUAL_TABLE. Its rows are stored apart
     * from companies, so data has to be written to both tables for search and listing to agree.
     */
    public static final String VIRTUAL_TABLE_COMPANIES = "companies_fts";
    public static final String VIRTUAL_TABLE_USERS = "users_fts";
    public static final String TABLE_COMPANY_USERS = "company_users";
    public static final String TABLE_USER_EDUCATION_INFO = "user_education_info";
    public static final String TABLE_USER_EMPLOYMENT_INFO = "user_employment_info";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_MESSAGE_THREADS = "message_threads";
    public static final String TABLE_FEED_ITEMS = "feed_items";
    public static final String TABLE_BUSINESS_CARDS = "business_cards";
    public static final String TABLE_SPONSORS = "sponsors";
    public static final String TABLE_SPONSORSHIP_TIERS = "sponsorship_tiers";
    public static final String TABLE_TWEETS = "tweets";
    public static final String TABLE_COMMENTS = "comments";
    public static final String TABLE_USER_LIKES = "user_likes";
    public static final String TABLE_LIKES = "likes";
    public static final String TABLE_USER_BADGES = "user_badges";
    public static final String TABLE_MENU_ITEMS = "menu_items";
    public static final String TABLE_INFO_ITEMS = "info_items";
    public static final String TABLE_MATERIALS = "materials";
    public static final String TABLE_MAPS = "maps";
    public static final String TABLE_CONFERENCES = "conferences";
    public static final String TABLE_FILTER_RESULTS = "filter_results";
    public static final String TABLE_CONFERENCE_SESSION_POLLS = "conference_session_polls";
    public static final String TABLE_CONFERENCE_SESSION_SPEAKER_POLLS = "conference_session_speaker_polls";
    public static final String TABLE_CONFERENCE_PREFERENCES = "conference_preferences";
    public static final String TABLE_CUSTOM_TITLES = "custom_titles";
    public static final String TABLE_BADGES = "badges";

    // General
    public static final String FTS_TYPE = "fts4";
    /**
     * This is SQLite error text. Result code 19 is SQLite's constraint-violation code, raised when
     * an insert repeats a PRIMARY KEY such as the composite keys defined below. Matching on this
     * string relies on SQLite reporting exactly this wording.
     */
    public static final String PRIMARY_KEY_ALREADY_EXISTS = "PRIMARY KEY must be unique (code 19)";

    //Virtual Table - Users search
    public static final String FTS_USERS_COLUMN_ID = "_id";
    /**
     * These are the users_fts columns. Each name becomes a full-text column of the module named by
     * FTS_TYPE. Several share values with user_profiles columns, e.g. first_name, last_name,
     * headline and about_me, so copying a profile into the index maps them one to one.
     */
    public static final String FTS_USERS_COLUMN_FIRST_NAME = "first_name";
    public static final String FTS_USERS_COLUMN_LAST_NAME = "last_name";
    public static final String FTS_USERS_COLUMN_HEADLINE = "headline";
    public static final String FTS_USERS_COLUMN_ABOUT_ME = "about_me";
    public static final String FTS_USERS_COLUMN_INTERESTS = "interests";
    /**
     * The profile table stores this field as display_location, but the search table calls it
     * location, so copying between them needs an explicit mapping.
     */
    public static final String FTS_USERS_COLUMN_LOCATION = "location";
    public static final String FTS_USERS_COLUMN_AFFILIATIONS = "affiliations";
    public static final String FTS_USERS_COLUMN_EMPLOYMENTS = "employments";
    public static final String FTS_USERS_COLUMN_EDUCATIONS = "educations";
    /**
     * The CREATE statement gives this column the word integer. An fts4 table parses type names and
     * column constraints but does not apply them, so values here are not forced to be numbers.
     */
    public static final String FTS_USERS_COLUMN_NUM_LIKES = "num_likes";
    public static final String FTS_USERS_COLUMN_TWITTER_NAME = "twitter_name";
    public static final String FTS_USERS_COLUMN_BADGES = "badges";
    public static final String FTS_USERS_COLUMN_PROFILE = "profile";
    public static final String FTS_USERS_COLUMN_JSON = "json";
    public static final String FTS_USERS_COLUMN_PHOTO_FILE = "photo_file";

    //Virtual Table - Companies search
    public static final String FTS_COMPANIES_COLUMN_ID = "_id";
    /**
     * Companies in full-text search use descriptions (plural), while the companies table uses
     * description, so code moving data between the two must map this name.
     */
    public static final String FTS_COMPANIES_COLUMN_NAME = "name";
    public static final String FTS_COMPANIES_COLUMN_DESCRIPTIONS = "descriptions";
    public static final String FTS_COMPANIES_COLUMN_KEYWORDS = "keywords";
    public static final String FTS_COMPANIES_COLUMN_NUM_LIKES = "num_likes";
    public static final String FTS_COMPANIES_COLUMN_BADGES = "badges";
    public static final String FTS_COMPANIES_COLUMN_JSON = "json";
    public static final String FTS_COMPANIES_COLUMN_PHOTO_FILE = "photo_file";

    //Table - Feed Items
    public static final String FEED_ITEMS_COLUMN_ID = "_id";
    /**
     * Same values as COLUMN_TYPE_ID, COLUMN_TYPE_CREATED_AT and COLUMN_TYPE_USER_ID, so feed-item
     * queries can use either set.
     */
    public static final String FEED_ITEMS_COLUMN_CREATED_AT = "created_at";
    public static final String FEED_ITEMS_STICKY_EXPIRATION = "sticky_expiration";
    public static final String FEED_ITEMS_COLUMN_CONTENT = "content";
    public static final String FEED_ITEMS_COLUMN_USER_ID = "user_id";

    //Table - Favorites
    public static final String FAVORITES_COLUMN_IS_DELETED = "is_deleted";

    //Table - Registrations
    public static final String REGISTRATIONS_COLUMN_USER_ID = "user_id";
    public static final String REGISTRATIONS_COLUMN_CONTACT_CREDITS_AVAILABLE = "contact_credits_available";

    //Table - Users
    public static final String USERS_COLUMN_USER_ID = "_id";
    /**
     * In users this column is nullable with no default, whereas companies.num_likes defaults to 0.
     * Reads from users must therefore handle NULL.
     */
    public static final String USERS_COLUMN_NUM_LIKES = "num_likes";
    public static final String USERS_COLUMN_BADGES = "badges";
    /**
     * saved_at is declared integer not null with no default, so an insert into users that leaves
     * it out fails with a constraint error.
     */
    public static final String USERS_COLUMN_SAVED_AT = "saved_at";
    public static final String USERS_COLUMN_DELETED_AT = "deleted_at";

    //Table - User Profiles
    public static final String USER_PROFILES_COLUMN_PROFILE_ID = "profile_id";
    public static final String USER_PROFILES_COLUMN_USER_ID = "user_id";
    /**
     * Names the column in users that user_profiles.user_id points at. Its value equals
     * USERS_COLUMN_USER_ID, so both spell the users key.
     */
    public static final String USER_PROFILES_COLUMN_USER_ID_FK = "_id";
    /**
     * First and last name are not null in user_profiles, so a profile row cannot be stored without
     * both. The other descriptive text columns accept NULL.
     */
    public static final String USER_PROFILES_COLUMN_FIRST_NAME = "first_name";
    public static final String USER_PROFILES_COLUMN_LAST_NAME = "last_name";
    public static final String USER_PROFILES_COLUMN_HEADLINE = "headline";
    public static final String USER_PROFILES_COLUMN_ABOUT_ME = "about_me";
    public static final String USER_PROFILES_COLUMN_INTERESTS = "interests";
    public static final String USER_PROFILES_COLUMN_PHOTO_URL = "photo_url";
    public static final String USER_PROFILES_COLUMN_IS_DIRTY = "is_dirty";
    /**
     * source is text not null with no default, so every profile insert must supply it.
     */
    public static final String USER_PROFILES_COLUMN_SOURCE = "source";
    public static final String USER_PROFILES_COLUMN_TWITTER_NAME = "twitter_name";
    public static final String USER_PROFILES_COLUMN_DISPLAY_LOCATION = "display_location";
    public static final String USER_PROFILES_COLUMN_AFFILIATIONS = "affiliations";
    public static final String USER_PROFILES_COLUMN_CREATED_AT = "created_at";
    /**
     * The column's actual name in user_profiles is update_at, unlike the updated_at of
     * COLUMN_TYPE_UPDATED_AT. SQL against this table must use this constant to name the existing
     * column.
     */
    public static final String USER_PROFILES_COLUMN_UPDATED_AT = "update_at";

    //Table - User Education Info
    public static final String USER_EDUCATION_INFO_COLUMN_ID = "_id";
    public static final String USER_EDUCATION_INFO_COLUMN_PROFILE_ID = "profile_id";
    /**
     * Same value as USER_EDUCATION_INFO_COLUMN_PROFILE_ID. The CREATE string uses that constant
     * both for the column and in its FOREIGN KEY clause, which points at user_profiles.profile_id.
     */
    public static final String USER_EDUCATION_INFO_COLUMN_PARENT_ID_FK = "profile_id";
    public static final String USER_EDUCATION_INFO_COLUMN_NAME = "name";
    public static final String USER_EDUCATION_INFO_COLUMN_DEGREE = "degree";
    /**
     * Declared integer null, so an education row may have no year while name is still required.
     */
    public static final String USER_EDUCATION_INFO_COLUMN_YEAR = "year";

    //Table - User Employment Info
    public static final String USER_EMPLOYMENT_INFO_COLUMN_ID = "_id";
    public static final String USER_EMPLOYMENT_INFO_COLUMN_PROFILE_ID = "profile_id";
    /**
     * Same value as USER_EMPLOYMENT_INFO_COLUMN_PROFILE_ID, which the CREATE string uses to link
     * each employment row to user_profiles.profile_id.
     */
    public static final String USER_EMPLOYMENT_INFO_COLUMN_PARENT_ID_FK = "profile_id";
    public static final String USER_EMPLOYMENT_INFO_COLUMN_TITLE = "title";
    /**
     * The start and end month and year columns are each nullable integers, so a row may carry any
     * subset of them, for example a start year with no end at all.
     */
    public static final String USER_EMPLOYMENT_INFO_COLUMN_START_MONTH = "start_month";
    public static final String USER_EMPLOYMENT_INFO_COLUMN_START_YEAR = "start_year";
    public static final String USER_EMPLOYMENT_INFO_COLUMN_END_MONTH = "end_month";
    public static final String USER_EMPLOYMENT_INFO_COLUMN_END_YEAR = "end_year";
    public static final String USER_EMPLOYMENT_INFO_COLUMN_DESCRIPTION = "description";

    //Table - Conferences
    public static final String CONFERENCES_COLUMN_TWITTER_HASHTAG = "twitter_hashtag";
    public static final String CONFERENCES_COLUMN_URL = "url";
    public static final String CONFERENCES_COLUMN_SPLASH_IMAGE_URL = "splash_image_url";
    public static final String CONFERENCES_COLUMN_NAME = "name";
    public static final String CONFERENCES_COLUMN_LOGO_URL = "logo_url";
    public static final String CONFERENCES_COLUMN_IS_COMMUNITY = "is_community";
    public static final String CONFERENCES_COLUMN_REGISTRATION_URL = "registration_url";
    public static final String CONFERENCES_COLUMN_MEETING_DURATION = "meeting_duration";

    //Table - Conference Preferences
    public static final String CONFERENCE_PREFERENCES_COLUMN_IS_VIEWED = "is_viewed";

    //Table - Custom Titles
    public static final String CUSTOM_TITLES_COLUMN_LOCALE = "locale";
    public static final String CUSTOM_TITLES_COLUMN_AGENDA = "agenda";
    public static final String CUSTOM_TITLES_COLUMN_MAPS = "maps";
    public static final String CUSTOM_TITLES_COLUMN_PEOPLE = "people";
    public static final String CUSTOM_TITLES_COLUMN_COMPANIES = "companies";
    public static final String CUSTOM_TITLES_COLUMN_INFO = "info";
    public static final String CUSTOM_TITLES_COLUMN_SPONSORS = "sponsors";

    //Table - Badges
    public static final String BADGES_COLUMN_TYPE = "type";
    public static final String BADGES_COLUMN_NAME = "name";
    public static final String BADGES_COLUMN_NAME_PLURAL = "name_plural";

    //Table - Maps
    public static final String MAPS_COLUMN_TITLE = "title";
    public static final String MAPS_COLUMN_IMAGE_URL = "image_url";
    /**
     * ORDER is an SQL keyword, so the column is named _order and can appear unquoted in
     * statements. info_items and sponsorship_tiers use the same name.
     */
    public static final String MAPS_COLUMN_ORDER = "_order";

    //Table - Filter Results
    public static final String FILTER_RESULTS_COLUMN_RESULT_ID = "result_id";
    public static final String FILTER_RESULTS_COLUMN_TYPE = "type";
    public static final String FILTER_RESULTS_COLUMN_NAME = "name";

    //Table - Company Users
    public static final String COMPANY_USERS_COLUMN_COMPANY_ID = "company_id";
    /**
     * Names the key column of companies that company_users.company_id references.
     * CREATE_COMPANY_USERS_TABLE uses it in its first FOREIGN KEY clause.
     */
    public static final String COMPANY_USERS_COLUMN_COMPANY_ID_FK = "_id";
    public static final String COMPANY_USERS_COLUMN_USER_ID = "user_id";
    /**
     * Has the same value as USERS_COLUMN_USER_ID. CREATE_COMPANY_USERS_TABLE uses
     * USERS_COLUMN_USER_ID for the users reference, so both reach the same _id column.
     */
    public static final String COMPANY_USERS_COLUMN_USER_ID_FK = "_id";

    //Table - Business Cards
    public static final String BUSINESS_CARDS_COLUMN_FIRST_NAME = "first_name";
    public static final String BUSINESS_CARDS_COLUMN_LAST_NAME = "last_name";
    public static final String BUSINESS_CARDS_COLUMN_TITLE = "title";
    public static final String BUSINESS_CARDS_COLUMN_COMPANY_NAME = "company_name";
    public static final String BUSINESS_CARDS_COLUMN_PHONE_NUMBER = "phone_number";
    public static final String BUSINESS_CARDS_COLUMN_PHONE_EXTENSION = "phone_extension";
    public static final String BUSINESS_CARDS_COLUMN_COUNTRY_CODE = "country_code";
    public static final String BUSINESS_CARDS_COLUMN_EMAIL = "email";
    public static final String BUSINESS_CARDS_COLUMN_NOTES = "notes";

    //Table - Infos Items
    public static final String INFO_ITEMS_COLUMN_TITLE = "title";
    /**
     * Same value as MAPS_COLUMN_ORDER and SPONSORSHIP_TIERS_COLUMN_ORDER. A query ordering by this
     * column reads it unquoted for the same keyword reason.
     */
    public static final String INFO_ITEMS_COLUMN_ORDER = "_order";
    public static final String INFO_ITEMS_COLUMN_MEDIA_TYPE = "media_type";
    public static final String INFO_ITEMS_COLUMN_CONTENT_URL = "content_url";

    //Table - Menu Items
    public static final String MENU_ITEMS_COLUMN_TYPE = "type";
    public static final String MENU_ITEMS_COLUMN_HAS_CONTENT = "has_content";
    public static final String MENU_ITEMS_COLUMN_IS_PUBLIC = "is_public";

    //Table - User Badges
    public static final String USER_BADGES_COLUMN_BADGES = "badges";

    //Table - User Likes
    public static final String USER_LIKES_COLUMN_VALUE = "value";

    //Table - Likes
    public static final String LIKES_COLUMN_LIKABLE_ID = "likable_id";
    public static final String LIKES_COLUMN_LIKABLE_TYPE = "likable_type";

    //Table - Comments
    public static final String COMMENTS_COLUMN_COMMENTABLE_ID = "commentable_id";
    public static final String COMMENTS_COLUMN_COMMENTABLE_TYPE = "commentable_type";
    public static final String COMMENTS_COLUMN_CONTENT = "content";

    //Table - Tweets
    public static final String TWEET_COLUMN_JSON = "json";
    public static final String TWEET_COLUMN_CREATED_AT = "created_at";
    public static final String TWEET_COLUMN_TWEET_ID = "tweet_id";

    // Table - Sponsorship Tiers
    public static final String SPONSORSHIP_TIERS_COLUMN_NAME = "name";
    public static final String SPONSORSHIP_TIERS_COLUMN_ORDER = "_order";

    // Table - Sponsors
    public static final String SPONSORS_COLUMN_NAME = "name";
    public static final String SPONSORS_COLUMN_URL = "url";
    public static final String SPONSORS_COLUMN_LOGO_URL = "logo_url";
    public static final String SPONSORS_COLUMN_SPONSORSHIP_TIER_ID = "sponsorship_tier_id";

    //Table - Companies
    public static final String COMPANIES_COLUMN_NAME = "name";
    /**
     * Holds the primary key of companies. company_users and the companies_fts statement both rely
     * on this column being named _id.
     */
    public static final String COMPANIES_COLUMN_COMPANY_ID = "_id";
    public static final String COMPANIES_COLUMN_COMPANY_DESCRIPTION = "description";
    public static final String COMPANIES_COLUMN_KEYWORDS = "keywords";
    public static final String COMPANIES_COLUMN_DISPLAY_LOCATION = "display_location";
    /**
     * Stored as text with default 'false', so a flag is read back as the string false or true and
     * not as 0 or 1. Comparisons must use the string form.
     */
    public static final String COMPANIES_COLUMN_IS_EXHIBITOR = "is_exhibitor";
    public static final String COMPANIES_COLUMN_NUM_LIKES = "num_likes";
    public static final String COMPANIES_COLUMN_SITE_URL = "site_url";
    public static final String COMPANIES_COLUMN_BOOTH_LOCATION_URL = "booth_location_url";
    public static final String COMPANIES_COLUMN_DELETED_AT = "deleted_at";
    public static final String COMPANIES_COLUMN_BADGES = "badges";
    /**
     * Nullable text, so a company may exist without a uid, unlike its integer _id, which is
     * required.
     */
    public static final String COMPANIES_COLUMN_UID = "uid";
    public static final String COMPANIES_COLUMN_PICTURE_URL = "picture_url";

    //Table - Materials
    public static final String MATERIALS_COLUMN_ID = "_id";

    //Table - Resource Sync Times
    public static final String RESOURCE_SYNC_TIMES_COLUMN_RESOURCE_TYPE = "resource_type";
    public static final String RESOURCE_SYNC_TIMES_COLUMN_SYNC_TIME = "sync_time";

    //Table - Conference Sessions
    public static final String CONFERENCE_SESSIONS_COLUMN_ID = "_id";
    /**
     * Nullable text beside the required integer _id; sessions may be stored without a uid.
     */
    public static final String CONFERENCE_SESSIONS_COLUMN_UID = "uid";
    public static final String CONFERENCE_SESSIONS_COLUMN_TRACK_TITLE = "track_title";
    public static final String CONFERENCE_SESSIONS_COLUMN_TITLE = "title";
    public static final String CONFERENCE_SESSIONS_COLUMN_LOCATION = "location";
    public static final String CONFERENCE_SESSIONS_COLUMN_DESCRIPTION = "description";
    /**
     * All date and time columns of conference_sessions are text not null, so a session must carry
     * a start and end date, time, and event-local time string before it can be inserted.
     */
    public static final String CONFERENCE_SESSIONS_COLUMN_START_DATE = "start_date";
    public static final String CONFERENCE_SESSIONS_COLUMN_START_TIME = "start_time";
    public static final String CONFERENCE_SESSIONS_COLUMN_END_DATE = "end_date";
    public static final String CONFERENCE_SESSIONS_COLUMN_END_TIME = "end_time";
    public static final String CONFERENCE_SESSIONS_COLUMN_EVENT_LOCAL_START_TIME = "event_local_start_time";
    public static final String CONFERENCE_SESSIONS_COLUMN_EVENT_LOCAL_END_TIME = "event_local_end_time";
    public static final String CONFERENCE_SESSIONS_COLUMN_JSON = "json";

    //Table - Conference Session Participations
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_ID = "conference_session_participation_id";
    /**
     * The first part of the composite primary key of conference_session_participations. The
     * participation id alone is not the key.
     */
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_CONFERENCE_SESSION_ID = "conference_session_id";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_ROLE = "role";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_STATUS = "status";
    /**
     * user_id is integer not null, but CREATE_CONFERENCE_SESSION_PARTICIPATIONS_TABLE declares no
     * foreign key for it, so SQLite does not check it against users.
     */
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_USER_ID = "user_id";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_EVENT_LOCAL_START_TIME = "event_local_start_time";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_EVENT_LOCAL_END_TIME = "event_local_end_time";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_START_DATE = "start_date";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_START_TIME = "start_time";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_END_DATE = "end_date";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_END_TIME = "end_time";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_DELETED_AT = "deleted_at";
    public static final String CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_JSON = "json";

    //Table - Message Threads
    public static final String MESSAGE_THREADS_COLUMN_ID = "message_thread_id";
    /**
     * The key column of message_threads is message_thread_id, not _id. messages stores the same
     * name in MESSAGES_COLUMN_MESSAGE_THREAD_ID to point back at a thread.
     */
    public static final String MESSAGE_THREADS_COLUMN_CREATOR_ID = "creator_id";
    public static final String MESSAGE_THREADS_COLUMN_RECIPIENT_ID = "recipient_id";
    public static final String MESSAGE_THREADS_COLUMN_UPDATED_AT = "updated_at";
    public static final String MESSAGE_THREADS_COLUMN_LOCATION = "location";
    /**
     * confirmed, ignored and cancelled are each declared text not null, so every thread insert
     * must supply all three as text.
     */
    public static final String MESSAGE_THREADS_COLUMN_CONFIRMED = "confirmed";
    public static final String MESSAGE_THREADS_COLUMN_IGNORED = "ignored";
    public static final String MESSAGE_THREADS_COLUMN_CANCELLED = "cancelled";
    public static final String MESSAGE_THREADS_COLUMN_EVENT_LOCAL_START_TIME = "event_local_start_time";
    public static final String MESSAGE_THREADS_COLUMN_EVENT_LOCAL_END_TIME = "event_local_end_time";
    public static final String MESSAGE_THREADS_COLUMN_TYPE = "type";
    public static final String MESSAGE_THREADS_COLUMN_PROPOSED_DURATION = "proposed_duration";

    //Table - Messages
    public static final String MESSAGES_COLUMN_ID = "_id";
    public static final String MESSAGES_COLUMN_MESSAGE_THREAD_ID = "message_thread_id";
    public static final String MESSAGES_COLUMN_CREATED_AT = "created_at";
    public static final String MESSAGES_COLUMN_CREATOR_ID = "creator_id";
    /**
     * viewed_at is the only nullable column of messages, so an unviewed message can be stored with
     * NULL here.
     */
    public static final String MESSAGES_COLUMN_VIEWED_AT = "viewed_at";
    public static final String MESSAGES_COLUMN_MESSAGE = "message";
    public static final String MESSAGES_COLUMN_ACTION = "action";

    //Table - Conference Session Attendees
    public static String CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID = "conference_session_id";
    /**
     * These four fields are not final. The attendee and speaker CREATE strings that read them are
     * therefore computed during class initialization, in declaration order, and are not
     * compile-time constants. Because these fields are declared earlier, they are set before those
     * strings are built.
     */
    public static String CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID = "attendee_id";

    //Table - Conference Session Speakers
    public static String CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID = "conference_session_id";
    /**
     * Same value as COLUMN_TYPE_SPEAKER_ID. In CREATE_CONFERENCE_SESSION_SPEAKERS_TABLE it is both
     * part of the key and a reference to users._id.
     */
    public static String CONFERENCE_SESSION_SPEAKERS_COLUMN_SPEAKER_ID = "speaker_id";

    /**
     * This is built only from final string literals, so it is a compile-time constant and Java
     * copies its text into any class that reads it. Changing it needs those classes recompiled.
     * Traced, it reads: create table users(_id integer not null, badges text null, deleted_at
     * integer null, num_likes integer null, saved_at integer not null,  PRIMARY KEY (_id)); The
     * double space before PRIMARY is harmless.
     */
    public static final String CREATE_USERS_TABLE = "create table " + TABLE_USERS +
            "(" + USERS_COLUMN_USER_ID + " integer not null, "
            + USERS_COLUMN_BADGES + " text null, "
            + USERS_COLUMN_DELETED_AT + " integer null, "
            + USERS_COLUMN_NUM_LIKES + " integer null, "
            + USERS_COLUMN_SAVED_AT + " integer not null, "
            + " PRIMARY KEY (" + USERS_COLUMN_USER_ID + "));";

    /**
     * profile_id is the key, and user_id references users(_id) through
     * USER_PROFILES_COLUMN_USER_ID_FK. SQLite enforces FOREIGN KEY clauses only while foreign-key
     * support is on for the connection. created_at is declared integer with no null clause, which
     * SQLite treats as nullable.
     */
    public static final String CREATE_USER_PROFILES_TABLE = "create table " + TABLE_USER_PROFILES +
            "(" + USER_PROFILES_COLUMN_PROFILE_ID + " integer not null, "
            + USER_PROFILES_COLUMN_USER_ID + " integer not null, "
            + USER_PROFILES_COLUMN_FIRST_NAME + " text not null, "
            + USER_PROFILES_COLUMN_LAST_NAME + " text not null, "
            + USER_PROFILES_COLUMN_HEADLINE + " text null, "
            + USER_PROFILES_COLUMN_ABOUT_ME + " text null, "
            + USER_PROFILES_COLUMN_INTERESTS + " text null, "
            + USER_PROFILES_COLUMN_PHOTO_URL + " text null, "
            + USER_PROFILES_COLUMN_IS_DIRTY + " integer DEFAULT 0, "
            + USER_PROFILES_COLUMN_SOURCE + " text not null, "
            + USER_PROFILES_COLUMN_TWITTER_NAME + " text null, "
            + USER_PROFILES_COLUMN_DISPLAY_LOCATION + " text null, "
            + USER_PROFILES_COLUMN_AFFILIATIONS + " text null, "
            + USER_PROFILES_COLUMN_UPDATED_AT + " integer null, "
            + USER_PROFILES_COLUMN_CREATED_AT + " integer, "
            + " PRIMARY KEY (" + USER_PROFILES_COLUMN_PROFILE_ID + "), "
            + "FOREIGN KEY (" + USER_PROFILES_COLUMN_USER_ID + ") REFERENCES "
            + TABLE_USERS + " (" + USER_PROFILES_COLUMN_USER_ID_FK + "));";

    /**
     * Unlike most statements here, this one ends without a semicolon. SQLite accepts a single
     * statement either way. json is required, but uid, track_title, location and description may
     * be NULL.
     */
    public static final String CREATE_CONFERENCE_SESSIONS_TABLE = "create table " + TABLE_CONFERENCE_SESSIONS +
            "(" + CONFERENCE_SESSIONS_COLUMN_ID + " integer not null,"
            + CONFERENCE_SESSIONS_COLUMN_TITLE + " text not null,"
            + CONFERENCE_SESSIONS_COLUMN_TRACK_TITLE + " text null,"
            + CONFERENCE_SESSIONS_COLUMN_LOCATION + " text null,"
            + CONFERENCE_SESSIONS_COLUMN_DESCRIPTION + " text null,"
            + CONFERENCE_SESSIONS_COLUMN_START_DATE + " text not null,"
            + CONFERENCE_SESSIONS_COLUMN_START_TIME + " text not null,"
            + CONFERENCE_SESSIONS_COLUMN_END_DATE + " text not null,"
            + CONFERENCE_SESSIONS_COLUMN_END_TIME + " text not null,"
            + CONFERENCE_SESSIONS_COLUMN_EVENT_LOCAL_START_TIME + " text not null,"
            + CONFERENCE_SESSIONS_COLUMN_EVENT_LOCAL_END_TIME + " text not null,"
            + CONFERENCE_SESSIONS_COLUMN_UID + " text null,"
            + CONFERENCE_SESSIONS_COLUMN_JSON + " text not null, "
            + "PRIMARY KEY (" + CONFERENCE_SESSIONS_COLUMN_ID + "))";

    /**
     * The primary key is the pair (conference_session_id, conference_session_participation_id).
     * For example, rows (5, 12) and (6, 12) can both exist, but a second (5, 12) is rejected as a
     * constraint violation.
     */
    public static final String CREATE_CONFERENCE_SESSION_PARTICIPATIONS_TABLE = "create table " + TABLE_CONFERENCE_SESSION_PARTICIPATIONS +
            "(" + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_ID + " integer not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_CONFERENCE_SESSION_ID + " integer not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_STATUS + " text not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_ROLE + " text not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_USER_ID + " integer not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_EVENT_LOCAL_START_TIME + " text not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_EVENT_LOCAL_END_TIME + " text not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_START_DATE + " text not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_START_TIME + " text not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_END_DATE + " text not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_END_TIME + " text not null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_DELETED_AT + " integer null,"
            + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_JSON + " text not null, "
            + "PRIMARY KEY (" + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_CONFERENCE_SESSION_ID
            + "," + CONFERENCE_SESSION_PARTICIPATIONS_COLUMN_ID + "))";

    /**
     * Education rows link to user_profiles.profile_id, not to users, so a profile row has to exist
     * first whenever foreign keys are enforced. Column order here differs from the constant order
     * above, which matters only to positional inserts.
     */
    public static final String CREATE_USER_EDUCATION_INFO_TABLE = "create table " + TABLE_USER_EDUCATION_INFO +
            "(" + USER_EDUCATION_INFO_COLUMN_ID + " integer not null, "
            + USER_EDUCATION_INFO_COLUMN_DEGREE + " text null, "
            + USER_EDUCATION_INFO_COLUMN_NAME + " text not null, "
            + USER_EDUCATION_INFO_COLUMN_YEAR + " integer null, "
            + USER_EDUCATION_INFO_COLUMN_PROFILE_ID + " integer not null, "
            + " PRIMARY KEY (" + USER_EDUCATION_INFO_COLUMN_ID + "), "
            + "FOREIGN KEY (" + USER_EDUCATION_INFO_COLUMN_PROFILE_ID + ") REFERENCES "
            + TABLE_USER_PROFILES + " (" + USER_PROFILES_COLUMN_PROFILE_ID + "));";

    /**
     * Every column except the two event-local times is not null. An insert must therefore provide
     * creator, recipient, updated_at, location and the three status texts. updated_at is stored as
     * text here, not as an integer.
     */
    public static final String CREATE_MESSAGE_THREADS_TABLE = "create table " + TABLE_MESSAGE_THREADS +
            "(" + MESSAGE_THREADS_COLUMN_ID + " integer not null, "
            + MESSAGE_THREADS_COLUMN_CREATOR_ID + " integer not null, "
            + MESSAGE_THREADS_COLUMN_RECIPIENT_ID + " integer not null, "
            + MESSAGE_THREADS_COLUMN_UPDATED_AT + " text not null, "
            + MESSAGE_THREADS_COLUMN_LOCATION + " text not null, "
            + MESSAGE_THREADS_COLUMN_CONFIRMED + " text not null,"
            + MESSAGE_THREADS_COLUMN_IGNORED + " text not null,"
            + MESSAGE_THREADS_COLUMN_CANCELLED + " text not null,"
            + MESSAGE_THREADS_COLUMN_EVENT_LOCAL_START_TIME + " text null,"
            + MESSAGE_THREADS_COLUMN_EVENT_LOCAL_END_TIME + " text null, "
            + "PRIMARY KEY (" + MESSAGE_THREADS_COLUMN_ID + "));";

    /**
     * messages declares no foreign key to message_threads. The thread id is only an integer
     * column, and SQLite does not check it against existing threads.
     */
    public static final String CREATE_MESSAGES_TABLE = "create table " + TABLE_MESSAGES +
            "(" + MESSAGES_COLUMN_ID + " integer not null, "
            + MESSAGES_COLUMN_MESSAGE_THREAD_ID + " integer not null, "
            + MESSAGES_COLUMN_CREATED_AT + " text not null, "
            + MESSAGES_COLUMN_CREATOR_ID + " integer not null, "
            + MESSAGES_COLUMN_VIEWED_AT + " text null, "
            + MESSAGES_COLUMN_MESSAGE + " text not null, "
            + MESSAGES_COLUMN_ACTION + " text not null, "
            + "PRIMARY KEY (" + MESSAGES_COLUMN_ID + "));";

    /**
     * This builds an fts4 virtual table. The REFERENCES and ON DELETE CASCADE wording on _id is
     * parsed but not applied by fts4, so deleting a user does not remove its search row by itself.
     * The integer word on num_likes is likewise only syntax.
     */
    public static final String CREATE_USERS_SEARCH_VIRTUAL_TABLE = "create virtual table " + VIRTUAL_TABLE_USERS
            + " USING " + FTS_TYPE + " (" + FTS_USERS_COLUMN_ID
            + " INTEGER REFERENCES USERS(ID) ON DELETE CASCADE ON UPDATE CASCADE,"
            + FTS_USERS_COLUMN_FIRST_NAME + ","
            + FTS_USERS_COLUMN_LAST_NAME + ","
            + FTS_USERS_COLUMN_HEADLINE + ","
            + FTS_USERS_COLUMN_ABOUT_ME + ","
            + FTS_USERS_COLUMN_INTERESTS + ","
            + FTS_USERS_COLUMN_LOCATION + ","
            + FTS_USERS_COLUMN_AFFILIATIONS + ","
            + FTS_USERS_COLUMN_EMPLOYMENTS + ","
            + FTS_USERS_COLUMN_EDUCATIONS + ","
            + FTS_USERS_COLUMN_NUM_LIKES + " integer,"
            + FTS_USERS_COLUMN_TWITTER_NAME + ","
            + FTS_USERS_COLUMN_BADGES + ","
            + FTS_USERS_COLUMN_PROFILE + ","
            + FTS_USERS_COLUMN_JSON + ","
            + FTS_USERS_COLUMN_PHOTO_FILE + ","
            + " UNIQUE (" + FTS_USERS_COLUMN_ID + "))";

    /**
     * A link table whose key is the pair (conference_session_id, attendee_id), so the same
     * attendee can be added to a session only once. Both columns reference their parent tables'
     * _id. It reads non-final fields, so this string is assembled at class initialization.
     */
    public static final String CREATE_CONFERENCE_SESSION_ATTENDEES_TABLE = "create table " +
            TABLE_CONFERENCE_SESSION_ATTENDEES + "(" + CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID + " integer not null,"
            + CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID + " integer not null, "
            + "PRIMARY KEY (" + CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID + ","
            + CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID + "), "
            + "FOREIGN KEY (" + CONFERENCE_SESSION_ATTENDEES_COLUMN_CONFERENCE_SESSION_ID + ") REFERENCES "
            + TABLE_CONFERENCE_SESSIONS + " (" + CONFERENCE_SESSIONS_COLUMN_ID + "), "
            + "FOREIGN KEY (" + CONFERENCE_SESSION_ATTENDEES_COLUMN_ATTENDEE_ID + ") REFERENCES "
            + TABLE_USERS + " (" + USERS_COLUMN_USER_ID + "))";

    /**
     * Same structure as the attendee table: the key is (conference_session_id, speaker_id), with
     * references to conference_sessions._id and users._id. A repeated pair is rejected as a
     * constraint violation.
     */
    public static final String CREATE_CONFERENCE_SESSION_SPEAKERS_TABLE = "create table " +
            TABLE_CONFERENCE_SESSION_SPEAKERS + "(" + CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID + " integer not null,"
            + CONFERENCE_SESSION_SPEAKERS_COLUMN_SPEAKER_ID + " integer not null, "
            + "PRIMARY KEY (" + CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID + ","
            + CONFERENCE_SESSION_SPEAKERS_COLUMN_SPEAKER_ID + "), "
            + "FOREIGN KEY (" + CONFERENCE_SESSION_SPEAKERS_COLUMN_CONFERENCE_SESSION_ID + ") REFERENCES "
            + TABLE_CONFERENCE_SESSIONS + " (" + CONFERENCE_SESSIONS_COLUMN_ID + "), "
            + "FOREIGN KEY (" + CONFERENCE_SESSION_SPEAKERS_COLUMN_SPEAKER_ID + ") REFERENCES "
            + TABLE_USERS + " (" + USERS_COLUMN_USER_ID + "))";

    /**
     * Employment rows link to user_profiles.profile_id in the same way as education rows. Every
     * descriptive column is nullable, so only _id and profile_id are required.
     */
    public static final String CREATE_USER_EMPLOYMENT_INFO_TABLE = "create table " + TABLE_USER_EMPLOYMENT_INFO +
            "(" + USER_EMPLOYMENT_INFO_COLUMN_ID + " integer not null, "
            + USER_EMPLOYMENT_INFO_COLUMN_PROFILE_ID + " integer not null, "
            + USER_EMPLOYMENT_INFO_COLUMN_TITLE + " text null, "
            + USER_EMPLOYMENT_INFO_COLUMN_START_MONTH + " integer null, "
            + USER_EMPLOYMENT_INFO_COLUMN_START_YEAR + " integer null, "
            + USER_EMPLOYMENT_INFO_COLUMN_END_MONTH + " integer null, "
            + USER_EMPLOYMENT_INFO_COLUMN_END_YEAR + " integer null, "
            + USER_EMPLOYMENT_INFO_COLUMN_DESCRIPTION + " text null, "
            + " PRIMARY KEY (" + USER_EMPLOYMENT_INFO_COLUMN_ID + "), "
            + " FOREIGN KEY (" + USER_EMPLOYMENT_INFO_COLUMN_PROFILE_ID + ") REFERENCES "
            + TABLE_USER_PROFILES + " (" + USER_PROFILES_COLUMN_PROFILE_ID + "));";

    /**
     * Creates materials with only its _id key column.
     */
    public static final String CREATE_MATERIALS_TABLE = "create table " + TABLE_MATERIALS + "(" + MATERIALS_COLUMN_ID + " integer not null, PRIMARY KEY (" + MATERIALS_COLUMN_ID + "))";

    /**
     * name is the only required column besides _id. is_exhibitor defaults to the text 'false' and
     * num_likes defaults to 0 when an insert omits them, while the remaining columns default to
     * NULL.
     */
    public static final String CREATE_COMPANIES_TABLE = "create table " + TABLE_COMPANIES +
            "(" + COMPANIES_COLUMN_COMPANY_ID + " integer not null, "
            + COMPANIES_COLUMN_NAME + " text not null, "
            + COMPANIES_COLUMN_COMPANY_DESCRIPTION + " text null, "
            + COMPANIES_COLUMN_DISPLAY_LOCATION + " text null, "
            + COMPANIES_COLUMN_KEYWORDS + " text null, "
            + COMPANIES_COLUMN_IS_EXHIBITOR + " text DEFAULT 'false',"
            + COMPANIES_COLUMN_NUM_LIKES + " integer DEFAULT 0,"
            + COMPANIES_COLUMN_DELETED_AT + " integer null,"
            + COMPANIES_COLUMN_BOOTH_LOCATION_URL + " text null,"
            + COMPANIES_COLUMN_SITE_URL + " text null,"
            + COMPANIES_COLUMN_BADGES + " text null,"
            + COMPANIES_COLUMN_UID + " text null,"
            + COMPANIES_COLUMN_PICTURE_URL + " text null, "
            + "PRIMARY KEY (" + COMPANIES_COLUMN_COMPANY_ID + "));";

    /**
     * Same fts4 pattern as users_fts. The REFERENCES and cascade wording on _id is parsed but not
     * enforced, so rows here do not follow deletes or updates in companies unless code maintains
     * them.
     */
    public static final String CREATE_COMPANIES_SEARCH_VIRTUAL_TABLE = "create virtual table " + VIRTUAL_TABLE_COMPANIES
            + " USING " + FTS_TYPE + " (" + FTS_COMPANIES_COLUMN_ID
            + " INTEGER REFERENCES COMPANIES(ID) ON DELETE CASCADE ON UPDATE CASCADE,"
            + FTS_COMPANIES_COLUMN_NAME + ","
            + FTS_COMPANIES_COLUMN_DESCRIPTIONS + ","
            + FTS_COMPANIES_COLUMN_KEYWORDS + ","
            + FTS_COMPANIES_COLUMN_NUM_LIKES + " integer,"
            + FTS_COMPANIES_COLUMN_BADGES + ","
            + FTS_COMPANIES_COLUMN_JSON + ","
            + FTS_COMPANIES_COLUMN_PHOTO_FILE + ","
            + " UNIQUE (" + FTS_COMPANIES_COLUMN_ID + "))";

    /**
     * Maps users to companies. The key (company_id, user_id) allows each pairing once, and both
     * columns reference _id in their parent tables. With foreign keys enforced, the company and
     * the user must both exist before the link row is inserted.
     */
    public static final String CREATE_COMPANY_USERS_TABLE = "create table " + TABLE_COMPANY_USERS +
            "(" + COMPANY_USERS_COLUMN_COMPANY_ID + " integer not null,"
            + COMPANY_USERS_COLUMN_USER_ID + " integer not null, "
            + "PRIMARY KEY (" + COMPANY_USERS_COLUMN_COMPANY_ID + ","
            + COMPANY_USERS_COLUMN_USER_ID + "), "
            + "FOREIGN KEY (" + COMPANY_USERS_COLUMN_COMPANY_ID + ") REFERENCES "
            + TABLE_COMPANIES + " (" + COMPANY_USERS_COLUMN_COMPANY_ID_FK + "), "
            + "FOREIGN KEY (" + COMPANY_USERS_COLUMN_USER_ID + ") REFERENCES "
            + TABLE_USERS + " (" + USERS_COLUMN_USER_ID + "));";
}
