/*
 * Gson wrapper that reads the custom_title_sets array into a private list, which the getter
 * returns as stored.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CustomTitleSets  {
    @SerializedName("custom_title_sets")
    private List<CustomTitleSet> customTitleSetList;

    public List<CustomTitleSet> getCustomTitleSetList() {
        return customTitleSetList;
    }

    public CustomTitleSets() {
    }
}
