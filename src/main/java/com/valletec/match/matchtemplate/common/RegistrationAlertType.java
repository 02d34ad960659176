/*
 * Two alert cases: access to a conference, or access to a private resource.
 */
package com.valletec.match.matchtemplate.common;

public enum RegistrationAlertType {
    ACCESS_CONFERENCE,
    ACCESS_PRIVATE_RESOURCE

}
