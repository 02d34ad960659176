package com.valletec.match.matchtemplate.common;

/**
 * The action codes that meeting messages carry in event_message[action] and in the local
 * messages.action column. Chat messages use "c".
 */
public class MeetingActionCode {

    /**
     * REQUEST "r", CONFIRM "a", RESCHEDULE "s", CANCEL "x".
     */
    public static String getByMeetingActionType(MeetingActionType meetingActionType) {
        switch (meetingActionType) {
            case REQUEST:
                return "r";
            case CONFIRM:
                return "a";
            case RESCHEDULE:
                return "s";
            case CANCEL:
                return "x";
            default:
                return null;
        }
    }
}
