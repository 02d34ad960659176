/*
 * String constants naming three social networks and five content formats. PDF has the same value
 * as MediaConstants.PDF, so comparisons against either constant match.
 */
package com.valletec.match.matchtemplate.common;

public class MaterialType {
    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
    public static final String LINKEDIN = "linkedin";
    public static final String IMAGE = "image";
    public static final String URL = "url";
    public static final String VIDEO = "video";
    public static final String TEXT = "text";
    public static final String PDF = "pdf";

}
