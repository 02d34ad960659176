/*
 * Gson wrapper that reads the conference_session_polls array into a private list. The getter
 * returns it as stored, which is null if the key is absent from the input.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConferenceSessionPolls {

    @SerializedName("conference_session_polls")
    private List<ConferenceSessionPoll> conferenceSessionPolls;

    public ConferenceSessionPolls() {
    }

    public List<ConferenceSessionPoll> getConferenceSessionPolls() {
        return conferenceSessionPolls;
    }


}
