/*
 * The two kinds of list that badges apply to.
 */
package com.valletec.match.matchtemplate.common;

public enum BadgeType {
    PEOPLE, COMPANIES
}
