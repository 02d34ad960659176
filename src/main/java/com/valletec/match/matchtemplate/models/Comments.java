/*
 * Holds one page of comments as Gson reads it, together with the paging counters sent alongside
 * the list: current page, page size, total entries and total pages.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Comments {

    @SerializedName("comments")
    public List<Comment> comments;

    @SerializedName("current_page")
    public int currentPage;

    @SerializedName("per_page")
    public int perPage;
    
    @SerializedName("total_entries")
    public int totalEntries;
    
    @SerializedName("total_pages")
    public int totalPages;
    
    public Comments() {
    }
}
