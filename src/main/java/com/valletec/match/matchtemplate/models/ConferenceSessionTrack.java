package com.valletec.match.matchtemplate.models;

/**
 * Mock session track: a name and its color string, for example "#ff00ff00".
 */
public class ConferenceSessionTrack {
    private String name;
    private String color;

    public ConferenceSessionTrack(String name, String color) {
        this.name = name;
        this.color = color;
    }
}
