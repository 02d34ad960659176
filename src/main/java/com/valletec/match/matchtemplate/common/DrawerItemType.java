/*
 * Kinds of drawer entries: a user profile, a menu item or a divider.
 */
package com.valletec.match.matchtemplate.common;

public enum DrawerItemType {
    USER_PROFILE,
    MENU_ITEM,
    DIVIDER
}
