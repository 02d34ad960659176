/*
 * Gson target that reads the contact_infos array into a list of business cards, exposed through a
 * single getter.
 */
package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;
import com.valletec.match.matchtemplate.common.BusinessCard;

import java.util.List;

public class BusinessCards {

    @SerializedName("contact_infos")
    private List<BusinessCard> businessCardList;

    public List<BusinessCard> getBusinessCardList() {
        return businessCardList;
    }

    public BusinessCards() {
    }
}
