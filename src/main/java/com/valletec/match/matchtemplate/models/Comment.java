/*
 * Gson model of a comment, with the annotations mapping snake_case JSON keys onto the fields. The
 * constructor sets only the four values the app supplies when writing a comment. The id and the
 * creation time stay at 0 and null until a comment is read from JSON.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

/**
 * One comment on a commentable item (a conference session). Content and creation time stay as
 * the strings sent.
 */
public class Comment {
    /**
     * Stays 0 on a comment built with the constructor.
     */
    private int id;
    @SerializedName("content")
    private String contentString;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("commentable_id")
    private int commentableId;
    @SerializedName("commentable_type")
    private String commentableType;
    /**
     * Kept as the raw string; no date parsing happens here.
     */
    @SerializedName("created_at")
    private String createdAtString;

    public Comment(String contentString, int userId, int commentableId, String commentableType) {
        this.contentString = contentString;
        this.userId = userId;
        this.commentableId = commentableId;
        this.commentableType = commentableType;
    }

    public int getId() {
        return id;
    }

    public String getContentString() {
        return contentString;
    }

    public int getUserId() {
        return userId;
    }

    public int getCommentableId() {
        return commentableId;
    }

    public String getCommentableType() {
        return commentableType;
    }

    public String getCreatedAtString() {
        return createdAtString;
    }
}
