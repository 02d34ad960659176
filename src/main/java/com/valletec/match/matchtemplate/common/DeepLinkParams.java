/*
 * Parcelable holder for a conference id and an auth token, so they can be passed between Android
 * components.
 */
package com.valletec.match.matchtemplate.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DeepLinkParams implements Parcelable {
    private Integer conferenceId;
    private String authToken;

    public DeepLinkParams(Integer conferenceId, String authToken) {
        this.conferenceId = conferenceId;
        this.authToken = authToken;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: the int first, then the
     * string.
     */
    public DeepLinkParams(Parcel in) {
        this.conferenceId = in.readInt();
        this.authToken = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // conferenceId is unboxed here, so it must not be null when the object is parceled.
        dest.writeInt(conferenceId);
        dest.writeString(authToken);
    }

    public Integer getConferenceId() {
        return conferenceId;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Android uses this creator to rebuild instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public DeepLinkParams createFromParcel(Parcel in) {
            return new DeepLinkParams(in);
        }

        @Override
        public DeepLinkParams[] newArray(int size) {
            return new DeepLinkParams[size];
        }
    };
}
