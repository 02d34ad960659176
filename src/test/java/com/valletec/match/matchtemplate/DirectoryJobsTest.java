/*
 * Drives the people and companies screens end to end through AppHost: each test launches the app,
 * opens a drawer item, and taps rows, the search view and the Filters dialog. It calls settle
 * after every step and then reads host.screen(). The server at base_url is also checked directly:
 * asAnna signs in over HTTP and liveLike lists Anna's likes for event 101. LikesDataHelper gives
 * the local side of the same likes. The helpers look up views by id on the current activity or
 * fragment, build list rows through the adapter, and throw an AssertionError when a wanted label
 * or row is absent. AppHost.stop() runs after every test.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.data.LikesDataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The people and companies directories, profiles, likes, company details and venue maps. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    /**
     * The conference id every like lookup here uses, both in LikesDataHelper.getLikeIds and in the
     * likes path liveLike reads.
     */
    private static final int EVENT = 101;

    @After
    public void stopBackend() {
        AppHost.stop();
    }

    /** PEOPLE is private: the sign-in it asks for opens it; search and every filter narrow the list. */
    @Test
    public void peopleDirectorySearchesAndFilters() throws Exception {
        AppHost host = start();
        // PEOPLE is opened before sign-in. The sign-in dialog it raises is filled here, and
        // fireAlarms runs before the list is read, as in signedInAt.
        host.openDrawerItem(NavMenuItemType.PEOPLE);
        host.fillSignIn("anna.rossi@example.com", "forum2026");
        host.fireAlarms();
        String screen = host.screen();
        assertTrue(screen, screen.contains("Javier Morales") && screen.contains("Pietro Greco") && screen.contains("Sofia Bianchi"));

        // Papa matches only Elena Papadopoulou and zzz matches nothing. The empty query then
        // brings the full list back, so the filters below start from all people, not a narrowed
        // set.
        search(host, "Papa");
        screen = host.screen();
        assertTrue(screen, screen.contains("Elena Papadopoulou") && !screen.contains("Javier Morales"));
        search(host, "zzz");
        assertTrue(host.screen(), host.screen().contains("Nothing found."));
        search(host, "");

        // Each assertShows pair is one name the filter must keep and one it must drop. The pairs
        // only hold if each filter replaces the previous one: Javier, dropped under People you
        // liked, is back under People you may know.
        filter(host, "People you liked");
        assertShows(host, "Elena Papadopoulou", "Javier Morales");
        filter(host, "People you may know");
        assertShows(host, "Javier Morales", "Pietro Greco");
        filter(host, "Recommended");
        assertShows(host, "Leila Benali", "Elena Papadopoulou");
        filter(host, "People who liked you");
        assertShows(host, "Marc Dubois", "Elena Papadopoulou");
        filter(host, "Investors");
        assertShows(host, "Javier Morales", "Marc Dubois");
        // The Investors row must be the one the dialog marks as checked, read before All is
        // chosen.
        assertEquals("Investors", checkedFilter(host));
        filter(host, "All");
        screen = host.screen();
        // Under All no Showing label remains, and people dropped by earlier filters are listed
        // again.
        assertFalse(screen, screen.contains("Showing:"));
        assertTrue(screen, screen.contains("Marc Dubois") && screen.contains("Elena Papadopoulou"));
    }

    /** A person's profile, Contact to the conversation, and Edit profile on one's own. */
    @Test
    public void personProfileShowsDetailsAndLeadsOn() throws Exception {
        AppHost host = signedInAt(NavMenuItemType.PEOPLE);
        // Counted before the profile opens, so the count after leaving it can be compared.
        int likeReceivers = receivers("LikesDataHelperNotification");
        row(host, R.id.user_name, "Elena Papadopoulou").findViewById(R.id.container).performClick();
        host.settle();
        String screen = host.screen();
        for (String part : new String[] {"CEO at Azure Coast Hotels", "Athens, Greece", "Leads a group of twelve seaside hotels.",
                "Branded residences, hotel operations", "Chief Executive Officer", "Athens University of Economics and Business",
                "Azure Coast Hotels", "Speaker", "Hotel Operator", "Hellenic Hotel Association", "Contact"}) {
            assertTrue(part + "\n" + screen, screen.contains(part));
        }
        // Elena's profile shows a like count of 1 before this test changes anything.
        assertEquals("1", ((TextView) host.current().findViewById(R.id.user_likes_value)).getText().toString());

        host.current().findViewById(R.id.contact_button).performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("You and Elena Papadopoulou"));

        // The first pop leaves the conversation and the second leaves the profile, so the receiver
        // count must be back at its earlier value.
        back(host);
        back(host);
        assertEquals("the profile's receivers leave with it", likeReceivers, receivers("LikesDataHelperNotification"));
        // On Anna's own row, the contact button reads Edit Profile and opens the edit dialog
        // instead of a conversation.
        row(host, R.id.user_name, "Anna Rossi").findViewById(R.id.container).performClick();
        host.settle();
        TextView button = (TextView) host.current().findViewById(R.id.contact_button);
        assertEquals("Edit Profile", button.getText().toString());
        button.performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("[dialog EditUserProfileDialogFragment]"));

        // the system ends the app in the background, and the user comes back to it
        host.restore();
        assertTrue(host.screen(), host.screen().contains("[dialog EditUserProfileDialogFragment]"));
    }

    /** Likes and unlikes of people and companies reach the stand-in, the local likes, the counts and the filters. */
    @Test
    public void likesFollowToStandInCountsAndFilters() throws Exception {
        AppHost host = signedInAt(NavMenuItemType.PEOPLE);
        LikesDataHelper likes = LikesDataHelper.getInstance(RuntimeEnvironment.getApplication());

        // Liking Javier (1004) must appear on the server, in the local likes for event 101, and as
        // a count of 1 on his row.
        row(host, R.id.user_name, "Javier Morales").findViewById(R.id.like_button_layout).performClick();
        host.settle();
        assertNotNull(liveLike(1004, "User"));
        assertTrue(likes.getLikeIds(EVENT, LikeType.User).contains(1004));
        assertEquals("1", ((TextView) row(host, R.id.user_name, "Javier Morales").findViewById(R.id.user_likes_value)).getText().toString());
        // one's own row: nothing is sent
        row(host, R.id.user_name, "Anna Rossi").findViewById(R.id.like_button_layout).performClick();
        host.settle();
        assertNull(liveLike(1001, "User"));
        // Javier is now kept by People you liked, next to Elena, whom Anna liked before; Marc,
        // never liked, stays out.
        filter(host, "People you liked");
        assertShows(host, "Javier Morales", "Marc Dubois");
        assertShows(host, "Elena Papadopoulou", "Marc Dubois");

        row(host, R.id.user_name, "Elena Papadopoulou").findViewById(R.id.container).performClick();
        host.settle();
        // On Elena's profile (1003) the heart unlikes: no live like remains on the server, the
        // local id goes, and the count drops to 0.
        host.current().findViewById(R.id.like_button_layout).performClick();
        host.settle();
        assertNull(liveLike(1003, "User"));
        assertFalse(likes.getLikeIds(EVENT, LikeType.User).contains(1003));
        assertEquals("0", ((TextView) host.current().findViewById(R.id.user_likes_value)).getText().toString());

        host.openDrawerItem(NavMenuItemType.COMPANIES);
        // the list keeps following likes after the user has left the app and come back
        host.leaveAndReturn();
        // Helios is company 204; after the leave-and-return, its like still reaches the server and
        // its row count becomes 1.
        row(host, R.id.company_name, "Helios Hospitality Consulting").findViewById(R.id.like_button_layout).performClick();
        host.settle();
        assertNotNull(liveLike(204, "Company"));
        assertEquals("1", ((TextView) row(host, R.id.company_name, "Helios Hospitality Consulting").findViewById(R.id.company_likes_value)).getText().toString());
        // The company filter keeps Helios and Azure Coast Hotels, which was liked before, and
        // drops Olive Grove and Marina Bay.
        filter(host, "Exhibitors you liked");
        assertShows(host, "Helios Hospitality Consulting", "Olive Grove Capital");
        assertShows(host, "Azure Coast Hotels", "Marina Bay Developments");
    }

    /** The companies list, unsigned: search and badge filter; the private filter asks for sign-in first. */
    @Test
    public void companiesDirectorySearchesAndFilters() throws Exception {
        AppHost host = start();
        host.openDrawerItem(NavMenuItemType.COMPANIES);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Azure Coast Hotels") && screen.contains("Helios Hospitality Consulting"));

        // Marina shows only Marina Bay Developments. The empty query restores the list before the
        // Partners badge filter is chosen.
        search(host, "Marina");
        assertShows(host, "Marina Bay Developments", "Azure Coast Hotels");
        search(host, "");
        filter(host, "Partners");
        assertShows(host, "Olive Grove Capital", "Azure Coast Hotels");
        assertShows(host, "Helios Hospitality Consulting", "Marina Bay Developments");

        // Unsigned, the private filter is not applied and the sign-in dialog appears instead.
        // After sign-in and fireAlarms the filter is in force with its Showing label, so the
        // choice survives the sign-in.
        filter(host, "Exhibitors you liked");
        assertTrue(host.screen(), host.screen().contains("[dialog SigninDialogFragment]"));
        host.fillSignIn("anna.rossi@example.com", "forum2026");
        host.fireAlarms();
        assertShows(host, "Azure Coast Hotels", "Olive Grove Capital");
        assertTrue(host.screen(), host.screen().contains("Showing: Exhibitors you liked"));
    }

    /** Company details with contacts for a registered user, its like, and the location row to the map on its shape. */
    @Test
    public void companyDetailsShowContactsAndOpenItsMapShape() throws Exception {
        AppHost host = signedInAt(NavMenuItemType.COMPANIES);
        row(host, R.id.company_name, "Azure Coast Hotels").findViewById(R.id.container).performClick();
        host.settle();
        String screen = host.screen();
        for (String part : new String[] {"Owner-operator of twelve seaside hotels", "hotels, resorts, operator", "A1", "Exhibitor",
                "Portfolio brochure", "Contacts", "Marc Dubois", "Elena Papadopoulou"}) {
            assertTrue(part + "\n" + screen, screen.contains(part));
        }
        // Anna liked it before: the heart here unlikes it
        host.current().findViewById(R.id.like_button_layout).performClick();
        host.settle();
        // Azure Coast Hotels is company 201: the unlike leaves no live like on the server and the
        // count at 0.
        assertNull(liveLike(201, "Company"));
        assertEquals("0", ((TextView) host.current().findViewById(R.id.company_likes_value)).getText().toString());

        // The location row opens the Exhibition Hall map with Azure Coast Hotels' banner already
        // shown.
        host.current().findViewById(R.id.location_item).performClick();
        host.settle();
        screen = host.screen();
        assertTrue(screen, screen.contains("Exhibition Hall"));
        assertEquals("Azure Coast Hotels", bannerTitle(host));
    }

    /** The venue map from the drawer; a tapped shape shows its company's banner, which opens the company. */
    @Test
    public void venueMapBannerOpensTheCompanyAtTheTappedShape() throws Exception {
        AppHost host = start();
        host.openDrawerItem(NavMenuItemType.MAPS);
        assertTrue(host.screen(), host.screen().contains("Exhibition Hall"));
        // the system ends the app in the background on the map; the user comes back and opens it again
        host.restore();
        host.openDrawerItem(NavMenuItemType.MAPS);

        // the plan is 400x300; shape C3 spans 40..160 x 180..260
        tapMap(host, 100, 220);
        // The point (100, 220) falls inside C3, so the banner names the company at C3. Tapping the
        // banner opens that company's details, which list C3 as its location.
        assertEquals("Marina Bay Developments", bannerTitle(host));
        host.current().findViewById(R.id.banner_view).performClick();
        host.settle();
        String screen = host.screen();
        assertTrue(screen, screen.contains("Developer of marina-front resorts and branded residences.") && screen.contains("C3"));
    }

    /** The gates before a like and before PEOPLE: unsigned asks for sign-in, signed-in but unregistered is told so. */
    @Test
    public void unsignedAndUnregisteredUsersAreStoppedBeforeLikesAndPeople() throws Exception {
        AppHost host = start();
        host.openDrawerItem(NavMenuItemType.COMPANIES);
        // Unsigned, the like asks for sign-in. Lucas signs in but is not registered, and the like
        // tapped before sign-in is not sent afterwards.
        row(host, R.id.company_name, "Helios Hospitality Consulting").findViewById(R.id.like_button_layout).performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("[dialog SigninDialogFragment]"));
        host.fillSignIn("lucas.martin@example.com", "forum2026");
        assertNull(liveLike(204, "Company"));

        // Signed in but unregistered, the second tap gets the registered-only alert and stores no
        // company like for event 101.
        row(host, R.id.company_name, "Helios Hospitality Consulting").findViewById(R.id.like_button_layout).performClick();
        host.settle();
        assertEquals("This section is open to registered attendees only.", alertMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(LikesDataHelper.getInstance(RuntimeEnvironment.getApplication()).getLikeIds(EVENT, LikeType.Company).isEmpty());

        // PEOPLE is stopped by the same alert, and no person from the list appears.
        host.openDrawerItem(NavMenuItemType.PEOPLE);
        assertEquals("This section is open to registered attendees only.", alertMessage());
        assertFalse(host.screen(), host.screen().contains("Javier Morales"));
    }

    /** While People is private, an unsigned user sees a company without its contacts. */
    @Test
    public void companyContactsAreHiddenFromUnsignedUsers() throws Exception {
        AppHost host = start();
        host.openDrawerItem(NavMenuItemType.COMPANIES);
        row(host, R.id.company_name, "Azure Coast Hotels").findViewById(R.id.container).performClick();
        host.settle();
        String screen = host.screen();
        // The company's description shows, but neither the Contacts heading nor a contact name
        // does.
        assertTrue(screen, screen.contains("Owner-operator of twelve seaside hotels"));
        assertFalse(screen, screen.contains("Contacts") || screen.contains("Marc Dubois"));
    }

    /** A like the stand-in never gets is not stored and changes no count. */
    @Test
    public void likeIsNotStoredWhenTheStandInCannotBeReached() throws Exception {
        AppHost host = signedInAt(NavMenuItemType.COMPANIES);
        // The server is stopped after sign-in, so the like of Olive Grove Capital (202) cannot be
        // sent. The local likes lack 202 and the count stays 0.
        AppHost.stop();
        row(host, R.id.company_name, "Olive Grove Capital").findViewById(R.id.like_button_layout).performClick();
        host.settle();
        assertFalse(LikesDataHelper.getInstance(RuntimeEnvironment.getApplication()).getLikeIds(EVENT, LikeType.Company).contains(202));
        assertEquals("0", ((TextView) row(host, R.id.company_name, "Olive Grove Capital").findViewById(R.id.company_likes_value)).getText().toString());
    }

    // ---- steps ----

    /** The app from its launcher to the event's main screen. */
    private static AppHost start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // Fails with the screen dump when launch ends on any activity other than MainActivity.
        assertTrue(host.screen(), host.current() instanceof MainActivity);
        return host;
    }

    /** Anna signed in, the next sync round run (it brings the people), and the drawer item opened. */
    private static AppHost signedInAt(NavMenuItemType type) throws Exception {
        AppHost host = start();
        host.signIn("anna.rossi@example.com", "forum2026");
        host.fireAlarms();
        host.openDrawerItem(type);
        return host;
    }



    /**
     * Sets the query of the search view in the action bar's custom view. Passing false changes the
     * text without submitting it, so the list follows the text alone.
     */
    private static void search(AppHost host, String text) {
        ((SearchView) ((MainActivity) host.current()).getSupportActionBar().getCustomView().findViewById(R.id.search_view)).setQuery(text, false);
        host.settle();
    }

    private static ListView openFilters(AppHost host) {
        ((MainActivity) host.current()).getSupportActionBar().getCustomView().findViewById(R.id.filters_btn).performClick();
        host.settle();
        View dialog = ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("FiltersDialogFragment").getView();
        return (ListView) dialog.findViewById(R.id.list_view);
    }

    /** The Filters button, then the row of that label in the dialog. */
    private static void filter(AppHost host, String label) {
        ListView list = openFilters(host);
        // Each position's row is built by the adapter with no recycled view and matched by its
        // exact label. performItemClick passes the position as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.filter_text)).getText().toString().equals(label)) {
                list.performItemClick(row, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no filter " + label);
    }

    /** The label of the filter the Filters dialog marks as chosen; the dialog is then cancelled. */
    private static String checkedFilter(AppHost host) {
        ListView list = openFilters(host);
        String checked = null;
        // Every row is checked and the last one with a visible checkmark wins; the result is null
        // when none is marked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.checkmark).getVisibility() == View.VISIBLE) {
                checked = ((TextView) row.findViewById(R.id.filter_text)).getText().toString();
            }
        }
        ((View) list.getParent()).getRootView().findViewById(R.id.cancel_button).performClick();
        host.settle();
        return checked;
    }

    /** The row of the current list whose name view reads name. */
    static View row(AppHost host, int nameId, String name) {
        ListView list = (ListView) host.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + "\n" + host.screen());
    }

    private static void assertShows(AppHost host, String shown, String hidden) {
        // Only the text before the first [drawer] marker counts, so a name shown in the drawer can
        // neither satisfy nor fail the check.
        String screen = host.screen().split("\\[drawer\\]")[0];
        assertTrue(shown + "\n" + screen, screen.contains(shown));
        assertFalse(hidden + "\n" + screen, screen.contains(hidden));
    }

    private static int receivers(String action) {
        // Counts the receivers registered on the application whose filters match an intent with
        // that action, as Robolectric records them.
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new android.content.Intent(action)).size();
    }

    private static void back(AppHost host) {
        ((FragmentActivity) host.current()).getSupportFragmentManager().popBackStackImmediate();
        host.settle();
    }

    /** Taps the map at a point of its image, as a finger would. */
    private static void tapMap(AppHost host, float x, float y) {
        ImageView image = (ImageView) host.current().findViewById(R.id.touch_image_view);
        // The point is given in the map image's own pixels, and the image matrix turns it into
        // view coordinates; for example, a matrix scaling by 2 maps (100, 220) to (200, 440).
        float[] point = {x, y};
        image.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same spot 50 ms apart make a tap, not a drag.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        host.settle();
    }

    private static String bannerTitle(AppHost host) {
        View banner = host.current().findViewById(R.id.banner_view);
        // The banner must be visible. Its title is the first non-empty text in a depth-first walk
        // of its views.
        assertEquals(View.VISIBLE, banner.getVisibility());
        StringBuilder texts = new StringBuilder();
        collect(banner, texts);
        return texts.toString().split("\n")[0];
    }

    private static void collect(View view, StringBuilder out) {
        // Empty TextViews are skipped, so a blank label cannot push the title off the first line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless a dialog is showing. The message is read from the alert's standard
        // android.R.id.message view.
        assertTrue(dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Anna's live like of that person or company on the stand-in, read as her other device would. */
    private static JsonObject liveLike(int likableId, String type) throws Exception {
        // Walks the likes array for event 101 and returns the first one with that id and type
        // whose deleted_at is JSON null, so a removed like does not count as live.
        for (JsonElement e : JsonParser.parseString(asAnna("/api/v5/conferences/" + EVENT + "/likes")).getAsJsonObject().getAsJsonArray("likes")) {
            JsonObject like = e.getAsJsonObject();
            if (like.get("likable_id").getAsInt() == likableId && type.equals(like.get("likable_type").getAsString())
                    && like.get("deleted_at").isJsonNull()) {
                return like;
            }
        }
        return null;
    }

    private static String asAnna(String path) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        // Signs in with a form POST to the sessions path and keeps only the name=value part of
        // Set-Cookie, before the first ';'.
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/api/v5/sessions").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.getOutputStream().write("email=anna.rossi%40example.com&password=forum2026".getBytes(StandardCharsets.UTF_8));
        // Reading the header sends the request and waits for the response; the response stream is
        // closed afterwards.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        login.getInputStream().close();
        // The second request carries that cookie, so the server answers it for Anna's session.
        HttpURLConnection request = (HttpURLConnection) new URL(base + path).openConnection();
        request.setRequestProperty("Cookie", cookie);
        try (InputStream in = request.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
