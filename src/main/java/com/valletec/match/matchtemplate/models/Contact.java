/*
 * Holds contact details and user and registration ids in private fields with no accessors, so only
 * reflection can read or set them.
 */
package com.valletec.match.matchtemplate.models;

public class Contact {

    private String firstName;

    private String lastName;

    private String email;

    private String phoneNumber;

    private String countryPhoneCode;

    private Integer userId;

    private Integer registrationId;

    public Contact() {
    }
}
