/*
 * One page of session participations with its paging counters. Gson fills it through the
 * no-argument constructor, or code builds it directly with the five-argument one.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConferenceSessionParticipations {

    @SerializedName("current_page")
    public int currentPage;

    @SerializedName("per_page")
    public int perPage;

    @SerializedName("total_pages")
    public int totalPages;

    @SerializedName("total_entries")
    public int totalEntries;

    @SerializedName("conference_session_participations")
    public List<ConferenceSessionParticipation> conferenceSessionParticipations;

    public ConferenceSessionParticipations() {
    }

    /**
     * Takes the counters in the order current page, page size, total pages, total entries, then
     * the list. The list is stored without copying, and nothing checks that the counters agree
     * with it or with each other.
     */
    public ConferenceSessionParticipations(int currentPage, int perPage, int totalPages, int totalEntries, List<ConferenceSessionParticipation> conferenceSessionParticipations) {
        this.currentPage = currentPage;
        this.perPage = perPage;
        this.totalPages = totalPages;
        this.totalEntries = totalEntries;
        this.conferenceSessionParticipations = conferenceSessionParticipations;
    }
}
