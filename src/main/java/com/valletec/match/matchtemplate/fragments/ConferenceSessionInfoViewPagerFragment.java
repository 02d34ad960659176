/*
 * Shows one session's details as tabbed pages, with an up arrow that leads back. The two-argument
 * constructor stores the item id and the navigation type and captures the current event id.
 * onCreateView then sets up the action bar, builds ConferenceSessionInfoPagerAdapter from the item
 * id, wires the sliding tabs to the pager and opens the first page. A press on the up arrow is
 * routed to the activity's back handling.
 */
package com.valletec.match.matchtemplate.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionInfoPagerAdapter;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.components.SlidingTabLayout;

public class ConferenceSessionInfoViewPagerFragment extends BaseFragment {

    private static String TAG = "ConferenceSessionInfoViewPagerFragment";
    private ViewPager viewPager;
    private View customMenuView;

    private PagerAdapter pagerAdapter;
    private SlidingTabLayout slidingTabLayout;

    /**
     * Retained so the fields set at construction survive activity recreation; this no-argument
     * form leaves itemId at 0.
     */
    public ConferenceSessionInfoViewPagerFragment(){
        setRetainInstance(true);
    }

    private int itemId;

    public static ConferenceSessionInfoViewPagerFragment newInstance(int id, NavMenuItemType navMenuItemType){
        return new ConferenceSessionInfoViewPagerFragment(id, navMenuItemType);
    }

    public ConferenceSessionInfoViewPagerFragment(int id, NavMenuItemType navMenuItemType) {
        this.itemId = id;
        // The event id is captured when the fragment is built, not when its view is shown.
        this.conferenceId = MatchApplication.getInstance().getCurrentEventId();
        this.navMenuItemType = navMenuItemType;
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onOptionsItemSelected is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only home is acted on, but true is returned for every item, so every item selected while
        // this fragment is showing is reported as handled.
        switch(item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.conference_session_info, container, false);

        configureActionBar(inflater);

        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        viewPager.setPageMargin(getResources().getInteger(R.integer.viewpager_margin));
        viewPager.setPageMarginDrawable(R.color.viewpager_margin);

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        pagerAdapter = new ConferenceSessionInfoPagerAdapter(getChildFragmentManager(), itemId);
        viewPager.setAdapter(pagerAdapter);

        // The tabs are wired only after the adapter is set, and page 0 is selected last so that
        // the tab strip and the pager agree.
        createSlidingTabs(rootView);
        viewPager.setCurrentItem(0);

        return rootView;
    }

    private void createSlidingTabs(View v) {
        slidingTabLayout = (SlidingTabLayout)v.findViewById(R.id.sliding_tab_container);

        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // When the fragment is detached, 0 is returned instead of calling getString.
                return isAdded() ? Color.parseColor(getString(R.color.session_date_selected_line)) : 0;
            }

            @Override
            public int getDividerColor(int position) {
                return isAdded() ? Color.parseColor(getString(R.color.session_date_divider)) : 0;
            }
        });
    }

    private void configureActionBar(LayoutInflater inflater){
        MainActivity activity = ((MainActivity)getActivity());

        customMenuView = inflater.inflate(R.layout.title_only_toolbar, null);
        ActionBar actionBar = activity.getSupportActionBar();
        // The up arrow together with NavMode.BACK differs from the activities list, which uses
        // MENU with no arrow; a press on the arrow arrives as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(customMenuView);
        Toolbar parent =(Toolbar)customMenuView.getParent();  //first get parent toolbar of current action bar
        parent.setContentInsetsAbsolute(0,0); // set padding programmatically to 0dp

        ((MainActivity)getActivity()).setNavMode(NavMode.BACK);
    }

}
