package com.valletec.match.matchtemplate.models;

/**
 * Mock user used by the mock data sets.
 */
public class UserMock {
    private int id;
    private Profile profile;

    public UserMock(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void addProfile(Profile profile) {
        this.profile = profile;
    }
}
