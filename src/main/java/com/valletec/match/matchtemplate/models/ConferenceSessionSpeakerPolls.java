/*
 * Gson wrapper that reads the conference_session_speaker_polls array into a private list. The
 * getter returns it as stored, which is null if the key is absent.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConferenceSessionSpeakerPolls {

    @SerializedName("conference_session_speaker_polls")
    private List<ConferenceSessionSpeakerPoll> conferenceSessionSpeakerPolls;
    
    public ConferenceSessionSpeakerPolls() {
    }

    public List<ConferenceSessionSpeakerPoll> getConferenceSessionSpeakerPolls() {
        return conferenceSessionSpeakerPolls;
    }
}
