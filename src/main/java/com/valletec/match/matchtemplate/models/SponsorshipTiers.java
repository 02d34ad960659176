/*
 * One page of sponsorship tiers decoded from JSON. It has the usual paging counters, and the tiers
 * come from the sponsorship_tiers key.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SponsorshipTiers {
    @SerializedName("current_page")
    public int currentPage;
    @SerializedName("per_page")
    public int perPage;
    @SerializedName("total_pages")
    public int totalPages;
    @SerializedName("total_entries")
    public int totalEntries;
    @SerializedName("sponsorship_tiers")
    public List<SponsorshipTier> sponsorshipTiers;
}
