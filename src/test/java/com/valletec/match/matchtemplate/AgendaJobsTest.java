/*
 * Robolectric UI tests for the agenda, session details, polls, comments, materials and the
 * activities list, each driving a fresh app through AppHost and checking both what the screen
 * shows and what the server holds. Every test calls start(), moves through the drawer, and finds
 * views by walking the decor view tree for a text, id or hint rather than by position. Each action
 * is followed by host.settle(), so services, AsyncTasks, Volley requests and started activities
 * finish before any assertion. Server state is read back over plain HTTP with a fresh login cookie
 * (asAnna, participation, mine) from the backend that the AppHost constructor starts, and the
 * @After hook stops it.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionListAdapter;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.activities.YouTubePlayerActivity;
import com.valletec.match.matchtemplate.fragments.WebViewDialogFragment;
import com.valletec.match.matchtemplate.fragments.YouTubeDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The agenda, attending, session details, polls and comments, materials, my activities. */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest {

    /**
     * Session titles as the backend serves them; sessionRow compares them with equals, so they
     * must match the row text exactly.
     */
    private static final String KEYNOTE = "Opening Keynote: Mediterranean Hospitality Outlook";
    private static final String REVENUE = "Revenue Management for Boutique Hotels";
    private static final String COASTAL = "Sustainable Coastal Tourism";

    /**
     * Frees the backend's port after each test; the next test's AppHost constructor starts a new
     * backend on the same base_url port.
     */
    @After
    public void stopBackend() {
        AppHost.stop();
    }

    @Test
    public void agendaShowsTheSessionsByDateAndTrackAndPullToRefreshEnds() throws Exception {
        AppHost host = start();
        host.openDrawerItem(NavMenuItemType.SESSIONS);

        String screen = host.screen();
        // Both date headers must be on screen at once, since screen() collects every visible text,
        // including pages not in front.
        assertTrue(screen, screen.contains("Tue, Oct 13") && screen.contains("Wed, Oct 14"));
        // The list holding the keynote is the first date's page; it carries three rows, and the
        // coastal session belongs to another date.
        ListView firstDay = sessionList(host, KEYNOTE);
        assertEquals(3, firstDay.getAdapter().getCount());
        // rowTexts puts each text of each row on its own line, so contains also matches a whole
        // time-range text such as this one.
        assertTrue(rowTexts(firstDay).contains("11:00-12:00 PM"));
        assertFalse(rowTexts(firstDay).contains(COASTAL));

        // The session list sits directly inside the SwipeRefreshLayout; the cast fails if the
        // layout wraps it differently.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) firstDay.getParent();
        // pullDown checks that a refresh started, runs the refresh listener and settles, so by now
        // the reload must have switched the spinner off.
        pullDown(host, swipe);
        assertFalse(swipe.isRefreshing());

        // the Operations track only
        clickText(host, "Filters");
        // The filters dialog is found by its fragment tag and read through its view, not through
        // the screen text.
        View dialog = ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("FiltersDialogFragment").getView();
        ListView filters = (ListView) dialog.findViewById(R.id.list_view);
        String tracks = rowTexts(filters);
        assertTrue(tracks, tracks.contains("Investment") && tracks.contains("Operations"));
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            // Index i into the split texts matches row i only while each filter row shows exactly
            // one text.
            if (rowTexts(filters).split("\n")[i].equals("Operations")) {
                // The third argument is the row id; passing i works as long as the filter handler
                // does not rely on the adapter's real ids.
                filters.performItemClick(filters.getAdapter().getView(i, null, filters), i, i);
            }
        }
        // Settles between the item click and OK so the tapped track is recorded before the dialog
        // applies the filter.
        host.settle();
        dialog.findViewById(R.id.ok_button).performClick();
        host.settle();
        // After filtering, the page holding the revenue session has that one row, the coastal
        // session still shows on its own date page, and the keynote is gone.
        ListView operations = sessionList(host, REVENUE);
        assertEquals(1, operations.getAdapter().getCount());
        assertTrue(host.screen().contains(COASTAL));
        assertFalse(host.screen().contains(KEYNOTE));
    }

    @Test
    public void attendingASessionPostsItAndUnattendingDeletesIt() throws Exception {
        AppHost host = start();
        // Signs in and fires the alarms so the sync round has run before the agenda opens.
        signInAsAnna(host);
        host.openDrawerItem(NavMenuItemType.SESSIONS);

        CheckBox box = checkbox(host, REVENUE);
        assertFalse(box.isChecked());
        box.performClick();
        host.settle();
        // Session 303 is the revenue session; a participation whose deleted_at is JSON null counts
        // as attending, and leaving sets deleted_at rather than removing the record.
        assertTrue(participation(303).get("deleted_at").isJsonNull());
        // checkbox() builds a new row from the adapter, so this checks the adapter's state rather
        // than the view that was clicked.
        assertTrue(checkbox(host, REVENUE).isChecked());
        host.openDrawerItem(NavMenuItemType.ACTIVITIES);
        assertTrue(host.screen().contains(REVENUE));

        host.openDrawerItem(NavMenuItemType.SESSIONS);
        checkbox(host, REVENUE).performClick();
        host.settle();
        // The same participation record now has a deleted_at value, so participation() still finds
        // it.
        assertFalse(participation(303).get("deleted_at").isJsonNull());
        assertFalse(checkbox(host, REVENUE).isChecked());
        host.openDrawerItem(NavMenuItemType.ACTIVITIES);
        assertFalse(host.screen().contains(REVENUE));
    }

    @Test
    public void sessionDetailsShowAboutWhoAndComments() throws Exception {
        AppHost host = start();
        signInAsAnna(host);
        openSession(host, KEYNOTE);

        String screen = host.screen();
        // The three tab titles are texts anywhere on screen; this checks they exist, not which tab
        // is open.
        assertTrue(screen, screen.contains("About") && screen.contains("Who") && screen.contains("Comments"));
        assertTrue(screen, screen.contains("Demand, supply and pricing across the region's resort markets."));
        assertTrue(screen, screen.contains("Market outlook slides"));
        assertTrue(screen, screen.contains("Sofia Bianchi"));
        assertTrue(screen, screen.contains("Karim Haddad"));
        // openTab only clicks a clickable TextView, so tab titles must stay clickable themselves.
        openTab(host, "Comments");
        screen = host.screen();
        assertTrue(screen, screen.contains("Great overview of the market."));
    }

    @Test
    public void ratingASessionSendsThePollAndShowsItOnReturn() throws Exception {
        AppHost host = start();
        signInAsAnna(host);
        openSession(host, REVENUE);
        clickText(host, "Rate and comment");
        fillRateDialog(host, 4, "Clear pricing examples.");

        // A null speaker id makes mine() accept the first poll of session 303 of any kind the list
        // holds.
        JsonObject poll = mine("session_polls", "conference_session_polls", 303, null);
        assertEquals(4, poll.get("rating").getAsInt());
        assertEquals("Clear pricing examples.", poll.get("feedback").getAsString());
        // Back finishes the details activity; settle then drops finishing activities from the
        // host's stack.
        host.current().onBackPressed();
        host.settle();
        openSession(host, REVENUE);
        assertTrue(host.screen().contains("Clear pricing examples."));

        // the system ends the app in the background while the dialog is open; the user comes back to it
        clickText(host, "Rate and comment");
        // restore() saves state, destroys the activity, clears the app's singletons and rebuilds
        // it from the saved Bundle, so the rate dialog must come back from saved fragment state
        // for fillRateDialog to find it by tag.
        host.restore();
        fillRateDialog(host, 2, "Second thoughts.");
        // mine() returns the first matching poll, so this passes only if that poll now carries the
        // second rating of 2.
        assertEquals(2, mine("session_polls", "conference_session_polls", 303, null).get("rating").getAsInt());
    }

    @Test
    public void ratingASpeakerSendsTheSpeakerPollAndTheCommentShowsInTheRow() throws Exception {
        AppHost host = start();
        signInAsAnna(host);
        openSession(host, REVENUE);
        // speakerRow matches a container that holds a rating bar and whose commenter_name equals
        // the name.
        View row = speakerRow(host, "Thomas Becker");
        ((RatingBar) row.findViewById(R.id.rating_bar)).setRating(3);
        // Only the rating bar is set here; the settle lets whatever request that change starts
        // reach the server before it is read back.
        host.settle();
        // Speaker 1008 is the speaker in this row; the speaker filter in mine() keeps polls of
        // other speakers in session 303 from matching.
        assertEquals(3, mine("speaker_polls", "conference_session_speaker_polls", 303, 1008).get("rating").getAsInt());

        row.findViewById(R.id.add_comment_button).performClick();
        host.settle();
        fillRateDialog(host, 5, "Knows the numbers.");
        JsonObject poll = mine("speaker_polls", "conference_session_speaker_polls", 303, 1008);
        assertEquals(5, poll.get("rating").getAsInt());
        assertEquals("Knows the numbers.", poll.get("feedback").getAsString());
        // row is the same view instance found before, so the comment must be written into it in
        // place rather than into a rebuilt row.
        assertEquals("Knows the numbers.", ((TextView) row.findViewById(R.id.rating_comment)).getText().toString());
    }

    @Test
    public void aCommentIsSentStoredAndShownInTheList() throws Exception {
        AppHost host = start();
        signInAsAnna(host);
        openSession(host, REVENUE);
        openTab(host, "Comments");
        comment(host, "Which channel mix worked best?");

        // Conference 101 is the event these tests run against; the comment is read back through a
        // separate login.
        assertTrue(asAnna("GET", "/api/v5/conferences/101/comments").contains("Which channel mix worked best?"));
        assertTrue(host.screen().contains("Which channel mix worked best?"));
        assertTrue(host.screen().contains("Anna Rossi"));

        // a comment the stand-in never gets stays in the box
        host.backend().stop();
        // With the backend stopped the send request fails, and the typed text must still be in the
        // comment box afterwards.
        comment(host, "And for resorts?");
        assertTrue(host.screen(), host.screen().contains("And for resorts?"));
    }

    @Test
    public void materialsOpenAPdfInTheDocsViewerAVideoInTheBrowserAndALinkAsItIs() throws Exception {
        AppHost host = start();
        openSession(host, KEYNOTE);
        clickMaterial(host, "Market outlook slides");
        WebViewDialogFragment viewer = (WebViewDialogFragment) ((FragmentActivity) host.current())
                .getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
        assertNotNull(viewer);
        String base = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.base_url);
        // The PDF address is base_url plus the file path, passed through Uri.encode, which turns
        // ':' into %3A and '/' into %2F, then appended to the viewer's url query parameter.
        assertEquals("https://docs.google.com/viewer?url=" + android.net.Uri.encode(base + "/files/market-outlook.pdf"), viewer.getArguments().getString("url"));
        // Dismissing the viewer first lets the following back press finish the details activity
        // instead of closing the dialog.
        viewer.dismiss();
        host.settle();

        host.current().onBackPressed();
        host.settle();
        openSession(host, COASTAL);
        clickMaterial(host, "Session recording");
        // AppHost records intents without a component in external rather than starting them; the
        // last one is the video that was just opened.
        Intent video = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://videos.example.com/med-resort-forum-2026/sustainable-coastal-tourism.mp4", video.getDataString());

        // a link (an info page) opens as it is
        host.openDrawerItem(NavMenuItemType.INFO);
        clickText(host, "Venue & Access");
        viewer = (WebViewDialogFragment) ((FragmentActivity) host.current())
                .getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
        // An info link is passed to the viewer unchanged, without the docs viewer wrapper.
        assertEquals(base + "/files/venue.html", viewer.getArguments().getString("url"));
    }

    @Test
    public void aYouTubeVideoIsCuedInThePlayerAndShownInTheVideoDialog() throws Exception {
        AppHost host = start();
        // The player is started directly with title and URL extras rather than reached through the
        // app's screens.
        YouTubePlayerActivity player = host.start(YouTubePlayerActivity.class, new Intent()
                .putExtra("videoTitle", "Forum highlights").putExtra("videoUrl", "https://www.youtube.com/watch?v=k3YfO2Forum"));
        String screen = host.screen();
        assertTrue(screen, screen.contains("Forum highlights") && screen.contains("k3YfO2Forum"));
        // The backspace view must finish the player; settle then removes finishing activities from
        // the stack.
        player.findViewById(R.id.backspace).performClick();
        host.settle();
        assertTrue(player.isFinishing());

        // The dialog is built and shown by hand with only a url argument, which is what the
        // WebView is expected to load.
        YouTubeDialogFragment dialog = YouTubeDialogFragment.newInstance();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("url", "https://www.youtube.com/embed/k3YfO2Forum");
        dialog.setArguments(args);
        dialog.show(((FragmentActivity) host.current()).getSupportFragmentManager(), "YouTubeDialogFragment");
        host.settle();
        android.webkit.WebView web = (android.webkit.WebView) dialog.getView().findViewById(R.id.youtube_web_container);
        // Robolectric's WebView shadow records the last URL loaded without any network access.
        assertEquals("https://www.youtube.com/embed/k3YfO2Forum", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        dialog.getView().findViewById(R.id.session_media_close).performClick();
        host.settle();
        // Once closed, the fragment no longer holds a dialog.
        assertEquals(null, dialog.getDialog());
    }

    @Test
    public void myActivitiesListTheAttendedSessionsAndConfirmedMeetings() throws Exception {
        AppHost host = start();
        // This account is enrolled in the keynote and another session but not the revenue one, and
        // has a confirmed meeting.
        host.signIn("karim.haddad@example.com", "forum2026");
        // Fires the alarms to run the sync that brings the account's sessions and meetings down.
        host.fireAlarms();
        host.openDrawerItem(NavMenuItemType.ACTIVITIES);

        String screen = host.screen();
        assertTrue(screen, screen.contains("Tue, Oct 13"));
        assertTrue(screen, screen.contains(KEYNOTE) && screen.contains("Financing Resort Developments"));
        assertTrue(screen, screen.contains("Ioanna Kostas") && screen.contains("Meeting Table 2"));
        assertFalse(screen, screen.contains(REVENUE));

        // clickText climbs from the title's TextView to the first ancestor with a click listener,
        // here the row, which opens the session details.
        clickText(host, KEYNOTE);
        assertTrue(host.screen().contains("Demand, supply and pricing across the region's resort markets."));
    }

    @Test
    public void theCheckboxOfAnUnsignedUserAsksForSignInAndThenAttends() throws Exception {
        AppHost host = start();
        host.openDrawerItem(NavMenuItemType.SESSIONS);
        // Without a session, the checkbox opens the sign-in dialog; fillSignIn finds it by its
        // tag.
        checkbox(host, REVENUE).performClick();
        host.settle();
        host.fillSignIn("anna.rossi@example.com", "forum2026");

        // After sign-in the pending attend goes through without another click.
        assertTrue(participation(303).get("deleted_at").isJsonNull());
    }

    @Test
    public void anUnregisteredUserIsToldToRegisterAndCancelLeavesTheSessionUnattended() throws Exception {
        AppHost host = start();
        // This account signs in but is not registered for the event, so attending is refused.
        host.signIn("lucas.martin@example.com", "forum2026");
        host.openDrawerItem(NavMenuItemType.SESSIONS);
        CheckBox box = checkbox(host, REVENUE);
        box.performClick();
        host.settle();

        // The registration prompt is a support AlertDialog, so it is read from ShadowDialog rather
        // than ShadowAlertDialog.
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The negative button cancels the prompt.
        alert.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        // Both the clicked view and a freshly built row must stay unchecked, covering the view and
        // the adapter state.
        assertFalse(box.isChecked());
        assertFalse(checkbox(host, REVENUE).isChecked());
    }

    @Test
    public void aSpeakerCannotLeaveTheirOwnSession() throws Exception {
        AppHost host = start();
        host.signIn("sofia.bianchi@example.com", "forum2026");
        host.fireAlarms();
        host.openDrawerItem(NavMenuItemType.SESSIONS);
        CheckBox box = checkbox(host, KEYNOTE);
        // A speaker's own session starts checked once the sync has run.
        assertTrue(box.isChecked());
        box.performClick();
        host.settle();

        assertTrue(box.isChecked());
        // This refusal is a framework AlertDialog, so it is read through ShadowAlertDialog and its
        // shadow's title.
        android.app.AlertDialog alert = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't leave this session", org.robolectric.Shadows.shadowOf(alert).getTitle().toString());
        assertTrue(checkbox(host, KEYNOTE).isChecked());
    }

    @Test
    public void rateAndCommentAskAnUnsignedUserToSignInFirst() throws Exception {
        AppHost host = start();
        openSession(host, REVENUE);
        clickText(host, "Rate and comment");
        assertNotNull(((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("SigninDialogFragment"));
        // The rating dialog must not open before sign-in.
        assertEquals(null, ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("comment and rating dialog"));
        // Signing in resumes the rate request, so the rating dialog is then open.
        host.fillSignIn("anna.rossi@example.com", "forum2026");
        // signed in, the rating goes on where it was asked for
        assertNotNull(((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("comment and rating dialog"));
    }

    // ---- shared steps ----

    /** The app from its launcher to the event's main screen (the splash's image load may take a few rounds on a busy machine). */
    private AppHost start() throws Exception {
        // A new AppHost restarts the backend, clears singletons and the outside stores, then
        // launch() runs the launcher activity until idle.
        AppHost host = new AppHost();
        host.launch();
        // The screen dump is the failure message, showing where the launch stopped instead.
        assertTrue(host.screen(), host.current() instanceof MainActivity);
        return host;
    }

    /** Anna (registered) signs in; the next sync round (the periodic alarm) brings the event's people. */
    private void signInAsAnna(AppHost host) {
        // signIn opens the app's auth gate and fills the dialog it shows.
        host.signIn("anna.rossi@example.com", "forum2026");
        // Fires the alarms that run the periodic sync.
        host.fireAlarms();
    }


    /** The agenda's list (one date page) that shows the session. */
    private ListView sessionList(AppHost host, String title) {
        // Walks every view of the window in pre-order and returns the first session list whose row
        // texts contain the title as a substring.
        for (View view : views(host.current().getWindow().getDecorView())) {
            if (view instanceof ListView && ((ListView) view).getAdapter() instanceof ConferenceSessionListAdapter
                    && rowTexts((ListView) view).contains(title)) {
                return (ListView) view;
            }
        }
        throw new AssertionError("no session list with " + title + "\n" + host.screen());
    }

    /** The row of the session in the agenda, as the list shows it. */
    private View sessionRow(AppHost host, String title) {
        ListView list = sessionList(host, title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row from its current data, not
            // hand back the row on screen.
            View row = list.getAdapter().getView(i, null, list);
            // Unlike sessionList, this compares the session_name text exactly.
            if (title.equals(((TextView) row.findViewById(R.id.session_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(title);
    }

    private CheckBox checkbox(AppHost host, String title) {
        // Each call builds a new row, so the returned checkbox is not the one currently on screen.
        return (CheckBox) sessionRow(host, title).findViewById(R.id.session_list_checkbox);
    }

    /** Opens the agenda and taps the session's row. */
    private void openSession(AppHost host, String title) {
        host.openDrawerItem(NavMenuItemType.SESSIONS);
        // The click goes to the row's container view, not through the list's item click.
        sessionRow(host, title).findViewById(R.id.container).performClick();
        host.settle();
    }

    /** Fills the rate-and-comment dialog (stars, comment) and saves it. */
    private void fillRateDialog(AppHost host, float stars, String comment) {
        // The dialog is found by the tag "comment and rating dialog" and must already be open.
        View dialog = ((FragmentActivity) host.current()).getSupportFragmentManager()
                .findFragmentByTag("comment and rating dialog").getView();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        ((TextView) dialog.findViewById(R.id.comment_edit_text)).setText(comment);
        // Save is clicked only after both fields are set, then the settle lets the request finish.
        dialog.findViewById(R.id.save_button).performClick();
        host.settle();
    }


    /** Types a comment into the comments page's box and sends it. */
    private void comment(AppHost host, String text) {
        for (View view : views(host.current().getWindow().getDecorView())) {
            // Every EditText whose hint is "Write a comment" gets the text, not just the first.
            if (view instanceof EditText && "Write a comment".equals(String.valueOf(((EditText) view).getHint()))) {
                ((EditText) view).setText(text);
            }
        }
        // Send is found by its visible text, which clickText climbs to a clickable view.
        clickText(host, "Send");
    }

    /** The row of a speaker on the Who page. */
    private View speakerRow(AppHost host, String name) {
        for (View view : views(host.current().getWindow().getDecorView())) {
            // The rating bar tells speaker rows from other rows with a container id; a match also
            // needs a commenter_name view.
            if (view.getId() == R.id.container && view.findViewById(R.id.rating_bar) != null
                    && name.equals(((TextView) view.findViewById(R.id.commenter_name)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no speaker " + name + "\n" + host.screen());
    }

    private void clickMaterial(AppHost host, String title) {
        for (View view : views(host.current().getWindow().getDecorView())) {
            // A material row is a container holding a session_media_title view whose text equals
            // the title.
            if (view.getId() == R.id.container && view.findViewById(R.id.session_media_title) != null
                    && title.equals(((TextView) view.findViewById(R.id.session_media_title)).getText().toString())) {
                view.performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no material " + title + "\n" + host.screen());
    }

    /** Clicks the (first) view that shows the text, or the row that holds it. */
    private void clickText(AppHost host, String text) {
        for (View view : views(host.current().getWindow().getDecorView())) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                // Stops at the first view with a click listener; if none exists it ends at the
                // root, whose click has no effect.
                while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + text + "\n" + host.screen());
    }

    /** Taps a tab of the session details by its title. */
    private void openTab(AppHost host, String title) {
        for (View view : views(host.current().getWindow().getDecorView())) {
            if (view instanceof TextView && title.equals(((TextView) view).getText().toString()) && view.isClickable()) {
                view.performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** A person's pull down on the list's top edge. */
    private void pullDown(AppHost host, SwipeRefreshLayout swipe) throws Exception {
        // All events share one down time, with event times counted in milliseconds from it.
        long now = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves from y=20 to y=1500 in 40-pixel steps, 38 moves in all, far enough to pass the
        // layout's refresh trigger distance.
        for (int y = 20; y <= 1500; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Releasing after the drag should leave the layout refreshing, which the next line
        // asserts.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 1600, MotionEvent.ACTION_UP, x, 1500, 0));
        assertTrue(swipe.isRefreshing());
        // the spinner's move into place is a view animation, which ends (and tells the listener) as the
        // screen is drawn; nothing draws here, so the listener is told as the animation's end would
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of SwipeRefreshLayout, read by reflection.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Settles so the reload requested by the listener finishes and can switch the spinner off.
        host.settle();
    }

    private static String rowTexts(ListView list) {
        // Each row is built fresh with a null convertView, and every TextView's text, even an
        // empty one, becomes its own line.
        StringBuilder out = new StringBuilder();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            for (View view : views(adapter.getView(i, null, list))) {
                if (view instanceof TextView) {
                    out.append(((TextView) view).getText()).append('\n');
                }
            }
        }
        return out.toString();
    }

    private static List<View> views(View root) {
        // Collects views in pre-order: the root first, then each child's subtree in child order.
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    // ---- the stand-in's state, as Anna reads it from the server ----

    /** Anna's participation in the session on the stand-in, or null. */
    private JsonObject participation(int sessionId) throws Exception {
        // Only the first page of up to 100 participations is read; a session with no record gives
        // null.
        JsonObject reply = JsonParser.parseString(asAnna("GET", "/api/v5/conferences/101/session_participations?page=1&per_page=100")).getAsJsonObject();
        for (JsonElement p : reply.getAsJsonArray("conference_session_participations")) {
            if (p.getAsJsonObject().get("conference_session_id").getAsInt() == sessionId) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** Anna's poll of the session (and speaker) on the stand-in. */
    private JsonObject mine(String path, String key, int sessionId, Integer speakerId) throws Exception {
        // path names the poll list and key the JSON array inside the reply.
        JsonObject reply = JsonParser.parseString(asAnna("GET", "/api/v5/conferences/101/" + path)).getAsJsonObject();
        for (JsonElement p : reply.getAsJsonArray(key)) {
            JsonObject poll = p.getAsJsonObject();
            if (poll.get("conference_session_id").getAsInt() == sessionId
                    && (speakerId == null || poll.get("speaker_id").getAsInt() == speakerId)) {
                return poll;
            }
        }
        // The whole reply is put in the message when nothing matches.
        throw new AssertionError("no poll " + reply);
    }

    private String asAnna(String method, String path) throws Exception {
        // Each call logs in again, so every read uses a new session cookie.
        String base = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.base_url);
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/api/v5/sessions").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        // The form body is URL-encoded, with '@' written as %40.
        login.getOutputStream().write("email=anna.rossi%40example.com&password=forum2026".getBytes(StandardCharsets.UTF_8));
        // Keeps only the name=value part before the first ';' of the Set-Cookie header as the
        // cookie to send.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        login.getInputStream().close();
        HttpURLConnection request = (HttpURLConnection) new URL(base + path).openConnection();
        request.setRequestMethod(method);
        request.setRequestProperty("Cookie", cookie);
        // The body is read as UTF-8 in full; an error status makes getInputStream throw, which
        // fails the test.
        try (InputStream in = request.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
