package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of companies. The paging counters are read from the raw JSON by CompanyService.
 */
public class Companies {
    @SerializedName("companies")
    public List<Company> companyList;
}
