/*
 * Display titles for the three conference session tabs, plus two int constants, both equal to 1,
 * for the user and session screens.
 */
package com.valletec.match.matchtemplate.common;

public class TabConstants {

    // conference session
    public static final String CONFERENCE_SESSION_ABOUT = "About";
    public static final String CONFERENCE_SESSION_WHO = "Who";
    public static final String CONFERENCE_SESSION_COMMENTS = "Comments";

    // user
    public static final int USER_INFO = 1;

    // session
    public static final int SESSION_PAGE_INFO = 1;

}
