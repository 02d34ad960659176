/*
 * Holds a user's registration for one conference, as decoded from JSON, and carries it between
 * Android components as a Parcelable. It can be built empty, from an id alone or from every field;
 * fields left unset stay at 0, false or null until a setter changes them. writeToParcel and the
 * Parcel constructor must keep the same field order, because a Parcel stores values by position
 * only. The deletion and deactivation times stay as raw strings and are not parsed here.
 */
package com.valletec.match.matchtemplate.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Registration implements Parcelable {
    private int id;
    @SerializedName("conference_id")
    private int conferenceId;
    @SerializedName("allow_push_notifications")
    private boolean allowPushNotifiations;
    @SerializedName("allow_email_notifications")
    private boolean allowEmailNotifications;
    @SerializedName("contact_credits_available")
    private int contactCreditsAvailable;
    /**
     * Null when the JSON has no deleted_at value, and kept as text with no date conversion.
     */
    @SerializedName("deleted_at")
    private String deletedAtString;
    @SerializedName("deactivated_at")
    private String deactivatedAtString;

    /**
     * Gives Gson a no-argument constructor to use before it sets fields by reflection.
     */
    public Registration() { }

    public Registration(int id) {
        this.id = id;
    }

    public Registration(int id, int conferenceId, boolean allowPushNotifiations, boolean allowEmailNotifications, int contactCreditsAvailable, String deletedAtString, String deactivatedAtString) {
        this.id = id;
        this.conferenceId = conferenceId;
        this.allowPushNotifiations = allowPushNotifiations;
        this.allowEmailNotifications = allowEmailNotifications;
        this.contactCreditsAvailable = contactCreditsAvailable;
        this.deletedAtString = deletedAtString;
        this.deactivatedAtString = deactivatedAtString;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Each boolean arrives as a byte,
     * and any nonzero byte counts as true.
     */
    public Registration(Parcel in) {
        id = in.readInt();
        conferenceId = in.readInt();
        allowPushNotifiations = in.readByte() != 0;
        allowEmailNotifications = in.readByte() != 0;
        contactCreditsAvailable = in.readInt();
        deletedAtString = in.readString();
        deactivatedAtString = in.readString();
    }

    /**
     * Used by the platform to rebuild a Registration from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Registration createFromParcel(Parcel in) {
            return new Registration(in);
        }

        @Override
        public Registration[] newArray(int size) {
            return new Registration[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(int conferenceId) {
        this.conferenceId = conferenceId;
    }

    public boolean isAllowPushNotifiations() {
        return allowPushNotifiations;
    }

    public void setAllowPushNotifiations(boolean allowPushNotifiations) {
        this.allowPushNotifiations = allowPushNotifiations;
    }

    public boolean isAllowEmailNotifications() {
        return allowEmailNotifications;
    }

    public void setAllowEmailNotifications(boolean allowEmailNotifications) {
        this.allowEmailNotifications = allowEmailNotifications;
    }

    public int getContactCreditsAvailable() {
        return contactCreditsAvailable;
    }

    public void setContactCreditsAvailable(int contactCreditsAvailable) {
        this.contactCreditsAvailable = contactCreditsAvailable;
    }

    public String getDeletedAtString() {
        return deletedAtString;
    }

    public void setDeletedAtString(String deletedAtString) {
        this.deletedAtString = deletedAtString;
    }

    public String getDeactivatedAtString() {
        return deactivatedAtString;
    }

    public void setDeactivatedAtString(String deactivatedAtString) {
        this.deactivatedAtString = deactivatedAtString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(conferenceId);
        // Booleans are written as bytes, 1 for true and 0 for false, to match the readByte
        // decoding in the Parcel constructor.
        dest.writeByte((byte) (allowPushNotifiations ? 1 : 0));
        dest.writeByte((byte) (allowEmailNotifications ? 1 : 0));
        dest.writeInt(contactCreditsAvailable);
        // writeString accepts null, so absent timestamps come back as null after the round trip.
        dest.writeString(deletedAtString);
        dest.writeString(deactivatedAtString);
    }
}
