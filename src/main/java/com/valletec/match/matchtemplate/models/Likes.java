/*
 * One page of likes decoded from JSON. It carries the same paging counters as the other page
 * wrappers, with the entries under the likes key.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Likes {
    @SerializedName("current_page")
    public int currentPage;
    @SerializedName("per_page")
    public int perPage;
    @SerializedName("total_pages")
    public int totalPages;
    @SerializedName("total_entries")
    public int totalEntries;
    @SerializedName("likes")
    public List<Like> likes;
}
