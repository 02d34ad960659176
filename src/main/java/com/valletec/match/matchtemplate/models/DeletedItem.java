/*
 * Gson model of one deletion record, naming the deleted item's id, its type as a string, and its
 * conference. Only those three have getters, so the record's own id and timestamps are stored but
 * cannot be read through the API.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

public class DeletedItem {

    private int id;

    @SerializedName("item_id")
    private int itemId;

    @SerializedName("item_type")
    private String itemType;

    @SerializedName("conference_id")
    private int conferenceId;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    public DeletedItem() {
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public int getConferenceId() {
        return conferenceId;
    }
}
