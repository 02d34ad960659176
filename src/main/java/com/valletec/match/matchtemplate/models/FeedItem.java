/*
 * One feed post as Gson reads it from JSON, with snake_case keys mapped to fields.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

public class FeedItem {
    public int id;
    public String content;
    @SerializedName("user_id")
    public int userId;
    @SerializedName("created_at")
    public String createdAt;
}
