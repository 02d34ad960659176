/*
 * Static cache of filtered id lists keyed by conference, filter type and filter name; the map is
 * created on the first cache call.
 */
package com.valletec.match.matchtemplate.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilterResultsCache {
    private static Map<Map, ArrayList<Integer>> cacheMap;

    public static void cache(Integer conferenceId, FilterType filterType, String filterName, ArrayList<Integer> filteredIds) {
        if(cacheMap == null)
            cacheMap = new ConcurrentHashMap<Map, ArrayList<Integer>>();

        // Keys are maps compared by content, so get needs an equal map. For example, conference
        // 12, PEOPLE and "all" give conference_id "12", filter_type "0" and filter_name "all".
        Map<String, String> keys = new HashMap<>();
        keys.put("conference_id", String.valueOf(conferenceId));
        keys.put("filter_type", String.valueOf(filterType.ordinal()));
        keys.put("filter_name", filterName);

        cacheMap.put(keys, filteredIds);
    }

    public static ArrayList<Integer> get(Map keys) {
        ArrayList<Integer> filteredIds;
        // Null means nothing was ever cached; a missing key instead yields an empty list.
        if(cacheMap == null)
            filteredIds = null;
        else {
            filteredIds = cacheMap.get(keys);
            if(filteredIds == null)
                filteredIds = new ArrayList<>(0);
        }

        return filteredIds;
    }

    public static void remove(Map keys) {
        if(cacheMap != null)
            cacheMap.remove(keys);
    }
}
