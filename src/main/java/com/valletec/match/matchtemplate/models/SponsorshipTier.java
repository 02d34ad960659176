/*
 * One sponsorship tier decoded from JSON, with the sponsors in it. Here order arrives as a String,
 * unlike the Integer order on Map.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SponsorshipTier {
    public Integer id;
    public String name;
    public String order;
    public List<Sponsor> sponsors;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("deleted_at")
    public String deletedAt;
}
