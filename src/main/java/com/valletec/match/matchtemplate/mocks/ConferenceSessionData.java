/*
 * Builds a fixed three-day sample schedule once at class load and serves it from static maps. The
 * static block first fills descriptions, tracks and media, then pulls attendee and speaker lists
 * from UserData and creates seventeen sessions. It files them per day under keys 0, 1 and 2,
 * registers each under its uid, and finally adds one header label per day. Header index i pairs
 * with the session list at key i, and uid lookups back ConferenceActivityData and the attend
 * toggles. Every getter hands out the stored objects, so edits made by callers persist for the
 * life of the process.
 */
package com.valletec.match.matchtemplate.mocks;

import android.util.Log;
import android.util.SparseArray;

import com.valletec.match.matchtemplate.models.ConferenceSessionMock;
import com.valletec.match.matchtemplate.models.ConferenceSessionTrack;
import com.valletec.match.matchtemplate.models.Media;
import com.valletec.match.matchtemplate.models.UserMock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConferenceSessionData {
    /**
     * Uid-keyed registry of all seventeen sessions. The uids are the strings "1" to "17", each
     * equal to its session's numeric id.
     */
    private static Map<String, ConferenceSessionMock> conferenceSessions = new HashMap<String, ConferenceSessionMock>();
    private static List<List> conferenceSessionList = new ArrayList<List>();
    private static SparseArray<List> conferenceSessionMap  = new SparseArray<List>();

    /**
     * Description texts keyed by string ids: "1" is used by session 1, "2" by session 2, and "3"
     * by sessions 3 and 7.
     */
    private static Map<String, String> descriptions = new HashMap<String, String>();
    /**
     * Tracks keyed "1" to "5", read both while sessions are built and later through getTrack.
     */
    private static Map<String, ConferenceSessionTrack> tracks = new HashMap<>();
    /**
     * One list of four media entries, attached only to session 2.
     */
    private static List<Media> mediaList = new ArrayList<>();

    /**
     * Hours use the 0-23 range of "HH", so 12:00 is noon and 14:00 is 2 pm. No time zone is
     * set, so the device default applies.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("M-dd-yyyy HH:mm");

    /**
     * Per-day session lists keyed by day index 0 to 2, the same index as the matching label in
     * dateHeaders.
     */
    private static SparseArray<List> conferenceSessionLists;
    /**
     * Display labels in day order, so label i names the list stored at key i.
     */
    private static List<String> dateHeaders;
    static
    {
        // Everything runs in one try block, so if a parse or lookup throws, the message is logged
        // and every later step is skipped. For example, a failure while building day 2 leaves the
        // day 1 list at key 0, but an empty uid map and no headers, since both are filled at the
        // end.
        try
        {
            conferenceSessionLists = new SparseArray<>();
            dateHeaders = new ArrayList<>();

            descriptions.put("1", "Everyone talks about Facebook and Twitter...");
            descriptions.put("2", "Experiential design is driven by emotions individuals feel for a brand or " +
                    "organization. Marketing is the process of communicating the value of a product or service " +
                    "to customers, for the purpose of selling that product or service.\n" +
                    "\n" +
                    "Marketing can be looked at as an organizational function and a set of processes for creating, " +
                    "delivering and communicating value to customers, and managing customer relationships in ways " +
                    "that also benefit the organization. Marketing is the science of choosing target markets through " +
                    "market analysis and market segmentation, as well as understanding consumer buying behavior and " +
                    "providing superior customer value. From a societal point of view, marketing is the link between " +
                    "a society\u2019s material requirements and its economic patterns of response. Marketing satisfies " +
                    "these needs and wants through exchange processes and building long term relationships.\n" +
                    "\n" +
                    "Organizations may choose to operate a business under five competing concepts: the production " +
                    "concept, the product concept, the selling concept, the marketing concept, and the holistic " +
                    "marketing concept.[1] The four components of holistic marketing are relationship marketing, " +
                    "internal marketing, integrated marketing, and socially responsive marketing. The set of engagements " +
                    "necessary for successful marketing management includes capturing marketing insights, connecting with " +
                    "customers, building strong brands, shaping the market offerings, delivering and communicating value, " +
                    "creating long-term growth, and developing marketing strategies and plans.[2]\n" +
                    "\nMarketing may be defined in several ways, depending on the role of the advertised enterprise in " +
                    "relation to the strategic role in positioning the firm within its competitive market. " +
                    "The main definition is often credited to Philip Kotler, recognized as the originator of " +
                    "the most recent developments in the field, for the works that appeared from 1967 to 2009, " +
                    "with the latest work born from the last economic crisis: Chaotics.");
            descriptions.put("3", "Everyone talks about LinkedIn and Salesforce...");

            // Each track gets a display name and a hex color string.
            tracks.put("1", new ConferenceSessionTrack("Marketing", "#ff00ff00"));
            tracks.put("2", new ConferenceSessionTrack("News", "#ff0000ff"));
            tracks.put("3", new ConferenceSessionTrack("Big Data", "#ff20bae0"));
            tracks.put("4", new ConferenceSessionTrack("Social Media", "#ff00ff55"));
            tracks.put("5", new ConferenceSessionTrack("Technology", "#ff2200ff"));

            // Media ids 1 to 4 in insertion order, with type strings "youtube" or "pdf".
            mediaList.add(new Media(1, "youtube", "https://www.youtube.com/watch?v=xLOpuXNrBmI", "Tesla Motors Spotlight: Brand Strategy & Marketing"));
            mediaList.add(new Media(2, "pdf", "http://brandedcontent.adage.com/pdf/experientialmarketing.pdf", "The Rise of Experiential Marketing"));
            mediaList.add(new Media(3,"youtube", "https://www.youtube.com/watch?v=f4iQ3TCbqTk", "Experiential Marketing Examples"));
            mediaList.add(new Media(4,"youtube", "https://www.youtube.com/watch?v=WC6Td1Od2kk", "Using Valletec Match To Build Your Company Presence"));

            // day 1 sessions
            List<ConferenceSessionMock> daySessions = new ArrayList<ConferenceSessionMock>();
            // Only the lists for session uids "1" and "2" are fetched. The same four lists are
            // passed to several sessions below; for example, attendees2 goes to sessions 6 through
            // 9 and serves as session 3's speakers.
            List<UserMock> attendees1 = UserData.getAttendeesByConferenceSessionUid("1");
            List<UserMock> attendees2 = UserData.getAttendeesByConferenceSessionUid("2");
            List<UserMock> speakers1 = UserData.getSpeakersBySessionUid("1");
            List<UserMock> speakers2 = UserData.getSpeakersBySessionUid("2");
            // The ten-argument form takes, in the order the values show, an int id, its uid
            // string, a title, start and end Dates, a hall name, a false flag, a track, an
            // attendee list and a description. Session 1 passes null for the track and the
            // attendees.
            ConferenceSessionMock conferenceSession1 = new ConferenceSessionMock(1,
                                                                                 "1",
                                                                                 "Keynote",
                                                                                 sdf.parse("1-1-2014 9:00"),
                                                                                 sdf.parse("1-1-2014 10:00"),
                                                                                 "Sequoia Hall",
                                                                                 false,
                                                                                 null,
                                                                                 null,
                                                                                 descriptions.get("1"));

            // The morning slots on this day leave 15-minute breaks: 9:00 to 10:00, then 10:15 to
            // 11:00, then 11:15 to 12:00.
            ConferenceSessionMock conferenceSession2 = new ConferenceSessionMock(2,
                                                                                 "2",
                                                                                 "Increase Loyalty",
                                                                                 sdf.parse("1-1-2014 10:15"),
                                                                                 sdf.parse("1-1-2014 11:00"),
                                                                                 "Sand Hill Hall",
                                                                                 false,
                                                                                 tracks.get("1"),
                                                                                 attendees1,
                                                                                 descriptions.get("2"));
            // Session 2 is the only one given the media list as well as speakers.
            conferenceSession2.setSpeakers(speakers2);
            conferenceSession2.setMedia(mediaList);

            ConferenceSessionMock conferenceSession3 = new ConferenceSessionMock(3,
                                                                                 "3",
                                                                                 "The Event and the Pulse",
                                                                                 sdf.parse("1-1-2014 11:15"),
                                                                                 sdf.parse("1-1-2014 12:00"),
                                                                                 "Woodside Hall",
                                                                                 false,
                                                                                 tracks.get("3"),
                                                                                 attendees1,
                                                                                 descriptions.get("3"));
            conferenceSession3.setSpeakers(attendees2);

            // The eight-argument form drops the attendee list and description, ending with null
            // instead. Sessions 4, 5, 10 and 11 use it.
            ConferenceSessionMock conferenceSession4 = new ConferenceSessionMock(4,
                                                                                 "4",
                                                                                 "Lunch",
                                                                                 sdf.parse("1-1-2014 12:00"),
                                                                                 sdf.parse("1-1-2014 14:00"),
                                                                                 "Cafeteria",
                                                                                 false,
                                                                                 null);

            // Networking starts as lunch ends, at 14:00, and runs two hours, so the day has no gap
            // after noon.
            ConferenceSessionMock conferenceSession5 = new ConferenceSessionMock(5,
                                                                                 "5",
                                                                                 "Networking",
                                                                                 sdf.parse("1-1-2014 14:00"),
                                                                                 sdf.parse("1-1-2014 16:00"),
                                                                                 "Sequoia Hall",
                                                                                 false,
                                                                                 null);
            // Added in start-time order, so list position follows the schedule; the same holds for
            // the other two days.
            daySessions.add(conferenceSession1);
            daySessions.add(conferenceSession2);
            daySessions.add(conferenceSession3);
            daySessions.add(conferenceSession4);
            daySessions.add(conferenceSession5);
            // Key 0 is the first day. getConferenceSessions(0) and getSessionsByDatePosition(0)
            // both return this same list object.
            conferenceSessionLists.put(0, daySessions);

            // day 2 sessions
            daySessions = new ArrayList<ConferenceSessionMock>();
            // A fresh list was created for this day, because reusing the first one would mix both
            // days under one key. The nine-argument form is the eight-argument one plus an
            // attendee list; sessions 6, 8 and 9 use it.
            ConferenceSessionMock conferenceSession6 = new ConferenceSessionMock(6,
                                                                                 "6",
                                                                                 "Breakfast",
                                                                                 sdf.parse("1-2-2014 8:00"),
                                                                                 sdf.parse("1-2-2014 9:00"),
                                                                                 "Cafeteria",
                                                                                 false,
                                                                                  null,
                                                                                 attendees2);

            // Session 7 runs from 9:15 to 19:00 and reuses description "3" from session 3.
            ConferenceSessionMock conferenceSession7 = new ConferenceSessionMock(7,
                                                                                 "7",
                                                                                 "Learn Analytics for Startups",
                                                                                 sdf.parse("1-2-2014 9:15"),
                                                                                 sdf.parse("1-2-2014 19:00"),
                                                                                 "Jobs Hall",
                                                                                 false,
                                                                                 tracks.get("3"),
                                                                                 attendees2,
                                                                                 descriptions.get("3"));
            // Sessions 7 and 8 share speakers1, while session 9 gets speakers2.
            conferenceSession7.setSpeakers(speakers1);
            ConferenceSessionMock conferenceSession8 = new ConferenceSessionMock(8,
                                                                                 "8",
                                                                                 "How to Leverage Social Networks",
                                                                                 sdf.parse("1-2-2014 10:15"),
                                                                                 sdf.parse("1-2-2014 11:00"),
                                                                                 "Edison Hall",
                                                                                 false,
                                                                                 tracks.get("4"),
                                                                                 attendees2);
            conferenceSession8.setSpeakers(speakers1);
            ConferenceSessionMock conferenceSession9 = new ConferenceSessionMock(9,
                                                                                 "9",
                                                                                 "Platform for Charity",
                                                                                 sdf.parse("1-2-2014 11:15"),
                                                                                 sdf.parse("1-2-2014 12:00"),
                                                                                 "Edison Hall",
                                                                                 false,
                                                                                 tracks.get("5"),
                                                                                 attendees2);
            conferenceSession9.setSpeakers(speakers2);

            // Lunch and networking repeat the first day's slots, 12:00 to 14:00 and 14:00 to
            // 16:00.
            ConferenceSessionMock conferenceSession10 = new ConferenceSessionMock(10,
                                                                                 "10",
                                                                                 "Lunch",
                                                                                 sdf.parse("1-2-2014 12:00"),
                                                                                 sdf.parse("1-2-2014 14:00"),
                                                                                 "Cafeteria",
                                                                                 false,
                                                                                 null);

            ConferenceSessionMock conferenceSession11 = new ConferenceSessionMock(11,
                                                                                  "11",
                                                                                  "Networking",
                                                                                  sdf.parse("1-2-2014 14:00"),
                                                                                  sdf.parse("1-2-2014 16:00"),
                                                                                  "Sequoia Hall",
                                                                                  false,
                                                                                  null);

            daySessions.add(conferenceSession6);
            daySessions.add(conferenceSession7);
            daySessions.add(conferenceSession8);
            daySessions.add(conferenceSession9);
            daySessions.add(conferenceSession10);
            daySessions.add(conferenceSession11);
            // Key 1 is the second day.
            conferenceSessionLists.put(1, daySessions);

            // day 3 sessions
            daySessions = new ArrayList<ConferenceSessionMock>();
            // The third day uses only the seven-argument form, which passes no track, attendees or
            // description, and no speakers are set afterwards. Sessions 12 and 13 touch, one
            // ending at 9:00 as the next begins, unlike the 15-minute gaps elsewhere.
            ConferenceSessionMock conferenceSession12 = new ConferenceSessionMock(12,
                                                                                  "12",
                                                                                  "Breakfast",
                                                                                  sdf.parse("1-3-2014 8:00"),
                                                                                  sdf.parse("1-3-2014 9:00"),
                                                                                  "Tesla Hall",
                                                                                  false);

            ConferenceSessionMock conferenceSession13 = new ConferenceSessionMock(13,
                                                                                  "13",
                                                                                  "Learn Social Media Marketing",
                                                                                  sdf.parse("1-3-2014 9:00"),
                                                                                  sdf.parse("1-3-2014 10:00"),
                                                                                  "Jobs Hall",
                                                                                  false);
            ConferenceSessionMock conferenceSession14 = new ConferenceSessionMock(14,
                                                                                  "14",
                                                                                  "Facebook Marketing",
                                                                                  sdf.parse("1-3-2014 10:15"),
                                                                                  sdf.parse("1-3-2014 11:00"),
                                                                                  "Edison Hall",
                                                                                  false);
            ConferenceSessionMock conferenceSession15 = new ConferenceSessionMock(15,
                                                                                  "15",
                                                                                  "Twitter Marketing",
                                                                                  sdf.parse("1-3-2014 11:15"),
                                                                                  sdf.parse("1-3-2014 12:00"),
                                                                                  "Edison Hall",
                                                                                  false);
            ConferenceSessionMock conferenceSession16 = new ConferenceSessionMock(16,
                                                                                  "16",
                                                                                  "Lunch",
                                                                                  sdf.parse("1-3-2014 12:00"),
                                                                                  sdf.parse("1-3-2014 14:00"),
                                                                                  "Cafeteria",
                                                                                  false);
            ConferenceSessionMock conferenceSession17 = new ConferenceSessionMock(17,
                                                                                  "17",
                                                                                  "Networking",
                                                                                  sdf.parse("1-3-2014 14:00"),
                                                                                  sdf.parse("1-3-2014 16:00"),
                                                                                  "Sequoia Hall",
                                                                                  false);

            daySessions.add(conferenceSession12);
            daySessions.add(conferenceSession13);
            daySessions.add(conferenceSession14);
            daySessions.add(conferenceSession15);
            daySessions.add(conferenceSession16);
            daySessions.add(conferenceSession17);
            // Key 2 is the third day. Keys 0 to 2 are the only ones filled, so any other key
            // returns null from SparseArray.get.
            conferenceSessionLists.put(2, daySessions);

            // Registration happens only after all three days are built, so a failure anywhere
            // above leaves this map empty. The uids differ, so each put adds a new entry.
            conferenceSessions.put(conferenceSession1.getUid(), conferenceSession1);
            conferenceSessions.put(conferenceSession2.getUid(), conferenceSession2);
            conferenceSessions.put(conferenceSession3.getUid(), conferenceSession3);
            conferenceSessions.put(conferenceSession4.getUid(), conferenceSession4);
            conferenceSessions.put(conferenceSession5.getUid(), conferenceSession5);
            conferenceSessions.put(conferenceSession6.getUid(), conferenceSession6);
            conferenceSessions.put(conferenceSession7.getUid(), conferenceSession7);
            conferenceSessions.put(conferenceSession8.getUid(), conferenceSession8);
            conferenceSessions.put(conferenceSession9.getUid(),conferenceSession9);
            conferenceSessions.put(conferenceSession10.getUid(),conferenceSession10);
            conferenceSessions.put(conferenceSession11.getUid(),conferenceSession11);
            conferenceSessions.put(conferenceSession12.getUid(),conferenceSession12);
            conferenceSessions.put(conferenceSession13.getUid(),conferenceSession13);
            conferenceSessions.put(conferenceSession14.getUid(),conferenceSession14);
            conferenceSessions.put(conferenceSession15.getUid(),conferenceSession15);
            conferenceSessions.put(conferenceSession16.getUid(),conferenceSession16);
            conferenceSessions.put(conferenceSession17.getUid(),conferenceSession17);

            // date headers
            dateHeaders.add("Wed Jan 1");
            // The labels are fixed strings, not derived from the parsed Dates, so changing a
            // session's date does not change its header.
            dateHeaders.add("Thu Jan 2");
            dateHeaders.add("Fri Jan 3");
        }
        catch(Exception e) {
            // Only the exception message is logged; the stack trace is not kept.
            Log.e("ConferenceSessionData", e.getLocalizedMessage());
        }
    }

    /**
     * Returns the stored list for day index key, or null outside 0 to 2. It gives the same result
     * as getSessionsByDatePosition.
     */
    public static List<ConferenceSessionMock> getConferenceSessions(int key) { return conferenceSessionLists.get(key); }
    public static ConferenceSessionMock getConferenceSession(String uid) { return conferenceSessions.get(uid); }
    /**
     * The returned list is the stored one; its three labels match the three day keys.
     */
    public static List<String> getConferenceSessionDateHeaders() { return dateHeaders; }
    /**
     * Builds a new list of the uids, so changing it does not touch the registry. HashMap keeps no
     * order, so "10" can come before "2".
     */
    public static List<String> getConferenceSessionKeyList() {
        List<String> keyList = new ArrayList<>(conferenceSessions.keySet());
        return keyList;
    }
    public static List<ConferenceSessionMock> getSessionsByDatePosition(int dateHeaderPosition) {
        return conferenceSessionLists.get(dateHeaderPosition);
    }
    /**
     * Valid ids are "1" to "5"; any other id gives null.
     */
    public static ConferenceSessionTrack getTrack(String id) { return tracks.get(id); }

    /**
     * uid must be one of "1" to "17": an unknown uid makes get return null, and the call then
     * throws NullPointerException. The flag is set on the shared session object, so every day list
     * holding that session sees the change.
     */
    public static void setAttend(String uid) { conferenceSessions.get(uid).setAttendCheckbox(true); }
    public static void setUnattend(String uid) { conferenceSessions.get(uid).setAttendCheckbox(false); }
    /**
     * Reads the same flag, with the same requirement on uid.
     */
    public static boolean getAttend(String uid) { return conferenceSessions.get(uid).getAttendCheckbox(); }
}
