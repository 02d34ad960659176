/*
 * One message thread decoded from JSON. It holds cancelled, confirmed and ignored flags, creator
 * and invitee ids, the proposed duration, local start and end times, the location, and the
 * messages read from event_messages.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageThread {
    public int id;
    @SerializedName("cancelled")
    public boolean isCancelled;
    @SerializedName("confirmed")
    public boolean isConfirmed;
    @SerializedName("ignored")
    public boolean isIgnored;
    /**
     * The JSON invitee_id key fills recepientId.
     */
    @SerializedName("invitee_id")
    public int recepientId;
    @SerializedName("creator_id")
    public int creatorId;
    @SerializedName("proposed_duration")
    public int proposedDuration;
    @SerializedName("event_local_start_time")
    public String eventLocalStartTime;
    @SerializedName("event_local_end_time")
    public String eventLocalEndTime;
    public String location;
    public String type;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("deleted_at")
    public String deletedAt;
    @SerializedName("event_messages")
    public List<Message> messages;
}
