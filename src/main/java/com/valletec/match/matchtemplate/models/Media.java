package com.valletec.match.matchtemplate.models;

/**
 * Mock session media: a typed link ("youtube", "pdf") with a title.
 */
public class Media {
    private int id;
    private String type;
    private String url;
    private String title;

    public Media(int id, String type, String url, String title) {
        this.id = id;
        this.type = type;
        this.url = url;
        this.title = title;
    }
}
