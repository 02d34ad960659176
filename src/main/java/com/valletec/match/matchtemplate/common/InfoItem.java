/*
 * Data holder for one conference info entry, whose snake_case JSON keys are mapped onto camelCase
 * fields by Gson's SerializedName annotations. Values are set only through the constructor and
 * read back through getters, and there are no setters.
 */
package com.valletec.match.matchtemplate.common;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InfoItem {
    /**
     * Has no SerializedName, so Gson matches it to the JSON key with the same name as the field.
     */
    private Integer id;
    @SerializedName("conference_id")
    private Integer conferenceId;
    @SerializedName("title")
    private String title;
    /**
     * Boxed Integer, so a missing order key leaves null rather than 0, and unboxing it in a sort
     * would throw.
     */
    @SerializedName("order")
    private Integer order;
    @SerializedName("content_url")
    private String contentUrl;
    @SerializedName("media_type")
    private String mediaType;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;

    public Integer getId() {
        return this.id;
    }

    public Integer getConferenceId() {
        return this.conferenceId;
    }

    public String getTitle() {
        return this.title;
    }

    public Integer getOrder() {
        return this.order;
    }

    public String getContentUrl() {
        return this.contentUrl;
    }

    public String getMediaType() {
        return this.mediaType;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * Takes every field in declaration order and checks nothing, so any of the arguments may be
     * null.
     */
    public InfoItem(Integer id, Integer conferenceId, String title, Integer order, String contentUrl, String mediaType, Date createdAt, Date updatedAt) {
        this.id = id;
        this.conferenceId = conferenceId;
        this.title = title;
        this.order = order;
        this.contentUrl = contentUrl;
        this.mediaType = mediaType;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
