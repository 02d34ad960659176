/*
 * Static two-level cache that keeps, for each activity name, a map from parent post id to image
 * URL. Entries are added per post, removed per post, or dropped for a whole activity.
 */
package com.valletec.match.matchtemplate.common;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadImageCache implements Serializable {
    private static Map<String, Map> downloadCacheMap;

    static {
        downloadCacheMap = createMapCache();
    }

    private static Map createImageCache() {
        return new ConcurrentHashMap<Integer, String>();
    }

    private static Map createMapCache() {
        return new ConcurrentHashMap<String, Map>();
    }

    public static void cache(String activity, Integer parentPostId, String url) {
        if(downloadCacheMap == null)
            downloadCacheMap = createImageCache();

        // Reuses the activity's inner map or makes a new one, then stores it back under the
        // activity.
        ConcurrentHashMap<Integer, String> imageCache = (ConcurrentHashMap<Integer, String>) downloadCacheMap.get(activity);
        if(imageCache == null)
            imageCache = new ConcurrentHashMap<>();

        imageCache.put(parentPostId, url);
        downloadCacheMap.put(activity, imageCache);
    }

    /**
     * Does nothing when the activity has no inner map.
     */
    public static void remove(String activity, Integer target) {
        ConcurrentHashMap<Integer, String> imageCache = (ConcurrentHashMap<Integer, String>) downloadCacheMap.get(activity);

        if(imageCache != null)
            imageCache.remove(target);
    }

    /**
     * Returns the live inner map, or null if nothing is cached for the activity.
     */
    public static Map fetchAll(String activity) {
        return downloadCacheMap.get(activity);
    }

    public static void flush(String activity) {
        downloadCacheMap.remove(activity);
    }
}
