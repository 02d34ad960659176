/*
 * One page of message threads decoded from JSON. The threads arrive under the events key and land
 * in messageThreads, beside the usual paging counters.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageThreads {
    @SerializedName("current_page")
    public int currentPage;
    @SerializedName("per_page")
    public int perPage;
    @SerializedName("total_pages")
    public int totalPages;
    @SerializedName("total_entries")
    public int totalEntries;
    @SerializedName("events")
    public List<MessageThread> messageThreads;
}
