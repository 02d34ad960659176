/*
 * Shows a conference's activities as swipeable pages with a tab strip, or a "no activities"
 * message when there are none. onCreateView reads the current event id from the application,
 * inflates the layout and sets up a title-only action bar in menu mode. refresh then loads that
 * event's dates from ConferenceActivityDataHelper, builds a new pager adapter over them, rewires
 * the tabs and switches between the pager and the empty view. refresh runs once the activity
 * exists, again on every resume, and whenever one of four sync broadcasts arrives while the
 * fragment is resumed.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.ConferenceActivitiesPagerAdapter;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.components.SlidingTabLayout;
import com.valletec.match.matchtemplate.data.ConferenceActivityDataHelper;

import java.util.List;

public class ConferenceActivityListViewpagerFragment extends Fragment {

    public static final String REFRESH = "ConferenceActivityListViewpagerFragmentRefresh";

    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    private TextView emptyTextView;
    private View emptyContent;
    private View viewPagerContainer;

    /**
     * Page index to open; stays 0 unless a position is given to newInstance.
     */
    private int position = 0;
    private int tabTextHeight;
    private int tabUnderlineHeight;

    private MatchApplication app;
    private Integer conferenceId;

    public ConferenceActivityListViewpagerFragment() {}

    /**
     * Retaining the instance keeps position and the other fields across activity recreation
     * instead of building a fresh fragment.
     */
    public ConferenceActivityListViewpagerFragment(int position) {
        this.position = position;
        setRetainInstance(true);
    }

    public static ConferenceActivityListViewpagerFragment newInstance(int position) {
        return new ConferenceActivityListViewpagerFragment(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = MatchApplication.getInstance();
        // Read once per view creation, so refresh and the receiver keep using this event id until
        // the view is rebuilt.
        conferenceId = app.getCurrentEventId();
        View rootView = inflater.inflate(R.layout.conference_activities_list_pager, container, false);
        createCustomActionBar(container, inflater);

        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        // The gap between pages comes from an integer resource and is painted with the margin
        // colour resource.
        viewPager.setPageMargin(getResources().getInteger(R.integer.viewpager_margin));
        viewPager.setPageMarginDrawable(R.color.viewpager_margin);

        viewPager.setCurrentItem(position);

        emptyContent = rootView.findViewById(R.id.empty_content);
        emptyTextView = (TextView)emptyContent.findViewById(R.id.textView);
        emptyTextView.setText(R.string.no_activities);

        viewPagerContainer = rootView.findViewById(R.id.view_pager_container);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, done here because refresh needs both getView() and getActivity(), and both
        // are available by this point.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each return to the screen so that data synced while the fragment was paused
        // shows up.
        refresh();

        // Each of these sync broadcasts can change the activity dates, so any one of them triggers
        // a full refresh; the registration is paired with the unregister call in onPause.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valletec.match.tasks.ConferenceSessionParticipationSync");
        intentFilter.addAction("com.valletec.match.tasks.ConferenceSessionSync");
        intentFilter.addAction("com.valletec.match.tasks.MessageThreadSync");
        intentFilter.addAction("com.valletec.match.tasks.DeletedItemSync");

        getActivity().registerReceiver(activitiesRefreshReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.unregisterReceiver(activitiesRefreshReceiver);
    }

    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        View customView = inflater.inflate(R.layout.title_only_toolbar, null);
        TextView titleTextView = (TextView)customView.findViewById(R.id.title_text);
        titleTextView.setText(getString(R.string.menu_item_activities));
        actionBar.setCustomView(customView);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The custom view has a parent only once setCustomView has attached it, which is why this
        // lookup comes after that call.
        Toolbar parent =(Toolbar)customView.getParent();  //first get parent toolbar of current action bar
        parent.setContentInsetsAbsolute(0,0); // set padding programmatically to 0dp

        ((MainActivity)getActivity()).setNavMode(NavMode.MENU);
    }

    /**
     * refresh calls this after every new adapter, so the tabs are rebuilt against the adapter that
     * is current.
     */
    private void createSlidingTabs(View v) {
        slidingTabLayout = (SlidingTabLayout)v.findViewById(R.id.sliding_tab_container);

        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // getString needs the fragment to be attached; when it is detached, 0
                // (transparent) is returned instead of reading the resource.
                return isAdded() ? Color.parseColor(getString(R.color.session_date_selected_line)) : 0;
            }

            @Override
            public int getDividerColor(int position) {
                return isAdded() ? Color.parseColor(getString(R.color.session_date_divider)) : 0;
            }
        });
    }

    /**
     * Rebuilds everything rather than updating in place: a new adapter, new tabs and the
     * visibility switch. Example: if getDates returns null or an empty list, the empty view is
     * shown and the pager hidden; one or more dates does the reverse.
     */
    private void refresh() {
        ConferenceActivityDataHelper dbHelper = ConferenceActivityDataHelper.getInstance(getActivity().getBaseContext());

        List<String> dates = dbHelper.getDates(conferenceId);
        pagerAdapter = new ConferenceActivitiesPagerAdapter(conferenceId, dates, this.getChildFragmentManager(), getActivity().getBaseContext());
        viewPager.setAdapter(pagerAdapter);

        createSlidingTabs(getView());

        if (dates != null && dates.size() > 0) {
            emptyContent.setVisibility(View.INVISIBLE);
            viewPagerContainer.setVisibility(View.VISIBLE);
        }
        else {
            emptyContent.setVisibility(View.VISIBLE);
            viewPagerContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the main thread for each matching broadcast and simply reruns refresh.
     */
    private BroadcastReceiver activitiesRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

}
