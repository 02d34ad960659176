/*
 * One message inside a message thread, decoded from JSON. Its timestamps stay as strings, and
 * viewedAt or deletedAt are null when absent.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

public class Message {
    public int id;
    public String message;
    public String action;
    @SerializedName("creator_id")
    public int creatorId;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("viewed_at")
    public String viewedAt;
    @SerializedName("deleted_at")
    public String deletedAt;
}
