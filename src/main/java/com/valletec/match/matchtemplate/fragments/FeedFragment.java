/*
 * Displays the current event's feed as a list backed by a database cursor, with pull-to-refresh
 * and a button for posting a tweet. Pulling down starts three background services for the event.
 * The fragment learns that they have finished only through the TweetSync and FeedItemSync
 * broadcasts, which it listens for between onResume and onPause and which trigger refresh. refresh
 * re-reads the current event id, queries the feed items, and either swaps the new cursor into the
 * adapter or shows the empty-state text. The data helper and demo helper are obtained in
 * onActivityCreated, and refresh and the post button need them.
 */
package com.valletec.match.matchtemplate.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.FeedAdapter;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FeedItemDataHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.services.ConferenceService;
import com.valletec.match.matchtemplate.services.FeedItemService;
import com.valletec.match.matchtemplate.services.TwitterIntentService;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

public class FeedFragment extends Fragment {

    public static final String TAG = "FeedFragment";
    /**
     * Column names handed to FeedAdapter together with an empty array of view ids.
     */
    private String[] columns = {"_id", "created_at", "content"};
    private ListView listView;
    private Cursor cursor;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyContentView;
    private TextView emptyTextView;
    private Button postButton;
    private FeedItemDataHelper dbHelper;
    /**
     * Compared with equals against the demo id. It is re-read from MatchApplication on every
     * refresh, so it follows the currently selected event rather than the one at construction.
     */
    private Integer conferenceId;
    private FeedAdapter feedAdapter;
    private DemoHelper demoHelper;
    private int announcementsStickyDuration = 10;
    private boolean hasScrolledPreviously = false;
    private StickyScrollView scrollView;
    private static final String twitterPackageName = "com.twitter.android";
    private MatchApplication app;

    public FeedFragment() {
        // Retaining the instance keeps the adapter and cursor across configuration changes. The
        // event id read here is only a starting value.
        this.setRetainInstance(true);
        app = MatchApplication.getInstance();
        conferenceId = app.getCurrentEventId();
    }

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    /**
     * Receives the completion broadcasts of the sync services started by the swipe refresh. It
     * stops the spinner first, then reloads the cursor from the database.
     */
    private BroadcastReceiver feedSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            refresh();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valletec.match.tasks.TweetSync");
        filter.addAction("com.valletec.match.tasks.FeedItemSync");
        // Registered here and unregistered in onPause, so the two calls stay paired. Broadcasts
        // missed while paused are covered by the refresh that follows.
        getActivity().registerReceiver(feedSyncReceiver, filter);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(feedSyncReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feed_layout, container, false);
        createCustomActionBar(container, inflater);
        listView = (ListView) rootView.findViewById(R.id.feed_list);
        postButton = (Button) rootView.findViewById(R.id.post_button);
        emptyContentView = rootView.findViewById(R.id.empty_content);
        emptyTextView = (TextView) emptyContentView.findViewById(R.id.textView);
        emptyTextView.setText(R.string.no_feed);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3, R.color.refresh_color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // start intent service to pre-load the conference data
                Intent conferenceIntent = new Intent(getActivity(), ConferenceService.class);
                // Each of the three services gets the same conference id extra. The spinner keeps
                // running until one of the sync broadcasts reaches feedSyncReceiver.
                conferenceIntent.putExtra("conference_id", conferenceId);
                getActivity().startService(conferenceIntent);

                // start intent service to pre-load the feed item data
                Intent feedItemsIntent = new Intent(getActivity(), FeedItemService.class);
                feedItemsIntent.putExtra("conference_id", conferenceId);
                getActivity().startService(feedItemsIntent);

                // get latest tweets
                Intent twitterIntent = new Intent(getActivity(), TwitterIntentService.class);
                twitterIntent.putExtra("conference_id", conferenceId);
                getActivity().startService(twitterIntent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int currentItem = 0;
            int previousItem = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                // Swipe-to-refresh is allowed only when the list is truly at the top: the first
                // item must be visible and its top edge must not sit above the list's top. For
                // example, firstVisibleItem 0 with the first child's top at -30 means that item is
                // partly scrolled off, so refreshing is disabled. An empty list counts as position
                // 0, so refreshing is enabled.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Posting is blocked only when the current event is the demo event and demo mode
                // is active at the same time. Either condition alone lets posting go ahead.
                if (conferenceId > 0 && conferenceId.equals(getResources().getInteger(R.integer.demo_conference_id)) && demoHelper.isDemoModeActive()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getString(R.string.demo_event_restriction_title));
                    dialog.setMessage(getString(R.string.demo_event_tweet_restriction));
                    dialog.setNegativeButton(R.string.ok, null);
                    dialog.setCancelable(true);
                    AlertDialog dialogObj =  dialog.create();
                    dialogObj.show();
                    return;
                }
                if (isTwitterInstalled()) {
                    composeTweet();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    // Item 0 opens the store listing. Any other item still calls composeTweet,
                    // without the app installed.
                    alertDialog.setTitle("Twitter application not installed").setItems(new String[] { "Install", "Use web browser" }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                installTwitter();
                            } else {
                                composeTweet();
                            }
                        }
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These need an attached activity, so they are set here. The refresh below is the first
        // one that runs with dbHelper available.
        dbHelper = FeedItemDataHelper.getInstance(getActivity().getBaseContext());
        demoHelper = DemoHelper.getInstance(getContext());
        announcementsStickyDuration = getResources().getInteger(R.integer.announcement_sticky_duration);
        refresh();
    }

    private void composeTweet() {
        ConferencesDataHelper conferencesDataHelper = ConferencesDataHelper.getInstance(getContext());
        String twitterHashtag = conferencesDataHelper.getTwitterHashtag(conferenceId);
        // Fills the composer with the event's hashtag followed by a space, so the user can type
        // straight after it.
        final TweetComposer.Builder builder = new TweetComposer.Builder(getContext()).text(twitterHashtag + " ");
        builder.show();
    }
    private boolean isTwitterInstalled() {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed.
            pm.getPackageInfo(twitterPackageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    private void installTwitter() {
        try {
            // The market scheme opens the store app. If no activity handles it, the same listing
            // is opened as a web page instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + twitterPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + twitterPackageName)));
        }
    }

    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        View view = inflater.inflate(R.layout.title_only_toolbar, null);
        TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
        titleTextView.setText(getString(R.string.menu_item_feed));
        actionBar.setCustomView(view);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // After setCustomView, the custom view's parent is the Toolbar, and zeroing its content
        // insets lets the custom title span the full width.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        ((MainActivity) getActivity()).setNavMode(NavMode.MENU);
    }

    public void refresh() {
        // Re-reading the event id here means a change of event made elsewhere takes effect on the
        // next refresh or broadcast.
        conferenceId = app.getCurrentEventId();
        cursor = dbHelper.getFeedItems(conferenceId);
        // A null cursor means there are no feed items for the event. Alpha 0 hides the list while
        // keeping it in the layout, and the adapter keeps its previous cursor.
        if (cursor == null) {
            // hide the list and display the empty text
            listView.setAlpha(0);
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            // The adapter is created once, on the first non-null cursor, and later refreshes reuse
            // it.
            if (feedAdapter == null) {
                feedAdapter = new FeedAdapter(getActivity(), this, cursor, columns, new int[0], 0);
                listView.setAdapter(feedAdapter);
                listView.setDivider(null);
                listView.setDividerHeight(0);
            } else {
                // swapCursor returns the previous cursor without closing it, so it is closed here.
                // The identity check avoids closing the cursor that was just installed if the same
                // object comes back.
                Cursor oldCursor = feedAdapter.swapCursor(cursor);
                if (oldCursor != null && oldCursor != cursor) {
                    oldCursor.close();
                }
                feedAdapter.notifyDataSetChanged();
            }

            emptyTextView.setVisibility(View.INVISIBLE);
            listView.setAlpha(1);
        }
    }
}
