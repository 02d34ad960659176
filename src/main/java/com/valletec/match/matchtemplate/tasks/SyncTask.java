/*
 * Runs the app's data sync for the current event by starting background services and listening for
 * their broadcasts. sync() starts a conference-level service first, and when its "ConferencesSync"
 * broadcast arrives, syncResources() starts the per-resource services. Most sections are gated by
 * their menu item and by whether the signed-in user is registered to the event. Before each
 * monitored service starts, a receiver for its action is registered on the activity. Some
 * receivers only log errors and unregister themselves. Others chain further work: contact sync,
 * queued image downloads and filter services.
 */
package com.valletec.match.matchtemplate.tasks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.DownloadImageCache;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.models.NavMenuItem;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.services.BusinessCardsService;
import com.valletec.match.matchtemplate.services.CommentsService;
import com.valletec.match.matchtemplate.services.CompanyFiltersService;
import com.valletec.match.matchtemplate.services.CompanyService;
import com.valletec.match.matchtemplate.services.ConferenceService;
import com.valletec.match.matchtemplate.services.ConferenceSessionParticipationService;
import com.valletec.match.matchtemplate.services.ConferenceSessionPollsService;
import com.valletec.match.matchtemplate.services.ConferenceSessionService;
import com.valletec.match.matchtemplate.services.ConferenceSessionSpeakerPollsService;
import com.valletec.match.matchtemplate.services.ConferencesService;
import com.valletec.match.matchtemplate.services.CustomTitleSetsService;
import com.valletec.match.matchtemplate.services.DeletedItemsService;
import com.valletec.match.matchtemplate.services.FeedItemService;
import com.valletec.match.matchtemplate.services.InfoItemsService;
import com.valletec.match.matchtemplate.services.LikesService;
import com.valletec.match.matchtemplate.services.MapsService;
import com.valletec.match.matchtemplate.services.MessageThreadService;
import com.valletec.match.matchtemplate.services.PeopleFiltersService;
import com.valletec.match.matchtemplate.services.PeopleService;
import com.valletec.match.matchtemplate.services.SponsorsService;
import com.valletec.match.matchtemplate.services.TwitterIntentService;

import java.util.Iterator;
import java.util.Map;

public class SyncTask {
    private static final String TAG = "SyncTask";

    /**
     * These four fields are reloaded from the application on every sync(), so their values belong
     * to the most recent call.
     */
    private MatchApplication app;
    private Activity activity;
    private SignedInUser signedInUser;
    private ConferencesDataHelper conferencesDataHelper;

    /**
     * This is the event whose resources are fetched; every service intent carries it as
     * "conference_id". Only values above zero start event-level sync.
     */
    private Integer currentEventId;

    /**
     * This is the process-wide instance shared by getInstance(). newInstance() overwrites it.
     */
    private static SyncTask instance;
    /**
     * Each status receiver increments this when its broadcast carries extras, whatever the result.
     * Only cleanUp() resets it.
     */
    private int syncCount;
    /**
     * The instance is created lazily. It captures MainActivity.getInstance() only at creation
     * time, so later calls keep the first activity; sync() falls back to the current one if that
     * was null.
     */
    public static SyncTask getInstance() {
        MainActivity activity = MainActivity.getInstance();
        if (instance == null) {
            instance = new SyncTask();
            instance.activity = activity;
        }

        return instance;
    }

    /**
     * Each call replaces the shared instance, so later getInstance() calls return this new object
     * rather than any earlier one.
     */
    public static SyncTask newInstance() {
        MainActivity activity = MainActivity.getInstance();

        instance = new SyncTask();
        instance.activity = activity;

        return instance;
    }

    /**
     * This method returns without doing anything when no activity is available, because every
     * receiver and service here is bound to the activity.
     */
    public void sync() {
        if (this.activity == null) {
            this.activity = MainActivity.getInstance();
            if (this.activity == null)
                return;
        }

        // The user and event are re-read on every call. Sign-in or event changes made since the
        // last sync therefore apply to this run and to the syncResources() pass it triggers.
        this.app = MatchApplication.getInstance();
        this.signedInUser = app.getSignedInUser();
        this.currentEventId = app.getCurrentEventId();
        this.conferencesDataHelper = ConferencesDataHelper.getInstance(app.getBaseContext());

        // Unregistering first stops repeated sync() calls from stacking duplicate registrations of
        // the same receiver. Registering before startService means the service's broadcast cannot
        // arrive before anyone is listening.
        Utils.unregisterReceiver(this.conferencesSyncReceiver);
        this.activity.registerReceiver(this.conferencesSyncReceiver, new IntentFilter("com.valletec.match.tasks.ConferencesSync"));
        // Branded apps refresh their whole conference list using the app_uuid string resource.
        // Other apps only refresh the current event, and only when its id is positive; with id 0,
        // neither service starts and no broadcast follows.
        if (app.getAppType() == AppType.BRANDED) {
            Intent intent = new Intent(this.activity, ConferencesService.class);
            intent.putExtra("app_uuid", app.getApplicationContext().getString(R.string.app_uuid));
            intent.putExtra("should_handle_unlaunched_conferences", true);
            this.activity.startService(intent);
        }
        else if (currentEventId > 0) {
            // Only this event's conference record is refreshed. Its completion broadcast is the
            // same "ConferencesSync" action that the receiver above waits for.
            Intent intent = new Intent(this.activity, ConferenceService.class);
            intent.putExtra("conference_id", currentEventId);
            this.activity.startService(intent);
        }
    }

    /**
     * This receiver is one-shot: it unregisters on the first broadcast, so syncResources() runs at
     * most once per sync() call. The currentEventId it checks is the value captured in sync(), not
     * one read afresh.
     */
    private BroadcastReceiver conferencesSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.unregisterReceiver(conferencesSyncReceiver);
            if (currentEventId > 0)
                syncResources();
        }
    };

    /**
     * Services are started in a fixed order, but they all run on their own, so their results can
     * arrive in any order. Deleted items, custom titles, the feed, tweets and comments are always
     * requested. Every other section depends on its menu item or on registration.
     */
    private void syncResources() {
        // Deleted-items and custom-title-set syncs have no receiver, so their outcome is never
        // observed here.
        Intent intent = new Intent(this.activity, DeletedItemsService.class);
        intent.putExtra("conference_id", currentEventId);
        this.activity.startService(intent);

        Intent customTitleSetsIntent = new Intent(this.activity, CustomTitleSetsService.class);
        customTitleSetsIntent.putExtra("conference_id", currentEventId);
        this.activity.startService(customTitleSetsIntent);

        /// sessions
        sessionsNavMenuItem = this.conferencesDataHelper.getMenuItem(currentEventId, NavMenuItemType.SESSIONS);
        // A section with no menu item for this event is skipped entirely. With a menu item, it
        // syncs when the item is public or the user is registered. For example, a private sessions
        // item with no signed-in user starts none of the four session services.
        if (sessionsNavMenuItem != null) {
            if (sessionsNavMenuItem.getIsPublic() ||
                    (signedInUser != null && signedInUser.isRegisteredToEvent(currentEventId))) {
                // Each of the four session services gets its own receiver, registered for that
                // service's action before the service starts.
                Utils.unregisterReceiver(this.conferenceSessionSyncReceiver);
                this.activity.registerReceiver(this.conferenceSessionSyncReceiver, new IntentFilter("com.valletec.match.services.ConferenceSessionService"));
                Intent conferenceSessionIntent = new Intent(this.activity, ConferenceSessionService.class);
                conferenceSessionIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(conferenceSessionIntent);

                Utils.unregisterReceiver(this.conferenceSessionParticipationsSyncReceiver);
                this.activity.registerReceiver(this.conferenceSessionParticipationsSyncReceiver, new IntentFilter("com.valletec.match.services.ConferenceSessionParticipationService"));
                Intent conferenceSessionParticipationIntent = new Intent(this.activity, ConferenceSessionParticipationService.class);
                conferenceSessionParticipationIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(conferenceSessionParticipationIntent);

                Utils.unregisterReceiver(this.conferenceSessionPollsSyncReceiver);
                this.activity.registerReceiver(this.conferenceSessionPollsSyncReceiver, new IntentFilter("com.valletec.match.services.ConferenceSessionPollsService"));
                Intent conferenceSessionPollsIntent = new Intent(this.activity, ConferenceSessionPollsService.class);
                conferenceSessionPollsIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(conferenceSessionPollsIntent);

                Utils.unregisterReceiver(this.conferenceSessionSpeakerPollsSyncReceiver);
                this.activity.registerReceiver(this.conferenceSessionSpeakerPollsSyncReceiver, new IntentFilter("com.valletec.match.services.ConferenceSessionSpeakerPollsService"));
                Intent conferenceSessionSpeakerPollsIntent = new Intent(this.activity, ConferenceSessionSpeakerPollsService.class);
                conferenceSessionSpeakerPollsIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(conferenceSessionSpeakerPollsIntent);
            }
        }

        /// message, business card and like
        if (signedInUser != null && signedInUser.isRegisteredToEvent(currentEventId)) {
            // Messages, likes and business cards have no menu-item check. They depend only on the
            // signed-in user being registered to this event, and only message threads report back
            // to a receiver.
            Utils.unregisterReceiver(this.messageThreadsSyncReceiver);
            this.activity.registerReceiver(this.messageThreadsSyncReceiver, new IntentFilter("com.valletec.match.services.MessageThreadService"));
            Intent messageThreadIntent = new Intent(this.activity, MessageThreadService.class);
            messageThreadIntent.putExtra("conference_id", currentEventId);
            this.activity.startService(messageThreadIntent);

            Intent likesIntent = new Intent(this.activity, LikesService.class);
            likesIntent.putExtra("conference_id", currentEventId);
            this.activity.startService(likesIntent);

            Intent businessCardsIntent = new Intent(this.activity, BusinessCardsService.class);
            businessCardsIntent.putExtra("conference_id", currentEventId);
            this.activity.startService(businessCardsIntent);
        }

        /// feed, twitter and comments
        Utils.unregisterReceiver(this.feedItemsSyncReceiver);
        // The feed runs for every user, signed in or not. Its receiver handles the status
        // broadcast, while the tweet and comment services below run without a receiver.
        this.activity.registerReceiver(this.feedItemsSyncReceiver, new IntentFilter("com.valletec.match.services.FeedItemService"));
        Intent feedItemIntent = new Intent(this.activity, FeedItemService.class);
        feedItemIntent.putExtra("conference_id", currentEventId);
        this.activity.startService(feedItemIntent);

        Intent twitterIntent = new Intent(this.activity, TwitterIntentService.class);
        twitterIntent.putExtra("conference_id", currentEventId);
        this.activity.startService(twitterIntent);

        Intent commentsIntent = new Intent(this.activity, CommentsService.class);
        commentsIntent.putExtra("conference_id", currentEventId);
        this.activity.startService(commentsIntent);

        /// sponsors
        sponsorsNavMenuItem = this.conferencesDataHelper.getMenuItem(currentEventId, NavMenuItemType.SPONSORS);
        if (sponsorsNavMenuItem != null) {
            if (sponsorsNavMenuItem.getIsPublic() ||
                    (signedInUser != null && signedInUser.isRegisteredToEvent(currentEventId))) {
                Utils.unregisterReceiver(this.sponsorshipTiersSyncReceiver);
                // This receiver listens for the "SponsorshipTierSync" action, not the sponsors
                // service's own action. It reacts to the tier data being stored and then downloads
                // the sponsor images.
                this.activity.registerReceiver(this.sponsorshipTiersSyncReceiver, new IntentFilter("com.valletec.match.tasks.SponsorshipTierSync"));
                Intent sponsorsIntent = new Intent(this.activity, SponsorsService.class);
                sponsorsIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(sponsorsIntent);
            }
        }

        /// maps
        mapsNavMenuItem = this.conferencesDataHelper.getMenuItem(currentEventId, NavMenuItemType.MAPS);
        if (mapsNavMenuItem != null) {
            if (mapsNavMenuItem.getIsPublic() ||
                    (signedInUser != null && signedInUser.isRegisteredToEvent(currentEventId))) {
                Utils.unregisterReceiver(this.mapsSyncReceiver);
                this.activity.registerReceiver(this.mapsSyncReceiver, new IntentFilter("com.valletec.match.services.MapsService"));
                Intent mapsIntent = new Intent(this.activity, MapsService.class);
                mapsIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(mapsIntent);
            }
        }

        /// info
        infoNavMenuItem = this.conferencesDataHelper.getMenuItem(currentEventId, NavMenuItemType.INFO);
        if (infoNavMenuItem != null) {
            if (infoNavMenuItem.getIsPublic() ||
                    (signedInUser != null && signedInUser.isRegisteredToEvent(currentEventId))) {
                // Info items follow the same public-or-registered gate but have no receiver, so
                // errors from this service are not logged here.
                Intent infoItemsIntent = new Intent(this.activity, InfoItemsService.class);
                infoItemsIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(infoItemsIntent);
            }
        }

        /// people
        peopleNavMenuItem = this.conferencesDataHelper.getMenuItem(currentEventId, NavMenuItemType.PEOPLE);
        if (peopleNavMenuItem != null) {
            if (peopleNavMenuItem.getIsPublic() ||
                    (signedInUser != null && signedInUser.isRegisteredToEvent(currentEventId))) {
                Utils.unregisterReceiver(this.peopleSyncReceiver);
                // People sync uses two receivers. The first handles the service's status
                // broadcast; the second handles the "PeopleSync" action and starts contact sync,
                // image downloads and people filters.
                this.activity.registerReceiver(this.peopleSyncReceiver, new IntentFilter("com.valletec.match.services.PeopleService"));
                Utils.unregisterReceiver(this.peopleDataSyncReceiver);
                this.activity.registerReceiver(this.peopleDataSyncReceiver, new IntentFilter("com.valletec.match.tasks.PeopleSync"));
                Intent peopleIntent = new Intent(this.activity, PeopleService.class);
                peopleIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(peopleIntent);
            }
        }

        /// companies
        companiesNavMenuItem = this.conferencesDataHelper.getMenuItem(currentEventId, NavMenuItemType.COMPANIES);
        if (companiesNavMenuItem != null) {
            if (companiesNavMenuItem.getIsPublic() ||
                    (signedInUser != null && signedInUser.isRegisteredToEvent(currentEventId))) {
                Utils.unregisterReceiver(this.companySyncReceiver);
                this.activity.registerReceiver(this.companySyncReceiver, new IntentFilter("com.valletec.match.services.CompanyService"));
                // The company data receiver is registered through this class's own
                // unregisterReceiver(), which catches the exception thrown when the receiver is
                // not registered. Registration happens after the service is started.
                Intent companyIntent = new Intent(this.activity, CompanyService.class);
                companyIntent.putExtra("conference_id", currentEventId);
                this.activity.startService(companyIntent);
                this.unregisterReceiver(this.companyDataSyncReceiver);
                this.activity.registerReceiver(this.companyDataSyncReceiver, new IntentFilter("com.valletec.match.tasks.CompanySync"));
            }
        }
    }

    /**
     * This and the other NavMenuItem fields hold the menu item looked up for each section in the
     * latest syncResources() call. They are overwritten on every pass and may be null when the
     * event has no such menu item.
     */
    NavMenuItem sessionsNavMenuItem;
    /**
     * Status receivers share one pattern. If result is -1, error_message is logged. If result is
     * 1, the receiver unregisters and ignores later broadcasts. Any other value keeps it
     * registered, including 0, which Bundle.getInt returns when "result" is absent. A broadcast
     * without extras is ignored and is not counted.
     */
    private BroadcastReceiver conferenceSessionSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    String errorMessage = extras.getString("error_message");
                    showErrorMessage(errorMessage);
                } else if (result == 1) {
                    // Unlike most sibling receivers, this one unregisters through Utils rather
                    // than directly on the activity.
                    Utils.unregisterReceiver(conferenceSessionSyncReceiver);
                }
            }
        }
    };

    private BroadcastReceiver conferenceSessionPollsSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    String errorMessage = extras.getString("error_message");
                    showErrorMessage(errorMessage);
                } else if (result == 1) {
                    activity.unregisterReceiver(conferenceSessionPollsSyncReceiver);
                }
            }
        }
    };

    private BroadcastReceiver conferenceSessionSpeakerPollsSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    String errorMessage = extras.getString("error_message");
                    showErrorMessage(errorMessage);
                } else if (result == 1) {
                    activity.unregisterReceiver(conferenceSessionSpeakerPollsSyncReceiver);
                }
            }
        }
    };

    private BroadcastReceiver conferenceSessionParticipationsSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    String errorMessage = extras.getString("error_message");
                    showErrorMessage(errorMessage);
                } else if (result == 1) {
                    activity.unregisterReceiver(conferenceSessionParticipationsSyncReceiver);
                }
            }
        }
    };

    /**
     * The companies menu item found in the latest pass, or null when the event has none.
     */
    NavMenuItem companiesNavMenuItem;
    /**
     * This receiver unregisters on the first broadcast that has extras, whatever the result. A
     * later broadcast from the company service is therefore not seen, unlike the receivers that
     * stay until result 1.
     */
    private BroadcastReceiver companySyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Utils.unregisterReceiver(companySyncReceiver);
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    String errorMessage = extras.getString("error_message");
                    showErrorMessage(errorMessage);
                }
            }
        }
    };
    /**
     * This receiver never unregisters itself; only the next syncResources() pass unregisters and
     * re-registers it. Each broadcast starts contact sync, queues downloads for every cached
     * company image URL, and then requests company filters.
     */
    private BroadcastReceiver companyDataSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // sync company contacts
            CompanyContactSync ccSync = new CompanyContactSync(activity.getBaseContext());
            ccSync.execute();

            // now fetch the image and download
            Map<Integer, String> urls = DownloadImageCache.fetchAll(context.getString(R.string.companies_dir_name));
            // fetchAll keys image URLs by remote id. A null map means nothing to download, and the
            // filter service still starts afterwards.
            if (urls != null) {
                for (Iterator<Integer> iterator = urls.keySet().iterator(); iterator.hasNext(); ) {
                    Integer remoteId = iterator.next();
                    String url = urls.get(remoteId);

                    // download now
                    DownloadImageTask task = new DownloadImageTask(activity.getBaseContext(), remoteId, url, context.getString(R.string.companies_dir_name));
                    task.execute();

                    // now remove from cache
                    DownloadImageCache.remove(context.getString(R.string.companies_dir_name), remoteId);
                }
            }

            // sync company filters
            Intent companyFiltersIntent = new Intent(activity, CompanyFiltersService.class);
            // The event id comes from the field set in sync(), so filters are requested for the
            // same event as the company data.
            companyFiltersIntent.putExtra("conference_id", currentEventId);
            activity.startService(companyFiltersIntent);

        }
    };

    /**
     * The people menu item found in the latest pass, or null when the event has none.
     */
    NavMenuItem peopleNavMenuItem;
    /**
     * This receiver follows the shared status pattern, except that its error text joins a warning
     * with the error message.
     */
    private BroadcastReceiver peopleSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    // Concatenation always produces a non-null string, so showErrorMessage's
                    // fallback never applies here. For example, warning "W" and error "E" log
                    // "W:E", and with both missing it logs "null:null".
                    String errorMessage = extras.get("warning") + ":" + extras.getString("error_message");
                    showErrorMessage(errorMessage);
                } else if (result == 1) {
                    Utils.unregisterReceiver(peopleSyncReceiver);
                }
            }
        }
    };
    /**
     * This receiver mirrors the company data receiver. It runs the same CompanyContactSync, then
     * works from the users image directory and ends by requesting people filters for the current
     * event.
     */
    private BroadcastReceiver peopleDataSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // sync company contacts
            CompanyContactSync ccSync = new CompanyContactSync(activity.getBaseContext());
            ccSync.execute();

            // now fetch the image and download
            Map<Integer, String> urls = DownloadImageCache.fetchAll(context.getString(R.string.users_dir_name));
            // Each cached user image URL is queued for download and then removed from the cache
            // under the same directory name and remote id.
            if (urls != null) {
                for (Iterator<Integer> iterator = urls.keySet().iterator(); iterator.hasNext(); ) {
                    Integer remoteId = iterator.next();
                    String url = urls.get(remoteId);

                    // download now
                    DownloadImageTask task = new DownloadImageTask(activity.getBaseContext(), remoteId, url, context.getString(R.string.users_dir_name));
                    task.execute();

                    // now remove from cache
                    DownloadImageCache.remove(context.getString(R.string.users_dir_name), remoteId);
                }
            }

            // sync people filters
            Intent peopleFiltersIntent = new Intent(activity, PeopleFiltersService.class);
            peopleFiltersIntent.putExtra("conference_id", currentEventId);
            activity.startService(peopleFiltersIntent);

        }
    };


    private BroadcastReceiver mapsSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    String errorMessage = extras.getString("error_message");
                    showErrorMessage(errorMessage);
                } else if (result == 1) {
                    activity.unregisterReceiver(mapsSyncReceiver);
                }
            }
        }
    };

    private BroadcastReceiver messageThreadsSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    String errorMessage = extras.getString("error_message");
                    showErrorMessage(errorMessage);
                } else if (result == 1) {
                    activity.unregisterReceiver(messageThreadsSyncReceiver);
                }
            }
        }
    };

    private BroadcastReceiver feedItemsSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                SyncTask.this.syncCount++;
                int result = extras.getInt("result");
                if (result == -1) {
                    String errorMessage = extras.getString("error_message");
                    showErrorMessage(errorMessage);
                } else if (result == 1) {
                    activity.unregisterReceiver(feedItemsSyncReceiver);
                }
            }
        }
    };

    /**
     * Sponsor image downloads start from the cached URLs, but the entries are not removed from the
     * cache. A later broadcast can therefore start them again. The receiver stays registered until
     * the next syncResources() pass replaces it.
     */
    private BroadcastReceiver sponsorshipTiersSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // let's download sponsorship tier level images
            // now fetch the image and download
            Map<Integer, String> urls = DownloadImageCache.fetchAll(context.getString(R.string.sponsors_dir_name));
            if (urls != null) {
                for (Iterator<Integer> iterator = urls.keySet().iterator(); iterator.hasNext(); ) {
                    Integer remoteId = iterator.next();
                    String url = urls.get(remoteId);

                    // download now
                    DownloadImageTask task = new DownloadImageTask(activity.getBaseContext(), remoteId, url, context.getString(R.string.sponsors_dir_name));
                    task.execute();
                }
            }
        }
    };

    /**
     * Menu items for sponsors, maps and info from the latest syncResources() pass; each is null
     * when the event has no such item.
     */
    NavMenuItem sponsorsNavMenuItem;
    NavMenuItem mapsNavMenuItem;
    NavMenuItem infoNavMenuItem;

    /**
     * Android throws IllegalArgumentException when a receiver is not registered, and a null
     * activity causes NullPointerException. Both are caught and logged, so callers can unregister
     * unconditionally.
     */
    private void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            this.activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, receiver.toString() + " Not yet registered. So cannot be unregistered.");
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException!. So cannot be unregistered.");
        }
    }

    /**
     * This resets the broadcast counter that the status receivers increment.
     */
    private void cleanUp() {
        this.syncCount = 0;
    }

    /**
     * Errors are only logged as warnings, with nothing shown to the user. A null message is
     * replaced with the sync_error string resource.
     */
    private void showErrorMessage(String message) {
        String msg = (message == null) ? activity.getApplicationContext().getResources().getString(R.string.sync_error) : message;
        Log.w(TAG, msg);
    }
}
