/*
 * Lists the users that the signed-in user has message threads with for the current event, backed
 * by a database cursor and a MessageThreadsListAdapter. refresh() queries again for the current
 * event id, installs a new adapter, closes the replaced cursor and switches between the list and
 * an empty view. It runs on every onResume and whenever a sync or likes broadcast arrives.
 * Swipe-to-refresh starts DeletedItemsService and MessageThreadService. A sync broadcast stops the
 * spinner and refreshes, while a MessageThreadService broadcast without a result shows a network
 * error toast. The three receivers exist only between onResume and onPause, so updates arrive only
 * while the fragment is resumed.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.MessageThreadsListAdapter;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.models.Message;
import com.valletec.match.matchtemplate.services.DeletedItemsService;
import com.valletec.match.matchtemplate.services.MessageThreadService;

import java.util.List;

public class MessageThreadsListFragment extends Fragment {

    private static final String TAG = "MessageThreadsListFragment";
    private static final String TAG_EXCEPTION =  "MessageThreadsListFragmentException";

    /**
     * Source columns for the adapter; they are passed with an empty array of target view ids.
     */
    private String[] columns = {"first_name", "last_name"};

    private View emptyContentView;
    private TextView emptyTextView;
    private StickyScrollView scrollView;

    /**
     * The fragment owns this cursor. It is closed when refresh replaces it and in onDestroy.
     */
    private Cursor cursor;
    private ListView listView;
    private MessageThreadsListAdapter messageThreadsListAdapter;
    private List<Message> messageList;
    /**
     * Holds the list's scroll state across a refresh triggered by a like change.
     */
    private Parcelable state;

    private SwipeRefreshLayout swipeRefreshLayout;

    private VirtualUserDataHelper dbHelper;
    private MatchApplication app;
    /**
     * Read at construction, read again in each refresh, and sent with both service intents on
     * swipe.
     */
    private Integer conferenceId;

    // BroadcastReceiver for the "MessageThreadSync" and "DeletedItemSync" Intents
    private BroadcastReceiver messageThreadSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cancel "refreshing" message
            if (swipeRefreshLayout != null  &&
                    swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            refresh();
        }
    };

    // BroadcastReceiver for intent from listening for Intent "MessageThreadService"
    private BroadcastReceiver messageThreadServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, and only -1 counts as failure. The toast also needs the
            // spinner to be showing, so service runs not started by a swipe never show an error.
            int result = intent.getIntExtra("result", -1);
            // cancel "refreshing" message
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing() && result == -1) {
                swipeRefreshLayout.setRefreshing(false);
                Toast toast = Toast.makeText(context, R.string.message_threads_fetch_network_error, Toast.LENGTH_SHORT);
                TextView textView = null;
                try {
                    textView = (TextView) toast.getView().findViewById(android.R.id.message);
                } catch (Exception e) {
                    // the toast may have no standard message view; show it uncentered
                }
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                }
                toast.show();
            }
        }
    };

    private BroadcastReceiver likeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new adapter resets the list to the top, so the scroll state is saved before
            // refresh and restored after it, keeping the user's place when likes change.
            state = listView.onSaveInstanceState();
            refresh();

            if (listView != null && state != null) {
                listView.onRestoreInstanceState(state);
            }
        }
    };

    public static MessageThreadsListFragment newInstance() {
        MessageThreadsListFragment fragment = new MessageThreadsListFragment();
        return fragment;
    }

    public MessageThreadsListFragment() {
        // A retained instance survives configuration changes, keeping the cursor and fields;
        // onCreateView still runs again and replaces the views.
        setRetainInstance(true);

        app = MatchApplication.getInstance();
        conferenceId = app.getCurrentEventId();
    }

    @Override
    public void onResume() {
        // All three receivers are registered here and unregistered in onPause; the two sets of
        // calls must stay paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valletec.match.tasks.MessageThreadSync");
        intentFilter.addAction("com.valletec.match.tasks.DeletedItemSync");
        getActivity().registerReceiver(messageThreadSyncReceiver, intentFilter);

        IntentFilter messageThreadServiceIntentFilter = new IntentFilter("com.valletec.match.services.MessageThreadService");
        getActivity().registerReceiver(messageThreadServiceReceiver, messageThreadServiceIntentFilter);

        getActivity().registerReceiver(likeChangedReceiver, new IntentFilter("LikesDataHelperNotification"));
        // Refreshing here picks up changes broadcast while the receivers were unregistered.
        // onCreateView has already set dbHelper and the views by the time this runs.
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retained fragment is not destroyed on configuration changes, so the cursor is closed
        // only when the fragment is really gone, or earlier when refresh replaces it.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(messageThreadSyncReceiver);
        getActivity().unregisterReceiver(messageThreadServiceReceiver);
        getActivity().unregisterReceiver(likeChangedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.message_list_layout, container, false);

        createCustomActionBar(container, inflater);

        listView = (ListView) rootView.findViewById(R.id.message_list);
        scrollView = (StickyScrollView) rootView.findViewById(R.id.messages_scrollview);
        emptyContentView = rootView.findViewById(R.id.empty_content);
        emptyTextView = (TextView) emptyContentView.findViewById(R.id.textView);
        emptyTextView.setText(R.string.no_messages);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3, R.color.refresh_color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both services get the current event id. The spinner stops when a sync broadcast
                // arrives or when MessageThreadService reports failure.
                Intent deletedItemsIntent = new Intent(getActivity(), DeletedItemsService.class);
                deletedItemsIntent.putExtra("conference_id", conferenceId);
                getActivity().startService(deletedItemsIntent);

                Intent messageThreadsIntent = new Intent(getActivity(), MessageThreadService.class);
                messageThreadsIntent.putExtra("conference_id", conferenceId);
                getActivity().startService(messageThreadsIntent);
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Uses the top of the first visible row. Swipe-to-refresh is enabled only when the
                // list is scrolled fully to the top. For example, with item 0 visible but its top
                // at -12 px it stays disabled, so a downward drag scrolls the list instead of
                // refreshing.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        dbHelper = VirtualUserDataHelper.getInstance(getActivity().getBaseContext());

        return rootView;
    }

    private void createCustomActionBar(View rootView, LayoutInflater inflater) {

        // Replaces the action bar content with a title-only view and puts the activity in MENU
        // navigation mode.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        View customView = inflater.inflate(R.layout.title_only_toolbar, null);
        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text);
        titleTextView.setText(getString(R.string.menu_item_messages));
        actionBar.setCustomView(customView);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The custom view's parent is cast to Toolbar so that zero insets let the title start at
        // the toolbar's edge.
        Toolbar parent = (Toolbar)customView.getParent();
        parent.setContentInsetsAbsolute(0, 0); // content inset between customView (title) and icons

        ((MainActivity)getActivity()).setNavMode(NavMode.MENU);
    }

    private void refresh() {
        conferenceId = app.getCurrentEventId();
        // The old cursor stays open until the list no longer uses it, so the adapter never reads
        // from a closed cursor.
        Cursor oldCursor = cursor;
        cursor = dbHelper.getUsersWithMessageThreadsForSignedInUser(conferenceId);
        // With no data, the adapter is detached before the old cursor is closed, then the list is
        // made transparent and the empty view is shown.
        if (cursor == null) {
            if (oldCursor != null) {
                listView.setAdapter(null);
                oldCursor.close();
            }
            scrollView.setAlpha(0.0f);
            emptyContentView.setVisibility(View.VISIBLE);
        }
        else if (cursor != null) {
            Log.d(TAG, "cursor available. setting message thread list adapter ");
            messageThreadsListAdapter =
                    new MessageThreadsListAdapter(getActivity(), R.layout.user_info, cursor, columns, new int[]{}, 0);
            listView.setAdapter(messageThreadsListAdapter);
            // The helper may return the same cursor object again, so the old cursor is closed only
            // when it differs from the one just installed.
            if (oldCursor != null && oldCursor != cursor) {
                oldCursor.close();
            }
            listView.setDivider(null);
            listView.setDividerHeight(0);

            emptyContentView.setVisibility(View.INVISIBLE);
            scrollView.setAlpha(1.0f);
        }
    }
}
