/*
 * Holds one user's public profile as Gson fills it from JSON: snake_case keys such as user_id and
 * photo_url map onto camelCase fields through @SerializedName, and the other fields match their
 * keys by name. Most fields only have getters; the user id, both names and the photo URL also have
 * setters, and employments can be appended after parsing.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's public profile. The names are also read directly as fields.
 */
public class Profile {
    private int id;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    private String headline;
    @SerializedName("about_me")
    private String aboutMe;
    private String interests;
    @SerializedName("photo_url")
    private String photoUrl;
    private String source;
    @SerializedName("twitter_name")
    private String twitterName;
    @SerializedName("display_location")
    private String displayLocation;
    private String affiliations;
    private List<Education> educations;
    private List<Employment> employments;

    public Profile() {
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space.
     */
    public String getFullName() {
        // When either name is null, string concatenation writes the text "null", so a profile with
        // first name "Lee" and no last name gives "Lee null".
        return firstName + " " + lastName;
    }

    public String getHeadline() {
        return headline;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getInterests() {
        return interests;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getSource() {
        return source;
    }

    public String getTwitterName() {
        return twitterName;
    }

    public String getDisplayLocation() {
        return displayLocation;
    }

    public String getAffiliations() {
        return affiliations;
    }

    public List<Education> getEducations() {
        return educations;
    }

    public List<Employment> getEmployments() {
        return employments;
    }

    public void addEmployment(Employment employment) {
        // employments stays null when the JSON has no employments key or the no-argument
        // constructor built the object, so the list is created on the first add; getEmployments
        // returns null until then.
        if (employments == null) {
            employments = new ArrayList<>();
        }
        employments.add(employment);
    }
}
