package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

/**
 * A like of a user or a company. likableType is "User" or "Company". The id stays 0 until the
 * server has assigned one.
 */
public class Like {
    private int id;
    @SerializedName("likable_id")
    private int likableId;
    @SerializedName("likable_type")
    private String likableTypeString;
    @SerializedName("deleted_at")
    private String deletedAtString;

    public Like(int likableId, String likableType) {
        this.likableId = likableId;
        this.likableTypeString = likableType;
    }

    public int getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getLikableId() {
        return likableId;
    }

    public String getLikableTypeString() {
        return likableTypeString;
    }

    public String getDeletedAtString() {
        return deletedAtString;
    }
}
