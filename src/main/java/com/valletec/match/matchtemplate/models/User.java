package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A conference user with the profile, the registration for the conference asked about, badges
 * and like count.
 */
public class User {
    public int id;
    public Profile profile;
    @SerializedName("num_likes")
    public int numLikes;
    private Registration registration;
    private List<String> badges;

    public User() {
    }

    public int getId() {
        return id;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public Registration getRegistration() {
        return registration;
    }

    public List<String> getBadges() {
        return badges;
    }
}
