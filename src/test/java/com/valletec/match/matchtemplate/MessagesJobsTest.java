/*
 * Drives the app's inbox, conversation and meeting screens end to end under Robolectric through an
 * AppHost that launches the app, signs in, opens drawer items and settles pending work. AppHost's
 * backend is also called directly over HTTP to act as the other attendee, both to cause changes
 * and to check what the app sent. Each test builds its own host, and the @After hook stops the
 * backend afterwards. UI helpers always end with host.settle(), so the next view lookup sees the
 * resulting screen. Local state is checked in SQLite through the data helpers, and server state
 * through the events JSON read with a session cookie.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.data.MessageDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.fragments.MeetingScheduleFragment;
import com.valletec.match.matchtemplate.fragments.MessagesListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The inbox, a conversation, requesting, confirming, rescheduling and cancelling a meeting,
 * the cancelled-meeting alert, and the contact / meeting credit rules they rest on. The other
 * attendee is played through the stand-in's own HTTP requests.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    /**
     * The two paths below embed the same event id, so all three constants must change together.
     */
    private static final int EVENT = 101;
    private static final String EVENTS = "/api/v5/conferences/101/events";
    private static final String POST_MESSAGE = "/api/v5/conferences/101/event_messages";

    /**
     * Assigned by signedIn or directly in a test. Every helper, and connect's port lookup, reads
     * it, so it must be set before any helper runs.
     */
    private AppHost host;

    @After
    public void stopBackend() {
        // Stopping the backend after each test means server-side changes such as spent credits or
        // posted messages cannot carry into the next test's fresh AppHost.
        AppHost.stop();
    }

    /** The synced conversations and the drawer's unread count. */
    @Test
    public void inboxListsSyncedConversationsWithUnreadCount() throws Exception {
        signedIn("anna.rossi@example.com");
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        // Before any refresh the inbox shows its empty text, which proves the conversations below
        // arrive only through the pull.
        assertTrue(host.screen(), host.screen().contains("No messages yet."));

        pull();
        String screen = host.screen();
        assertTrue(screen, screen.contains("Marc Dubois") && screen.contains("Elena Papadopoulou"));
        // Elena's meeting request is the one unread thread
        assertEquals(1, MessageThreadDataHelper.getInstance(host.current()).getUnreadCount(EVENT));
        // The screen text puts the drawer label and its badge on consecutive lines, so this
        // matches the unread count of 1 asserted just above.
        assertTrue(screen, screen.contains("Messages\n1\n"));
    }

    /** Contacting a new person from the profile: the message is stored, sent and shown; one contact credit spent. */
    @Test
    public void contactNewPersonStartsConversation() throws Exception {
        signedIn("anna.rossi@example.com");
        contactFromProfile("Thomas Becker");
        TextView compose = host.current().findViewById(R.id.compose_textview);
        compose.setText("H");
        // A single character keeps the post button disabled; the full text on the next line
        // enables it.
        assertFalse(host.current().findViewById(R.id.post_message_button).isEnabled());
        compose.setText("Hello Thomas");
        click(R.id.post_message_button);

        assertTrue(host.screen(), host.screen().contains("Hello Thomas"));
        // Looks up the local thread by the two user ids, then reads its server_id so the same
        // thread can be found in the other attendee's event list.
        Cursor thread = MessageThreadDataHelper.getInstance(host.current()).getMessageThread(localThread(1001, 1008));
        int serverId = thread.getInt(thread.getColumnIndex("server_id"));
        assertEquals("Hello Thomas", lastMessage(event(login("thomas.becker@example.com"), serverId)).get("message").getAsString());
        String registration = http("GET", "/api/v5/registrations/5001", login("anna.rossi@example.com"), null);
        // Five credits minus the one spent on this new conversation leaves 4.
        assertEquals(4, JsonParser.parseString(registration).getAsJsonObject().get("contact_credits_available").getAsInt());
    }

    /** The other side writes, the thread is marked viewed on opening, the reply is stored and sent. */
    @Test
    public void chatMarksThreadViewedAndSendsReply() throws Exception {
        signedIn("anna.rossi@example.com");
        String marc = login("marc.dubois@example.com");
        // Posting with event_id adds to the existing thread, and it happens before the app syncs,
        // so the pull below brings it in as new.
        post(marc, "event_message[event_id]=1401&event_message[action]=c&event_message[message]=" + enc("See you at the forum?"));
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        pull();
        openRow(R.id.message_list, "Marc Dubois");

        TextView compose = host.current().findViewById(R.id.compose_textview);
        compose.setText("Yes, see you there.");
        click(R.id.post_message_button);

        String screen = host.screen();
        assertTrue(screen, screen.contains("See you at the forum?") && screen.contains("Yes, see you there."));
        // Marc's message, as Anna's devices see it
        assertFalse(message(event(login("anna.rossi@example.com"), 1401), "See you at the forum?").get("viewed_at").isJsonNull());
        assertEquals("Yes, see you there.", lastMessage(event(marc, 1401)).get("message").getAsString());
        Cursor messages = MessageDataHelper.getInstance(host.current()).getMessages(localThread(1001, 1002));
        messages.moveToLast();
        // A server_id on the newest local message means the backend accepted the reply and its id
        // was recorded; a null would mean it was stored but never sent.
        assertFalse(messages.isNull(messages.getColumnIndex("server_id")));
    }

    /** The contact-credit rule: no credits left opens the purchase alert, whose page opens in the browser. */
    @Test
    public void noContactCreditsShowsPurchaseAlert() throws Exception {
        signedIn("sofia.bianchi@example.com");
        // This account is expected to have no contact credits, so Contact opens the alert instead
        // of a conversation.
        contactFromProfile("Thomas Becker");

        AlertDialog alert = alert();
        assertNoCreditsMessage(alert);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // host.external records the intents the app launched; the last one is the browser page,
        // whose URL is built on the backend's port.
        assertEquals("http://127.0.0.1:" + host.backend().port() + "/conferences/med-resort-forum-2026/contact_credits",
                host.external.get(host.external.size() - 1).getDataString());
        assertFalse(current() instanceof MessagesListFragment);
    }

    /** The stand-in refuses a new conversation once the credits are spent elsewhere: thread removed, same alert. */
    @Test
    public void refusedNewConversationIsRemovedAndShowsPurchaseAlert() throws Exception {
        signedIn("anna.rossi@example.com");
        contactFromProfile("Thomas Becker");
        // Anna spends her five credits on another device
        String anna = login("anna.rossi@example.com");
        // Posting with invitee_id rather than event_id starts five new conversations, using up all
        // five credits, so the already open compose screen is refused when it sends.
        for (int other : new int[]{1004, 1005, 1006, 1007, 1009}) {
            post(anna, "event_message[invitee_id]=" + other + "&event_message[action]=c&event_message[message]=Hello");
        }

        ((TextView) host.current().findViewById(R.id.compose_textview)).setText("Hello Thomas");
        click(R.id.post_message_button);

        assertNoCreditsMessage(alert());
        // localThread returns 0 when no row exists, so this shows the refused thread was deleted
        // locally.
        assertEquals(0, localThread(1001, 1008));
        assertFalse(http("GET", EVENTS, anna, null).contains("\"invitee_id\":1008"));
    }

    /** A meeting request to a new person, refused by the stand-in for want of contact credits, shows the purchase alert. */
    @Test
    public void refusedMeetingRequestShowsPurchaseAlert() throws Exception {
        signedIn("anna.rossi@example.com");
        contactFromProfile("Thomas Becker");
        String anna = login("anna.rossi@example.com");
        for (int other : new int[]{1004, 1005, 1006, 1007, 1009}) {
            post(anna, "event_message[invitee_id]=" + other + "&event_message[action]=c&event_message[message]=Hello");
        }
        // The request goes from the compose screen of the still unsent new conversation, so the
        // server has to create the conversation and refuses for want of credits.
        click(R.id.request_button);
        ((TextView) host.current().findViewById(R.id.message)).setText("Could we meet?");
        click(R.id.send_button);

        AlertDialog alert = alert();
        assertNoCreditsMessage(alert);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.external.get(host.external.size() - 1).getDataString().endsWith("/conferences/med-resort-forum-2026/contact_credits"));
        assertFalse(current() instanceof MeetingScheduleFragment);
        // The server never recorded a thread to this invitee.
        assertFalse(http("GET", EVENTS, anna, null).contains("\"invitee_id\":1008"));
    }

    /** A meeting request with a chosen duration, sent with the request code; the thread shows it pending. */
    @Test
    public void requestMeetingLeavesThreadPending() throws Exception {
        signedIn("anna.rossi@example.com");
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        pull();
        openRow(R.id.message_list, "Marc Dubois");
        click(R.id.request_button);
        assertTrue(current() instanceof MeetingScheduleFragment);

        click(R.id.duration_container);
        View durations = dialog("MeetingDurationDialogFragment");
        ((NumberPicker) durations.findViewById(R.id.duration_picker)).setValue(2);
        durations.findViewById(R.id.ok_button).performClick();
        host.settle();
        send("Coffee at the forum?");

        assertTrue(current() instanceof MessagesListFragment);
        // A pending request offers a cancel button in the thread.
        assertNotNull(host.current().findViewById(R.id.cancel_button));
        assertTrue(host.screen(), host.screen().contains("Coffee at the forum?"));
        JsonObject thread = event(login("marc.dubois@example.com"), 1401);
        assertEquals("Meeting", thread.get("type").getAsString());
        assertFalse(thread.get("confirmed").getAsBoolean());
        assertEquals(2700, thread.get("proposed_duration").getAsInt());
        // "r" is the request action, alongside the "c" message and "x" cancel actions posted
        // elsewhere in this file.
        assertEquals("r", lastMessage(thread).get("action").getAsString());
    }

    /** A meeting request's rules: the meeting-credit check blocks it; a message under three characters can't be sent. */
    @Test
    public void meetingRequestNeedsCreditsAndThreeCharacters() throws Exception {
        signedIn("anna.rossi@example.com");
        // Karim has used his one meeting credit
        contactFromProfile("Karim Haddad");
        click(R.id.request_button);
        // The credit check runs before the schedule screen opens: an alert is shown, the button
        // stays enabled and no schedule fragment is pushed.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.other_user_reached_meeting_credits_limit),
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        assertTrue(host.current().findViewById(R.id.request_button).isEnabled());
        assertFalse(current() instanceof MeetingScheduleFragment);

        // The alert is dismissed before contacting someone else. contact skips fireAlarms because
        // the sync has already run.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        contact("Javier Morales");
        click(R.id.request_button);
        ((TextView) host.current().findViewById(R.id.message)).setText("Hi");
        // Two characters keep Send disabled and three enable it, which marks the three-character
        // boundary.
        assertFalse(host.current().findViewById(R.id.send_button).isEnabled());
        ((TextView) host.current().findViewById(R.id.message)).setText("Hi!");
        assertTrue(host.current().findViewById(R.id.send_button).isEnabled());
    }

    /** Confirming a request with a time and a place offered by the stand-in; the meeting shows in My activities. */
    @Test
    public void confirmMeetingWithOfferedTimeAndPlace() throws Exception {
        signedIn("anna.rossi@example.com");
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        pull();
        openRow(R.id.message_list, "Elena Papadopoulou");
        click(R.id.confirm_button);
        // Chooses the second offered time slot; the test checks the exact start time it produces
        // on the server.
        pickTime(1);
        click(R.id.where_container);
        View places = dialog("MeetingLocationsDialogFragment");
        ListView list = places.findViewById(R.id.list_view);
        // The row view comes from the adapter so the click carries a real view; position 3 is the
        // fourth offered place.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        places.findViewById(R.id.ok_button).performClick();
        host.settle();
        send("See you on the terrace.");

        String screen = host.screen();
        // The thread shows the chosen place and the meeting day after confirmation.
        assertTrue(screen, screen.contains("Terrace Lounge") && screen.contains("Oct 13, 2026"));
        JsonObject thread = event(login("elena.papadopoulou@example.com"), 1402);
        assertTrue(thread.get("confirmed").getAsBoolean());
        assertEquals("2026-10-13T10:30:00", thread.get("event_local_start_time").getAsString());
        assertEquals("Terrace Lounge", thread.get("location").getAsString());

        host.openDrawerItem(NavMenuItemType.ACTIVITIES);
        screen = host.screen();
        // A confirmed meeting is also listed under My activities with the other person and the
        // place.
        assertTrue(screen, screen.contains("Elena Papadopoulou") && screen.contains("Terrace Lounge"));
    }

    /** Rescheduling a confirmed meeting to a custom place. */
    @Test
    public void rescheduleMeetingToCustomPlace() throws Exception {
        signedIn("ioanna.kostas@example.com");
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        pull();
        openRow(R.id.message_list, "Karim Haddad");
        click(R.id.reschedule_button);
        // Index 0 is the first offered slot, checked by the start time asserted below.
        pickTime(0);
        click(R.id.where_container);
        ListView list = dialog("MeetingLocationsDialogFragment").findViewById(R.id.list_view);
        // The adapter's last row is the custom-location entry, whose text field takes a free-form
        // place.
        View custom = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        ((TextView) custom.findViewById(R.id.custom_location)).setText("Marina Bay booth C3");
        // The dialog is looked up again by tag; it is the same fragment the list came from.
        dialog("MeetingLocationsDialogFragment").findViewById(R.id.ok_button).performClick();
        host.settle();
        send("Let's meet at our booth instead.");

        assertTrue(host.screen(), host.screen().contains("Marina Bay booth C3"));
        JsonObject thread = event(login("karim.haddad@example.com"), 1403);
        assertTrue(thread.get("confirmed").getAsBoolean());
        assertEquals("Marina Bay booth C3", thread.get("location").getAsString());
        assertEquals("2026-10-13T10:00:00", thread.get("event_local_start_time").getAsString());
    }

    /** Cancelling a confirmed meeting, locally and on the stand-in; back in the conversation. */
    @Test
    public void cancelMeetingReturnsToConversation() throws Exception {
        signedIn("ioanna.kostas@example.com");
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        pull();
        openRow(R.id.message_list, "Karim Haddad");
        // The signed-in user's id comes first; the id is read before cancelling so the same local
        // row can be checked afterwards.
        int thread = localThread(1007, 1006);
        click(R.id.cancel_button);
        assertTrue(current() instanceof MeetingScheduleFragment);
        send("Sorry, I have to leave early.");

        assertTrue(current() instanceof MessagesListFragment);
        // The request button returns because the thread is no longer an active meeting.
        assertNotNull(host.current().findViewById(R.id.request_button));
        Cursor local = MessageThreadDataHelper.getInstance(host.current()).getMessageThread(thread);
        // The local cancelled column holds the text "true" rather than an integer flag.
        assertEquals("true", local.getString(local.getColumnIndex("cancelled")));
        JsonObject server = event(login("karim.haddad@example.com"), 1403);
        assertTrue(server.get("cancelled").getAsBoolean());
        assertEquals("x", lastMessage(server).get("action").getAsString());
        host.openDrawerItem(NavMenuItemType.ACTIVITIES);
        // A cancelled meeting no longer appears among My activities.
        assertFalse(host.screen(), host.screen().contains("Karim Haddad"));
    }

    /** A cancellation by the other side reaches SQLite through the sync and shows the alert; OK marks it viewed. */
    @Test
    public void cancellationByOtherSideShowsAlertUntilViewed() throws Exception {
        signedIn("karim.haddad@example.com");
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        pull();
        // The local thread id is needed for the cancel dialog's tag below.
        int thread = localThread(1006, 1007);
        // The other side cancels after the first pull, so only the second pull can bring the
        // cancellation into SQLite.
        post(login("ioanna.kostas@example.com"), "event_message[event_id]=1403&event_message[action]=x&event_message[message]="
                + enc("Sorry, I have to leave early."));
        pull();

        String screen = host.screen();
        // The screen text renders a shown dialog as a tagged line followed by its texts.
        assertTrue(screen, screen.contains("[dialog CanceledMessageDialogFragment]\nIoanna Kostas canceled the meeting.\nSorry, I have to leave early."));
        // The fragment tag is the class name plus the local thread id, so each cancelled thread
        // gets its own alert.
        dialog("CanceledMessageDialogFragment" + thread).findViewById(R.id.ok_button).performClick();
        host.settle();

        assertFalse(host.screen().contains("CanceledMessageDialogFragment"));
        // Once OK is pressed, no unread cancellation messages remain for this user and event, and
        // the helper returns null.
        assertNull(MessageDataHelper.getInstance(host.current()).getUnreadCanceledMessages(1006, EVENT));
        // OK also reports the cancellation message as viewed to the server.
        assertFalse(message(event(login("karim.haddad@example.com"), 1403), "Sorry, I have to leave early.").get("viewed_at").isJsonNull());
    }

    /** The inbox is private: unsigned, the drawer row opens the sign-in dialog instead. */
    @Test
    public void inboxNeedsRegisteredUser() throws Exception {
        host = new AppHost();
        host.launch();
        host.openDrawerItem(NavMenuItemType.MESSAGES);
        // Without sign-in, the drawer row adds the sign-in dialog fragment and the inbox never
        // opens.
        assertNotNull(((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag("SigninDialogFragment"));
        assertFalse(host.screen().contains("No messages yet."));
    }

    // ---- shared steps ----

    /** From the launcher to the event's main screen, signed in. */
    private void signedIn(String email) throws Exception {
        host = new AppHost();
        host.launch();
        // Every account in these tests shares the same password.
        host.signIn(email, "forum2026");
    }


    /** Pull to refresh: what the layout does once the pull is let go. */
    private void pull() throws Exception {
        SwipeRefreshLayout layout = host.current().findViewById(R.id.swipe_container);
        // setRefreshing(true) only shows the spinner and does not notify the listener, so the
        // support library's private listener field is read by reflection and called as a released
        // pull would. Renaming that field in the library breaks this helper.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Settling lets the sync started by onRefresh finish before the test reads the screen.
        host.settle();
    }

    /** Taps the row of the named person in a people or inbox list. */
    private void openRow(int listId, String name) {
        ListView list = host.current().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter rather than taken from the list's children,
            // so rows that are not laid out can still be matched by name.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.user_name)).getText().toString())) {
                // The click goes to the row's container view, which holds the row's click handling
                // here, not to the list item itself.
                row.findViewById(R.id.container).performClick();
                host.settle();
                return;
            }
        }
        // Failing with the missing name makes a wrong name or an unsynced list show up plainly.
        throw new AssertionError("no row " + name);
    }

    /** Delegates (after the sync round that follows sign-in), the person's profile, Contact. */
    private void contactFromProfile(String name) {
        // Firing alarms runs the sync scheduled after sign-in, so the people list is filled before
        // a row is looked up.
        host.fireAlarms();
        contact(name);
    }

    private void contact(String name) {
        host.openDrawerItem(NavMenuItemType.PEOPLE);
        openRow(android.R.id.list, name);
        click(R.id.contact_button);
    }

    private void pickTime(int index) {
        // Picker values are offered-slot indexes, so the same index always picks the same slot
        // from the backend's offer.
        click(R.id.when_container);
        View times = dialog("MeetingTimesDialogFragment");
        ((NumberPicker) times.findViewById(R.id.time_picker)).setValue(index);
        times.findViewById(R.id.ok_button).performClick();
        host.settle();
    }

    /** Types the message on the schedule screen, sends it, and takes the progress dialog's OK. */
    private void send(String message) {
        ((TextView) host.current().findViewById(R.id.message)).setText(message);
        click(R.id.send_button);
        // A send ends in a progress dialog whose OK must be pressed before the screen moves on.
        dialog("IndefiniteProgressDialogFragment").findViewById(R.id.ok_button).performClick();
        host.settle();
    }

    private void click(int id) {
        host.current().findViewById(id).performClick();
        // Settling after each click keeps later findViewById calls on the screen the click
        // produced.
        host.settle();
    }

    private Fragment current() {
        // The fragment in the main content container tells which screen is showing.
        return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_container);
    }

    private View dialog(String tag) {
        // The fragment must exist under this tag with its dialog created; the dialog's content
        // view is returned so its children can be found.
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getDialog().findViewById(android.R.id.content);
    }

    private static AlertDialog alert() {
        // Robolectric's latest dialog is the most recently created one, so this has to run
        // straight after the step that shows the alert.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's string form is the failure message, showing which dialog appeared instead.
        assertTrue(String.valueOf(dialog), dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void assertNoCreditsMessage(AlertDialog alert) {
        // The alert text is compared with the string resource, so wording changes in resources
        // don't break the test.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_contact_credits_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    /** The local thread between the two users, 0 if none. */
    private int localThread(int user, int other) {
        Cursor cursor = MessageThreadDataHelper.getInstance(host.current()).getMessageThreadBetweenUsers(user, other, EVENT);
        // A null cursor means no thread and gives 0; otherwise the cursor is read as returned,
        // positioned on its row.
        return cursor == null ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
    }

    // ---- the stand-in, as another attendee's device ----

    /** Signs in to the stand-in; the session cookie. */
    private String login(String email) throws Exception {
        HttpURLConnection c = connect("POST", "/api/v5/sessions", null);
        write(c, "email=" + enc(email) + "&password=forum2026");
        assertEquals(200, c.getResponseCode());
        // Splitting at ";" keeps only the name=value pair and drops the attributes, which is the
        // form a Cookie request header takes.
        return c.getHeaderField("Set-Cookie").split(";")[0];
    }

    private void post(String cookie, String form) throws Exception {
        String reply = http("POST", POST_MESSAGE, cookie, form);
        // A successful post is recognised by event_message_id in the reply body.
        assertTrue(reply, reply.contains("event_message_id"));
    }

    /** The thread as the signed-in attendee sees it on the stand-in. */
    private JsonObject event(String cookie, int id) throws Exception {
        // The whole events list is fetched for each call and scanned by id, so it reflects the
        // server's state at that moment.
        for (JsonElement e : JsonParser.parseString(http("GET", EVENTS, cookie, null)).getAsJsonObject().getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no event " + id);
    }

    private static JsonObject message(JsonObject event, String text) {
        for (JsonElement m : event.getAsJsonArray("event_messages")) {
            // Returns the first message in the thread whose text matches exactly.
            if (text.equals(m.getAsJsonObject().get("message").getAsString())) {
                return m.getAsJsonObject();
            }
        }
        throw new AssertionError("no message " + text);
    }

    private static JsonObject lastMessage(JsonObject event) {
        com.google.gson.JsonArray messages = event.getAsJsonArray("event_messages");
        // The tests treat the last array element as the latest message.
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    private String http(String method, String path, String cookie, String form) throws Exception {
        HttpURLConnection c = connect(method, path, cookie);
        if (form != null) {
            write(c, form);
        }
        // For status 400 and above the error stream is read, so refusal bodies come back as text
        // instead of getInputStream throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private HttpURLConnection connect(String method, String path, String cookie) throws Exception {
        // Every request goes to the loopback address on the port of the backend AppHost started.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.backend().port() + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    private static void write(HttpURLConnection c, String form) throws Exception {
        // Output has to be enabled before getOutputStream, and the form content type lets the
        // backend parse the fields.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream completes the request body before the response code is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String enc(String s) throws Exception {
        // Form-encodes values such as emails and free text so that spaces and symbols survive the
        // form body.
        return URLEncoder.encode(s, "UTF-8");
    }
}
