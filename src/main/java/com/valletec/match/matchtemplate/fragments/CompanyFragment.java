package com.valletec.match.matchtemplate.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.CompanyInfoAdapter;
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
import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.models.Filter;

import java.util.ArrayList;

/**
 * A fragment to show a list of Companies for the current conference. A
 * search view and a filters button are added to the action bar to allow the
 * user to search for and filter specific companies.
 *
 */
public class CompanyFragment extends Fragment implements FiltersDialogFragment.FilterSelection {
    private static final String TAG = "CompanyFragment";
    /**
     * Set only by the constructor that takes a Context, so getInstance returns the most recently
     * created such fragment, or null if only the no-argument constructor has run.
     */
    private static CompanyFragment instance;

    private BadgesDataHelper badgesDataHelper;
    private FilterResultsDataHelper filterResultsDataHelper;

    private ActionBar actionBar;
    private RelativeLayout relativeSearchLayout;
    private View searchLayout;
    private MatchApplication app;

    private Integer conferenceId;
    private Cursor cursor;

    private StickyScrollView scrollView;
    private ViewGroup selectedFilterHeader;
    private TextView selectedFilterText;

    private FiltersDialogFragment filtersDialogFragment;
    private Button filtersButton;

    private SwipeRefreshLayout swipeRefreshLayout;

    private SimpleCursorAdapter dataAdapter;
    private Context context;
    private int initialLimit;
    private int maxLimit;
    private WindowManager windowManager;
    private int screenWidth;
    private Filter filter;

    private View emptyContentView;
    private TextView emptyTextView;

    /**
     * Create a new instance of CompanyFragment for the passed in context
     *
     * @param context - The context
     * @return A new instance of the CompanyFragment
     */
    public static CompanyFragment newInstance(Context context) {
        return new CompanyFragment(context);
    }

    /**
     * Get the instance of CompanyFragment used by the activity.
     *
     * @return CompanyFragment The instance created for the activity.
     */
     public static CompanyFragment getInstance() { return instance; }

    /**
     * Instance method to get an instance for the CompanyFragment when created
     * from the newInstance class.
     *
     * @param context - The context
     */
    public CompanyFragment(Context context) {
        // A retained fragment survives rotation, so fields set here and later (filter, lastQuery,
        // list state) carry over to the new activity.
        setRetainInstance(true);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels. It is used as the search view's maximum width so the search
        // field can span the whole action bar.
        screenWidth = size.x;

        instance = this;
        app = MatchApplication.getInstance();

        virtualCompanyDataHelper = VirtualCompanyDataHelper.getInstance(context);
        badgesDataHelper = BadgesDataHelper.getInstance(context);
        filterResultsDataHelper = FilterResultsDataHelper.getInstance(context);
        likesDataHelper = LikesDataHelper.getInstance(context);

        // Read once at construction. Later event changes do not update it, although the filter
        // lookups in refresh read the current event id on each call.
        conferenceId = MatchApplication.getInstance().getCurrentEventId();


    }

    /**
     * Instantiates the CompanyFragment.
     */
    public CompanyFragment() {
        setRetainInstance(true);
    }

    private VirtualCompanyDataHelper virtualCompanyDataHelper;
    private LikesDataHelper likesDataHelper;
    private Parcelable state;
    private ListView listView;
    private String[] columns = {
            "name",
            "descriptions",
            "badges",
            "keywords"
    };

    private ArrayAdapter<String> listAdapter;

    private String orderBy = "num_likes desc, name asc";

    // Holds the last search query.
    private String lastQuery = "";

    private SearchView searchView;

    /**
     * When the activity is attached to the fragment, initialize class
     * variables.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // onCreate reads resources through this context, so it relies on onAttach running first.
        context = getActivity().getBaseContext();
        initialLimit = context.getResources().getInteger(R.integer.initial_query_limit);
        maxLimit = context.getResources().getInteger(R.integer.max_query_limit);
        if (app == null) {
            app = MatchApplication.getInstance();
            virtualCompanyDataHelper = VirtualCompanyDataHelper.getInstance(context);
            badgesDataHelper = BadgesDataHelper.getInstance(context);
            filterResultsDataHelper = FilterResultsDataHelper.getInstance(context);
            likesDataHelper = LikesDataHelper.getInstance(context);
            conferenceId = app.getCurrentEventId();
        }
    }

    /**
     * Resume previous search criteria if there is a change in configuration.  Either
     * create from an existing savedInstanceState or first time created.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The loading below runs only while there is no adapter or the adapter has no rows. The
        // three receivers are registered on every resume.
        if(dataAdapter == null || (dataAdapter != null && dataAdapter.getCount() == 0)) {

            if(searchView != null){
                searchView.setQuery(lastQuery, false);
            }

            // Load the company list for the current conference.
            if(conferenceId > 0) {
                refresh();
            }

            // Update GUI to show current cursor position in list
            if(listView != null && state != null) {
                // The position is restored after refresh so that it applies to the newly loaded
                // rows.
                listView.onRestoreInstanceState(state);
            }
        }

            // These action strings must match the ones used when the sync broadcasts are sent.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valletec.match.tasks.CompanySync");
            filter.addAction("com.valletec.match.tasks.DeletedItemSync");
            getActivity().registerReceiver(companySyncReceiver, filter);
            
            getActivity().registerReceiver(filteredResultsServiceReceiver, new IntentFilter("com.valletec.match.matchtemplate.services.CompanyFiltersService"));
            getActivity().registerReceiver(likeChangedReceiver, new IntentFilter("LikesDataHelperNotification"));
    }

    /**
     * Stores the location of the list when the fragment is paused.  This is
     * used when the user rotates that device.
     */
    @Override
    public void onPause() {

        super.onPause();

        ((MainActivity)getActivity()).hideKeyboard();

        // Keep position of scroll when returning from rotation
        state = listView.onSaveInstanceState();

        // Uses the same key that onCreate reads. commit writes synchronously before the fragment
        // goes to the background.
        SharedPreferences.Editor prefEditor = app.getSharedPreferences().edit();
        prefEditor.putString("company_filter", filter.serialize());
        prefEditor.commit();

        Utils.unregisterReceiver(companySyncReceiver);
        Utils.unregisterReceiver(filteredResultsServiceReceiver);
        Utils.unregisterReceiver(likeChangedReceiver);

    }

    /**
     * Restores the selected filter from the shared preferences, falling back
     * to the "all" filter when none was saved.
     *
     * @param savedInstanceState - A Bundle instance holding data to be restored
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved value, Filter.create receives null. The fallback builds the "all" filter,
        // whose label is looked up from the string resource named "all".
        filter = Filter.create(app.getSharedPreferences().getString("company_filter", null));
        if(filter == null){
            String name = "all";
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            String label = context.getResources().getString(id);
            filter = new Filter(name, label, FilterType.COMPANIES, true);
        }

    }

    /**
     * Create and show the view hierarchy for the fragment by inflating the
     * company_search layout.
     *
     * @param inflater - LayoutInflater to inflate the fragment xml
     * @param container - The parent container for this fragment
     * @param savedInstanceState - A Bundle used to restore a previous instance
     * of this fragment in case it was saved.
     *
     * @return View - Created view hierarchy
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.company_search, container,
                false);
        createCustomActionBar(rootView, inflater);

        scrollView = (StickyScrollView) rootView.findViewById(R.id.scrollview);
        selectedFilterHeader = (ViewGroup) rootView.findViewById(R.id.selected_filter_header);
        selectedFilterText = (TextView) rootView.findViewById(R.id.selected_filter_text);

        listView = (ListView) rootView.findViewById(android.R.id.list);

        // The cursor may still be null at this point. Rows arrive later through swapCursor in
        // onSearchComplete.
        dataAdapter = new CompanyInfoAdapter(getActivity(), R.layout.company_info,
                cursor, columns, new int[]{}, 0);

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
        swipeRefreshLayout.setColorScheme(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3, R.color.refresh_color4);

        // Clear focus when the user starts scrolling, and only allow
        // pull-to-refresh while the top of the list is shown
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Clearing focus when the user starts dragging takes focus away from the search
                // field.
                if(SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View currentFocus = getActivity().getCurrentFocus();
                    if(currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only when the first row sits exactly at the top. A
                // list with no child views keeps it disabled.
                boolean enable = false;
                if(listView != null && listView.getChildCount() > 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);
            }
        });

        // The "all" filter needs no header. Any other filter shows its label.
        if (filter != null && !filter.getName().equals("all")) {
            selectedFilterHeader.setVisibility(View.VISIBLE);
            selectedFilterText.setText(String.format(getString(R.string.selected_filter_header), filter.getLabel()));

        } else {
            selectedFilterHeader.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Set the custom action bar view and set the search view properties.
     * @param view
     */
    private void createCustomActionBar(View view, LayoutInflater inflater){
        actionBar =  ((MainActivity)getActivity()).getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_background)));
        relativeSearchLayout = new RelativeLayout(getActivity().getApplicationContext());

        searchLayout = inflater.inflate(R.layout.searchview_action_bar, null);

        searchView = (SearchView) searchLayout.findViewById(R.id.search_view);
        searchView.setMaxWidth(screenWidth);

        relativeSearchLayout.setLayoutParams(new ActionBar.LayoutParams(Gravity.RIGHT));
        android.widget.SearchView.OnQueryTextListener onQueryListener = new android.widget.SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Results already update on every keystroke, so a submit only dismisses the
                // keyboard.
                Log.i("Searching Companies - Submit", s);
                ((MainActivity) getActivity()).hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.i("Searching Companies - Text Change", s);

                // The adapter is emptied before the new query runs. Each keystroke triggers a full
                // refresh.
                Cursor oldCursor = dataAdapter.swapCursor(null);
                if (oldCursor != null) {
                    oldCursor.close();
                }

                lastQuery = s.replace("\"", "");

                refresh();

                return true;
            }

        };

        searchView.setIconified(true);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(onQueryListener);

        filtersButton = (Button)searchLayout.findViewById(R.id.filters_btn);
        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FiltersDataHelper filtersDataHelper = FiltersDataHelper.getInstance(context);
                // Filters are loaded fresh on every tap, for whichever event is current at that
                // moment.
                ArrayList<Filter> filters = filtersDataHelper.get(app.getCurrentEventId(), FilterType.COMPANIES);

                filtersDialogFragment = FiltersDialogFragment.newInstance(app.getCurrentEventId(), filters);

                if(filter != null){
                    filtersDialogFragment.setSelectedFilter(filter);
                }
                // The dialog reports the chosen filter back through onFilterSelectionConfirmed.
                filtersDialogFragment.setListener(CompanyFragment.this);
                filtersDialogFragment.show(getActivity().getSupportFragmentManager(), "FiltersDialogFragment");
            }
        });

        relativeSearchLayout.addView(searchLayout);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(relativeSearchLayout);

        //Force custom view to full screen size
        Toolbar parent = (Toolbar)relativeSearchLayout.getParent();
        parent.setContentInsetsAbsolute(0,0);

        ((MainActivity) getActivity()).setNavMode(NavMode.MENU);
    }

    private BroadcastReceiver companySyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            refresh();
        }
    };

    private BroadcastReceiver filteredResultsServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            Bundle extras = data.getExtras();
            // "all" and "badge" results are not computed by the filter service, so its broadcasts
            // are ignored for them.
            if (extras != null && filter != null && !filter.getName().equals("all") && !filter.getName().equals("badge")) {
                // getInt returns 0 for a missing key, so a broadcast without "result" never
                // triggers a refresh.
                int result = extras.getInt("result");
                if (result == 1) {
                    String name = extras.getString("filter_name");
                    int type = extras.getInt("filter_type");
                    int conferenceId = extras.getInt("conference_id");
                    // The refresh happens only when the broadcast matches the current event, the
                    // filter type ordinal and the filter name. This keeps results for another
                    // filter from reloading the list.
                    if (conferenceId == app.getCurrentEventId() && filter.getType().ordinal() == type && filter.getName().equals(name)) {
                        refresh();
                    }
                }
            }
        }
    };

    private BroadcastReceiver likeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            refresh();
        }
    };

    /**
     * Refreshes the company list.
     */
    private void refresh() {
        // Both values stay null for the "all" filter. "badge" resolves the filter label to a
        // badge, "cyl" restricts the list to liked companies, and any other name uses stored
        // filter results.
        ArrayList<Integer> filteredIds = null;
        String badge = null;
        if (filter != null && !filter.getName().equals("all")) {
            if (filter.getName().equals("badge")) {
                badge = badgesDataHelper.get(app.getCurrentEventId(), BadgeType.COMPANIES, filter.getLabel());
            } else if (filter.getName().equals("cyl")) {
                filteredIds = likesDataHelper.getLikeIds(app.getCurrentEventId(), LikeType.Company);
            } else {
                filteredIds = filterResultsDataHelper.get(app.getCurrentEventId(), filter);
            }
        }

        // The conference comes from the field set at construction, while the filter lookups above
        // use the current event id.
        Cursor data = virtualCompanyDataHelper.getCompanies(conferenceId, lastQuery, badge, filteredIds);

        onSearchComplete(data);
    }

    public void onSearchComplete(Cursor data) {

        // A detached fragment skips the view updates below.
        if(!isDetached()) {

            if (dataAdapter != null) {
                Cursor oldCursor = dataAdapter.swapCursor(data);
                if (oldCursor != null && oldCursor != data) {
                    oldCursor.close();
                }
            }

            // A null or empty cursor hides the list by making it transparent and shows the "no
            // items" view in its place.
            if (data == null || data.getCount() == 0) {

                scrollView.setAlpha(0f);
                emptyContentView.setVisibility(View.VISIBLE);

            } else if (data != null) {

                scrollView.setAlpha(1f);
                emptyContentView.setVisibility(View.GONE);

            }

            // This stops the spinner whether the refresh came from a swipe or from some other
            // trigger.
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onFilterSelectionConfirmed(Filter filter) {

        Log.d(TAG, filter.getLabel());

        // refresh reads this field, so it has to be assigned first. The choice is persisted only
        // in onPause.
        this.filter = filter;

        if (filter.getName().equals("all")) {
            selectedFilterHeader.setVisibility(View.GONE);
        } else {
            selectedFilterHeader.setVisibility(View.VISIBLE);
            selectedFilterText.setText(String.format(getString(R.string.selected_filter_header), filter.getLabel()));
        }

        refresh();
    }

}
