/*
 * Drives the business card screens end to end under Robolectric: an AppHost launches the app
 * against a local HTTP backend, the test types into forms and taps views, then checks both the
 * app's local store and the backend's own API. Other attendees' phones are played by Peer objects,
 * each a separate Nearby Messages client that queues JSON messages with publish(), sends them with
 * send() and records what the app publishes in its inbox. Every step that touches the UI calls
 * host.settle() afterwards so queued work runs before the next assertion. Each test starts from
 * signedIn() or openExchangeAs(), and stopBackend() tears the host and all peers down.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.PublishOptions;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.fragments.BusinessCardExchangeFragment;
import com.valletec.match.matchtemplate.fragments.MessagesListFragment;
import com.valletec.match.matchtemplate.fragments.UserDetailsFragment;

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
import java.util.ArrayList;
import java.util.List;

/** My business card, Nearby exchange (another attendee's phone played by a second Nearby client), collected cards, export. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardJobsTest {

    /**
     * Accounts the backend knows; every one signs in with PASSWORD.
     */
    private static final String ANNA = "anna.rossi@example.com";
    private static final String ELENA = "elena.papadopoulou@example.com";
    private static final String PASSWORD = "forum2026";
    /**
     * Conference id used for local card lookups and backend queries.
     */
    private static final int EVENT = 101;

    /**
     * Created per test by signedIn() or directly; stays null if a test fails before that, which
     * teardown allows for.
     */
    private AppHost host;
    /**
     * Every Peer made through peer(), kept so teardown can disconnect them.
     */
    private final List<Peer> peers = new ArrayList<>();

    @After
    public void stopBackend() {
        // the phones leave: Nearby clients of this test must not reach the next one's
        for (Peer peer : peers) {
            // Disconnecting ends the peer's subscription and publications so later tests see none
            // of them.
            peer.client.disconnect();
        }
        // The activity is finished and settled before the backend stops, so no request of the app
        // is left in flight against a stopped server.
        if (host != null && host.current() != null) {
            host.current().finish();
            host.settle();
        }
        AppHost.stop();
    }

    /**
     * First visit with no stored card opens the edit dialog; saving creates the card, and the edit
     * button later updates that same card, leaving one card on the backend.
     */
    @Test
    public void setUpThenEditMyCard() throws Exception {
        signedIn(ELENA);
        host.openDrawerItem(NavMenuItemType.BUSINESS_CARD_EXCHANGE);
        View form = dialogView("EditContactDialogFragment");
        type(form, R.id.first_name, "Elena");
        type(form, R.id.last_name, "Papadopoulou");
        type(form, R.id.company_name, "Aegean Resorts");
        type(form, R.id.email, ELENA);
        type(form, R.id.country_code, "+30");
        type(form, R.id.phone, "2105551234");
        // The phone field formats as typed under the +30 calling code: digits 2105551234 become 21
        // 0555 1234, while the stored value keeps the raw digits.
        assertEquals("21 0555 1234", text(form, R.id.phone));
        click(form.findViewById(R.id.save_button));

        BusinessCard mine = BusinessCardsDataHelper.getInstance(host.current()).getStoredBusinessCardForSignedInUser();
        // The calling code +30 is stored as its region, GR, not as the number.
        assertEquals("GR", mine.getCountryCode());
        assertEquals("2105551234", mine.getPhoneNumber());
        assertNotNull(mine.getViewedAt());
        assertNotNull("POST's id kept", mine.getId());
        assertNotNull(fragment(BusinessCardExchangeFragment.class));

        // Edit on the exchange screen: the same card, now PUT
        click(host.current().findViewById(R.id.edit_button));
        form = dialogView("EditContactDialogFragment");
        type(form, R.id.title, "Managing Director");
        click(form.findViewById(R.id.save_button));

        // Read back over the backend's API to prove the edit reached the server as an update, not
        // a second card.
        JsonArray cards = api(ELENA, "GET", "/contact_infos", null).getAsJsonArray("contact_infos");
        assertEquals(1, cards.size());
        JsonObject card = cards.get(0).getAsJsonObject();
        assertEquals((int) mine.getId(), card.get("id").getAsInt());
        assertEquals("Managing Director", card.get("title").getAsString());
        assertEquals("2105551234", card.get("phone_number").getAsString());
        assertEquals("GR", card.get("phone_country_code").getAsString());
    }

    /**
     * Save needs a first name, a last name, a phone or an e-mail, and a calling code that belongs
     * to a region; finer checks of phone and e-mail run only on tapping.
     */
    @Test
    public void saveStaysOffUntilTheCardIsCompleteAndNamesInvalidFields() throws Exception {
        signedIn(ELENA);
        host.openDrawerItem(NavMenuItemType.BUSINESS_CARD_EXCHANGE);
        View form = dialogView("EditContactDialogFragment");
        View save = form.findViewById(R.id.save_button);
        type(form, R.id.first_name, "Elena");
        type(form, R.id.last_name, "Papadopoulou");
        type(form, R.id.email, ELENA);
        type(form, R.id.country_code, "+30");
        assertTrue(save.isEnabled());
        type(form, R.id.first_name, "");
        assertFalse("no first name", save.isEnabled());
        type(form, R.id.first_name, "Elena");
        type(form, R.id.last_name, "");
        assertFalse("no last name", save.isEnabled());
        type(form, R.id.last_name, "Papadopoulou");
        type(form, R.id.email, "");
        assertFalse("neither phone nor e-mail", save.isEnabled());
        type(form, R.id.phone, "2105551234");
        assertTrue(save.isEnabled());
        // With +999 the button turns off even though names and phone are present.
        type(form, R.id.country_code, "+999");
        assertFalse("calling code of no region", save.isEnabled());

        type(form, R.id.country_code, "+30");
        // Phone and e-mail both malformed but non-empty keep the button on, so click() can tap it
        // and the dialog names both fields at once.
        type(form, R.id.phone, "12");
        type(form, R.id.email, "elena@");
        click(save);
        assertEquals("Please check the phone number, email.", dialogMessage(ShadowDialog.getLatestDialog()));
        assertNull("nothing stored", BusinessCardsDataHelper.getInstance(host.current()).getStoredBusinessCardForSignedInUser());
    }

    /**
     * The peer announces itself, the app lists it and answers with its own presence; tapping the
     * row sends a request, the peer's reply is stored as a card and the row switches to View Card.
     */
    @Test
    public void exchangeWithANearbyAttendee() throws Exception {
        RecyclerView nearby = openExchangeAs(ANNA);
        Peer elena = peer(5003);
        // publish() returns the queued message itself, so a property added here is part of what
        // send() publishes.
        elena.publish("show", null, null).addProperty("shouldReceiverBroadcastPresence", true);
        elena.send();
        assertTrue(rowTexts(nearby).toString(), rowTexts(nearby).contains("Elena Papadopoulou"));
        // The app's own messages are expected to carry fromID 5001, the signed-in attendee's
        // registration.
        assertNotNull("my presence answered", elena.received("show", 5001));

        click(row(nearby, "Elena Papadopoulou"));
        JsonObject request = elena.received("request", 5001);
        assertNotNull(request);
        assertEquals(5003, request.get("toID").getAsInt());
        assertEquals("Anna", request.get("firstName").getAsString());
        assertEquals("anna.rossi@example.com", request.get("email").getAsString());

        elena.publish("send", 5001, elenasCard());
        elena.send();
        // A card from registration 5003 is expected under user id 1003 for the event.
        BusinessCard card = BusinessCardsDataHelper.getInstance(host.current()).getBusinessCard(EVENT, 1003);
        assertEquals("Aegean Resorts", card.getCompanyName());
        assertTrue(rowTexts(nearby).toString(), rowTexts(nearby).contains("View Card"));
        assertEquals("1", text(host.current().getWindow().getDecorView(), R.id.counter));
        assertNotNull("on the stand-in", cardOf(ANNA, 1003));

        // "View Card" on the row opens the collected cards
        click(row(nearby, "Elena Papadopoulou"));
        RecyclerView cards = (RecyclerView) host.current().findViewById(R.id.recycler_view);
        assertTrue(rowTexts(cards).toString(), rowTexts(cards).contains("Aegean Resorts"));
    }

    /**
     * A request carrying a card opens a confirmation; accepting stores the requester's card
     * locally and on the backend and sends the user's own card back to the requester.
     */
    @Test
    public void answerARequest() throws Exception {
        openExchangeAs(ANNA);
        Peer elena = peer(5003);
        elena.publish("show", null, null);
        elena.publish("request", 5001, elenasCard());
        elena.send();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Elena Papadopoulou wants to exchange business cards with you.", dialogMessage(alert));
        press(alert, DialogInterface.BUTTON_POSITIVE);

        assertNotNull(BusinessCardsDataHelper.getInstance(host.current()).getBusinessCard(EVENT, 1003));
        assertNotNull("on the stand-in", cardOf(ANNA, 1003));
        JsonObject mine = elena.received("send", 5001);
        assertEquals(5003, mine.get("toID").getAsInt());
        assertEquals("Rossi", mine.get("lastName").getAsString());
        // An Italian number keeps its leading 0 in the sent payload: 0255501234, not 255501234.
        assertEquals("Italian numbers keep their leading 0", "0255501234", mine.get("phoneNumber").getAsString());
    }

    /**
     * Covers both directions: a decline answering the user's request, and the user declining an
     * incoming request.
     */
    @Test
    public void declinesBothWays() throws Exception {
        RecyclerView nearby = openExchangeAs(ANNA);
        // my request declined: the row offers a retry, no card
        Peer elena = peer(5003);
        elena.publish("show", null, null);
        elena.send();
        click(row(nearby, "Elena Papadopoulou"));
        assertNotNull(elena.received("request", 5001));
        elena.publish("decline", 5001, null);
        elena.send();
        assertTrue(rowTexts(nearby).toString(), rowTexts(nearby).contains("Retry"));
        assertNull(BusinessCardsDataHelper.getInstance(host.current()).getBusinessCard(EVENT, 1003));

        // a request I decline: DECLINE goes back, the requester's card is not kept
        Peer javier = peer(5004);
        javier.publish("show", null, null);
        JsonObject card = new JsonObject();
        card.addProperty("firstName", "Javier");
        card.addProperty("lastName", "Morales");
        javier.publish("request", 5001, card);
        javier.send();
        // The negative button answers with a decline addressed to the requester, and the card sent
        // with the request is discarded.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5004, javier.received("decline", 5001).get("toID").getAsInt());
        assertNull(BusinessCardsDataHelper.getInstance(host.current()).getBusinessCard(EVENT, 1004));
    }

    /**
     * Three messages must be dropped: a card nobody asked for, a request addressed to registration
     * 5002, and a presence from registration 9999, which is not among the event's registrations.
     */
    @Test
    public void nearbyMessagesFromStrangersOrNotForMeAreIgnored() throws Exception {
        RecyclerView nearby = openExchangeAs(ANNA);
        // a card nobody asked for
        Peer elena = peer(5003);
        elena.publish("show", null, null);
        elena.publish("send", 5001, elenasCard());
        // a request addressed to another attendee
        elena.publish("request", 5002, elenasCard());
        // a phone whose registration is not of this event
        Peer stranger = peer(9999);
        stranger.publish("show", null, null);
        elena.send();
        stranger.send();

        // One row only: the presence from 5003 is listed and the one from 9999 is not.
        assertEquals(1, nearby.getChildCount());
        assertTrue(rowTexts(nearby).toString(), rowTexts(nearby).containsAll(java.util.Arrays.asList("Elena Papadopoulou", "Exchange")));
        assertNull(BusinessCardsDataHelper.getInstance(host.current()).getBusinessCard(EVENT, 1003));
        // No confirmation is open, because the misaddressed request raised none.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Walks every action of a collected card, then checks that the actions dialog is not brought
     * back after the process is ended and restored.
     */
    @Test
    public void collectedCardsAndTheirActions() throws Exception {
        openExchangeAs(ANNA);
        click(host.current().findViewById(R.id.view_cards_button));
        RecyclerView cards = (RecyclerView) host.current().findViewById(R.id.recycler_view);
        assertTrue(rowTexts(cards).toString(), rowTexts(cards).contains("Marc Dubois"));

        // a card I collected on another device comes to the shown list with the next sync round
        api(ANNA, "POST", "/contact_infos", "contact_info[conference_id]=" + EVENT + "&contact_info[user_id]=1009"
                + "&contact_info[first_name]=Leila&contact_info[last_name]=Benali");
        host.fireAlarms();
        assertTrue(rowTexts(cards).toString(), rowTexts(cards).contains("Leila Benali"));

        action(cards, "Marc Dubois", R.string.business_card_action_call);
        assertEquals(Intent.ACTION_DIAL, lastExternal().getAction());
        // Dialing uses the stored region and number combined into an international tel: URI.
        assertEquals("tel:+33493550123", lastExternal().getDataString());

        action(cards, "Marc Dubois", R.string.business_card_action_email);
        Intent chooser = lastExternal();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // E-mail goes through a chooser that wraps a SENDTO intent with a mailto: URI.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:marc.dubois@example.com", mail.getDataString());

        // notes: the card's back, Done, PUT
        action(cards, "Marc Dubois", R.string.business_card_action_edit_notes);
        View marc = row(cards, "Marc Dubois");
        ((TextView) marc.findViewById(R.id.notes_edit_text)).setText("Call about Girona");
        click(marc.findViewById(R.id.notes_done_button));
        // Tapping Done is expected to save the notes to the backend, read back from user 1002's
        // card.
        assertEquals("Call about Girona", cardOf(ANNA, 1002).get("notes").getAsString());

        // delete: confirm, local and DELETE
        action(cards, "Thomas Becker", R.string.business_card_action_delete);
        // Deletion happens only after the confirmation; it removes the card locally, on the
        // backend and from the list.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(BusinessCardsDataHelper.getInstance(host.current()).getBusinessCard(EVENT, 1008));
        assertNull(cardOf(ANNA, 1008));
        assertFalse(rowTexts(cards).contains("Thomas Becker"));

        action(cards, "Marc Dubois", R.string.business_card_action_view_profile);
        assertNotNull(fragment(UserDetailsFragment.class));
        // the toolbar's back arrow
        ((com.valletec.match.matchtemplate.activities.MainActivity) host.current()).handleBack();
        host.settle();

        // The view is looked up again because coming back rebuilds the list.
        cards = (RecyclerView) host.current().findViewById(R.id.recycler_view);
        action(cards, "Marc Dubois", R.string.business_card_action_send_message);
        assertNotNull(fragment(MessagesListFragment.class));

        // the system ends the app in the background while a card's actions are shown; the user comes back
        ((com.valletec.match.matchtemplate.activities.MainActivity) host.current()).handleBack();
        host.settle();
        cards = (RecyclerView) host.current().findViewById(R.id.recycler_view);
        // Opens the actions dialog so it is on screen when the process is ended.
        click(row(cards, "Marc Dubois").findViewById(R.id.front));
        host.restore();
        // The first argument is only the failure message; the check is that no actions dialog
        // exists after restore.
        assertNull(host.screen(), fragmentByTag("BusinessCardActionsDialogFragment"));
    }

    /**
     * The save action hands the card's fields to the contacts app; the notes hold the card's own
     * notes, a blank line, and text naming the event.
     */
    @Test
    public void saveACardToContacts() throws Exception {
        openExchangeAs(ANNA);
        click(host.current().findViewById(R.id.view_cards_button));
        RecyclerView cards = (RecyclerView) host.current().findViewById(R.id.recycler_view);
        action(cards, "Marc Dubois", R.string.business_card_action_save_to_contacts);

        Intent insert = lastExternal();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        assertEquals("Marc Dubois", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+33493550123", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("marc.dubois@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("Head of Development", insert.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
        assertEquals("Azure Coast Hotels", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        String notes = insert.getStringExtra(ContactsContract.Intents.Insert.NOTES);
        assertTrue(notes, notes.startsWith("Interested in Costa Brava assets.\n\n"));
        assertTrue(notes, notes.contains("Mediterranean Resort & Hotel Real Estate Forum 2026"));
    }

    /**
     * Export succeeds with a message; the backend's next export id, 2, shows the app's request
     * reached it first. A second export left before its reply must not disturb the screen.
     */
    @Test
    public void exportMyCards() throws Exception {
        openExchangeAs(ANNA);
        click(host.current().findViewById(R.id.export_cards_button));
        click(host.current().findViewById(R.id.send_button));
        assertTrue(host.screen(), host.screen().contains("Your business cards have been sent to your email."));
        // the stand-in numbers its exports: a second one, asked for here, comes after the app's
        JsonObject second = api(ANNA, "POST", "/contact_infos/export", "conference_id=" + EVENT);
        assertEquals(2, second.get("id").getAsInt());

        // the user leaves before the reply comes
        host.current().findViewById(R.id.send_button).performClick();
        ((com.valletec.match.matchtemplate.activities.MainActivity) host.current()).handleBack();
        host.settle();
        assertNotNull(host.screen(), fragment(BusinessCardExchangeFragment.class));
    }

    @Test
    public void refusedExportReportsFailure() throws Exception {
        openExchangeAs(ANNA);
        click(host.current().findViewById(R.id.export_cards_button));
        host.backend().stop();
        click(host.current().findViewById(R.id.send_button));
        assertTrue(host.screen(), host.screen().contains("Could not export the business cards. Please try again."));
    }

    /**
     * Without sign-in the drawer item asks for sign-in first; with an account the test expects to
     * be refused, neither the exchange screen nor the card form opens.
     */
    @Test
    public void exchangeNeedsASignedInRegisteredUser() throws Exception {
        host = new AppHost();
        start();
        host.openDrawerItem(NavMenuItemType.BUSINESS_CARD_EXCHANGE);
        assertNotNull("unsigned: sign-in first", fragmentByTag("SigninDialogFragment"));
        ((DialogFragment) fragmentByTag("SigninDialogFragment")).dismiss();
        host.settle();

        host.signIn("lucas.martin@example.com", PASSWORD);
        host.openDrawerItem(NavMenuItemType.BUSINESS_CARD_EXCHANGE);
        assertNull(fragment(BusinessCardExchangeFragment.class));
        assertNull(fragmentByTag("EditContactDialogFragment"));
    }

    // ---- steps ----

    private void signedIn(String email) throws Exception {
        // Each test gets its own AppHost; sign-in alone does not load people or cards, so one sync
        // round is fired straight after it.
        host = new AppHost();
        start();
        host.signIn(email, PASSWORD);
        // the next sync round (periodic alarm) brings what a signed-in attendee sees: people and their registrations, collected cards
        host.fireAlarms();
    }

    private void start() {
        host.launch();
    }

    /** Drawer BUSINESS_CARD_EXCHANGE; the first time my card is shown for a look and saved as it is. */
    private RecyclerView openExchangeAs(String email) throws Exception {
        signedIn(email);
        host.openDrawerItem(NavMenuItemType.BUSINESS_CARD_EXCHANGE);
        if (fragmentByTag("EditContactDialogFragment") != null) {
            click(dialogView("EditContactDialogFragment").findViewById(R.id.save_button));
        }
        assertNotNull(host.screen(), fragment(BusinessCardExchangeFragment.class));
        return (RecyclerView) host.current().findViewById(R.id.people_nearby_recycler_view);
    }


    /** Taps a collected card and picks one of its actions. */
    private void action(RecyclerView cards, String name, int actionTitle) {
        click(row(cards, name).findViewById(R.id.front));
        DialogFragment actions = (DialogFragment) fragmentByTag("BusinessCardActionsDialogFragment");
        ListView list = ((android.support.v7.app.AlertDialog) actions.getDialog()).getListView();
        String title = host.current().getString(actionTitle);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // No row view is passed; the list's click listener gets only the position and an
                // id equal to it.
                list.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private void click(View view) {
        // Tapping a disabled view fails the test rather than silently doing nothing.
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        host.settle();
    }

    /**
     * setText fires the field's text watchers, so formatting and the save button's state update as
     * if typed.
     */
    private void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
        host.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View dialogView(String tag) {
        Fragment dialog = fragmentByTag(tag);
        assertNotNull(host.screen(), dialog);
        return dialog.getView();
    }

    private Fragment fragmentByTag(String tag) {
        return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Only a resumed instance counts, so a fragment still held by the manager but not shown yields
     * null.
     */
    private <T extends Fragment> T fragment(Class<T> cls) {
        for (Fragment f : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isResumed()) {
                return cls.cast(f);
            }
        }
        return null;
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The dialog may be a framework or a support AlertDialog; both expose buttons by the
     * DialogInterface constants.
     */
    private void press(Dialog dialog, int which) {
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        host.settle();
    }

    /**
     * host.external collects intents meant for other apps; the last one is the action just taken.
     */
    private Intent lastExternal() {
        assertFalse("an intent for another app", host.external.isEmpty());
        return host.external.get(host.external.size() - 1);
    }

    /** The row of a person (nearby) or card (collected) by name. */
    private View row(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), R.id.name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rowTexts(list));
    }

    /**
     * Collects every non-empty visible text of each row, depth first, so an assertion can look for
     * labels such as Retry without knowing their ids.
     */
    private List<String> rowTexts(RecyclerView list) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts(list.getChildAt(i), texts);
        }
        return texts;
    }

    /**
     * A RecyclerView only creates and binds its rows during layout, so it is measured and laid out
     * at a fixed 1080 by 4000 pixels before its children are read.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static void texts(View view, List<String> out) {
        // Hidden subtrees are skipped so a label that is not shown is not reported.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A new object each call, in the field names of the exchange messages; the region is sent as
     * GR, not as a calling code.
     */
    private static JsonObject elenasCard() {
        JsonObject card = new JsonObject();
        card.addProperty("firstName", "Elena");
        card.addProperty("lastName", "Papadopoulou");
        card.addProperty("company", "Aegean Resorts");
        card.addProperty("title", "Managing Director");
        card.addProperty("email", ELENA);
        card.addProperty("phoneCC", "GR");
        card.addProperty("phoneNumber", "2105551234");
        return card;
    }

    // ---- another attendee's phone: a Nearby client of its own, with the message form of the exchange ----

    private Peer peer(int registrationId) {
        // Settling after creation lets the peer's connect and subscribe take effect before the
        // test publishes.
        Peer peer = new Peer(registrationId);
        peers.add(peer);
        host.settle();
        return peer;
    }

    /**
     * A second attendee's phone: messages are queued until send(), and everything the app
     * publishes lands in inbox.
     */
    private class Peer {
        final int registrationId;
        final GoogleApiClient client;
        final List<JsonObject> inbox = new ArrayList<>();
        final List<JsonObject> outbox = new ArrayList<>();

        Peer(int registrationId) {
            this.registrationId = registrationId;
            client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Nearby.MESSAGES_API).build();
            client.connect();
            // Lets the connection finish before subscribing through the client.
            host.settle();
            Nearby.Messages.subscribe(client, new MessageListener() {
                @Override
                public void onFound(Message message) {
                    // Each message's bytes are decoded as UTF-8 JSON, the same form send()
                    // publishes.
                    inbox.add(JsonParser.parseString(new String(message.getContent(), StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }, new SubscribeOptions.Builder().build());
        }

        /** A message to publish on send(); to null for everyone. */
        JsonObject publish(String type, Integer to, JsonObject card) {
            JsonObject message = card == null ? new JsonObject() : card.deepCopy();
            message.addProperty("type", type);
            message.addProperty("fromID", registrationId);
            if (to != null) {
                message.addProperty("toID", to);
            }
            // Adding the queue length keeps timestamps distinct and increasing within one batch:
            // three messages queued in the same millisecond t get t, t+1 and t+2.
            message.addProperty("createdAt", System.currentTimeMillis() + outbox.size());
            outbox.add(message);
            return message;
        }

        /**
         * Publishes the whole queue in order, empties it, then settles so the app handles the
         * messages before the next assertion.
         */
        void send() {
            for (JsonObject message : outbox) {
                Nearby.Messages.publish(client, new Message(message.toString().getBytes(StandardCharsets.UTF_8)),
                        new PublishOptions.Builder().build());
            }
            outbox.clear();
            host.settle();
        }

        /**
         * Returns the first message of that type from that registration, or null when none has
         * arrived.
         */
        JsonObject received(String type, int from) {
            for (JsonObject message : inbox) {
                if (type.equals(message.get("type").getAsString()) && message.get("fromID").getAsInt() == from) {
                    return message;
                }
            }
            return null;
        }
    }

    // ---- the stand-in's state, over its own HTTP API ----

    private JsonObject cardOf(String owner, int userId) throws Exception {
        for (JsonElement card : api(owner, "GET", "/contact_infos?conference_id=" + EVENT, null).getAsJsonArray("contact_infos")) {
            // Cards with no user are skipped, since reading a JSON null as an int throws.
            if (!card.getAsJsonObject().get("user_id").isJsonNull() && card.getAsJsonObject().get("user_id").getAsInt() == userId) {
                return card.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Signs in afresh on every call and sends the request with that session; the reply body must
     * be a JSON object.
     */
    private JsonObject api(String email, String method, String path, String form) throws Exception {
        String base = "http://127.0.0.1:" + host.backend().port() + "/api/"
                + RuntimeEnvironment.getApplication().getString(R.string.api_version);
        HttpURLConnection login = request(base + "/sessions", "POST",
                "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + PASSWORD, null);
        // Keeps only the cookie's name and value, dropping its attributes after the first
        // semicolon.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        // Reading the login reply completes that request before the next one opens.
        login.getInputStream().close();
        HttpURLConnection connection = request(base + path, method, form, cookie);
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Builds the connection without sending it; a body is written only when form data is given,
     * which also marks the request as carrying output.
     */
    private static HttpURLConnection request(String url, String method, String form, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }
}
