/*
 * Holds the fields of a notification decoded from JSON and carries them between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must write and read the same fields in
 * the same order, because a Parcel stores values by position only. The platform rebuilds instances
 * through CREATOR. Dates travel as millisecond longs, with -1 written for null.
 */
package com.valletec.match.matchtemplate.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Notification class for deserializing notification JSON
 */
public class NotificationAttributes implements Parcelable {

    private int id;
    @SerializedName("conference_id")
    private int conferenceId;
    @SerializedName("sender_id")
    private int senderId;
    @SerializedName("type")
    private String type;
    /**
     * The JSON event_id key fills messageId.
     */
    @SerializedName("event_id")
    private int messageId;
    @SerializedName("action")
    private String action;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;

    public NotificationAttributes(int id, int conferenceId, int senderId, String type, int messageId, String action, Date createdAt, Date updatedAt) {
        this.id = id;
        this.conferenceId = conferenceId;
        this.senderId = senderId;
        this.type = type;
        this.messageId = messageId;
        this.action = action;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * Mirrors writeToParcel field by field. Any non-positive time, including the -1 written for a
     * null date, reads back as null, so a date at or before the epoch also comes back as null.
     */
    public NotificationAttributes(Parcel in) {
        id = in.readInt();
        conferenceId = in.readInt();
        senderId = in.readInt();
        type = in.readString();
        messageId = in.readInt();
        action = in.readString();
        long longTime = in.readLong();
        createdAt = longTime > 0 ? new Date(longTime) : null;
        longTime = in.readLong();
        updatedAt = longTime > 0 ? new Date(longTime) : null;
    }

    /**
     * Lets the platform rebuild instances from a Parcel and allocate typed arrays of them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public NotificationAttributes createFromParcel(Parcel in) {
            return new NotificationAttributes(in);
        }

        @Override
        public NotificationAttributes[] newArray(int size) {
            return new NotificationAttributes[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeInt(getConferenceId());
        dest.writeInt(getSenderId());
        dest.writeString(getType());
        dest.writeInt(getMessageId());
        dest.writeString(getAction());
        // A null date is written as -1 so the reader can tell it from a real time. A createdAt of
        // 1000 ms is written as 1000 and read back as an equal Date.
        dest.writeLong(createdAt != null ? createdAt.getTime() : -1);
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1);
    }

    public int getId() {
        return id;
    }

    public int getConferenceId() {
        return conferenceId;
    }

    public int getSenderId() {
        return senderId;
    }

    public String getType() {
        return type;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getAction() {
        return action;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
