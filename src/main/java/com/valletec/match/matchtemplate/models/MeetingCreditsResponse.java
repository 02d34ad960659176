/*
 * Decodes a reply that gives each side's remaining meeting credits and whether the meeting can be
 * confirmed.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

/**
 * MeetingCreditsResponse Model
 */
public class MeetingCreditsResponse {
    @SerializedName("available_credits")
    public AvailableCredits availableCredits;
    @SerializedName("can_confirm")
    public boolean canConfirm;

    /**
     * Its Integer counts stay null when missing from the JSON, while canConfirm falls back to
     * false.
     */
    public class AvailableCredits {
        @SerializedName("current_user")
        public Integer currentUser;
        @SerializedName("other_user")
        public Integer otherUser;
    }
}
