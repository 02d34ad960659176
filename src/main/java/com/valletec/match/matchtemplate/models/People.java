package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of users. The paging counters are read from the raw JSON by PeopleService.
 */
public class People {
    @SerializedName("current_page")
    public int page;
    @SerializedName("total_entries")
    public int count;
    @SerializedName("users")
    public List<User> users;

    public People(int page, int count, List<User> users) {
        this.page = page;
        this.count = count;
        this.users = users;
    }
}
