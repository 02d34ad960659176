/*
 * Holds one map entry decoded from JSON. Because this class is named Map, code in this package
 * that needs java.util.Map must use the full name.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

public class Map {
    public Integer id;
    public String title;
    public Integer order;
    @SerializedName("conference_id")
    public Integer conferenceId;
    /**
     * The android_image key fills imageUrl.
     */
    @SerializedName("android_image")
    public String imageUrl;
    @SerializedName("svg")
    public String svg;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
}
