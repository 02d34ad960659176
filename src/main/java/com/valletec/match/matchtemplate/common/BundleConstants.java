/*
 * Shared string keys and small values used by bundles, intents, preferences, API parameters and
 * responses, sync timestamps and config environments, so writer and reader use the same literal.
 * Changing a value stops old stored or sent data from being found under it. Several groups reuse
 * values: "message" is both a notification type and a message key, and "companies" appears as a
 * directory name and as a menu item type.
 */
package com.valletec.match.matchtemplate.common;

public class BundleConstants {

    //Time constants
    public static final Integer FIFTEEN_MINUTES = 15;

    //SIGN IN
    public static final String SIGNIN_EMAIL = "email";
    public static final String SIGNIN_PASSWORD = "password";


    //SESSION COOKIE
    public static final String AUTH_TOKEN = "auth_token";
    /**
     * Name of the session cookie.
     */
    public static final String SESSION_COOKIE = "_match_session";
    public static final String SHOULD_STORE_MATCH_SESSION_COOKIE = "should_store_match_session_cookie";
    public static final String SHOULD_HANDLE_UNLAUNCHED_CONFERENCES = "should_handle_unlaunched_conferences";

    public static final String FILTER_TYPE = "filter_type";
    public static final String FILTER_NAME = "filter_name";

    //NO CONTACT CREDITS
    public static final String NO_CONTACT_CREDITS_MESSAGE = "You have sent too many messages or meeting requests.";

    //SESSIONS
    public static final String SESSION_FILTER = "session_filter";

    //COMPANIES
    public static final String COMPANY_FILTER = "company_filter";

    //PEOPLE
    public static final String PEOPLE_FILTER = "people_filter";

    //SPONSORS
    public static final String SPONSORS_DIR_NAME = "sponsors";

    //MAPS
    public static final String MAPS_DIR_NAME = "maps";

    //COMPANIES
    public static final String COMPANIES_DIR_NAME = "companies";

    //USERS
    public static final String USERS_DIR_NAME = "users";

    /**
     * App-defined codes: -1 here means not OK, while the platform's Activity.RESULT_OK is also -1,
     * so these must not be mixed with platform result codes.
     */
    public static final int RESULT_NOT_OK = -1;
    public static final int RESULT_OK = 1;
    /**
     * Alpha on a 0 to 1 scale, so disabled views are drawn at 30% opacity.
     */
    public static final float DISABLED_OPACITY = 0.3f;

    //USER INFO
    public static final String USER_INFO = "UserInfo";
    /**
     * Keys for the signed-in user's profile, registrations and business card.
     */
    public static final String USER_PROFILE = "user_profile";
    public static final String USER_REGISTRATIONS = "user_registrations";
    public static final String USER_BUSINESS_CARD = "business_card";

    //APP UUID
    public static final String APP_UUID = "app_uuid";

    //SIMPLE WARNING DIALOG
    public static final String WARNING = "warning";

    //API DATE FORMATS
    public static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The same layout as API_DATE_FORMAT written with SQLite strftime specifiers, so dates stored
     * by the app and dates formatted in SQL queries compare as equal strings.
     */
    public static final String API_DATE_FORMAT_FOR_SQLITE = "%Y-%m-%dT%H:%M:%S";

    /**
     * Key under which a conference id is passed; AlarmReceiver uses it for the Twitter service
     * intent.
     */
    public static final String CONFERENCE_ID = "conference_id";
    public static final String CONFERENCES = "conferences";

    //CONFERENCE URL
    public static final String CONFERENCE_URL = "conference_url";

    //IMAGE
    public static final String IMAGE_URL = "image_url";
    public static final String IMAGE_ID = "image_id";

    //LAST SYNCED AT KEYS
    public static final String COMPANIES_SYNCED_AT_KEY = "companies_synced_at";
    /**
     * One key per synced data set, so each set's last sync time is kept apart from the others.
     */
    public static final String FEED_SYNCED_AT_KEY = "feed_synced_at";
    public static final String SESSION_PARTICIPATIONS_SYNCED_AT_KEY = "session_participations_synced_at";
    public static final String MESSAGE_THREADS_SYNCED_AT_KEY = "message_threads_synced_at";
    public static final String PEOPLE_SYNCED_AT_KEY = "people_synced_at";
    public static final String SESSIONS_SYNCED_AT_KEY = "sessions_synced_at";
    public static final String SPONSORS_SYNCED_AT_KEY = "sponsors_synced_at";

    //CONFERENCE IDS
    public static final String CONFERENCE_IDS = "conference_ids";

    //USER ID
    public static final String USER_ID = "user_id";

    //DATABASE VERSION
    public static final String DATABASE_VERSION = "database_version";

    public static final String FILTERED_IDS = "filtered_ids";

    /**
     * AlarmReceiver reads ALARM_INTERVAL_TYPE: LONG runs a sync, SHORT starts the Twitter service,
     * and an absent value runs both.
     */
    public static final String ALARM_INTERVAL_TYPE = "alarm_interval_type";
    public static final String ALARM_INTERVAL_LONG = "alarm_interval_long";
    public static final String ALARM_INTERVAL_SHORT = "alarm_interval_short";

    //GCM
    public static final String ANDROID = "android";
    /**
     * Keys and actions for push messaging; the received-message value is spelled as it stands and
     * must match exactly wherever it is used.
     */
    public static final String GCM_MESSAGE_RECEIVED = "gcm_message_receieved";
    public static final String GCM_REGISTRATION_COMPLETE = "gcm_registration_complete";
    public static final String GCM_SENT_TOKEN_TO_SERVER = "gcm_sent_token_to_server";
    public static final String EVENTS = "events";
    public static final String CURRENT_EVENT_ID = "current_event_id";
    public static final String CURRENT_EVENT_URL = "current_event_url";
    public static final String NOTIFICATION_ATTRIBUTES = "notification_attributes";
    /**
     * NOTIFICATION_TYPE_MESSAGE and NOTIFICATION_MESSAGE share the value "message", so a lookup by
     * value cannot tell them apart.
     */
    public static final String NOTIFICATION_TYPE_ANNOUNCEMENT = "announcement";
    public static final String NOTIFICATION_TYPE_MESSAGE = "message";
    public static final String NOTIFICATION_MESSAGE = "message";

    //RESPONSE FROM API
    public static final String RESPONSE = "response";
    /**
     * Menu item type values as they appear in API responses.
     */
    public static final String RESPONSE_MENU_ITEM_TYPE_AGENDA = "agenda";
    public static final String RESPONSE_MENU_ITEM_TYPE_COMPANIES = "companies";
    public static final String RESPONSE_MENU_ITEM_TYPE_INFO = "infos";
    public static final String RESPONSE_MENU_ITEM_TYPE_MAPS = "maps";
    public static final String RESPONSE_MENU_ITEM_TYPE_PEOPLE = "people";
    public static final String RESPONSE_MENU_ITEM_TYPE_SPONSORS = "sponsors";
    public static final String REGISTRATIONS = "registrations";

    //PAGING AND SYNC
    public static final String PER_PAGE = "per_page";
    /**
     * Paging and sync parameters; SYNC_END_DATE is sent as "end_date".
     */
    public static final String PAGE = "page";
    public static final String CURRENT_PAGE = "current_page";
    public static final String TOTAL_PAGES = "total_pages";
    public static final String IS_LAST_IN_BATCH = "is_last_in_batch";
    public static final String TOTAL_ENTRIES = "total_entries";
    public static final String RESULT = "result";
    public static final String SINCE = "since";
    public static final String ERROR_MESSAGE = "error_message";
    public static final String ERROR_TYPE = "error_type";
    public static final String SHOULD_STORE_SYNCED_AT_TIME = "should_store_synced_at_time";
    public static final String SYNC_END_DATE = "end_date";

    //DEEP LINK
    public static final String DEEP_LINK_PARAMS = "deep_link_params";

    public static final String ID = "id";
    public static final String SHOULD_ANIMATE = "should_animate";
    public static final String TRIGGERED_BY_AUTHENTICATION = "triggered_by_authentication";

    //HTTP HEADERS
    public static final String HEADER_ACCEPT = "Accept";
    /**
     * Accept header name and JSON media type sent together to ask the API for JSON.
     */
    public static final String HEADER_JSON_TYPE = "application/json";

    //SESSION LIST TABS
    public static final String SESSION_DATE_TAB = "session_date_tab";

    public static final String UPDATE_SESSION_LIST = "UploadSessionList";

    //CONFIG ENVS
    public final static String DEV_ENV = "dev";
    /**
     * Names of the three configuration environments.
     */
    public final static String STAGING_ENV = "staging";
    public final static String PROD_ENV = "prod";
}
