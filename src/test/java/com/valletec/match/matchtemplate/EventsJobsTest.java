/*
 * Runs the events list, conference search and the demo through AppHost. It checks the screen along
 * with MatchApplication's current event and signed-in user, FavoritesDataHelper's kept and deleted
 * conference ids, and DemoHelper's demo flag. Tests configured with FreemiumApplication get
 * app_type as freemium. Two others set backend.seed to a seed file that adds a second event of the
 * same app, and @After clears it again. Helpers find the events RecyclerView, drawer rows and
 * cards by walking views for an exact text. They perform clicks, text entry and swipes, then call
 * settle.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/** My events, removing an event, conference search, entering and leaving the demo. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

    /** The app as a freemium build: app_type reads "freemium", every other resource as configured. */
    public static class FreemiumApplication extends MatchApplication {
        /**
         * Built on first use and kept, so every call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // The wrapper shares the base's assets, display metrics and configuration. Only
                // getString(int) is overridden, and only for app_type.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.app_type ? "freemium" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @After
    public void stopBackend() {
        // Clearing the seed property means a second event added by one test is not still set for
        // the next test.
        AppHost.stop();
        System.clearProperty("backend.seed");
    }

    // ---- jobs ----

    @Test
    @Config(application = FreemiumApplication.class)
    public void myEventsListsTheSignedInUsersEventsAndOpensOne() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.signIn("anna.rossi@example.com", "forum2026");
        // Anna's single event is listed. Tapping it makes 101 the current event and shows its
        // Opening Keynote.
        drawer(host, "Events");

        assertEquals(1, count(events(host)));
        assertTrue(host.screen(), host.screen().contains("Mediterranean Resort & Hotel Real Estate Forum 2026"));
        events(host).getChildAt(0).performClick();
        host.settle();

        assertEquals(Integer.valueOf(101), MatchApplication.getInstance().getCurrentEventId());
        assertTrue(host.screen(), host.screen().contains("Opening Keynote"));
    }

    @Test
    public void brandedAppWithTwoEventsStartsAtMyEventsAndReturnsThereOnBack() throws Exception {
        // With two events of this app, launch lands on the events list with both cards and the
        // Events title. Tapping the 2027 card makes 102 current, and Back returns to the list of
        // 2.
        System.setProperty("backend.seed", secondBrandedEvent());
        AppHost host = new AppHost();
        host.launch();

        String screen = host.screen();
        assertEquals(2, count(events(host)));
        assertTrue(screen, screen.contains("Mediterranean Resort & Hotel Real Estate Forum 2027"));
        assertTrue(screen, screen.contains("Events"));
        card(host, "Mediterranean Resort & Hotel Real Estate Forum 2027").performClick();
        host.settle();
        assertEquals(Integer.valueOf(102), MatchApplication.getInstance().getCurrentEventId());

        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.settle();
        assertEquals(2, count(events(host)));
    }

    @Test
    @Config(application = FreemiumApplication.class)
    public void swipingAnEventLeftRemovesItForGood() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.signIn("anna.rossi@example.com", "forum2026");
        drawer(host, "Events");

        // A left swipe on the only card removes it and records 101 as deleted for user 1001.
        swipeLeft(host, events(host).getChildAt(0));
        assertEquals(0, count(events(host)));
        FavoritesDataHelper favorites = FavoritesDataHelper.getInstance(host.current());
        assertEquals(Arrays.asList(101), favorites.getDeletedConferenceIds(1001));

        // the next sync of her registered events keeps it out
        drawer(host, "Sign Out");
        // After signing out and in again, the deleted id keeps 101 off the list and out of her
        // favourite ids.
        host.signIn("anna.rossi@example.com", "forum2026");
        drawer(host, "Events");
        assertEquals(0, count(events(host)));
        assertTrue(favorites.getConferenceIds(1001).isEmpty());
    }

    @Test
    @Config(application = FreemiumApplication.class)
    public void searchFindsAConferenceAndAddsIt() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.current().findViewById(R.id.search_button).performClick();
        host.settle();
        // Signed out, this query finds one conference. Tapping it stores the conference, keeps 101
        // as a favourite with no user, and opens the event.
        search(host, "hotel real estate");

        assertEquals(1, count(events(host)));
        events(host).getChildAt(0).performClick();
        host.settle();

        assertEquals(Integer.valueOf(101), MatchApplication.getInstance().getCurrentEventId());
        assertTrue(ConferencesDataHelper.getInstance(host.current()).getConference(101) != null);
        assertEquals(Arrays.asList(101), FavoritesDataHelper.getInstance(host.current()).getConferenceIds(null));
        assertTrue(host.screen(), host.screen().contains("Opening Keynote"));

        // signed out, a pull on the events list has nothing to fetch and ends at once
        drawer(host, "Events");
        FeedJobsTest.pullToRefresh(host);
    }

    @Test
    @Config(application = FreemiumApplication.class)
    public void demoSignsInAsTheDemoUserInTheDemoEvent() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        enterDemo(host);

        String screen = host.screen();
        // Entering the demo sets the demo flag, event 1000 and user 1012, and the drawer then
        // offers Exit Demo.
        assertTrue(DemoHelper.getInstance(host.current()).isDemoModeActive());
        assertEquals(Integer.valueOf(1000), MatchApplication.getInstance().getCurrentEventId());
        assertEquals(Integer.valueOf(1012), MatchApplication.getInstance().getSignedInUserId());
        assertTrue(screen, screen.contains("Demo Keynote: Hospitality on the Coast"));
        assertTrue(screen, screen.contains("Exit Demo"));
    }

    @Test
    @Config(application = FreemiumApplication.class)
    public void exitingTheDemoBringsBackTheUserAndTheirEvents() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.signIn("anna.rossi@example.com", "forum2026");
        drawer(host, "Try the Demo");
        enterDemo(host);
        // Leaving the demo brings back Anna (1001) with her favourite 101 and her event, and Exit
        // Demo is gone.
        drawer(host, "Exit Demo");

        assertFalse(DemoHelper.getInstance(host.current()).isDemoModeActive());
        assertEquals(Integer.valueOf(1001), MatchApplication.getInstance().getSignedInUserId());
        assertEquals(Arrays.asList(101), FavoritesDataHelper.getInstance(host.current()).getConferenceIds(1001));
        String screen = host.screen();
        assertTrue(screen, screen.contains("Anna Rossi"));
        assertFalse(screen, screen.contains("Exit Demo"));
        assertTrue(screen, screen.contains("Mediterranean Resort & Hotel Real Estate Forum 2026"));
    }

    // ---- rules and error paths ----

    @Test
    public void aBrandedAppsEventsCanBeNeitherRemovedNorSearched() throws Exception {
        System.setProperty("backend.seed", secondBrandedEvent());
        AppHost host = new AppHost();
        host.launch();
        // The add button is hidden and the swipe deletes nothing: both favourites stay under no
        // user, and no deleted ids appear.
        assertEquals(View.GONE, host.current().findViewById(R.id.add_btn).getVisibility());
        swipeLeft(host, events(host).getChildAt(0));
        FavoritesDataHelper favorites = FavoritesDataHelper.getInstance(host.current());
        assertEquals(2, favorites.getConferenceIds(null).size());
        assertTrue(favorites.getDeletedConferenceIds(null).isEmpty());
    }

    @Test
    @Config(application = FreemiumApplication.class)
    public void searchLeavesOutTheDemoEventAndKeepsItsResultsWhenTheServerIsAway() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.current().findViewById(R.id.search_button).performClick();
        host.settle();

        // summit finds nothing and forum finds one conference. With the server stopped, forum 2026
        // still lists that one.
        search(host, "summit");
        assertEquals(0, count(events(host)));
        search(host, "forum");
        assertEquals(1, count(events(host)));
        AppHost.stop();
        search(host, "forum 2026");
        assertEquals(1, count(events(host)));
    }

    @Test
    @Config(application = FreemiumApplication.class)
    public void aFailedDemoEntryLeavesTheUserOutOfTheDemo() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // The intro is opened while the server runs and the server is stopped before Start.
        // enterDemo then finds the intro open and only presses Start, and the entry fails with the
        // error toast, leaving no demo and no sign-in.
        host.current().findViewById(R.id.demo_button).performClick();
        host.settle();
        AppHost.stop();
        enterDemo(host);

        assertEquals(host.current().getString(R.string.demo_event_entry_error), ShadowToast.getTextOfLatestToast());
        assertFalse(DemoHelper.getInstance(host.current()).isDemoModeActive());
        assertFalse(MatchApplication.getInstance().isSignedIn());
        ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("DemoIntroDialogFragment")
                .getView().findViewById(R.id.close_button).performClick();
        // Closing the intro leaves the screen with Try the Demo and current event 0.
        host.settle();
        assertTrue(host.screen(), host.screen().contains("Try the Demo"));
        assertEquals(Integer.valueOf(0), MatchApplication.getInstance().getCurrentEventId());
    }

    @Test
    @Config(application = FreemiumApplication.class)
    public void signingOutInTheDemoLeavesItAndSignsOut() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.signIn("anna.rossi@example.com", "forum2026");
        drawer(host, "Try the Demo");
        enterDemo(host);
        // Sign Out inside the demo ends both the demo and Anna's session, and the screen then
        // offers Sign In.
        drawer(host, "Sign Out");

        assertFalse(DemoHelper.getInstance(host.current()).isDemoModeActive());
        assertFalse(MatchApplication.getInstance().isSignedIn());
        assertTrue(host.screen(), host.screen().contains("Sign In"));
    }

    @Test
    @Config(application = FreemiumApplication.class)
    public void leavingTheDemoWithNoEarlierUserEndsSignedOutOnTheLandingScreen() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        enterDemo(host);
        // With no user signed in before the demo, Exit Demo ends signed out, with event 0 and a
        // screen offering Search.
        drawer(host, "Exit Demo");

        assertFalse(DemoHelper.getInstance(host.current()).isDemoModeActive());
        assertFalse(MatchApplication.getInstance().isSignedIn());
        assertEquals(Integer.valueOf(0), MatchApplication.getInstance().getCurrentEventId());
        assertTrue(host.screen(), host.screen().contains("Search"));
    }

    // ---- steps ----

    /** The seed with a second event of this app (an id, name and slug of its own). */
    private static String secondBrandedEvent() throws Exception {
        // The path is relative to the working directory of the test run.
        Path seed = Paths.get("stubs/backend/seed.json");
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        // deepCopy leaves the first event untouched while the copy gets id 102, its own name and
        // url, and no splashes.
        JsonObject second = root.getAsJsonArray("conferences").get(0).getAsJsonObject().deepCopy();
        second.addProperty("id", 102);
        second.addProperty("name", "Mediterranean Resort & Hotel Real Estate Forum 2027");
        second.addProperty("url", "med-resort-forum-2027");
        second.add("conference_splashes", new JsonArray());
        root.getAsJsonArray("conferences").add(second);
        Path file = Files.createTempFile("seed", ".json");
        // The file is deleted when the JVM exits; its path is the value backend.seed is set to.
        file.toFile().deleteOnExit();
        Files.write(file, root.toString().getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    static void enterDemo(AppHost host) {
        FragmentActivity activity = (FragmentActivity) host.current();
        // The intro is opened only when it is not already shown, so a test that opened it first
        // goes straight to Start.
        if (activity.getSupportFragmentManager().findFragmentByTag("DemoIntroDialogFragment") == null) {
            activity.findViewById(R.id.demo_button).performClick();
            host.settle();
        }
        activity.getSupportFragmentManager().findFragmentByTag("DemoIntroDialogFragment").getView()
                .findViewById(R.id.start_button).performClick();
        host.settle();
    }

    private static void search(AppHost host, String text) {
        ((TextView) host.current().findViewById(R.id.search_text)).setText(text);
        host.settle();
    }

    private static RecyclerView events(AppHost host) {
        return host.current().findViewById(R.id.recycler_view);
    }

    private static View card(AppHost host, String title) {
        // Only the cards currently laid out as children are searched, not every item of the
        // adapter.
        for (int i = 0; i < events(host).getChildCount(); i++) {
            if (shows(events(host).getChildAt(i), title)) {
                return events(host).getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title);
    }

    private static int count(RecyclerView list) {
        // A list without an adapter counts as zero events.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** A finger drawn quickly leftwards across the card. */
    static void swipeLeft(AppHost host, View card) {
        RecyclerView list = (RecyclerView) card.getParent();
        long t = SystemClock.uptimeMillis();
        // The swipe runs along the card's vertical middle from 90% of its width. Ten moves of 8%
        // each over 100 ms end at 10%, and the UP at 110 ms lands there; for example, a 1000-pixel
        // card goes 900, 820 … 100.
        float y = card.getTop() + card.getHeight() / 2f;
        float x = card.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * card.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - card.getWidth() * 0.8f, y, 0));
        host.settle();
    }

    /** Taps the drawer row showing this label, as NavigationDrawerFragment's list hands it on. */
    static void drawer(AppHost host, String label) {
        // The drawer fragment's root view is itself the ListView.
        ListView list = (ListView) ((FragmentActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, label)) {
                // Unlike the Filters rows, the click passes the adapter's own item id rather than
                // the position.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    private static boolean shows(View view, String text) {
        // Depth-first search that matches any TextView in the tree whose whole text equals the
        // label.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
