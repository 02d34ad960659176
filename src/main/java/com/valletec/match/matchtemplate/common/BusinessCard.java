package com.valletec.match.matchtemplate.common;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Date;

/**
 * Contact details of one business card (a contact_info on the server). countryCode is the 2-letter
 * ISO country of the phone number, and phoneNumber holds the national number only. The JSON keys
 * are the contact_info field names; the signed-in user's own card is kept in the same form in the
 * shared preferences.
 */
public class BusinessCard {
    private static final String TAG = "BusinessCard";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private Integer id;
    @SerializedName("conference_id")
    private Integer conferenceId;
    @SerializedName("user_id")
    private Integer userId;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("company")
    private String companyName;
    private String title;
    private String email;
    @SerializedName("phone_country_code")
    private String countryCode;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("phone_ext")
    private String phoneExtension;
    private String notes;
    @SerializedName("updated_at")
    private Date updatedAt;
    /**
     * Null until the card has been looked at. For the signed-in user's own card it is set once the
     * details have been edited.
     */
    @SerializedName("viewed_at")
    private Date viewedAt;

    public BusinessCard() {
    }

    public BusinessCard(Integer id, Integer conferenceId, Integer userId, String firstName, String lastName, String companyName, String title, String email, String countryCode, String phoneNumber, String phoneExtension, String notes) {
        this.id = id;
        this.conferenceId = conferenceId;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.companyName = companyName;
        this.title = title;
        this.email = email;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.phoneExtension = phoneExtension;
        this.notes = notes;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getConferenceId() {
        return conferenceId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space.
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneExtension() {
        return phoneExtension;
    }

    public void setPhoneExtension(String phoneExtension) {
        this.phoneExtension = phoneExtension;
    }

    /**
     * The number with "+" and the calling code of countryCode in front, for example "+16502530000".
     * Without a known country the national number is returned as it is; without a number, null or
     * "" as stored.
     */
    public String getPhoneNumberWithCountryCode() {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return phoneNumber;
        }
        int countryPhoneCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode);
        return countryPhoneCode == 0 ? phoneNumber : "+" + countryPhoneCode + phoneNumber;
    }

    /**
     * The number in international format with the extension, for example
     * "+1 650-253-0000 ext. 12". Returns null when there is no number, and the stored digits when
     * they cannot be parsed for countryCode.
     */
    public String getFormattedPhoneNumber(Context context) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        String formattedPhoneNumber = phoneNumber;
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumber, countryCode);
            if (phoneExtension != null && !phoneExtension.isEmpty()) {
                number.setExtension(phoneExtension);
            }
            formattedPhoneNumber = phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Unable to format phone number for country " + countryCode);
        }
        return formattedPhoneNumber;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getViewedAt() {
        return viewedAt;
    }

    public void setViewedAt(Date viewedAt) {
        this.viewedAt = viewedAt;
    }
}
