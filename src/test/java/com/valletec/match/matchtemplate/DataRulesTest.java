/*
 * Checks three rules of the local data under Robolectric, each test starting after
 * AppHost.forgetSingletons(). A conference inserted twice with the same id leaves one row with the
 * later name and one set of menu items. Favourites stored with no user and then assigned to user
 * 1001 merge with that user's own favourite. getNumberOfDays counts days across a month end.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.models.Conference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The stored rows the jobs rest on, through the first commit's data helpers on DatabaseHelper's schema, and an event's day count. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        AppHost.forgetSingletons();
    }

    @Test
    public void aResyncedConferenceReplacesItsRowAndMenuItems() {
        Conference conference = new Gson().fromJson("{\"id\": 7, \"name\": \"Forum\", \"url\": \"forum\", \"meeting_duration\": 30,"
                + " \"menu_items\": {\"agenda\": {\"has_content\": true, \"public\": true}, \"people\": {\"has_content\": true, \"public\": false}}}",
                Conference.class);
        ConferencesDataHelper conferences = ConferencesDataHelper.getInstance(context);

        // The same object goes in twice with only its name changed, so the count of 1 and the 2
        // menu items (agenda and people) show the second insert replaced the row and its items
        // instead of giving 2 rows and 4 items.
        conferences.insert(Collections.singletonList(conference));
        conference.name = "Forum 2026";
        conferences.insert(Collections.singletonList(conference));

        assertEquals(1, conferences.getCount());
        assertEquals("Forum 2026", conferences.getConference(7).name);
        assertEquals(2, conferences.getMenuItems(7).size());
    }

    @Test
    public void favouritesOfNoUserPassToTheSignedInUser() {
        FavoritesDataHelper favorites = FavoritesDataHelper.getInstance(context);
        favorites.insert(null, Arrays.asList(7, 8), SQLiteDatabase.CONFLICT_IGNORE);
        favorites.insert(1001, 7, SQLiteDatabase.CONFLICT_IGNORE);

        // Before the call there are three rows: 7 and 8 with no user, and 7 for 1001. Afterwards
        // 1001 holds both and the count is 2, so the duplicate 7 does not remain as a second row.
        favorites.assign(Arrays.asList(7, 8), 1001);

        assertEquals(Arrays.asList(8, 7), favorites.getConferenceIds(1001));
        assertEquals(2, favorites.getCount());
    }

    @Test
    public void anEventAcrossAMonthEndCountsItsDays() {
        // The expected 3 is the date steps 30→31→1→2, not the four calendar dates the event
        // touches; the times of day add nothing.
        assertEquals(3, Utils.getNumberOfDays(java.sql.Timestamp.valueOf("2026-10-30 09:00:00"), java.sql.Timestamp.valueOf("2026-11-02 17:00:00")));
    }
}
