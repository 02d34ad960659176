/*
 * Robolectric tests drive the app through AppHost against an HTTP backend at base_url, covering
 * the news feed with tweets, sponsors, info pages, GCM device registration, push handling and
 * app-instance tracking. Each test builds a new AppHost, launches it and usually opens a drawer
 * item before acting, calling host.settle() after every click, push or intent send so queued work
 * finishes before anything is asserted. Backend tables such as feed_items, infos, devices and
 * app_instances are seeded with add and read back with rows. TweetStore holds tweets, and
 * Robolectric shadows expose notifications, toasts, dialogs and the external intents the app
 * launched. AppHost.stop() runs after every test, and the refused-refresh test calls it mid-test
 * to make later requests fail.
 */
package com.valletec.match.matchtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.TweetStore;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CompactTweetView;
import com.valletec.match.matchtemplate.activities.BaseActivity;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.data.FeedItemDataHelper;
import com.valletec.match.matchtemplate.fragments.CanceledMessageDialogFragment;
import com.valletec.match.matchtemplate.fragments.FeedFragment;
import com.valletec.match.matchtemplate.fragments.MessagesListFragment;
import com.valletec.match.matchtemplate.fragments.WebViewDialogFragment;
import com.valletec.match.matchtemplate.models.NavMenuItem;
import com.valletec.match.matchtemplate.services.AppGCMListenerService;
import com.valletec.match.matchtemplate.services.AppInstanceIDListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/** News feed and tweets, sponsors, info pages, push registration and messages, app-instance tracking. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * The attendee every signIn call uses; her seeded user id is 1001, which the registration test
     * checks.
     */
    private static final String EMAIL = "anna.rossi@example.com";
    /**
     * Shared by every account: sendAs signs other attendees in with this same password, so seeded
     * users must all accept it.
     */
    private static final String PASSWORD = "forum2026";
    /**
     * Event path segment used only in the messages URL that sendAs posts to.
     */
    private static final String CONFERENCE_URL = "med-resort-forum-2026";

    /**
     * Runs after every test, failing ones included, and after a test that already stopped the
     * backend, so stop is called twice there.
     */
    @After
    public void stopBackend() {
        AppHost.stop();
    }

    // ---- jobs ----

    @Test
    public void feedShowsAnnouncementsAndTweetsAndPullToRefreshBringsNewOnes() throws Exception {
        // A tweet added before launch is part of the feed's first load.
        AppHost host = new AppHost();
        // The nanoTime suffix makes the text unique, so contains() cannot be satisfied by a tweet
        // left in TweetStore by another test.
        Tweet tweet = TweetStore.add("Opening coffee at #MedResortForum " + System.nanoTime());
        host.launch();
        // The badge is read before the feed has been shown, so it counts every unseen announcement
        // in the seeded data.
        assertEquals("3", feedBadge(host));

        host.openDrawerItem(NavMenuItemType.FEED);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Welcome to the forum!"));
        assertTrue(screen, screen.contains("Networking drinks on the terrace at 18:00 tonight."));
        assertTrue(screen, screen.contains(tweet.text));
        // shown announcements are no longer counted
        assertEquals("", feedBadge(host));

        // The announcement and the tweet are added only after the first load, so only the refresh
        // can bring them onto the screen.
        host.backend().add("feed_items", announcement("Lunch is served in the Garden Room."));
        Tweet newTweet = TweetStore.add("Great panel at #MedResortForum " + System.nanoTime());
        pullToRefresh(host);
        screen = host.screen();
        assertTrue(screen, screen.contains("Lunch is served in the Garden Room."));
        assertTrue(screen, screen.contains(newTweet.text));
    }

    @Test
    public void postedTweetCarriesTheHashtagAndShowsInTheFeedAfterRefresh() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.openDrawerItem(NavMenuItemType.FEED);

        // The post button's behaviour depends on whether the Twitter package is installed; here it
        // is not.
        host.current().findViewById(R.id.post_button).performClick();
        host.settle();
        // no Twitter app here: the chooser, then the composer without the app
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.settle();
        // The first search hit is taken as the tweet the composer just posted.
        Tweet posted = TweetStore.search("MedResortForum", 1, null, null).get(0);
        // The exact text, trailing space included, is the composer's prefill posted unchanged.
        assertEquals("MedResortForum ", posted.text);

        pullToRefresh(host);
        // The row is matched by tweet id, not text, so an older tweet with the same prefill cannot
        // match.
        assertNotNull(tweetRow(host, posted.id));
    }

    @Test
    public void sponsorsShowTiersAndLogosAndATapOpensTheSponsorSite() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.openDrawerItem(NavMenuItemType.SPONSORS);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Platinum"));
        assertTrue(screen, screen.contains("Gold"));
        assertTrue(screen, screen.contains("Helios Hospitality Consulting"));
        // Logos are cached as files named after the sponsor id in the sponsor images directory.
        assertTrue(new java.io.File(MatchApplication.getInstance().getSponsorImagesDir(), "451.PNG").exists());

        // A logo drawable on the row shows the cached image was bound to the view.
        View row = rowWithText(host.current().findViewById(R.id.recycler_view), "Olive Grove Capital");
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.image_view)).getDrawable());
        row.performClick();
        host.settle();
        // The last external intent recorded is the one this tap launched.
        Intent opened = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/olive-grove-capital", opened.getDataString());

        // the system ends the app in the background on this screen, and the user comes back
        host.restore();
        // After restore the app shows a session title from the programme rather than the sponsors
        // list the user left.
        assertTrue(host.screen(), host.screen().contains("Opening Keynote: Mediterranean Hospitality Outlook"));
    }

    @Test
    public void infoPagesOpenPdfInTheDocsViewerLinkAsIsAndVideoInTheBrowser() throws Exception {
        AppHost host = new AppHost();
        // A video-typed info is seeded before launch so it is part of the first info load.
        JsonObject video = new JsonObject();
        video.addProperty("conference_id", 101);
        video.addProperty("title", "Welcome video");
        video.addProperty("order", 4);
        video.addProperty("content_url", "https://video.example.com/welcome.mp4");
        video.addProperty("media_type", "video");
        host.backend().add("infos", video);
        host.launch();
        host.openDrawerItem(NavMenuItemType.INFO);
        View list = host.current().findViewById(R.id.recycler_view);
        // Relative info files resolve against this base URL, so expected URLs are built from it.
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_url);

        rowWithText(list, "Programme (PDF)").performClick();
        host.settle();
        // A PDF is wrapped in the Docs viewer URL with its full address URI-encoded; passing true
        // closes the dialog so the next row click reaches the list.
        assertEquals("https://docs.google.com/viewer?url=" + android.net.Uri.encode(base + "/files/programme.pdf"), shownPage(host, true));

        rowWithText(list, "Venue & Access").performClick();
        host.settle();
        // A non-PDF link is loaded in the same dialog unchanged.
        assertEquals(base + "/files/venue.html", shownPage(host, true));

        rowWithText(list, "Welcome video").performClick();
        host.settle();
        // Video is not loaded in the dialog but handed to an external ACTION_VIEW intent.
        Intent opened = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://video.example.com/welcome.mp4", opened.getDataString());
    }

    @Test
    public void signingInRegistersTheDeviceTokenForTheUserAndEvent() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.signIn(EMAIL, PASSWORD);

        Context app = RuntimeEnvironment.getApplication();
        // Asked with the same sender id and "GCM" scope, InstanceID returns the token the app
        // registered, so it can be looked up in devices.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        JsonObject device = device(host, token);
        // On failure the message prints the whole devices table.
        assertNotNull(host.backend().rows("devices").toString(), device);
        assertEquals(1001, device.get("user_id").getAsInt());
        assertEquals(app.getString(R.string.app_uuid), device.get("app_uuid").getAsString());
        // conference_ids is a JSON array, compared through its string form.
        assertEquals("[101]", device.get("conference_ids").toString());
        // Set once the token has been sent to the server.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gcm_sent_token_to_server", false));
        // topics() reads GcmPubSub's private set by reflection because no public getter lists
        // subscriptions.
        assertTrue(topics().contains("/topics/global"));
    }

    @Test
    public void announcementPushStoresTheItemAndNotifies() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // The item is in the backend before the push, so anything the push handler fetches already
        // includes it.
        host.backend().add("feed_items", announcement("Keynote starts in 10 minutes."));

        // An announcement push carries no sender, message id or action, hence 0, 0 and null.
        push(host, "announcement", 0, 0, null, "Keynote starts in 10 minutes.");
        assertTrue(feedContents().contains("Keynote starts in 10 minutes."));
        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());
        assertEquals("Keynote starts in 10 minutes.", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void openingAnAnnouncementNotificationOpensTheFeed() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.backend().add("feed_items", announcement("Room change for the afternoon panel."));
        push(host, "announcement", 0, 0, null, "Room change for the afternoon panel.");
        // The app must not already be on the feed, or the tap's navigation could not be told
        // apart.
        assertFalse(currentFragment(host) instanceof FeedFragment);

        // tap sends the notification's content intent, as a user's tap would.
        tap(host, notifications().get(0));
        assertTrue(String.valueOf(currentFragment(host)), currentFragment(host) instanceof FeedFragment);
        assertTrue(host.screen().contains("Room change for the afternoon panel."));
    }

    @Test
    public void openingAMessageNotificationOpensTheConversation() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.signIn(EMAIL, PASSWORD);
        // The other attendee posts to event 1401 with action "c"; the returned id is what the push
        // carries as event_id.
        int messageId = sendAs("marc.dubois@example.com", 1401, "c", "Shall we meet at the Azure Coast stand?");

        // Sender 1002 must match the conversing user checked after the tap.
        push(host, "message", 1002, messageId, "c", "Marc Dubois: Shall we meet at the Azure Coast stand?");
        List<Notification> notifications = notifications();
        assertEquals(1, notifications.size());

        tap(host, notifications.get(0));
        Fragment fragment = currentFragment(host);
        assertTrue(String.valueOf(fragment), fragment instanceof MessagesListFragment);
        // The conversation opened is the one with the push's sender id.
        assertEquals(1002, ((MessagesListFragment) fragment).getConversingUser().getId());
        assertTrue(host.screen().contains("Shall we meet at the Azure Coast stand?"));

        // with his conversation open, his next message is shown there and not notified
        int next = sendAs("marc.dubois@example.com", 1401, "c", "See you there at three.");
        push(host, "message", 1002, next, "c", "Marc Dubois: See you there at three.");
        assertTrue(host.screen().contains("See you there at three."));
        // Still one notification: the second push was shown in the open conversation instead.
        assertEquals(1, notifications().size());
    }

    @Test
    public void openingACancelNotificationShowsTheCancelledMeetingAlert() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.signIn(EMAIL, PASSWORD);
        // Action "x" marks the message as a cancellation.
        int messageId = sendAs("elena.papadopoulou@example.com", 1402, "x", "Sorry, I have to cancel.");
        push(host, "message", 1003, messageId, "x", "Elena Papadopoulou cancelled the meeting");
        // Any alert shown when the push arrived is dismissed, so a dialog found after the tap can
        // only come from the tap.
        dismissCancelAlerts(host);

        tap(host, notifications().get(0));
        String screen = host.screen();
        // host.screen() renders open dialog fragments as "[dialog ClassName]".
        assertTrue(screen, screen.contains("[dialog CanceledMessageDialogFragment]"));
        assertTrue(screen, screen.contains("Sorry, I have to cancel."));
        // A cancel notification shows the alert instead of opening the conversation.
        assertFalse(currentFragment(host) instanceof MessagesListFragment);
    }

    @Test
    public void launchTracksTheAppInstance() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // ANDROID_ID is set before launch so the tracking request carries this known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
        AppHost host = new AppHost();
        host.launch();

        List<JsonObject> instances = host.backend().rows("app_instances");
        // Exactly one row: a launch tracks the instance once.
        assertEquals(instances.toString(), 1, instances.size());
        assertEquals("5a1c0ffee0d15ea5", instances.get(0).get("device_id").getAsString());
        assertEquals(app.getPackageName(), instances.get(0).get("app_id").getAsString());
        assertEquals("android", instances.get(0).get("platform").getAsString());
        // getAsString accepts the value whether the backend stored it as a number or a string.
        assertEquals("101", instances.get(0).get("conference_id").getAsString());
    }

    @Test
    @Config(application = EventsJobsTest.FreemiumApplication.class)
    public void inTheDemoEventTheTweetButtonShowsTheRestrictionAlert() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        EventsJobsTest.enterDemo(host);
        host.openDrawerItem(NavMenuItemType.FEED);
        // Counting before and after shows that no tweet was posted.
        int before = TweetStore.search("CoastalSummitDemo", 100, null, null).size();

        host.current().findViewById(R.id.post_button).performClick();
        host.settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's message and title both come from the demo restriction strings.
        assertEquals(host.current().getString(R.string.demo_event_tweet_restriction), shadowOf(alert).getMessage().toString());
        assertEquals(host.current().getString(R.string.demo_event_restriction_title), shadowOf(alert).getTitle().toString());
        assertEquals(before, TweetStore.search("CoastalSummitDemo", 100, null, null).size());
    }

    // ---- rules and branches ----

    @Test
    public void postButtonOffersTheStoreWithoutTwitterAndComposesDirectlyWithIt() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.openDrawerItem(NavMenuItemType.FEED);
        View post = host.current().findViewById(R.id.post_button);

        post.performClick();
        host.settle();
        // Item 0 of the chooser sends the user to the store.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.settle();
        assertEquals("market://details?id=com.twitter.android", host.external.get(host.external.size() - 1).getDataString());

        android.content.pm.PackageInfo twitter = new android.content.pm.PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Registering the package in the shadow PackageManager makes the Twitter app look
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(twitter);
        // The latest dialog is kept so the test can check afterwards that no new chooser was
        // opened.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        int before = TweetStore.search("MedResortForum", 100, null, null).size();
        post.performClick();
        host.settle();
        assertTrue(chooser == ShadowAlertDialog.getLatestAlertDialog());
        // With the app present the click posts straight away, adding exactly one tweet.
        assertEquals(before + 1, TweetStore.search("MedResortForum", 100, null, null).size());
    }

    @Test
    public void aRefusedSponsorsRefreshStopsTheSpinnerWithTheFetchError() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.openDrawerItem(NavMenuItemType.SPONSORS);
        // The backend is stopped only after the sponsors loaded, so the refresh itself is what
        // fails.
        AppHost.stop();

        pullToRefresh(host);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_fetch_error), ShadowToast.getTextOfLatestToast());
        // The previously loaded rows stay on screen after the failed refresh.
        assertTrue(host.screen().contains("Olive Grove Capital"));
    }

    @Test
    public void pushesAreSuppressedOnTheMatchingScreenAndMessagesNeedARegisteredUser() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // not signed in: a message push starts nothing
        push(host, "message", 1002, 1501, "c", "Marc Dubois: hello");
        assertTrue(notifications().isEmpty());

        // on the event's feed: the announcement is stored, with no notification
        host.openDrawerItem(NavMenuItemType.FEED);
        // Seeded before the push, as in the announcement test, so the item can be stored.
        host.backend().add("feed_items", announcement("Coffee break extended by 15 minutes."));
        push(host, "announcement", 0, 0, null, "Coffee break extended by 15 minutes.");
        assertTrue(feedContents().contains("Coffee break extended by 15 minutes."));
        assertTrue(notifications().isEmpty());
    }

    @Test
    @Config(application = EventsJobsTest.FreemiumApplication.class)
    public void removingAnEventUnregistersTheDeviceAndATokenRefreshWithoutEventsRegistersNothing() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.signIn(EMAIL, PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        // Precondition: the device starts registered for event 101 alone.
        assertEquals("[101]", device(host, token).get("conference_ids").toString());

        // swiped off her events list: 101 was the row's only event, so the row goes
        EventsJobsTest.drawer(host, "Events");
        // Swiping the first row of the events list removes the event from the user's list.
        EventsJobsTest.swipeLeft(host, ((ViewGroup) host.current().findViewById(R.id.recycler_view)).getChildAt(0));
        assertNull(device(host, token));

        // a token refresh names no events: nothing is registered
        Robolectric.buildService(AppInstanceIDListenerService.class).create().get().onTokenRefresh();
        // Lets the re-registration work run before the devices table is checked.
        host.settle();
        assertNull(device(host, token));
    }

    // ---- shared steps ----

    /** The launcher start; the splash hands on once its event image has loaded, which under load can outlast one settle. */
    private static JsonObject announcement(String content) {
        // Builds a feed item for event 101 authored by user 1003 with the given text, ready for
        // backend().add.
        JsonObject item = new JsonObject();
        item.addProperty("conference_id", 101);
        item.addProperty("user_id", 1003);
        item.addProperty("content", content);
        return item;
    }



    /** The Feed row's counter as shown ("" when hidden). */
    private static String feedBadge(AppHost host) {
        // getView with a null convertView inflates a fresh row, so the counter reflects the
        // adapter's current state.
        ListView list = host.drawer();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavMenuItem) list.getAdapter().getItem(i)).getType() == NavMenuItemType.FEED) {
                TextView counter = list.getAdapter().getView(i, null, list).findViewById(R.id.counter);
                return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
            }
        }
        // Reached only if the drawer has no item of type FEED.
        throw new AssertionError("no Feed item");
    }

    /** The end of a pull-down gesture on the current screen: the spinner shows and the listener is told. */
    static void pullToRefresh(AppHost host) throws Exception {
        SwipeRefreshLayout swipe = host.current().findViewById(R.id.swipe_container);
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection; the name belongs to the support library's internals.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing does not call the listener, so the spinner is turned on here and onRefresh
        // is called by hand, as the end of a gesture does.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        host.settle();
        // After settling, the screen must have turned the spinner off, on success and on failure
        // alike.
        assertFalse(swipe.isRefreshing());
    }

    private static CompactTweetView tweetRow(AppHost host, long tweetId) {
        // Returns null when no row holds the id, so callers assert not-null.
        ListView list = host.current().findViewById(R.id.feed_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter, so rows scrolled off screen are checked
            // too.
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof CompactTweetView && ((CompactTweetView) row).getTweetId() == tweetId) {
                return (CompactTweetView) row;
            }
        }
        return null;
    }

    /**
     * Only the list's current children are scanned, so a RecyclerView row that is not laid out is
     * not found.
     */
    private static View rowWithText(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (hasText(group.getChildAt(i), text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View view, String text) {
        // Matches the whole text exactly, not a substring; contentEquals works on any
        // CharSequence, spanned text included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Walks nested layouts depth-first, stopping at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The url the web view dialog loaded; closes it with its close button when asked. */
    private static String shownPage(AppHost host, boolean close) {
        // The dialog is located by its fragment tag; assertNotNull prints the screen if it is
        // missing.
        WebViewDialogFragment dialog = (WebViewDialogFragment) ((FragmentActivity) host.current())
                .getSupportFragmentManager().findFragmentByTag("WebViewDialogFragment");
        assertNotNull(host.screen(), dialog);
        // The shadow WebView records the last URL given to loadUrl.
        String url = shadowOf((WebView) dialog.getView().findViewById(R.id.youtube_web_container)).getLastLoadedUrl();
        if (close) {
            // Closing leaves the list in front for the next row click.
            dialog.getView().findViewById(R.id.session_media_close).performClick();
            host.settle();
        }
        return url;
    }

    private static Fragment currentFragment(AppHost host) {
        return ((BaseActivity) host.current()).getCurrentFragment();
    }

    private static String feedContents() {
        // Reads the locally stored feed items for the event currently selected in the app.
        android.database.Cursor cursor = FeedItemDataHelper.getInstance(RuntimeEnvironment.getApplication())
                .getFeedItems(MatchApplication.getInstance().getCurrentEventId());
        StringBuilder out = new StringBuilder();
        do {
            out.append(cursor.getString(cursor.getColumnIndex("content"))).append('\n');
        } while (cursor.moveToNext());
        cursor.close();
        return out.toString();
    }

    /**
     * Linear scan of the devices table; null means no row for this token.
     */
    private static JsonObject device(AppHost host, String token) {
        for (JsonObject device : host.backend().rows("devices")) {
            if (token.equals(device.get("token").getAsString())) {
                return device;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        // The private topics set records every subscription the app made.
        java.lang.reflect.Field topics = GcmPubSub.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(GcmPubSub.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** A GCM message as Play services hands it to the app's listener: message text and notification_attributes as a JSON array. */
    private static void push(AppHost host, String type, int senderId, int eventMessageId, String action, String message) {
        // Fixed id 1 and event 101 on every push; the caller supplies type, sender, message id and
        // action.
        JsonObject attributes = new JsonObject();
        attributes.addProperty("id", 1);
        attributes.addProperty("conference_id", 101);
        attributes.addProperty("sender_id", senderId);
        attributes.addProperty("type", type);
        attributes.addProperty("event_id", eventMessageId);
        attributes.addProperty("action", action);
        Bundle data = new Bundle();
        data.putString("message", message);
        // The attributes travel as a one-element JSON array inside a string, the form the listener
        // receives from GCM.
        data.putString("notification_attributes", "[" + attributes + "]");
        // A fresh service per push means no listener state survives between pushes; the from
        // argument is the app's own sender id.
        Robolectric.buildService(AppGCMListenerService.class).create().get()
                .onMessageReceived(RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId), data);
        host.settle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists every notification posted and not cancelled so far.
        return shadowOf(manager).getAllNotifications();
    }

    private static void tap(AppHost host, Notification notification) throws Exception {
        // Fires the PendingIntent as a tap would; settle lets the activity it starts come up.
        notification.contentIntent.send();
        host.settle();
    }

    private static void dismissCancelAlerts(AppHost host) {
        // Only CanceledMessageDialogFragment instances are dismissed; other fragments stay.
        for (Fragment fragment : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CanceledMessageDialogFragment) {
                ((CanceledMessageDialogFragment) fragment).dismiss();
            }
        }
        host.settle();
    }

    /** The other attendee sends a message through the stand-in's own API; returns the message id. */
    private static int sendAs(String email, int eventId, String action, String message) throws Exception {
        // Messages are sent through the same versioned API the app itself calls.
        String base = RuntimeEnvironment.getApplication().getString(R.string.base_url) + "/api/v5";
        HttpURLConnection signIn = request(base + "/sessions", null,
                "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + PASSWORD);
        // Keeps only the name=value part of the session cookie, dropping its attributes.
        String cookie = signIn.getHeaderField("Set-Cookie").split(";")[0];
        // The sign-in body is drained and its 200 status asserted before the cookie is reused.
        read(signIn);
        HttpURLConnection send = request(base + "/conferences/" + CONFERENCE_URL + "/event_messages", cookie,
                "event_message[event_id]=" + eventId + "&event_message[action]=" + action
                        + "&event_message[message]=" + URLEncoder.encode(message, "UTF-8"));
        // The send response's JSON carries the new message's id as event_message_id.
        return JsonParser.parseString(read(send)).getAsJsonObject().get("event_message_id").getAsInt();
    }

    private static HttpURLConnection request(String url, String cookie, String form) throws Exception {
        // Every request is a POST whose body is the given form string; the cookie is added only
        // when signed in.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Writing the body opens the connection; the response is not read until read() is called.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
