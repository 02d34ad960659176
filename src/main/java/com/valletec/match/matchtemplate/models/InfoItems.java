/*
 * Wraps the info entries found under the JSON key infos. getInfoItemList returns null when that
 * key is absent.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;
import com.valletec.match.matchtemplate.common.InfoItem;

import java.util.List;

public class InfoItems {
    @SerializedName("infos")
    private List<InfoItem> infoItemList;

    public List<InfoItem> getInfoItemList() {
        return infoItemList;
    }
}
