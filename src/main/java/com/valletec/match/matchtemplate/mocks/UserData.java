/*
 * Builds a fixed in-memory set of seven mock users once, when the class is first loaded, and
 * serves them through static lookups. The static block runs seedData, which creates education,
 * employment and profile objects and attaches one profile with one employment entry to each user.
 * It indexes the users in an ordered list and in a map keyed by id, then maps session uid strings
 * to speaker and attendee lists built from those same user objects. Lookups return the stored
 * instances, not copies. User 3 becomes the signed-in user, and randomList works apart from this
 * state by drawing from its own name pool.
 */
package com.valletec.match.matchtemplate.mocks;

import com.valletec.match.matchtemplate.models.CompanyOld;
import com.valletec.match.matchtemplate.models.Education;
import com.valletec.match.matchtemplate.models.Employment;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.UserMock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UserData {

    /**
     * Holds users in insertion order, ids 1 through 7. getAllUsers returns this same list, and
     * session "1" attendees point at it too, so a change through either shows in both.
     */
    private static List<UserMock> allUserList = new ArrayList<>();
    /**
     * Id-to-user index filled alongside allUserList; getUser reads only from it.
     */
    private static Map<Integer, UserMock> users = new HashMap<>();
    /**
     * Equals the number of entries returned by getNames.
     */
    public static final int LIST_LIMIT = 17;

    /**
     * Maps a session uid to its attendee list. The values are raw Lists, which the getters hand
     * back unchecked as List<UserMock>.
     */
    private static Map<String, List> conferenceSessionUsers = new HashMap<>();
    /**
     * Maps a session uid to its speaker list; uids "1" and "2" share one list object.
     */
    private static Map<String, List> conferenceSessionSpeakers = new HashMap<>();

    private static UserMock signedInUser;

    static{
        // The collection fields are declared above this block, so their initializers have already
        // run. Seeding must come before the lookup on the next line, which would otherwise return
        // null.
        seedData();
        signedInUser = UserData.getUser(3);
    }

    /**
     * Builds a fresh 17-entry array on each call. Within this class only randomList calls it, as
     * the pool of names to draw from.
     */
    private static String [] getNames(){
        String [] names = {
                "Alan Porter",
                "Bob Smith",
                "Jim Smith",
                "Jane Smith",
                "Opus Smith",
                "Josh Smith",
                "Bob Cranston",
                "Kurt Cobain",
                "Steve Miller",
                "Debbie Dobs",
                "Tim Tin",
                "Tom Cat",
                "Jerry Mouse",
                "Ryan Jackson",
                "Steve Macker",
                "Bill Bob",
                "Beth Booth"
        };
        return names;
    }

    /**
     * Boxes the int to an Integer key; any id outside 1 to 7 yields null.
     */
    public static UserMock getUser(int id){
        UserMock user = users.get(id);
        return user;
    }

    /**
     * Public and unguarded. A second call appends seven new users again, so allUserList grows to
     * 14. It also replaces the map entries with the new objects and leaves signedInUser pointing
     * at the first user 3.
     */
    public static void seedData(){

        // Companies are looked up by id, and only their names are carried into the employment
        // records below.
        CompanyOld valletec = CompanyData.getCompany(1);
        CompanyOld apple = CompanyData.getCompany(5);
        CompanyOld facebook = CompanyData.getCompany(2);
        CompanyOld twitter = CompanyData.getCompany(3);
        CompanyOld google = CompanyData.getCompany(13);

        //education
        Education edu1 = new Education(
                1,"Stanford", "Palo Alto, CA", "BA Business",  2002);
        Education edu2 = new Education(
                2, "University of Texas", "Austin, TX", "Engineering", 2000);
        Education edu3 = new Education(
                3,"USC", "Los Angeles, CA", "BS Computer Science", 2005);
        Education edu4 = new Education(
                4,"Stanford", "Palo Alto, CA", "BA Psychology", 2004);
        Education edu5 = new Education(
                5,"UCLA", "Los Angeles, TX", "Marketing", 2007);
        Education edu6 = new Education(
                6,"USC", "Los Angeles, CA", "BS Computer Science", 2008);
        Education edu7 = new Education(
                7,"Washington University", "Seattle, WA",
                "BS Computer Science", 2010);

        //employment
        Employment emp1 = new Employment(valletec.getName(), "Software Engineer",
                1, "", 4, 2010, 0, 0, "Internet");
        Employment emp2 = new Employment(valletec.getName(), "CEO",
                2, "", 7, 2007, 0, 0, "Internet");
        Employment emp3 = new Employment(apple.getName(), "Marketing Associate",
                3, "", 10, 2011, 0, 0, "Computer");
        Employment emp4 = new Employment(facebook.getName(), "Marketing Associate",
                4, "", 12, 2010, 0, 0, "Internet");
        Employment emp5 = new Employment(twitter.getName(), "Sales Associate",
                5, "", 3, 2011, 0, 0, "Internet");
        Employment emp6 = new Employment(google.getName(), "Marketing Associate",
                6, "", 2, 2013, 0, 0, "Internet");
        Employment emp7 = new Employment(google.getName(), "Sales Associate",
                7, "", 4, 2012, 0, 0, "Internet");

        // Each user gets exactly one profile holding one employment entry. The profile stores the
        // user's id back, so the two stay linked.
        UserMock user1 = new UserMock(1);
        Profile profile1 = new Profile();
        profile1.setFirstName("Alan");
        profile1.setLastName("Porter");
        profile1.setPhotoUrl("alan_porter");
        profile1.addEmployment(emp1);
        profile1.setUserId(user1.getId());
        user1.addProfile(profile1);

        UserMock user2 = new UserMock(2);
        Profile profile2 = new Profile();
        profile2.setFirstName("Neil");
        profile2.setLastName("Garner");
        profile2.setPhotoUrl("neil_garner");
        profile2.addEmployment(emp2);
        profile2.setUserId(user2.getId());
        user2.addProfile(profile2);
        UserMock user3 = new UserMock(3);
        Profile profile3 = new Profile();
        profile3.setFirstName("John");
        profile3.setLastName("Alexander");
        profile3.setPhotoUrl("biz_man1");
        profile3.addEmployment(emp3);
        profile3.setUserId(user3.getId());
        user3.addProfile(profile3);
        UserMock user4 = new UserMock(4);
        Profile profile4 = new Profile();
        profile4.setFirstName("Mary");
        profile4.setLastName("Smith");
        profile4.setPhotoUrl("biz_lady1");
        profile4.addEmployment(emp4);
        profile4.setUserId(user4.getId());
        user4.addProfile(profile4);
        UserMock user5 = new UserMock(5);
        Profile profile5 = new Profile();
        profile5.setFirstName("Beth");
        profile5.setLastName("Kennedy");
        profile5.setPhotoUrl("biz_lady2");
        profile5.addEmployment(emp5);
        profile5.setUserId(user5.getId());
        user5.addProfile(profile5);
        UserMock user6 = new UserMock(6);
        Profile profile6 = new Profile();
        profile6.setFirstName("William");
        profile6.setLastName("Johnson");
        profile6.setPhotoUrl("biz_man2");
        profile6.addEmployment(emp6);
        profile6.setUserId(user6.getId());
        user6.addProfile(profile6);
        UserMock user7 = new UserMock(7);
        Profile profile7 = new Profile();
        profile7.setFirstName("Olivia");
        profile7.setLastName("Olson");
        profile7.setPhotoUrl("biz_lady3");
        profile7.addEmployment(emp7);
        profile7.setUserId(user7.getId());
        user7.addProfile(profile7);

        // This order is the order callers of getAllUsers see.
        allUserList.add(user1);
        allUserList.add(user2);
        allUserList.add(user3);
        allUserList.add(user4);
        allUserList.add(user5);
        allUserList.add(user6);
        allUserList.add(user7);

        users.put(user1.getId(),user1);
        users.put(user2.getId(),user2);
        users.put(user3.getId(),user3);
        users.put(user4.getId(),user4);
        users.put(user5.getId(),user5);
        users.put(user6.getId(),user6);
        users.put(user7.getId(),user7);


        // Speaker lists reuse the same user objects held in the index, so a change to a user
        // through one list is seen everywhere.
        List<UserMock> speakerList1 = new ArrayList<>();
        speakerList1.add(user3);
        speakerList1.add(user4);
        speakerList1.add(user5);
        speakerList1.add(user6);
        speakerList1.add(user7);

        List<UserMock> speakerList2 = new ArrayList<>();
        speakerList2.add(user2);
        speakerList2.add(user3);
        speakerList2.add(user7);
        speakerList2.add(user6);

        // Sessions "1" and "2" get the identical list instance. Any other uid has no speakers, and
        // getSpeakersBySessionUid returns null for it.
        conferenceSessionSpeakers.put("1", speakerList1);
        conferenceSessionSpeakers.put("2", speakerList1);
        conferenceSessionSpeakers.put("3", speakerList2);

        // Session "1" attendees are the whole user list itself, and session "2" reuses
        // speakerList2. Uid "3" has speakers but no attendee entry.
        conferenceSessionUsers.put("1", allUserList);
        conferenceSessionUsers.put("2", speakerList2);

    }

    /**
     * Returns the internal list, not a copy.
     */
    public static List<UserMock> getAllUsers(){
        return allUserList;
    }


    /**
     * Returns null for any uid other than "1", "2" and "3".
     */
    public static List<UserMock> getSpeakersBySessionUid(String uid){
        return conferenceSessionSpeakers.get(uid);
    }

    /**
     * Returns null for any uid other than "1" and "2".
     */
    public static List<UserMock> getAttendeesByConferenceSessionUid(String uid){
        return conferenceSessionUsers.get(uid);
    }

    public static UserMock getCurrentSignedInUser(){
        return signedInUser;
    }


    /**
     * Returns up to size distinct names picked at random from getNames. Repeated draws are
     * absorbed by the set, so the loop keeps drawing until enough distinct names exist. For
     * example, size 20 is capped at 17 and returns every name, while size 0 or a negative size
     * skips the loop and returns an empty list. The result follows HashSet iteration order, not
     * draw order.
     */
    public static ArrayList<String> randomList(int size)
    {
        Random rand = new Random();
        HashSet<String> items = new HashSet<>();

        // bound the cardinality of the array
        String[] names = UserData.getNames();
        int max_size = Math.min(size,names.length);
        // The loop only ends because max_size can never exceed names.length; without that cap, a
        // size above 17 would loop forever.
        while(items.size() < max_size){
            int index = rand.nextInt(names.length);
            items.add(names[index]);
        }
        return new ArrayList<>(items);
    }

}
