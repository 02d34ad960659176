/*
 * Mutable session object that holds its attendees and speakers as UserMock objects. Seven
 * constructors form a ladder in which each takes the previous one's arguments plus more, except
 * the track-only one, which skips attendCheckbox. Any object field a constructor does not take
 * stays null, and id stays 0 with the no-argument one. Every field has a plain getter and setter
 * with no checks, and lists and dates are stored by reference, so callers share them with whoever
 * passed them in.
 */
package com.valletec.match.matchtemplate.models;

import java.util.Date;
import java.util.List;

public class ConferenceSessionMock {

    private int id;
    private String uid;
    private String title;
    private Date startDate;
    private Date endDate;
    private String location;
    /**
     * Boxed Boolean, so it is null after the track-only or no-argument constructor, and unboxing
     * it to boolean would then throw.
     */
    private Boolean attendCheckbox;
    /**
     * The explicit null initializers on this and the following fields match the default and change
     * nothing.
     */
    private ConferenceSessionTrack track = null;
    private List<UserMock> attendees = null;
    private String description = null;
    private List<UserMock> speakers = null;
    private List<Media> media = null;

    public ConferenceSessionMock(){

    }

    /**
     * SessionId is stored as uid. This constructor leaves attendCheckbox, attendees, description,
     * speakers and media null.
     */
    public ConferenceSessionMock(int id, String SessionId, String title, Date startDate, Date endDate,
                                 String location, ConferenceSessionTrack track){
        this.id = id;
        this.uid = SessionId;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.track = track;
    }

    /**
     * Same as the track-taking constructor, but it sets attendCheckbox instead and leaves track
     * null.
     */
    public ConferenceSessionMock(int id, String SessionId, String title, Date startDate, Date endDate,
                                 String location, Boolean attendCheckbox){
        this.id = id;
        this.uid = SessionId;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.attendCheckbox = attendCheckbox;
    }

    /**
     * Sets both attendCheckbox and track; attendees, description, speakers and media stay null.
     */
    public ConferenceSessionMock(int id, String SessionId, String title, Date startDate, Date endDate,
                                 String location, Boolean attendCheckbox, ConferenceSessionTrack track){
        this.id = id;
        this.uid = SessionId;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.attendCheckbox = attendCheckbox;
        this.track = track;
    }

    /**
     * The users argument becomes attendees, kept as the caller's list rather than a copy.
     */
    public ConferenceSessionMock(int id, String SessionId, String title, Date startDate, Date endDate,
                                 String location, Boolean attendCheckbox, ConferenceSessionTrack track,
                                 List<UserMock> users){
        this.id = id;
        this.uid = SessionId;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.attendCheckbox = attendCheckbox;
        this.track = track;
        this.attendees = users;
    }

    /**
     * Adds description, while speakers and media still stay null.
     */
    public ConferenceSessionMock(int id, String SessionId, String title, Date startDate, Date endDate,
                                 String location, Boolean attendCheckbox, ConferenceSessionTrack track,
                                 List<UserMock> users, String description){
        this.id = id;
        this.uid = SessionId;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.attendCheckbox = attendCheckbox;
        this.track = track;
        this.attendees = users;
        this.description = description;
    }

    /**
     * The only constructor that fills every field. Speakers and media are held by reference, like
     * users.
     */
    public ConferenceSessionMock(int id, String SessionId, String title, Date startDate, Date endDate,
                                 String location, Boolean attendCheckbox, ConferenceSessionTrack track,
                                 List<UserMock> users, String description, List<UserMock> speakers,
                                 List<Media> media ){
        this.id = id;
        this.uid = SessionId;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.attendCheckbox = attendCheckbox;
        this.track = track;
        this.attendees = users;
        this.description = description;
        this.speakers = speakers;
        this.media = media;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns null, not false, when the value was never set.
     */
    public Boolean getAttendCheckbox() {
        return attendCheckbox;
    }

    public void setAttendCheckbox(Boolean attendCheckbox) {
        this.attendCheckbox = attendCheckbox;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ConferenceSessionTrack getTrack() {
        return track;
    }

    public void setTrack(ConferenceSessionTrack track) {
        this.track = track;
    }

    /**
     * Returns null when no attendee list was supplied.
     */
    public List<UserMock> getAttendees() {
        return attendees;
    }

    public void setAttendees(List<UserMock> users) {
        this.attendees = users;
    }

    /**
     * Returns the stored Date itself, so mutating it changes this session's start.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null unless set here or by the widest constructor.
     */
    public List<UserMock> getSpeakers() {
        return speakers;
    }

    public void setSpeakers(List<UserMock> speakers) {
        this.speakers = speakers;
    }

    /**
     * Null unless set here or by the widest constructor.
     */
    public List<Media> getMedia() {
        return media;
    }

    public void setMedia(List<Media> media) {
        this.media = media;
    }
}
