/*
 * Holds one URL, read from the logo_high_res key of a sponsor logo.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

public class SponsorLogo {
    @SerializedName("logo_high_res")
    public String url;
}
