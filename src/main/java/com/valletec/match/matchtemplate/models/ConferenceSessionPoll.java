/*
 * Holds one poll with boxed Integer fields, so an unset id, session or rating stays null instead
 * of reading as 0. Session id, rating, feedback and update time have setters so that a poll can be
 * filled in or changed. The id and creation time can only be set through the constructor or Gson.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The signed-in user's rating and feedback for one conference session. A null id means the poll
 * is not stored yet.
 */
public class ConferenceSessionPoll {
    private Integer id;
    @SerializedName("conference_session_id")
    private Integer conferenceSessionId;
    /**
     * Null until a rating is chosen; unboxing it to int while it is null throws
     * NullPointerException.
     */
    private Integer rating;
    private String feedback;
    /**
     * Parsed by Gson into a Date, so its format depends on how the Gson instance that reads it is
     * set up.
     */
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;

    public ConferenceSessionPoll(Integer id, Integer conferenceSessionId, Integer rating, String feedback, Date createdAt, Date updatedAt) {
        this.id = id;
        this.conferenceSessionId = conferenceSessionId;
        this.rating = rating;
        this.feedback = feedback;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public Integer getId() {
        return id;
    }

    public Integer getConferenceSessionId() {
        return conferenceSessionId;
    }

    public void setConferenceSessionId(Integer conferenceSessionId) {
        this.conferenceSessionId = conferenceSessionId;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * There is no setter for createdAt, so only the update time can change after construction.
     */
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
