/*
 * Categories a filter can apply to: people, companies or sessions.
 */
package com.valletec.match.matchtemplate.common;

public enum FilterType {
    PEOPLE, COMPANIES, SESSIONS
}
