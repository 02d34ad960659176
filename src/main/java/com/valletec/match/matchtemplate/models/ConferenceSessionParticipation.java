/*
 * Gson model of one user's link to a session. Role and status are plain strings, and the times and
 * deletion stamp are raw strings.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

public class ConferenceSessionParticipation {

    /**
     * Comparison values for status and role; nothing here stops other strings being stored in
     * those fields.
     */
    public final static String STATUS_ATTENDING = "attending";
    public final static String ROLE_ATTENDEE = "attendee";

    public int id;

    @SerializedName("conference_session_id")
    public String conferenceSessionID;

    @SerializedName("user_id")
    public String userId;

    public String role;


    public String status;

    @SerializedName("event_local_start_time")
    public String eventLocalStartTime;

    @SerializedName("deleted_at")
    public String deletedAt;

    @SerializedName("event_local_end_time")
    public String eventLocalEndTime;

    public String json;

    public ConferenceSessionParticipation() {
    }
}
