/*
 * One page of feed posts decoded from JSON. The paging counters tell where this page sits among
 * all pages, and feedItems holds the posts on it.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedItems {

    @SerializedName("current_page")
    public int currentPage;
    @SerializedName("per_page")
    public int perPage;
    @SerializedName("total_pages")
    public int totalPages;
    @SerializedName("total_entries")
    public int totalEntries;
    @SerializedName("feed_items")
    public List<FeedItem> feedItems;

    /**
     * Fills every field from its arguments without checks, so a caller can build a page by hand.
     * The list is stored as passed.
     */
    public FeedItems(int currentPage, int perPage, int totalPages, int totalEntries, List<FeedItem> feedItems) {
        this.currentPage = currentPage;
        this.perPage = perPage;
        this.totalPages = totalPages;
        this.totalEntries = totalEntries;
        this.feedItems = feedItems;
    }
}
