package com.valletec.match.matchtemplate.common;

/**
 * Only AUTO is decided at run time. The other modes are used as given.
 */
public enum NavMode {
    NONE,
    MENU,
    BACK,
    AUTO, // tries to determine menu or back based on whether we were started by an activity or fragment
    CLOSE
}
