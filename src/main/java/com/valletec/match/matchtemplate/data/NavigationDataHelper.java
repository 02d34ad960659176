/*
 * Builds the ordered list of navigation menu entries for the current app state, and maps screens
 * back to entry types. getItems reads the signed-in user and the current event id from
 * MatchApplication and looks the event up through ConferencesDataHelper. It then appends entries
 * in a fixed order: the account entry, event extras, a divider, the event's own section, the All
 * Events entry, sign out and demo. Which entries appear depends on sign-in state, device language,
 * app type, the saved favorites count and demo mode. getNavMenuItemType and getStaticMenuItem let
 * callers identify or rebuild a single entry without building the whole list.
 */
package com.valletec.match.matchtemplate.data;

import android.content.Context;
import android.webkit.URLUtil;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.NavMenuItem;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A single shared instance, created lazily by getInstance, holds the other data helpers that
 * getItems reads from.
 */
public class NavigationDataHelper extends DataHelper {

    private static final String TAG = "NavigationDataHelper";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private static NavigationDataHelper instance = null;

    private MatchApplication app;
    private ConferencesDataHelper conferencesDataHelper;
    private CustomTitleSetsDataHelper customTitleSetsDataHelper;
    private FavoritesDataHelper favoritesDataHelper;

    private DemoHelper demoHelper;

    /**
     * Fetches the collaborating helper singletons once, so each getItems call reuses them. The
     * context received here is already the application context.
     */
    private NavigationDataHelper(Context context) {
        super(context);
        app = MatchApplication.getInstance();

        conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        customTitleSetsDataHelper = CustomTitleSetsDataHelper.getInstance(context);
        favoritesDataHelper = FavoritesDataHelper.getInstance(context);

        demoHelper = DemoHelper.getInstance(context);
    }

    /**
     * Synchronized so that two concurrent first calls still create only one instance. Only the
     * application context is kept, so the singleton does not hold on to an Activity passed in.
     */
    public static synchronized NavigationDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NavigationDataHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds a fresh list on each call. Example: a signed-in user who is registered, a
     * non-community event with no extra menu items, an English locale, a freemium app and demo
     * mode off give USER_PROFILE, BUSINESS_CARD_EXCHANGE, DIVIDER, EVENT_LOGO, ACTIVITIES,
     * MESSAGES, FEED, HOME, SIGN_OUT, DEMO.
     */
    public ArrayList<NavMenuItem> getItems() {
        ArrayList<NavMenuItem> navigation = new ArrayList<>();

        MatchApplication app = MatchApplication.getInstance();


        // Get signed in user.
        SignedInUser signedInUser = app.getSignedInUser();

        // Get current conference
        Integer conferenceId = app.getCurrentEventId();
        // The result may be null. Every event-dependent entry below tests it, so with no event the
        // list holds only the account entry, the divider and the app-level entries.
        Conference conference = conferencesDataHelper.getConference(conferenceId);

        if (signedInUser != null) {
            NavMenuItem userProfileItem = new NavMenuItem(NavMenuItemType.USER_PROFILE);
            navigation.add(userProfileItem);
        } else {
            NavMenuItem signInItem = new NavMenuItem(NavMenuItemType.SIGN_IN, context.getString(R.string.menu_item_sign_in));
            navigation.add(signInItem);
        }

        // Business card exchange is disabled for the Japanese locale.
        String language = Locale.getDefault().getLanguage();
        boolean disableBusinessCardExchange;
        // Only the bare language code is compared, so any Japanese locale, whatever its country,
        // hides the business card entry.
        if (language != null && language.equals("ja")) {
            disableBusinessCardExchange = true;
        } else {
            disableBusinessCardExchange = false;
        }

        if (conference != null && !disableBusinessCardExchange) {

            NavMenuItem businessCardExchangeItem = new NavMenuItem(
                    NavMenuItemType.BUSINESS_CARD_EXCHANGE,
                    context.getString(R.string.menu_item_business_card_exchange),
                    false
            );
            navigation.add(businessCardExchangeItem);
        }

        // Register is offered only when an event is loaded and the user is either signed out or
        // not registered to it.
        if (
                conference != null &&
                        (signedInUser == null || !signedInUser.isRegisteredToEvent(conferenceId))
                ) {

            // The event also needs a registration URL that URLUtil accepts; a null or malformed
            // URL drops the entry silently.
            if (
                    conference.registrationUrl != null &&
                            URLUtil.isValidUrl(conference.registrationUrl)
                    ) {

                NavMenuItem registerItem = new NavMenuItem(NavMenuItemType.REGISTER, context.getString(R.string.menu_item_register));
                navigation.add(registerItem);
            }

        }

        // Add a divider.
        NavMenuItem firstDividerItem = new NavMenuItem(NavMenuItemType.DIVIDER);
        // This divider is added in every case, even when no event is loaded.
        navigation.add(firstDividerItem);

        // If a conference is set, add its items and its saved menu items to the menu.
        if (conference != null) {


            // Add event logo for freemium apps, or for branded apps with more than one favorite saved.
            if (
                    app.getAppType() == AppType.FREEMIUM
                            || (app.getAppType() == AppType.BRANDED && favoritesDataHelper.getCount() > 1)
                    ) {

                NavMenuItem eventLogoItem = new NavMenuItem(NavMenuItemType.EVENT_LOGO);
                navigation.add(eventLogoItem);
            }

            // Community events get no activities entry, but they still get messages and feed.
            if (!conference.isCommunity) {

                // Activities.
                NavMenuItem activitiesCustomTitleItem = new NavMenuItem(NavMenuItemType.ACTIVITIES, context.getString(R.string.menu_item_activities), false);
                navigation.add(activitiesCustomTitleItem);
            }

            // Messages
            NavMenuItem messagesMenuItem = new NavMenuItem(NavMenuItemType.MESSAGES, context.getString(R.string.menu_item_messages), false);
            navigation.add(messagesMenuItem);

            // News Feed
            NavMenuItem feedItem = new NavMenuItem(NavMenuItemType.FEED, context.getString(R.string.menu_item_feed), true);
            navigation.add(feedItem);

            // The event's configured entries are wrapped between two dividers. When the list is
            // null or empty, neither divider is added.
            List<NavMenuItem> findMenuItems = conferencesDataHelper.getMenuItems(conferenceId);

            if (findMenuItems != null && findMenuItems.size() > 0) {

                // Add a divider.
                NavMenuItem dividerItem = new NavMenuItem(NavMenuItemType.DIVIDER);
                navigation.add(dividerItem);

                for (NavMenuItem menuItem : findMenuItems) {

                    navigation.add(menuItem);
                }

                // Add a divider.
                dividerItem = new NavMenuItem(NavMenuItemType.DIVIDER);
                navigation.add(dividerItem);
            }
        }


        // Show "All Events" menu item for freemium apps,
        // or for branded apps with more than one saved conference.
        if (
                app.getAppType() == AppType.FREEMIUM
                        || (app.getAppType() == AppType.BRANDED && favoritesDataHelper.getCount() > 1)
                ) {
            NavMenuItem homeItem = null;

            // Home (All Events)
            homeItem = new NavMenuItem(NavMenuItemType.HOME, this.getTitleForHome());

            navigation.add(homeItem);

        }




        // Sign Out
        if (app.isSignedIn()) {
            NavMenuItem signOutMenuItem = new NavMenuItem(NavMenuItemType.SIGN_OUT, context.getString(R.string.menu_item_sign_out));
            navigation.add(signOutMenuItem);
        }



        // Demo
        if (app.getAppType() == AppType.FREEMIUM && !demoHelper.isDemoModeActive()) {
            NavMenuItem demoMenuItem = new NavMenuItem(NavMenuItemType.DEMO, context.getString(R.string.menu_item_demo_enter));
            navigation.add(demoMenuItem);
        }

        return navigation;
    }

    /**
     * Shared by getItems and getStaticMenuItem, so both show the same Home title for the current
     * demo state.
     */
    private String getTitleForHome() {
        return (demoHelper.isDemoModeActive()) ? context.getString(R.string.menu_item_demo_exit) : context.getString(R.string.menu_item_events);
    }


    /**
     * Maps a fragment's simple class name to its menu type, for example "FeedFragment" to FEED.
     * Any unlisted name returns null. A null argument throws NullPointerException, because the
     * switch is on a String.
     */
    public NavMenuItemType getNavMenuItemType(String fragmentName) {

        NavMenuItemType navMenuItemType = null;

        switch (fragmentName) {

            case "EventsFragment":
                navMenuItemType = NavMenuItemType.HOME;
                break;

            case "ConferenceSessionViewpagerFragment":
                navMenuItemType = NavMenuItemType.SESSIONS;
                break;

            case "PeopleFragment":
                navMenuItemType = NavMenuItemType.PEOPLE;
                break;

            case "CompanyFragment":
                navMenuItemType = NavMenuItemType.COMPANIES;
                break;

            case "SponsorFragment":
                navMenuItemType = NavMenuItemType.SPONSORS;
                break;

            case "MapFragment":
                navMenuItemType = NavMenuItemType.MAPS;
                break;

            case "ConferenceActivityListViewpagerFragment":
                navMenuItemType = NavMenuItemType.ACTIVITIES;
                break;

            case "MessageListFragment":
                navMenuItemType = NavMenuItemType.MESSAGES;
                break;

            case "FeedFragment":
                navMenuItemType = NavMenuItemType.FEED;
                break;

            case "BusinessCardExchangeFragment":
                navMenuItemType = NavMenuItemType.BUSINESS_CARD_EXCHANGE;
                break;
        }

        return navMenuItemType;
    }

    /**
     * Rebuilds one entry with the same type and title arguments that getItems uses, except
     * SIGN_IN, which is built here without a title. DIVIDER, BUSINESS_CARD_EXCHANGE and any other
     * unlisted type fall to default and return null. A null argument throws NullPointerException.
     */
    public NavMenuItem getStaticMenuItem(NavMenuItemType navMenuItemType) {

        NavMenuItem navMenuItem = null;

        switch (navMenuItemType) {

            case USER_PROFILE:
                navMenuItem = new NavMenuItem(NavMenuItemType.USER_PROFILE);
                break;

            case SIGN_IN:
                navMenuItem = new NavMenuItem(NavMenuItemType.SIGN_IN);
                break;

            case REGISTER:
                navMenuItem = new NavMenuItem(NavMenuItemType.REGISTER, context.getString(R.string.menu_item_register));
                break;

            case EVENT_LOGO:
                navMenuItem = new NavMenuItem(NavMenuItemType.EVENT_LOGO);
                break;

            case ACTIVITIES:
                navMenuItem = new NavMenuItem(NavMenuItemType.ACTIVITIES, context.getString(R.string.menu_item_activities), false);
                break;

            case MESSAGES:
                navMenuItem = new NavMenuItem(NavMenuItemType.MESSAGES, context.getString(R.string.menu_item_messages), false);
                break;

            case FEED:
                navMenuItem = new NavMenuItem(NavMenuItemType.FEED, context.getString(R.string.menu_item_feed), true);
                break;

            case HOME:
                navMenuItem = new NavMenuItem(NavMenuItemType.HOME, this.getTitleForHome());
                break;

            case SIGN_OUT:
                navMenuItem = new NavMenuItem(NavMenuItemType.SIGN_OUT, context.getString(R.string.menu_item_sign_out));
                break;

            case DEMO:
                navMenuItem = new NavMenuItem(NavMenuItemType.DEMO, context.getString(R.string.menu_item_demo_enter));
                break;

            default:
                break;
        }

        return navMenuItem;
    }
}
