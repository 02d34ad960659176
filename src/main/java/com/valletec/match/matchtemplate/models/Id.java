package com.valletec.match.matchtemplate.models;

/**
 * A bare {"id": n} reference, used for session attendees and speakers.
 */
public class Id {
    private int id;

    public int getId() {
        return id;
    }
}
