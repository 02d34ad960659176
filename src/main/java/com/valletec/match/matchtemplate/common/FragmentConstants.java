/*
 * String keys for screens and dialogs, grouped by app tab under comment headings, with no state
 * and no methods. Every value except the two message-thread role strings is its constant's name
 * rewritten in upper camel case, so a key can be matched from either form. Keys whose constant
 * names contain DIALOG have values ending in DialogFragment, and the rest of the screen keys end
 * in Fragment. Adding an entry means following that pattern, and keeping each value distinct so
 * that two keys never collide.
 */
package com.valletec.match.matchtemplate.common;

public class FragmentConstants {

    // connect tab
    public static final String PEOPLE_FRAGMENT = "PeopleFragment";
    public static final String USER_DETAIL_FRAGMENT = "UserDetailFragment";
    public static final String EDIT_CONTACT_DIALOG_FRAGMENT = "EditContactDialogFragment";
    public static final String COMPANY_FRAGMENT = "CompanyFragment";
    public static final String COMPANY_DETAIL_FRAGMENT = "CompanyDetailFragment";
    public static final String SPONSOR_FRAGMENT = "SponsorFragment";
    public static final String MAP_FRAGMENT = "MapFragment";
    public static final String INFO_FRAGMENT = "InfoFragment";

    // eta tab
    public static final String EVENTS_FRAGMENT = "EventsFragment";
    public static final String CONFERENCES_EMPTY_FRAGMENT = "ConferencesEmptyFragment";
    public static final String CONFERENCE_SESSION_VIEWPAGER_FRAGMENT = "ConferenceSessionViewpagerFragment";
    public static final String CONFERENCE_SESSION_INFO_VIEWPAGER_FRAGMENT = "ConferenceSessionInfoViewpagerFragment";
    public static final String CONFERENCE_ACTIVITY_LIST_VIEWPAGER_FRAGMENT = "ConferenceActivityListViewpagerFragment";
    public static final String EVENTS_SEARCH_FRAGMENT = "EventsSearchFragment";

    // feed tab
    public static final String FEED_FRAGMENT = "FeedFragment";
    public static final String FREEMIUM_LANDING_FRAGMENT = "FreemiumLandingFragment";

    // more tab
    public static final String SETTINGS_FRAGMENT = "SettingsFragment";
    public static final String EDIT_USER_PROFILE_DIALOG_FRAGMENT = "EditUserProfileDialogFragment";
    public static final String SOCIAL_MEDIA_FRAGMENT = "SocialMediaFragment";

    // message tab
    public static final String MESSAGE_LIST_FRAGMENT = "MessageListFragment";
    public static final String MESSAGE_THREAD_LIST_FRAGMENT = "MessageThreadListFragment";
    /**
     * These two values are lowercase role words, not screen names, so they break the naming
     * pattern the other keys in this class follow.
     */
    public static final String MESSAGE_THREAD_SENDER = "sender";
    public static final String MESSAGE_THREAD_RECIPIENT = "recipient";

    // business cards
    public static final String BUSINESS_CARDS_FRAGMENT = "BusinessCardsFragment";
    /**
     * Unlike the tab groups above, the business card keys and the single meeting key below sit in
     * groups of their own.
     */
    public static final String BUSINESS_CARD_EXCHANGE_FRAGMENT = "BusinessCardExchangeFragment";

    // schedule meeting
    public static final String MEETING_SCHEDULE_FRAGMENT = "MeetingScheduleFragment";

    // other dialogs
    public static final String LOGIN_FRAGMENT = "LoginFragment";
    /**
     * Of the four keys in this group, LOGIN_FRAGMENT is the only one whose value does not end in
     * DialogFragment.
     */
    public static final String SPLASH_IMAGE_DIALOG_FRAGMENT = "SplashImageDialogFragment";
    public static final String CANCELED_MESSAGE_DIALOG_FRAGMENT = "CanceledMessageDialogFragment";
    public static final String DEMO_INTRO_DIALOG_FRAGMENT = "DemoIntroDialogFragment";
    public static final String WEB_VIEW_DIALOG_FRAGMENT = "WebViewDialogFragment";
}
