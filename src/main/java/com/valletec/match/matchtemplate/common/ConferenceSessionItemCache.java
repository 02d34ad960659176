/*
 * Static in-memory record of a checked flag per session id.
 */
package com.valletec.match.matchtemplate.common;

import java.util.HashMap;

public class ConferenceSessionItemCache {
    private static HashMap<String, Boolean> items;

    static {
        items = new HashMap<String, Boolean>();
    }

    /**
     * Returns null for an id that was never saved.
     */
    public static Boolean isChecked(String id) {
        return items.get(id);
    }

    public static void save(String id, Boolean b) {
        items.put(id, b);
    }
}
