/*
 * Lists thirteen resource kinds; the lone semicolon ends the constant list so that fields or
 * methods could follow.
 */
package com.valletec.match.matchtemplate.common;

public enum ResourceType {
    CONFERENCE,
    SESSIONS,
    SESSION_PARTICIPATIONS,
    PEOPLE,
    COMPANIES,
    SPONSORS,
    MAPS,
    FEED_ITEMS,
    MESSAGE_THREADS,
    LIKES,
    COMMENTS,
    INFO,
    DELETED_ITEMS
    ;
}
