/*
 * Shows a conference's sessions as swipeable date pages with sliding tabs, narrowed by an optional
 * session filter picked in a filters dialog. onCreateView restores the saved filter from shared
 * preferences, falling back to an "all" filter, and builds the pager adapter for the filtered
 * track. onResume attaches that adapter, registers a receiver that calls refresh on sync
 * broadcasts, rebuilds the tabs and restores the last date tab. onPause saves the tab index and
 * detaches the adapter, and onStop saves the filter. refresh recalculates pages only while the
 * pager holds this fragment's adapter.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionListPagerAdapter;
import com.valletec.match.matchtemplate.common.FilterType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.components.SlidingTabLayout;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.data.FiltersDataHelper;
import com.valletec.match.matchtemplate.models.Filter;

import java.util.ArrayList;
import java.util.HashMap;

public class ConferenceSessionViewpagerFragment extends BaseFragment implements FiltersDialogFragment.FilterSelection {

    private static final String TAG = ConferenceSessionViewpagerFragment.class.getSimpleName();
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private View rootView;
    private SlidingTabLayout slidingTabLayout;
    private ViewGroup selectedFilterHeader;
    private TextView selectedFilterText;
    private ViewPager viewPager;
    private ConferenceSessionListPagerAdapter pagerAdapter;
    /**
     * Page the pager opens at in onResume; only the one-argument constructor sets it, otherwise it
     * stays 0.
     */
    private int position = 0;
    private ConferenceSessionDataHelper conferenceSessionDataHelper;
    private FiltersDataHelper filtersDataHelper;
    private Button filtersButton;
    private MatchApplication app;
    private FiltersDialogFragment filtersDialogFragment;
    /**
     * Current session filter, read by refresh, getFilteredTrack and the filters button, replaced
     * by onFilterSelectionConfirmed and persisted in onStop.
     */
    private Filter filter;
    private SharedPreferences sharedPreferences;

    /**
     * Any sync broadcast this receiver is registered for triggers a full refresh.
     */
    private BroadcastReceiver conferenceSessionSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions are caught and logged as a warning so a failed refresh does not escape
            // onReceive.
            try {
                refresh();
            } catch (Exception e) {
                Log.w("oops", "conferenceSessionSyncReceiver error");
            }
        }
    };

    public ConferenceSessionViewpagerFragment() {
        super();
        // The instance is retained across activity recreation, so fields such as filter and
        // pagerAdapter outlive the views they are bound to.
        setRetainInstance(true);
    }

    public ConferenceSessionViewpagerFragment(int position) {
        super();
        this.position = position;
        setRetainInstance(true);
    }

    public static ConferenceSessionViewpagerFragment newInstance(int position) {
        ConferenceSessionViewpagerFragment conferenceSessionViewpagerFragment = new ConferenceSessionViewpagerFragment(position);
        return conferenceSessionViewpagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected would not receive the home item.
        setHasOptionsMenu(true);
        app = MatchApplication.getInstance();
        // conferenceId and navMenuItemType are inherited fields set here for the base class.
        conferenceId = MatchApplication.getInstance().getCurrentEventId();
        navMenuItemType = NavMenuItemType.SESSIONS;
        // The helpers are obtained with the application context rather than the activity.
        conferenceSessionDataHelper = ConferenceSessionDataHelper.getInstance(getContext().getApplicationContext());
        filtersDataHelper = FiltersDataHelper.getInstance(getContext().getApplicationContext());
        sharedPreferences = app.getSharedPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                getActivity().onBackPressed();
                break;
            }
        }
        // Returns true for every item, so any menu item is reported as consumed here, not just
        // home.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The toolbar and filters button are created before refresh runs, so refresh can set the
        // button's visibility.
        createCustomActionBar(container, inflater);

        rootView = inflater.inflate(R.layout.agenda_layout, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        selectedFilterHeader = (ViewGroup) rootView.findViewById(R.id.selected_filter_header);
        selectedFilterText = (TextView) rootView.findViewById(R.id.selected_filter_text);

        viewPager.setPageMargin(getResources().getInteger(R.integer.viewpager_margin));
        viewPager.setPageMarginDrawable(R.color.viewpager_margin);

        filter = Filter.create(app.getSharedPreferences().getString("session_filter", null));

        ArrayList<Filter> filters = filtersDataHelper.get(app.getCurrentEventId(), FilterType.SESSIONS);

        // Falls back to an "all" filter when the event has no session filters or no usable filter
        // was saved, e.g. on first launch the "session_filter" preference is missing and filter is
        // null.
        if (filters == null || filters.size() == 0 || filter == null) {
            String name = "all";
            // The label comes from the string resource named "all"; getString throws if that
            // resource does not exist.
            int labelId = getContext().getResources().getIdentifier(name, "string", getContext().getPackageName());
            String label = getContext().getResources().getString(labelId);
            filter = new Filter(name, label, FilterType.SESSIONS, true);
        }

        // Null unless the filter is a "tracks" filter.
        String track = getFilteredTrack();

        // The adapter is only built here; it is attached to the pager in onResume.
        pagerAdapter = new ConferenceSessionListPagerAdapter(getChildFragmentManager(), track, getActivity().getBaseContext());

        // calculate filter headers
        refresh();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setUserVisibleHint(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setUserVisibleHint(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valletec.match.tasks.ConferenceSessionSync");
        intentFilter.addAction("com.valletec.match.tasks.ConferenceSessionParticipationSync");
        intentFilter.addAction("com.valletec.match.tasks.DeletedItemSync");
        // Registered on each resume and unregistered in onPause, so broadcasts are handled only
        // while resumed.
        getActivity().registerReceiver(conferenceSessionSyncReceiver, intentFilter);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        // Tabs are rebuilt after the adapter is attached because createSlidingTabs binds them to
        // the pager's current pages.
        createSlidingTabs(rootView);
        if (slidingTabLayout != null) {
            // The last viewed date tab, saved in onPause, defaults to the first tab.
            int selectedTabPosition = sharedPreferences.getInt("session_date_tab", 0);
            slidingTabLayout.setTab(selectedTabPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        setUserVisibleHint(false);

        Utils.unregisterReceiver(conferenceSessionSyncReceiver);

        // TODO We need to clear out viewPager's adapter and unregister our broadcast receiver
        // here otherwise these fragments will auto magically restore without the ViewPager
        // in onResume, since they are retained. In order figure this problem out, we may
        // need to refactor and not use a ViewPager/FragmentPagerAdapter fragments

        int currentItem = viewPager.getCurrentItem();
        // The current page is read and saved before the adapter is cleared below, since detaching
        // it would lose the position.
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putInt("session_date_tab", currentItem);
        prefEditor.commit();

        // With the adapter detached, refresh skips page recalculation until onResume reattaches
        // it.
        viewPager.setAdapter(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences.Editor prefEditor = app.getSharedPreferences().edit();
        // Stored under the key that onCreateView reads back through Filter.create.
        prefEditor.putString("session_filter", filter.serialize());
        prefEditor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        // The host activity must be a MainActivity for these casts to succeed.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        View customView = inflater.inflate(R.layout.sessions_toolbar, null);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.show();

        filtersButton = (Button) customView.findViewById(R.id.filters_btn);
        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filters and track colours are fetched on each click, so the dialog reflects the
                // latest synced data.
                ArrayList<Filter> filters = filtersDataHelper.get(app.getCurrentEventId(), FilterType.SESSIONS);
                HashMap<String, String> colors = conferenceSessionDataHelper.getTrackColors(app.getCurrentEventId());
                filtersDialogFragment = FiltersDialogFragment.newInstance(app.getCurrentEventId(), filters);
                filtersDialogFragment.setColors(colors);
                if (filter != null) {
                    filtersDialogFragment.setSelectedFilter(filter);
                }
                // Confirming in the dialog calls back onFilterSelectionConfirmed on this fragment.
                filtersDialogFragment.setListener(ConferenceSessionViewpagerFragment.this);
                filtersDialogFragment.show(getActivity().getSupportFragmentManager(), FiltersDialogFragment.class.getSimpleName());
            }
        });

        // After setCustomView the view's parent is the Toolbar; zero content insets let the custom
        // view use the toolbar's full width.
        Toolbar parent = (Toolbar) customView.getParent();
        if (parent != null) {
            parent.setContentInsetsAbsolute(0, 0);
        }

        ((MainActivity) getActivity()).setNavMode(NavMode.MENU);
    }

    private void createSlidingTabs(View view) {
        slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tab_container);
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // getString needs an attached fragment, so a detached fragment yields 0, a fully
                // transparent colour.
                return isAdded() ? Color.parseColor(getString(R.color.session_date_selected_line)) : 0;
            }

            @Override
            public int getDividerColor(int position) {
                return isAdded() ? Color.parseColor(getString(R.color.session_date_divider)) : 0;
            }

        });
    }

    @Override
    public void onFilterSelectionConfirmed(Filter filter) {
        // The new filter is only applied to the screen here; it is written to preferences later in
        // onStop.
        this.filter = filter;
        refresh();
    }

    /**
     * Returns the label of a "tracks" filter and null otherwise; e.g. name "tracks" with label
     * "Design" gives "Design", while name "all" gives null.
     */
    private String getFilteredTrack() {
        String track = null;
        ArrayList<Filter> filters = filtersDataHelper.get(app.getCurrentEventId(), FilterType.SESSIONS);

        // Unlike refresh, this assumes the helper returned a non-null list.
        if (filters.size() > 0 &&
                filter.getType() == FilterType.SESSIONS &&
                filter.getName() != null &&
                filter.getName().equals("tracks")) {
            track = filter.getLabel();
        }

        return track;
    }

    private void refresh() {
        String track = null;
        ArrayList<Filter> filters = filtersDataHelper.get(app.getCurrentEventId(), FilterType.SESSIONS);

        // Same track test as getFilteredTrack, repeated so a newly confirmed filter is applied to
        // the pages.
        if (filters.size() > 0 &&
                filter.getType() == FilterType.SESSIONS &&
                filter.getName() != null &&
                filter.getName().equals("tracks")) {
            track = filter.getLabel();
        }

        // The header shows only when filters exist and the filter is not "all", with the label
        // inserted into the selected_filter_header format string.
        if (filters.size() != 0 && !filter.getName().equals("all")) {
            selectedFilterHeader.setVisibility(View.VISIBLE);
            selectedFilterText.setText(String.format(getString(R.string.selected_filter_header), filter.getLabel()));
        } else {
            selectedFilterHeader.setVisibility(View.GONE);
        }

        if (filtersButton != null) {
            // The filters button is hidden when the event has no session filters, since the dialog
            // would have nothing to offer.
            filtersButton.setVisibility((filters == null || filters.size() <= 0) ? View.GONE : View.VISIBLE);
        }

        // Only the adapter this fragment owns, attached in onResume, is recalculated; while paused
        // or before onResume the pages are left alone.
        if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter().equals(pagerAdapter)) {
            pagerAdapter.calculateDateHeaders(track);
            pagerAdapter.notifyDataSetChanged();
            // Tabs are rebuilt because recalculated date headers can change the number or titles
            // of pages.
            createSlidingTabs(rootView);
        }
    }
}
