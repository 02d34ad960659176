/*
 * Drives the app under Robolectric through AppHost, which launches activities, signs in, opens
 * drawer items and lets pending work settle, backed by a local HTTP server. Each test builds its
 * own host, optionally from an edited copy of stubs/backend/seed.json through hostWith, and calls
 * launch before acting. Checks read the tag of the fragment in the content area, the drawer's item
 * types, the latest alert or toast, the data helpers, and the server's own replies through get.
 * AppHost.stop runs after every test, however it ended.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.NavigationDrawerListAdapter;
import com.valletec.match.matchtemplate.common.DeepLinkParams;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.data.UserProfileDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Opening the event, the drawer's access rule, sign in and out, deep link, register, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Going by the assertions, ANNA signs in as user 1001 and is registered to event 101, while
     * LUCAS signs in as 1011 and gets the registration alert; both use PASSWORD.
     */
    private static final String ANNA = "anna.rossi@example.com";
    private static final String LUCAS = "lucas.martin@example.com";
    private static final String PASSWORD = "forum2026";

    private AppHost host;

    /**
     * AppHost.stop is static, so it needs no host instance and runs even when a test failed before
     * host was assigned.
     */
    @After
    public void stopBackend() {
        AppHost.stop();
    }

    // ---- open an event ----

    @Test
    public void privateDefaultScreenAsksForSignInThenOpens() throws Exception {
        // the organiser makes the agenda, the event's first screen, private
        host = hostWith(seed -> menuItem(seed, "agenda").addProperty("public", false));
        launch();

        // Unsigned, the private first screen is replaced in the content area by the LoginFragment
        // rather than by the sign-in dialog.
        assertEquals("LoginFragment", tag());
        host.fillSignIn(ANNA, PASSWORD);
        assertEquals("ConferenceSessionViewpagerFragment", tag());

        // the next sync round brings the private agenda
        host.fireAlarms();
        assertTrue(host.screen(), host.screen().contains("Opening Keynote"));
    }

    @Test
    public void multiEventPromptsOfferSignInAndContinue() throws Exception {
        // a second event of this app makes it multi-event; the first event's agenda is private
        host = hostWith(seed -> {
            menuItem(seed, "agenda").addProperty("public", false);
            // deepCopy clones the first conference and only id, url and name change, so the second
            // event keeps the same menu items as the first.
            JsonObject second = seed.getAsJsonArray("conferences").get(0).getAsJsonObject().deepCopy();
            second.addProperty("id", 102);
            second.addProperty("url", "med-resort-forum-2027");
            second.addProperty("name", "Mediterranean Resort Forum 2027");
            seed.getAsJsonArray("conferences").add(second);
        });
        launch();
        // With two conferences, launching shows the events list instead of opening an event.
        assertEquals("EventsFragment", tag());

        // unsigned: the sign-in prompt; Continue opens the first public screen
        openEvent("Mediterranean Resort Forum 2027");
        assertEquals(str(R.string.unsigned_alert_message), alertMessage());
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("CompanyFragment", tag());

        // Sign in opens the sign-in dialog for the event
        host.openDrawerItem(NavMenuItemType.HOME);
        openEvent("Mediterranean Resort & Hotel Real Estate Forum 2026");
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.fillSignIn(LUCAS, PASSWORD);
        assertEquals(Integer.valueOf(1011), app().getSignedInUserId());

        // signed in but not registered: the registration alert; Cancel stays, signing in as another user opens the agenda
        host.openDrawerItem(NavMenuItemType.HOME);
        openEvent("Mediterranean Resort & Hotel Real Estate Forum 2026");
        assertEquals(str(R.string.registration_alert_conference_message), alertMessage());
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("EventsFragment", tag());
        openEvent("Mediterranean Resort & Hotel Real Estate Forum 2026");
        // On the registration alert, BUTTON_POSITIVE leads to sign-in, so filling it with ANNA
        // switches the signed-in user from 1011 to 1001, and the registered user then gets the
        // agenda.
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.fillSignIn(ANNA, PASSWORD);
        assertEquals(Integer.valueOf(1001), app().getSignedInUserId());
        assertEquals("ConferenceSessionViewpagerFragment", tag());
    }

    // ---- drawer items ----

    @Test
    public void drawerItemsOpenTheirScreensAndAPrivateOneAsksForSignIn() throws Exception {
        host = new AppHost();
        launch();

        // Each row pairs a NavMenuItemType name with the tag its screen should have; the name is
        // also the assertion message, so a failure says which item broke.
        String[][] rows = {
                {"COMPANIES", "CompanyFragment"}, {"SPONSORS", "SponsorFragment"}, {"MAPS", "MapFragment"},
                {"INFO", "InfoFragment"}, {"FEED", "FeedFragment"}, {"SESSIONS", "ConferenceSessionViewpagerFragment"}};
        for (String[] row : rows) {
            host.openDrawerItem(NavMenuItemType.valueOf(row[0]));
            assertEquals(row[0], row[1], tag());
        }

        // People is private: unsigned, it asks for sign-in and opens once signed in
        host.openDrawerItem(NavMenuItemType.PEOPLE);
        // signinDialog returns null when no SigninDialogFragment is attached, so this proves the
        // private item raised the dialog instead of switching screens.
        assertNotNull(signinDialog());
        host.fillSignIn(ANNA, PASSWORD);
        assertEquals("PeopleFragment", tag());

        // the other private items open for a registered user
        host.openDrawerItem(NavMenuItemType.ACTIVITIES);
        assertEquals("ConferenceActivityListViewpagerFragment", tag());
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        assertEquals("MessageListFragment", tag());
    }

    @Test
    public void privateItemForAnUnregisteredUserShowsTheRegistrationAlert() throws Exception {
        host = new AppHost();
        launch();
        host.signIn(LUCAS, PASSWORD);
        assertTrue(app().isSignedIn());

        host.openDrawerItem(NavMenuItemType.PEOPLE);
        // The registration alert is tried with all three buttons: Negative keeps the agenda pager,
        // Neutral opens the feed, and Positive leads to sign-in, after which ANNA's registration
        // opens People.
        assertEquals(str(R.string.registration_alert_private_resource_message), alertMessage());
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ConferenceSessionViewpagerFragment", tag());

        host.openDrawerItem(NavMenuItemType.PEOPLE);
        clickAlert(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("FeedFragment", tag());

        host.openDrawerItem(NavMenuItemType.PEOPLE);
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        host.fillSignIn(ANNA, PASSWORD);
        assertEquals("PeopleFragment", tag());
    }

    // ---- sign in ----

    @Test
    public void signInFromTheDrawerShowsTheProfileAndSignOut() throws Exception {
        host = new AppHost();
        launch();

        host.openDrawerItem(NavMenuItemType.SIGN_IN);
        View dialog = signinDialog();
        // The sign-in button is disabled before anything is typed.
        assertFalse(dialog.findViewById(R.id.signin_button).isEnabled());
        host.fillSignIn(ANNA, PASSWORD);

        // A null view here means the dialog fragment went away after the successful sign-in.
        assertNull(signinDialog());
        assertEquals(Integer.valueOf(1001), app().getSignedInUserId());
        assertTrue(app().getSignedInUser().isRegisteredToEvent(101));
        // Signing in also stores the user's business card, read back here by its email.
        assertEquals(ANNA, BusinessCardsDataHelper.getInstance(host.current()).getStoredBusinessCardForSignedInUser().getEmail());
        List<NavMenuItemType> drawer = drawerTypes();
        // After sign-in the drawer swaps SIGN_IN and REGISTER for USER_PROFILE and SIGN_OUT; the
        // list itself is the failure message.
        assertTrue(drawer.toString(), drawer.contains(NavMenuItemType.USER_PROFILE) && drawer.contains(NavMenuItemType.SIGN_OUT));
        assertFalse(drawer.toString(), drawer.contains(NavMenuItemType.SIGN_IN) || drawer.contains(NavMenuItemType.REGISTER));
        assertTrue(host.screen(), host.screen().contains("Anna Rossi"));
    }

    @Test
    public void wrongPasswordAndEmptyEmailKeepTheUserSignedOut() throws Exception {
        host = new AppHost();
        launch();

        host.openDrawerItem(NavMenuItemType.SIGN_IN);
        host.fillSignIn(ANNA, "wrong-password");

        // A rejected password shows the authentication toast and leaves the dialog open with its
        // button enabled for another try.
        assertEquals(str(R.string.signin_authentication_error), ShadowToast.getTextOfLatestToast());
        assertFalse(app().isSignedIn());
        View dialog = signinDialog();
        assertTrue(dialog.findViewById(R.id.signin_button).isEnabled());

        ((TextView) dialog.findViewById(R.id.signin_email)).setText("");
        assertFalse(dialog.findViewById(R.id.signin_button).isEnabled());
        assertTrue(drawerTypes().contains(NavMenuItemType.SIGN_IN));

        // closing the dialog while a wrong password is still being checked
        ((TextView) dialog.findViewById(R.id.signin_email)).setText(ANNA);
        // The click sends the still-wrong password, and close dismisses the dialog before settle
        // lets the reply arrive; the user must stay signed out.
        dialog.findViewById(R.id.signin_button).performClick();
        dialog.findViewById(R.id.close_button).performClick();
        host.settle();
        assertFalse(app().isSignedIn());
    }

    // ---- sign out ----

    @Test
    public void signOutClearsTheSessionAndResyncs() throws Exception {
        host = new AppHost();
        launch();
        host.signIn(ANNA, PASSWORD);
        final List<Intent> synced = new ArrayList<>();
        // The receiver is registered before signing out so that it catches the ConferencesSync
        // broadcast the sign-out sends.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced.add(intent);
            }
        }, new IntentFilter("com.valletec.match.tasks.ConferencesSync"));

        host.openDrawerItem(NavMenuItemType.SIGN_OUT);

        assertFalse(app().isSignedIn());
        // Sign-out also drops the session id and the stored business card, not only the signed-in
        // flag.
        assertNull(app().getSessionId());
        assertNull(BusinessCardsDataHelper.getInstance(host.current()).getStoredBusinessCardForSignedInUser());
        assertEquals(str(R.string.sign_out_message), ShadowToast.getTextOfLatestToast());
        List<NavMenuItemType> drawer = drawerTypes();
        assertTrue(drawer.toString(), drawer.contains(NavMenuItemType.SIGN_IN) && drawer.contains(NavMenuItemType.REGISTER));
        assertFalse(drawer.toString(), drawer.contains(NavMenuItemType.SIGN_OUT) || drawer.contains(NavMenuItemType.USER_PROFILE));
        assertEquals("ConferenceSessionViewpagerFragment", tag());
        assertFalse("the sign-out re-sync ran", synced.isEmpty());
    }

    // ---- deep link ----

    @Test
    public void deepLinkSignsInByTokenAndOpensTheEvent() throws Exception {
        host = new AppHost();
        launch();

        // The intent carries DeepLinkParams with event 101 and a token; starting MainActivity with
        // it signs in by that token alone, with no password typed.
        host.start(MainActivity.class, new Intent().putExtra("deep_link_params", new DeepLinkParams(101, "anna-7f3c2d91")));

        assertEquals(Integer.valueOf(1001), app().getSignedInUserId());
        assertEquals(Integer.valueOf(101), app().getCurrentEventId());
        assertEquals("ConferenceSessionViewpagerFragment", tag());
        assertTrue(drawerTypes().contains(NavMenuItemType.USER_PROFILE));
        // the event was opened again for the signed-in user: its sync round fetched the private people list
        Cursor people = VirtualUserDataHelper.getInstance(host.current()).getUsers(101, null, null, null);
        assertTrue(people.getCount() > 0);
        people.close();
    }

    @Test
    public void unknownTokenLeavesTheInitialScreen() throws Exception {
        host = new AppHost();
        launch();

        // With a token the backend does not match, the user stays signed out and the launch screen
        // stays in place.
        host.start(MainActivity.class, new Intent().putExtra("deep_link_params", new DeepLinkParams(101, "not-a-token")));

        assertFalse(app().isSignedIn());
        assertEquals("ConferenceSessionViewpagerFragment", tag());
    }

    // ---- register ----

    @Test
    public void registerOpensTheEventsRegistrationPage() throws Exception {
        host = new AppHost();
        launch();

        host.openDrawerItem(NavMenuItemType.REGISTER);

        // host.external holds the outgoing intents; the newest is last and should be a view intent
        // for the registration page.
        Intent browser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("/files/register.html"));

        // the sign-in dialog offers the same page
        host.openDrawerItem(NavMenuItemType.SIGN_IN);
        signinDialog().findViewById(R.id.register_button).performClick();
        host.settle();
        // Comparing full data strings checks that the dialog's register button opens exactly the
        // URL the drawer item opened.
        assertEquals(browser.getDataString(), host.external.get(host.external.size() - 1).getDataString());
    }

    // ---- edit my profile ----

    @Test
    public void editProfileSavesLocallyInSearchAndOnTheServer() throws Exception {
        host = new AppHost();
        launch();
        host.signIn(ANNA, PASSWORD);
        // the next sync round brings the people list, open to registered attendees
        host.fireAlarms();

        host.openDrawerItem(NavMenuItemType.USER_PROFILE);
        View dialog = ((MainActivity) host.current()).getSupportFragmentManager().findFragmentByTag("profile dialog").getView();
        TextView headline = dialog.findViewById(R.id.headline_edit_text);
        TextView interests = dialog.findViewById(R.id.interests_edit_text);
        View save = dialog.findViewById(R.id.save_button);
        // The input " a " keeps Save disabled, while the later real values enable it.
        headline.setText(" a ");
        assertFalse(save.isEnabled());
        headline.setText("Head of Acquisitions");
        interests.setText("Coastal resorts, marinas");
        assertTrue(save.isEnabled());
        save.performClick();
        // settle lets the save work finish before the three checks: the local profile row, the
        // people search, and the server's copy.
        host.settle();

        assertEquals(str(R.string.profile_saved_message), ShadowToast.getTextOfLatestToast());
        Cursor local = UserProfileDataHelper.getInstance(host.current()).get(1001);
        assertEquals("Head of Acquisitions", local.getString(local.getColumnIndex("headline")));
        assertEquals("Coastal resorts, marinas", local.getString(local.getColumnIndex("interests")));
        local.close();
        // Exactly one match for "Acquisitions" in event 101 shows the new headline reached the
        // searchable people data.
        Cursor search = VirtualUserDataHelper.getInstance(host.current()).getUsers(101, "Acquisitions", null, null);
        assertEquals(1, search.getCount());
        search.close();
        // get reads the profile back over plain HTTP, outside the app, to show the edit reached
        // the server.
        JsonObject served = JsonParser.parseString(get("/api/v5/conferences/101/people/1001")).getAsJsonObject().getAsJsonObject("profile");
        assertEquals("Head of Acquisitions", served.get("headline").getAsString());
        assertEquals("Coastal resorts, marinas", served.get("interests").getAsString());

        // the own profile screen shows them at once
        host.openDrawerItem(NavMenuItemType.PEOPLE);
        // DirectoryJobsTest.row finds the People row whose user_name shows the given name;
        // clicking its container opens that profile screen.
        DirectoryJobsTest.row(host, R.id.user_name, "Anna Rossi").findViewById(R.id.container).performClick();
        host.settle();
        assertEquals("Head of Acquisitions", ((TextView) host.current().findViewById(R.id.job_headline)).getText().toString());
        assertEquals("Coastal resorts, marinas", ((TextView) host.current().findViewById(R.id.interests)).getText().toString());
    }

    // ---- shared steps ----

    /** A host whose stand-in starts from the seed data with the given change (the organiser's settings). */
    private static AppHost hostWith(Consumer<JsonObject> change) throws Exception {
        // The seed is read and parsed afresh on each call, so one test's change does not reach
        // another test's host.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(seed);
        // The edited seed is written to a temporary file, and its path goes into the backend.seed
        // system property.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.seed", file.toString());
        // The property is set only around this constructor call and cleared in finally, so it does
        // not outlive it even if the constructor throws.
        try {
            return new AppHost();
        } finally {
            System.clearProperty("backend.seed");
        }
    }

    private static JsonObject menuItem(JsonObject seed, String name) {
        // Returns the live object of the first conference's menu item, so a property added to it,
        // such as public false, changes the seed in place.
        return seed.getAsJsonArray("conferences").get(0).getAsJsonObject().getAsJsonObject("menu_items").getAsJsonObject(name);
    }

    private void launch() {
        host.launch();
    }

    private static MatchApplication app() {
        return MatchApplication.getInstance();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private MainActivity main() {
        return (MainActivity) host.current();
    }

    /** The tag of the screen in the content area. */
    private String tag() {
        // Gives null when no fragment is current, so an assertEquals on the tag fails with null
        // instead of throwing.
        Fragment fragment = main().getCurrentFragment();
        return fragment == null ? null : fragment.getTag();
    }


    private List<NavMenuItemType> drawerTypes() {
        NavigationDrawerListAdapter adapter = (NavigationDrawerListAdapter) host.drawer().getAdapter();
        List<NavMenuItemType> types = new ArrayList<>();
        // Types are read in adapter order from getNavMenuItems, bounded by getCount.
        for (int i = 0; i < adapter.getCount(); i++) {
            types.add(adapter.getNavMenuItems().get(i).getType());
        }
        return types;
    }


    /** Taps the card of the event with this name on the events list. */
    private void openEvent(String name) {
        RecyclerView cards = findRecycler(main().getCurrentFragment().getView());
        // Measuring and laying out at a fixed 1080 by 5000 pixels makes the list create its item
        // views; without a layout pass getChildCount would be zero.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 5000);
        for (int i = 0; i < cards.getChildCount(); i++) {
            StringBuilder texts = new StringBuilder();
            collectTexts(cards.getChildAt(i), texts);
            // A card matches when its collected text contains the name, and the first match in
            // child order is clicked.
            if (texts.toString().contains(name)) {
                cards.getChildAt(i).performClick();
                host.settle();
                return;
            }
        }
        // Throwing when no card matches makes a missing event fail the test rather than pass
        // silently.
        throw new AssertionError("no card for " + name);
    }

    /**
     * Walks the tree depth first and appends each TextView's text followed by a newline, so texts
     * from separate views stay apart.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the first RecyclerView in depth-first order, or null when the tree has none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View signinDialog() {
        Fragment dialog = main().getSupportFragmentManager().findFragmentByTag("SigninDialogFragment");
        return dialog == null ? null : dialog.getView();
    }


    private AlertDialog alert() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog.getLatestDialog gives the most recent dialog; the type and isShowing check
        // makes the helper fail when that dialog is not a visible AlertDialog.
        assertTrue("an alert is showing", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private String alertMessage() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    private void clickAlert(int button) {
        // settle after the click lets the action the button starts finish before the next
        // assertion.
        alert().getButton(button).performClick();
        host.settle();
    }

    /** A GET on the stand-in, as another client would make it. */
    private String get(String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + host.backend().port() + path);
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
