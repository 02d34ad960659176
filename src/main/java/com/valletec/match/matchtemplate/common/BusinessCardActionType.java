/*
 * Actions offered on a saved business card.
 */
package com.valletec.match.matchtemplate.common;

public enum BusinessCardActionType {
    CALL_PHONE, EMAIL, SEND_MESSAGE, VIEW_PROFILE, EDIT_NOTES, SAVE_TO_CONTACTS, DELETE
}
