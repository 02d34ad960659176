/*
 * Keeps, for each integer position, the sessions added there, as uid-to-session maps inside one
 * static map. Lookups resolve each stored uid through ConferenceSessionData, so results are the
 * registry's session objects rather than the ones passed in.
 */
package com.valletec.match.matchtemplate.mocks;

import com.valletec.match.matchtemplate.models.ConferenceSessionMock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceActivityData {
    private static Map<Integer, Map> conferenceSessionActivities = new HashMap<>();

    public static List<ConferenceSessionMock> getConferenceSessionActivitiesByDate(Integer key) {
        // Returns null, not an empty list, when nothing was ever stored for the key. Order follows
        // the inner HashMap's keys, not start times. A uid unknown to ConferenceSessionData adds a
        // null entry.
        Map map = conferenceSessionActivities.get(key);
        List<ConferenceSessionMock> activities = null;
        if (map != null) {
            activities = new ArrayList<>();
            List<String> keys = new ArrayList<>(map.keySet());
            ConferenceSessionMock conferenceSession = null;
            for (String ckey : keys) {
                conferenceSession = ConferenceSessionData.getConferenceSession(ckey);
                activities.add(conferenceSession);
            }
        }
        return activities;
    }

    public static void setActivityByDatePosition(Integer position, ConferenceSessionMock confessionSession) {

        Map<String, ConferenceSessionMock> activityMap = (Map<String, ConferenceSessionMock>) conferenceSessionActivities.get(position);
        // The inner map is created on first use. Adding the same uid again replaces the entry, so
        // a session appears at most once per position.
        if (activityMap == null) activityMap = new HashMap<>();
        activityMap.put(confessionSession.getUid(), confessionSession);
        conferenceSessionActivities.put(position, activityMap);
    }

    public static void removeActivity(int position, ConferenceSessionMock conferenceSession) {
        Map<String, ConferenceSessionMock> activityMap = (Map<String, ConferenceSessionMock>) conferenceSessionActivities.get(position);
        // Removing a uid that is not in the map leaves it unchanged.
        if (activityMap != null) activityMap.remove(conferenceSession.getUid());
        conferenceSessionActivities.put(position, activityMap);
    }
}
