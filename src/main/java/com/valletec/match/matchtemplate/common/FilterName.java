/*
 * String constants for filter names; several values are short codes rather than the constant's
 * spelled-out name, so compare against the values.
 */
package com.valletec.match.matchtemplate.common;

public class FilterName {
    public static final String RECOMMENDED = "recommended";
    public static final String PEOPLE_YOU_LIKE = "pyl";
    public static final String PEOPLE_WHO_LIKE_YOU = "ply";
    public static final String COMPANIES_YOU_LIKE = "cyl";
    public static final String PEOPLE_YOU_KNOW = "pyk";
    public static final String BADGE = "badge";
    public static final String TRACKS = "tracks";
    public static final String ALL = "all";
}
