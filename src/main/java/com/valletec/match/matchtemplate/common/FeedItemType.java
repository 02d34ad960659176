package com.valletec.match.matchtemplate.common;

/**
 * Represents type of Feed Item objects
 */
public enum FeedItemType {
    ANNOUNCEMENT,
    TWEET
}
