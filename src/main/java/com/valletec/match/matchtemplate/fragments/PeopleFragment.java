/*
 * Shows the attendees of the current event as a searchable, filterable list, with a search box and
 * a filters button placed in the action bar. Each refresh builds a user cursor from the current
 * event id, the last search text and the selected filter, then hands it to onSearchComplete, which
 * swaps it into the adapter, closes the previous cursor and switches between the list and the
 * empty view. Refreshes come from swipe-to-refresh, search text changes, a confirmed filter,
 * resuming with an empty list, and broadcasts that are registered in onResume and unregistered in
 * onPause. The selected filter is written to shared preferences under "people_filter" on pause and
 * read back in onCreate.
 */
package com.valletec.match.matchtemplate.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.UserInfoAdapter;
import com.valletec.match.matchtemplate.common.BadgeType;
import com.valletec.match.matchtemplate.common.FilterType;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.BadgesDataHelper;
import com.valletec.match.matchtemplate.data.FilterResultsDataHelper;
import com.valletec.match.matchtemplate.data.FiltersDataHelper;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.data.RegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.models.Filter;

import java.util.ArrayList;

public class PeopleFragment extends Fragment implements FiltersDialogFragment.FilterSelection {

    private static final String TAG = "PeopleFragment";
    private ListView listView;

    /**
     * List scroll state, saved in onPause and restored in onResume, but only when the adapter is
     * null or empty at that point.
     */
    private Parcelable state;

    private SearchView searchView;
    private Button filtersButton;
    private ViewGroup peopleViewContainer;
    private ViewGroup overlay;
    private RecyclerView peopleNearbyRecyclerView;
    private RecyclerView.LayoutManager peopleNearbyLayoutMananger;
    private View emptyContentView;
    private TextView emptyTextView;
    private ActionBar actionBar;
    private RelativeLayout relativeSearchLayout;
    private View searchLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FiltersDialogFragment filtersDialogFragment;
    private StickyScrollView scrollView;
    private ViewGroup selectedFilterHeader;
    private TextView selectedFilterText;

    /**
     * Passed to the adapter as its source columns, together with an empty array of target view
     * ids.
     */
    private String[] columns = new String[] {
            "first_name",
            "last_name"
    };
    private UserInfoAdapter dataAdapter;
    private Button contactExchangeButton;
    private Context context;
    private Cursor cursor;
    private VirtualUserDataHelper virtualUserDataHelper;
    private RegistrationsDataHelper registrationsDataHelper;
    private LikesDataHelper likesDataHelper;
    private BadgesDataHelper badgesDataHelper;
    private FilterResultsDataHelper filterResultsDataHelper;
    private MatchApplication app;

    private String orderBy = "num_likes desc, last_name asc";
    /**
     * Search text with double quotes removed. It starts empty, so an initial empty query change
     * does not trigger a second refresh.
     */
    private String lastQuery = "";
    private Filter filter;
    /**
     * Set in onCreate and returned by getInstance, so it stays null until a PeopleFragment has
     * been created.
     */
    private static PeopleFragment instance;

    /**
     * Both limits are read from integer resources in onAttach.
     */
    private int initialLimit;
    private int maxLimit;

    private WindowManager windowManager;
    private int screenWidth;

    public static PeopleFragment newInstance() {
        return new PeopleFragment();
    }

    public static PeopleFragment getInstance() {
        return instance;
    }

    /** Required empty public constructor */
    public PeopleFragment() {
        // A retained fragment keeps its fields (filter, lastQuery, state, data helpers) when the
        // activity is re-created.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so this context is ready for the resource lookups and
        // data helper setup in onCreate.
        context = getActivity().getBaseContext();
        initialLimit = context.getResources().getInteger(R.integer.initial_query_limit);
        maxLimit = context.getResources().getInteger(R.integer.max_query_limit);

        // screen width is used as the search view's max width
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width in pixels. createCustomActionBar passes it to setMaxWidth, and that method runs
        // from onCreateView, after this point.
        screenWidth = size.x;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        app = MatchApplication.getInstance();
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        registrationsDataHelper = RegistrationsDataHelper.getInstance(context);
        badgesDataHelper = BadgesDataHelper.getInstance(context);
        filterResultsDataHelper = FilterResultsDataHelper.getInstance(context);
        likesDataHelper = LikesDataHelper.getInstance(context);
        // Restores the filter saved in onPause. If Filter.create yields null, a PEOPLE filter
        // named "all" is built instead, with its label taken from the string resource of that
        // name.
        filter = Filter.create(app.getSharedPreferences().getString("people_filter", null));
        if (filter == null) {
            String name = "all";
            int id = context.getResources().getIdentifier(
                    name, "string", context.getPackageName());
            String label = context.getResources().getString(id);
            filter = new Filter(name, label, FilterType.PEOPLE, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The condition reduces to "adapter null or empty". A list that already has rows is not
        // queried again on resume, so it keeps its contents and position.
        if (dataAdapter == null ||
                (dataAdapter != null && dataAdapter.getCount() == 0)) {
            if (searchView != null) searchView.setQuery(lastQuery, false);
            // With no current event (id 0 or less) there is nothing to query, so the list stays as
            // it is.
            if (app.getCurrentEventId() > 0) refresh();
            if (listView != null && state != null) {
                listView.onRestoreInstanceState(state);
            }
        }

        // Receivers registered here are unregistered in onPause, so they only react while the
        // fragment is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valletec.match.tasks.PeopleSync");
        intentFilter.addAction("com.valletec.match.tasks.DeletedItemSync");
        getActivity().registerReceiver(peopleSyncReceiver, intentFilter);

        IntentFilter filteredResultsIntentFilter = new IntentFilter();
        filteredResultsIntentFilter.addAction("com.valletec.match.matchtemplate.services.PeopleFiltersService");
        getActivity().registerReceiver(filteredResultsServiceReceiver, filteredResultsIntentFilter);

        IntentFilter likeChangedIntentFilter = new IntentFilter();
        // The action is built from the class name, giving "LikesDataHelperNotification".
        likeChangedIntentFilter.addAction(LikesDataHelper.class.getSimpleName() + "Notification");
        getActivity().registerReceiver(likeChangedReceiver, likeChangedIntentFilter);

        IntentFilter profileChangeIntentFilter = new IntentFilter();
        profileChangeIntentFilter.addAction("UserProfileDataHelperNotification");
        getActivity().registerReceiver(profileChangedReceiver, profileChangeIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity)getActivity()).hideKeyboard();
        // Captured before the receivers go away, so onResume can put the list back at the same
        // scroll position.
        state = listView.onSaveInstanceState();
        SharedPreferences.Editor prefEditor = app.getSharedPreferences().edit();
        prefEditor.putString("people_filter", filter.serialize());
        // commit writes synchronously, so the filter is stored before the fragment goes further
        // into the background.
        prefEditor.commit();

        Utils.unregisterReceiver(peopleSyncReceiver);
        Utils.unregisterReceiver(filteredResultsServiceReceiver);
        Utils.unregisterReceiver(likeChangedReceiver);
        Utils.unregisterReceiver(profileChangedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.people_search, container, false);
        // Runs first because it creates searchView and filtersButton inside the action bar's
        // custom view.
        createCustomActionBar(rootView, inflater);

        peopleViewContainer = (ViewGroup) rootView.findViewById(R.id.people_view_container);
        overlay = (ViewGroup) rootView.findViewById(R.id.overlay);

        scrollView = (StickyScrollView) rootView.findViewById(R.id.scrollview);
        selectedFilterHeader = (ViewGroup) rootView.findViewById(R.id.selected_filter_header);
        selectedFilterText = (TextView) rootView.findViewById(R.id.selected_filter_text);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        contactExchangeButton = (Button) rootView.findViewById(R.id.exchange_contacts);

        // Builds the adapter from the cursor field. Real rows arrive later through swapCursor in
        // onSearchComplete.
        dataAdapter = new UserInfoAdapter(
                getActivity(),
                R.layout.user_info,
                cursor,
                columns,
                new int[] {},
                0);

        listView.setAdapter(dataAdapter);

        emptyContentView = rootView.findViewById(R.id.empty_content);
        emptyTextView = (TextView) emptyContentView.findViewById(R.id.textView);
        emptyTextView.setText(R.string.no_items);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Configure the refreshing colors
        swipeRefreshLayout.setColorScheme(R.color.refresh_color1, R.color.refresh_color2,
                R.color.refresh_color3, R.color.refresh_color4);

        listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When the user starts dragging the list, the focused view (such as the search
                // box) loses focus.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Pull-to-refresh is allowed only when the list is at its very top. For example,
                // with the first row scrolled 5px up, getTop() is -5, so refresh is disabled and a
                // downward swipe scrolls the list. With no child views, it also stays disabled.
                boolean enable = false;
                if(listView != null && listView.getChildCount() > 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = (listView.getFirstVisiblePosition() == 0);
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = (listView.getChildAt(0).getTop() == 0);
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);
            }
        });

        // The header is hidden for the "all" filter. Any other filter shows its label inside the
        // selected_filter_header format string.
        if (filter == null || filter.getName().equals("all")) {
            selectedFilterHeader.setVisibility(View.GONE);
        } else {
            selectedFilterHeader.setVisibility(View.VISIBLE);
            selectedFilterText.setText(String.format(
                    getString(R.string.selected_filter_header), filter.getLabel()));
        }

        // Clears the overlay's click handling so it does not consume taps.
        overlay.setOnClickListener(null);
        overlay.setClickable(false);

        // Hide contact exchange button
        contactExchangeButton.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Replaces the main content with the business card exchange screen, sliding in from the left.
     * Because the transaction is added to the back stack, Back pops it with the right-hand
     * animations.
     */
    private void transitionToBusinessCardExchangeFragment(Integer eventId, Integer signedInUserRegistrationId) {
        FragmentActivity parentActivity = getActivity();
        FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);

        fragmentTransaction.replace(R.id.content_container, BusinessCardExchangeFragment.newInstance(eventId, signedInUserRegistrationId));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Replaces the action bar's custom area with a right-aligned layout holding the search view
     * and the filters button. It also turns off the home/up display and sets the activity to menu
     * navigation mode.
     */
    private void createCustomActionBar(View view, LayoutInflater inflater) {
        actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        SearchView.OnQueryTextListener queryTextListener;
        relativeSearchLayout = new RelativeLayout(getActivity().getApplicationContext());

        searchLayout = inflater.inflate(R.layout.searchview_action_bar, null);
        searchView = (SearchView) searchLayout.findViewById(R.id.search_view);
        searchView.setMaxWidth(screenWidth);
        relativeSearchLayout.setLayoutParams(new ActionBar.LayoutParams(Gravity.RIGHT));

        queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String input) {
                boolean handled = false;
                // Only a change from lastQuery triggers a query. The adapter is emptied and its
                // old cursor closed before refresh runs a new search.
                if (!lastQuery.equals(input)) {
                    Cursor oldCursor = dataAdapter.swapCursor(null);
                    if (oldCursor != null) oldCursor.close();
                    // Double quotes are removed before the text reaches the query, so typing "ann"
                    // with the quotes searches for ann.
                    lastQuery = input.replace("\"", "");
                    refresh();
                    handled = true;
                }
                return handled;
            }

            @Override
            public boolean onQueryTextSubmit(String input) {
                ((MainActivity)getActivity()).hideKeyboard();
                return true;
            }
        };

        searchView.setIconified(true);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(queryTextListener);

        filtersButton = (Button) searchLayout.findViewById(R.id.filters_btn);
        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click builds a fresh dialog with the current event's PEOPLE filters and
                // preselects the active filter. This fragment is set as the listener, so the
                // choice comes back through onFilterSelectionConfirmed.
                FiltersDataHelper filtersDataHelper = FiltersDataHelper.getInstance(context);

                ArrayList<Filter> filters = filtersDataHelper.get(app.getCurrentEventId(), FilterType.PEOPLE);
                filtersDialogFragment = FiltersDialogFragment.newInstance(app.getCurrentEventId(), filters);
                if (filter != null) {
                    filtersDialogFragment.setSelectedFilter(filter);
                }
                filtersDialogFragment.setListener(PeopleFragment.this);
                filtersDialogFragment.show(getActivity().getSupportFragmentManager(), FiltersDialogFragment.class.getSimpleName());
            }
        });

        relativeSearchLayout.addView(searchLayout);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(relativeSearchLayout);

        // After setCustomView, the layout's parent is cast to Toolbar, which throws
        // ClassCastException for any other parent. Zero content insets let the custom view span
        // the full width.
        Toolbar parent = (Toolbar) relativeSearchLayout.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        ((MainActivity)getActivity()).setNavMode(NavMode.MENU);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Turns the active filter into query criteria. Null or "all" adds no criteria. "badge" looks
     * up a badge name by the filter's label. "pyl" uses the ids of users the current user has
     * liked. Any other name uses the stored filter result ids. At most one of badgeName and
     * filteredIds is set.
     */
    private Cursor getUsers() {
        ArrayList<Integer> filteredIds = null;
        String badgeName = null;
        if (filter != null && !filter.getName().equals("all")) {
            if (filter.getName().equals("badge")) {
                badgeName = badgesDataHelper.get(app.getCurrentEventId(), BadgeType.PEOPLE, filter.getLabel());
            } else if (filter.getName().equals("pyl")) {
                filteredIds = likesDataHelper.getLikeIds(app.getCurrentEventId(), LikeType.User);
            } else {
                filteredIds = filterResultsDataHelper.get(app.getCurrentEventId(), filter);
            }
        }
        return virtualUserDataHelper.getUsers(
                app.getCurrentEventId(),
                lastQuery,
                badgeName,
                filteredIds);
    }

    /**
     * Runs the query and applies the result on the calling thread.
     */
    private void refresh() {
        Cursor searchResultCursor = getUsers();
        onSearchComplete(searchResultCursor);
    }

    public void onSearchComplete(Cursor cursor) {
        // Once detached, the views are not touched.
        if(isDetached()) {
            return;
        }
        if (dataAdapter != null) {
            // swapCursor hands back the previous cursor, which is closed here. The new cursor now
            // belongs to the adapter.
            Cursor oldCursor = dataAdapter.swapCursor(cursor);
            if (oldCursor != null) oldCursor.close();
        }
        // A null cursor and a cursor with no rows both count as empty. The scroll view is faded to
        // alpha 0 rather than removed, and the empty message is shown.
        if (cursor == null || cursor.getCount() == 0) {
            scrollView.setAlpha(0f);
            emptyContentView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setAlpha(1f);
            emptyContentView.setVisibility(View.INVISIBLE);
        }

        //stop swipe refresh animation
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Any like change re-runs the query, since the order and the "pyl" filter can depend on likes.
     */
    private BroadcastReceiver likeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private BroadcastReceiver profileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Broadcast receiver for sync results
     */
    private BroadcastReceiver peopleSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Stores the chosen filter, updates the header and re-queries. The filter only reaches shared
     * preferences on the next onPause.
     */
    @Override
    public void onFilterSelectionConfirmed(Filter filter) {
        Log.d(TAG, filter.getLabel());

        this.filter = filter;
        if (filter.getName().equals("all")) {
            selectedFilterHeader.setVisibility(View.GONE);
        } else {
            selectedFilterHeader.setVisibility(View.VISIBLE);
            selectedFilterText.setText(String.format(
                    getString(R.string.selected_filter_header), filter.getLabel()));
        }
        refresh();
    }

    /** Broadcast receiver for receiving people filters service calls result. */
    private BroadcastReceiver filteredResultsServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // The "all" and "badge" filters do not use service results, so broadcasts are ignored
            // while either is active.
            if (extras != null && filter != null
                    && !filter.getName().equals("all") && !filter.getName().equals("badge")) {
                // getInt returns 0 for a missing key, so a broadcast without "result" counts as a
                // failure.
                boolean result = extras.getInt("result") == 1;
                String filterName = extras.getString("filter_name");
                int filterType = extras.getInt("filter_type");
                int conferenceId = extras.getInt("conference_id");
                // The list is refreshed only when the broadcast matches the current event, the
                // filter type's ordinal and the filter name.
                if (result
                        && conferenceId == app.getCurrentEventId()
                        && filter.getType().ordinal() == filterType
                        && filter.getName().equals(filterName)) {
                    refresh();
                }
            }
        }
    };
}
