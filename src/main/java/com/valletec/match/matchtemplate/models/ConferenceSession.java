/*
 * Gson model of one conference session, with times and the deletion stamp kept as raw strings.
 * Only the snake_case fields carry name mappings, so the rest, such as conferenceId, are matched
 * by their Java names.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConferenceSession {

    public int id;

    public String uid;

    public int conferenceId;

    @SerializedName("track_title")
    public String trackTitle;

    public String title;

    @SerializedName("event_local_start_time")
    public String eventLocalStartTime;

    @SerializedName("deleted_at")
    public String deletedAt;

    @SerializedName("event_local_end_time")
    public String eventLocalEndTime;

    public String location;

    public String description;

    public String json;

    public List<Material> materials;

    public List<Id> attendees;

    public List<Id> speakers;



    public ConferenceSession() {
    }

}
