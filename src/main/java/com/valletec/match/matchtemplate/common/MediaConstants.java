/*
 * Media-related string keys, including png as the default extension for photos.
 */
package com.valletec.match.matchtemplate.common;

public class MediaConstants {
    public static final String PDF = "pdf";
    public static final String YOUTUBE = "youtube";
    public static final String DEFAULT_PHOTO_EXTENSION = "png";
}
