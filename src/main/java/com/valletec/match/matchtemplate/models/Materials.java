/*
 * One page of materials decoded from JSON. It has the usual paging counters, and the entries come
 * from the materials key.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Materials {
    @SerializedName("current_page")
    public int currentPage;
    @SerializedName("per_page")
    public int perPage;
    @SerializedName("total_pages")
    public int totalPages;
    @SerializedName("total_entries")
    public int totalEntries;
    @SerializedName("materials")
    public List<Material> materials;
}
