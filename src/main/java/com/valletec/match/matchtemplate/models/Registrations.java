/*
 * One page of registrations decoded from JSON. It has the usual paging counters, and the entries
 * come from the registrations key.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Registrations {
    @SerializedName("current_page")
    public int currentPage;
    @SerializedName("per_page")
    public int perPage;
    @SerializedName("total_pages")
    public int totalPages;
    @SerializedName("total_entries")
    public int totalEntries;
    @SerializedName("registrations")
    public List<Registration> registrations;
}
