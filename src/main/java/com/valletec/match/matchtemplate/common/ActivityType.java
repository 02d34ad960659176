/*
 * Two kinds of participation an activity can record.
 */
package com.valletec.match.matchtemplate.common;

public enum ActivityType {
    SESSION_PARTICIPATION, MEETING_PARTICIPATION
}
