/*
 * One page of deletion records as Gson reads it, with current page, page size, total entries and
 * total pages beside the list.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeletedItems {

    @SerializedName("current_page")
    public int currentPage;

    @SerializedName("per_page")
    public int perPage;

    @SerializedName("total_entries")
    public int totalEntries;

    @SerializedName("total_pages")
    public int totalPages;

    @SerializedName("deleted_items")
    public List<DeletedItem> deletedItems;

    public DeletedItems() {
    }
}
