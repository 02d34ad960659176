/*
 * Kinds of navigation menu entry, with UNDEFINED listed first so that it takes ordinal zero.
 */
package com.valletec.match.matchtemplate.common;

public enum NavMenuItemType {
    UNDEFINED, DIVIDER, USER_PROFILE, HOME, EVENT_LOGO, ACTIVITIES, SESSIONS, PEOPLE, COMPANIES, SPONSORS, MAPS, INFO, MESSAGES, FEED, DEMO, SOCIAL_MEDIA, SETTINGS, REGISTER, SIGN_IN, SIGN_OUT, BUSINESS_CARD_EXCHANGE
}
