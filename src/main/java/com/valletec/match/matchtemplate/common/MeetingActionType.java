package com.valletec.match.matchtemplate.common;

/**
 * CANCEL covers three cases, so the acting side can't be read from the action alone.
 */
public enum MeetingActionType {
    REQUEST, //sender requests a meeting in an initial request
    CONFIRM, //receiver confirms the meeting and locks it in
    RESCHEDULE, //either sender or recipient wants to reschedule
    CANCEL //sender cancels one of their prior meeting requests
           //OR receiver declines a request OR receiver cancels a locked-in meeting

}
