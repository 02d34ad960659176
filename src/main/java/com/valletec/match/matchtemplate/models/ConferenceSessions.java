/*
 * One page of conference sessions with its paging counters. Gson fills it through the no-argument
 * constructor, or code builds it directly with the five-argument one.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConferenceSessions {

    @SerializedName("current_page")
    public int currentPage;

    @SerializedName("per_page")
    public int perPage;

    @SerializedName("total_pages")
    public int totalPages;

    @SerializedName("total_entries")
    public int totalEntries;

    @SerializedName("conference_sessions")
    public List<ConferenceSession> conferenceSessions;

    public ConferenceSessions() {
    }

    /**
     * The argument order puts total pages before total entries, which differs from the order some
     * sibling page classes declare them. The list is stored as given.
     */
    public ConferenceSessions(int currentPage, int perPage, int totalPages, int totalEntries, List<ConferenceSession> conferenceSessions) {
        this.currentPage = currentPage;
        this.perPage = perPage;
        this.totalPages = totalPages;
        this.totalEntries = totalEntries;
        this.conferenceSessions = conferenceSessions;
    }
}
