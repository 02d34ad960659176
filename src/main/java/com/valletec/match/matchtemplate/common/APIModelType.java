/*
 * String names of the API's model types, one constant per kind of record, such as sessions, polls,
 * sponsors and likes; each value keeps the type's capitalized form.
 */
package com.valletec.match.matchtemplate.common;

public class APIModelType {
    public static String COMPANY = "Company";
    public static String CONFERENCE_SESSION = "ConferenceSession";
    public static String CONFERENCE_SESSION_PARTICIPATION = "ConferenceSessionParticipation";
    public static String CONFERENCE_SESSION_POLL = "ConferenceSessionPoll";
    public static String CONFERENCE_SESSION_SPEAKER_POLL = "ConferenceSessionSpeakerPoll";
    public static String EVENT = "Event";
    public static String MAP = "Map";
    public static String INFO = "Info";
    public static String LIKE = "Like";
    public static String REGISTRATION = "Registration";
    public static String SPONSOR = "Sponsor";
    public static String SPONSORSHIP_TIER = "SponsorshipTier";
}
