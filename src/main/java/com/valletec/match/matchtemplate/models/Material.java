package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

/**
 * A material of a session or company: a titled link with its media type (video, pdf ...).
 */
public class Material {
    private String title;
    private String url;
    @SerializedName("media_type")
    private String mediaType;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getMediaType() {
        return mediaType;
    }
}
