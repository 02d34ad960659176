/*
 * Holds one set of title strings (agenda, people, companies, sponsors, maps and info) for one
 * conference and locale, with creation and update times. It offers getters only, so values are
 * fixed by the all-arguments constructor or by Gson.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CustomTitleSet {

    private Integer id;

    /**
     * conference_id and the two timestamps are the only renamed fields; the others map by their
     * Java names.
     */
    @SerializedName("conference_id")
    private Integer conferenceId;

    private String locale;

    private String agenda;

    private String people;

    private String companies;

    private String sponsors;

    private String maps;

    private String info;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;



    /**
     * Arguments follow field order. The Integer ids may be null, and nothing is checked.
     */
    public CustomTitleSet(Integer id, Integer conferenceId, String locale, String agenda, String people,
                          String companies, String sponsors, String maps, String info,
                          Date createdAt, Date updatedAt) {
        this.id = id;
        this.conferenceId = conferenceId;
        this.locale = locale;
        this.agenda = agenda;
        this.people = people;
        this.companies = companies;
        this.sponsors = sponsors;
        this.maps = maps;
        this.info = info;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }



    public Integer getId() {
        return id;
    }

    public Integer getConferenceId() {
        return conferenceId;
    }

    public String getLocale() {
        return locale;
    }

    public String getAgenda() {
        return agenda;
    }

    public String getPeople() {
        return people;
    }

    public String getCompanies() {
        return companies;
    }

    public String getSponsors() {
        return sponsors;
    }

    public String getInfo() {
        return info;
    }

    public String getMaps() {
        return maps;
    }

    /**
     * Returns the stored Date itself, not a copy, so a caller mutating it changes this record.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }


}
