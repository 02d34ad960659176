/*
 * Gson model of a company; annotated fields map snake_case keys, and the others use their own
 * names. Most fields are public and read directly, while badges, deletedAt and users are private
 * and reachable only through getters. A list or string whose key is missing from the JSON stays
 * null.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a company. The full object is also stored as JSON and read back with the same
 * keys.
 */
public class Company {
    public int id;
    public String uid;
    public String name;
    public String description;
    @SerializedName("display_location")
    public String displayLocation;
    public String keywords;
    @SerializedName("num_likes")
    public int numLikes;
    @SerializedName("booth_location_url")
    public String boothLocationUrl;
    @SerializedName("picture_url")
    public String pictureUrl;
    public List<Material> materials;
    private List<String> badges;
    @SerializedName("deleted_at")
    private String deletedAt;
    /**
     * The company's contacts.
     */
    private List<User> users;

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getDisplayLocation() {
        return displayLocation;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public List<String> getBadges() {
        return badges;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public List<User> getUsers() {
        return users;
    }
}
