package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

/**
 * One position of a profile. Months and years of 0 mean none was given; an end year of 0 means
 * the position is current.
 */
public class Employment {
    /**
     * Gson model of one position. Month and year are separate ints rather than a date type, so a
     * current position that started in month 3 has startMonth 3, endMonth 0 and endYear 0.
     */
    private int id;
    private String title;
    private String description;
    @SerializedName("company_name")
    private String companyName;
    @SerializedName("start_month")
    private int startMonth;
    @SerializedName("start_year")
    private int startYear;
    @SerializedName("end_month")
    private int endMonth;
    @SerializedName("end_year")
    private int endYear;
    /**
     * Stored but without a getter, so it cannot be read back.
     */
    private String industry;

    /**
     * The argument order differs from the field order: company name first, title second, id third.
     * Callers passing positional arguments must follow this order.
     */
    public Employment(String companyName, String title, int id, String description, int startMonth, int startYear, int endMonth, int endYear, String industry) {
        this.companyName = companyName;
        this.title = title;
        this.id = id;
        this.description = description;
        this.startMonth = startMonth;
        this.startYear = startYear;
        this.endMonth = endMonth;
        this.endYear = endYear;
        this.industry = industry;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public int getStartYear() {
        return startYear;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public int getEndYear() {
        return endYear;
    }
}
