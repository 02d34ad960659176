/*
 * Runs the app under Robolectric against a local Backend server and checks what its sync leaves in
 * the local data helpers. The tests cover the first launch's sync round, the two scheduled alarms,
 * the sign-in gate on registered-only sections, and a server that is down at first launch or at an
 * alarm. Each test builds its own AppHost, launches it and reads the stored rows through the
 * helpers' getInstance(context) singletons. Registered-only data is checked only after signIn
 * followed by fireAlarms. The @After method stops the host's server, and also any Backend a test
 * restarted itself.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.activities.SplashScreenActivity;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.CustomTitleSetsDataHelper;
import com.valletec.match.matchtemplate.data.FeedItemDataHelper;
import com.valletec.match.matchtemplate.data.InfoDataHelper;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.data.MapsDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.SponsorshipTierDataHelper;
import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Backend;

/** The sync round, the sync alarms, and the rules and error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Conference id that every assertion reads from; the Backend's conference routes accept it as
     * a numeric key as well as the conference url.
     */
    private static final int EVENT = 101;
    private static final String ANNA = "anna.rossi@example.com";
    private static final String PASSWORD = "forum2026";

    /**
     * Set only by the test that brings the server back on the same port; stopBackend must stop it
     * too, or it keeps holding that port for later tests.
     */
    private Backend restarted;

    @After
    public void stopBackend() {
        // Runs after every test, including those that already called AppHost.stop() mid-test to
        // take the server down.
        AppHost.stop();
        if (restarted != null) {
            restarted.stop();
        }
    }

    @Test
    public void syncRoundStoresTheEventAndAfterSignInItsRegisteredParts() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        Context context = host.current();

        // Checked before any sign-in: these sections reach the store while no account is signed
        // in.
        assertEquals(6, ConferenceSessionDataHelper.getInstance(context).getConferenceSessionIds(EVENT).size());
        assertEquals("Azure Coast Hotels", VirtualCompanyDataHelper.getInstance(context).getCompany(201).getName());
        assertEquals(2, SponsorshipTierDataHelper.getInstance(context).getSponsorshipTiers(EVENT).get(0).sponsors.size());
        assertEquals("Exhibition Hall", MapsDataHelper.getInstance(context).getMaps(EVENT).get(0).title);
        assertEquals(3, InfoDataHelper.getInstance(context).getInfoItems(EVENT).size());
        assertEquals(3, count(FeedItemDataHelper.getInstance(context).getFeedItems(EVENT)));
        assertEquals("Programme", CustomTitleSetsDataHelper.getInstance(context).getCustomTitleSet(EVENT, "en").getAgenda());
        // unsigned: the private People section is not fetched; the public agenda's lists sync without errors
        assertNull(VirtualUserDataHelper.getInstance(context).getUser(1002, EVENT));
        // The assertion streams the log entries Robolectric captured for the SyncTask tag and
        // fails on any WARN entry.
        assertFalse(ShadowLog.getLogsForTag("SyncTask").stream().anyMatch(item -> item.type == Log.WARN));

        // The registered-only data is checked only after fireAlarms, which runs the scheduled sync
        // again with the new session.
        host.signIn(ANNA, PASSWORD);
        host.fireAlarms();

        assertEquals("Head of Development at Azure Coast Hotels",
                VirtualUserDataHelper.getInstance(context).getUser(1002, EVENT).getProfile().getHeadline());
        assertTrue(LikesDataHelper.getInstance(context).getLikeIds(EVENT, LikeType.User).contains(1003));
        assertNotNull(MessageThreadDataHelper.getInstance(context).getByServerId(1401));
    }

    @Test
    public void alarmsSyncNewDataFromTheStandIn() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        Context context = host.current();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Both alarms are scheduled by the launch alone, before anyone signs in; each fireAlarms
        // call below relies on them.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        host.signIn(ANNA, PASSWORD);
        host.fireAlarms();

        // Posted on the server after the first sync, so the next alarm must pick it up and raise
        // the feed count from 3 to 4.
        host.backend().postFeedItem(EVENT, 1003, "Shuttle buses now leave every 10 minutes.");
        // Marc edits his headline in his own app
        String cookie = post("/api/v5/sessions", "email=marc.dubois%40example.com&password=forum2026", null, "POST");
        // Profile 2002 must belong to the cookie's user, or Backend.profile answers 403. The edit
        // touches the user's update time, so the next people sync, which sends only rows changed
        // since its last run, returns user 1002 again.
        post("/api/v5/profiles/2002", "profile%5Bheadline%5D=CEO+at+Azure+Coast+Hotels", cookie, "PUT");
        host.fireAlarms();

        assertEquals(4, count(FeedItemDataHelper.getInstance(context).getFeedItems(EVENT)));
        assertEquals("CEO at Azure Coast Hotels",
                VirtualUserDataHelper.getInstance(context).getUser(1002, EVENT).getProfile().getHeadline());
    }

    @Test
    public void signedInButUnregisteredGetsNoRegisteredParts() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        Context context = host.current();
        // The test expects this account to have no live registration for EVENT, so its
        // registered-only requests are refused and none of the three checks finds anything stored.
        host.signIn("lucas.martin@example.com", PASSWORD);
        host.fireAlarms();

        assertNull(VirtualUserDataHelper.getInstance(context).getUser(1002, EVENT));
        assertTrue(LikesDataHelper.getInstance(context).getLikeIds(EVENT, LikeType.User).isEmpty());
        assertNull(MessageThreadDataHelper.getInstance(context).getByServerId(1401));
    }

    @Test
    public void standInDownAtFirstLaunchKeepsTheSplashThenANewLaunchProceeds() throws Exception {
        AppHost host = new AppHost();
        // The port is read while the server still runs, so the restarted Backend can take the same
        // one.
        int port = host.backend().port();
        AppHost.stop();

        // With nothing stored yet, the splash has no data to fall back on, so it must stay open
        // rather than finish; the next launch retries from scratch.
        host.launch();
        assertTrue(host.current() instanceof SplashScreenActivity);
        assertFalse(host.current().isFinishing());
        assertEquals(0, ConferencesDataHelper.getInstance(host.current()).getCount());
        assertTrue(logged("SplashScreenActivityException", "Unable to fetch conferences"));

        // Kept in the field so stopBackend shuts it down even if an assertion below fails.
        restarted = Backend.start(port);
        host.launch();
        assertTrue(host.current() instanceof MainActivity);
        assertEquals(6, ConferenceSessionDataHelper.getInstance(host.current()).getConferenceSessionIds(EVENT).size());
    }

    @Test
    public void standInDownAtAnAlarmKeepsTheStoredData() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // Stopped after the first sync has stored data; the alarm's failed requests must leave the
        // six sessions, three feed items and the one conference in place.
        AppHost.stop();
        host.fireAlarms();

        assertTrue(host.current() instanceof MainActivity);
        assertEquals(6, ConferenceSessionDataHelper.getInstance(host.current()).getConferenceSessionIds(EVENT).size());
        assertEquals(3, count(FeedItemDataHelper.getInstance(host.current()).getFeedItems(EVENT)));
        assertEquals(1, ConferencesDataHelper.getInstance(host.current()).getCount());
    }

    /**
     * Closes the cursor after reading its count; a null cursor counts as 0 rows, so a query that
     * returns null fails the count assertions instead of throwing.
     */
    private static int count(Cursor cursor) {
        int n = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return n;
    }

    /**
     * True if any entry logged under tag contains text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A request to the stand-in as another attendee's app makes it; returns the session cookie it sets. */
    private static String post(String path, String form, String cookie, String method) throws Exception {
        // Uses the same base_url string resource as the app, so the request reaches the Backend
        // the app syncs against.
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        // Set for PUT as well as POST, since the form always travels in the body; Backend.serve
        // parses a body as a form unless it starts with a brace.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, before the cookie is read.
        assertEquals(200, connection.getResponseCode());
        String setCookie = connection.getHeaderField("Set-Cookie");
        connection.disconnect();
        // Keeps only the name=value part before the first ';', dropping attributes such as path
        // and HttpOnly, so the result can be sent back as a Cookie header. Gives null when the
        // reply sets no cookie, as with the PUT.
        return setCookie == null ? null : setCookie.split(";")[0];
    }
}
