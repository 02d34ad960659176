/*
 * One sponsor decoded from JSON. It is linked to its tier by sponsorshipTierID, has its logo
 * nested under sponsor_logo, and keeps its timestamps as strings.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

public class Sponsor {
    public Integer id;
    public String name;
    @SerializedName("sponsorship_tier_id")
    public Integer sponsorshipTierID;
    @SerializedName("sponsor_logo")
    public SponsorLogo logo;
    public String url;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("deleted_at")
    public String deletedAt;
}
