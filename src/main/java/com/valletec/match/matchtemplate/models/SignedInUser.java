/*
 * Extends User with the state of a signed-in account: session token, registrations, registered
 * conference ids and business card. The id and profile live in this class's own fields, and getId,
 * getProfile and setProfile are overridden to use them. The session token, registered ids and
 * business card are set through setters after construction.
 */
package com.valletec.match.matchtemplate.models;

import com.valletec.match.matchtemplate.common.BusinessCard;

import java.util.List;

public class SignedInUser extends User {
    /**
     * Prefix used by toString.
     */
    private final String TAG = "SignedInUser";
    private int id;
    private Profile profile;
    private String sessionToken;
    private List<Registration> registrations;
    private List<Integer> registeredConferenceIds;
    private BusinessCard businessCard;

    /**
     * Leaves profile, session token, both lists and the business card null until set.
     */
    public SignedInUser(int id) {
        this.id = id;
    }

    public SignedInUser(int id, Profile profile, List<Registration> registrations) {
        this.id = id;
        this.profile = profile;
        this.registrations = registrations;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public List<Integer> getRegisteredConferenceIds() {
        return registeredConferenceIds;
    }

    public void setRegisteredConferenceIds(List<Integer> registeredConferenceIds) {
        this.registeredConferenceIds = registeredConferenceIds;
    }

    /**
     * Returns false while the id list is null. Otherwise it checks membership by Integer equality,
     * so passing 12 matches a stored 12.
     */
    public boolean isRegisteredToEvent(Integer conferenceId) {
        return registeredConferenceIds != null && registeredConferenceIds.contains(conferenceId);
    }

    public BusinessCard getBusinessCard() {
        return businessCard;
    }

    public void setBusinessCard(BusinessCard businessCard) {
        this.businessCard = businessCard;
    }

    /**
     * Builds a one-line summary. With no profile the name part is a single space, and a null id
     * list prints as null.
     */
    @Override
    public String toString() {
        String s = profile == null ? " " : profile.getFirstName() + " " + profile.getLastName();
        return TAG + " | id: " + getId() + " | name: " + s + " | registrations: " + registeredConferenceIds;
    }
}
