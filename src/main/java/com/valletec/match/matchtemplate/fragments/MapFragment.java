/*
 * Shows a list of maps as swipeable pages in a ViewPager, with a dots indicator, or an
 * empty-content message when there are no maps. While the fragment is resumed, two broadcast
 * receivers listen for events. A sync broadcast stops the pull-to-refresh spinner and rebuilds the
 * pages through refresh. A maps-service broadcast that reports failure shows a network error
 * toast. onCreateView must run before onActivityCreated, because refresh uses the views it finds.
 * Pull-to-refresh starts disabled and is switched on and off through setSwipeRefreshEnabled and
 * the pager's scroll state.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.MapAdapter;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.map.MapShape;
import com.valletec.match.matchtemplate.components.DotsIndicatorView;
import com.valletec.match.matchtemplate.data.MapsDataHelper;
import com.valletec.match.matchtemplate.models.Map;

import java.util.List;

public class MapFragment extends BaseFragment {
	public static final String TAG = "MapFragment";
	public static final String TAG_MAP_ITEM = "MapItem";

	// Data
	private MatchApplication app;
	private MapsDataHelper mapsDataHelper;
	/**
	 * Set only by newInstance. Every refresh rebuilds the pager from this same list, and a null or
	 * empty list shows the empty view.
	 */
	private List<Map> maps;
	/**
	 * Passed to each new MapAdapter in refresh, so a focus request survives a rebuild of the
	 * pager.
	 */
	private MapShape shapeToFocus;

	// Views
	private View rootView;
	private ViewPager viewPager;
	private MapAdapter pagerAdapter;
	private DotsIndicatorView dotsIndicatorView;
	private View emptyContentView;
	private TextView emptyTextView;
	private ListView dummyListView;
	private SwipeRefreshLayout swipeRefreshLayout;

	// Variables
	private int currentPagerPosition;

	// Receivers
	private BroadcastReceiver mapsSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sync finished, so any running refresh spinner is stopped before the pages are
			// rebuilt.
			Log.d(TAG, "mapsSyncReceiver");
			if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
			refresh();
		}
	};

	private BroadcastReceiver mapsServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Check status of the service call
			int result = intent.getIntExtra("result", -1);

			// A missing "result" extra defaults to -1, so a missing extra counts as a failure. The
			// error shows only while the user is pulling to refresh, so background service calls
			// stay silent.
			if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing() && result == -1) {
				swipeRefreshLayout.setRefreshing(false);

				// Show error message about network
				Toast toast = Toast.makeText(context, R.string.network_fetch_error, Toast.LENGTH_SHORT);
				// Centers the toast text. Any exception, such as a null view, is swallowed and
				// leaves the default alignment.
				try {
					TextView messageTextView = (TextView) toast.getView().findViewById(android.R.id.message);
					messageTextView.setGravity(Gravity.CENTER);
				} catch (Exception e) {
					// nothing
				}
				
				toast.show();
			}
		}
	};
	
	// Constructors
	public MapFragment() {
		// The list is not stored in arguments, so the instance is retained to keep maps and
		// shapeToFocus across configuration changes. The constructor also fills the BaseFragment
		// fields for the current event and the maps menu entry.
		setRetainInstance(true);
		app = MatchApplication.getInstance();
		conferenceId = app.getCurrentEventId();
		navMenuItemType = NavMenuItemType.MAPS;
	}

	/**
	 * The list is assigned directly, not copied into a Bundle, so it lives only as long as this
	 * retained instance.
	 */
	public static MapFragment newInstance(List<Map> maps) {
		MapFragment fragment = new MapFragment();
		fragment.maps = maps;

		return fragment;
	}

	public static MapFragment newInstance(List<Map> maps, MapShape shapeToFocus) {
		MapFragment fragment = new MapFragment();
		fragment.maps = maps;
		fragment.shapeToFocus = shapeToFocus;

		return fragment;
	}

	/**
	 * Unregisters both receivers that onResume registered. The two methods must stay paired,
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	@Override
	public void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(mapsServiceReceiver);
		getActivity().unregisterReceiver(mapsSyncReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().registerReceiver(mapsServiceReceiver, new IntentFilter("com.valletec.match.services.MapsService"));

		// One receiver handles both actions, so a deleted-item sync also rebuilds the pages.
		IntentFilter syncIntentFilter = new IntentFilter();
		syncIntentFilter.addAction("com.valletec.match.tasks.MapsSync");
		syncIntentFilter.addAction("com.valletec.match.tasks.DeletedItemSync");
		getActivity().registerReceiver(mapsSyncReceiver, syncIntentFilter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mapsDataHelper = MapsDataHelper.getInstance(getContext());

		// Runs after onCreateView, so viewPager, dotsIndicatorView and emptyContentView are
		// already set.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createCustomActionBar(container, inflater);

		rootView = inflater.inflate(R.layout.maps, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		// Keeps one page on each side of the current page alive.
		viewPager.setOffscreenPageLimit(1);

		dotsIndicatorView = (DotsIndicatorView) rootView.findViewById(R.id.dots_indicator);

		// Empty content view
		emptyContentView = (View) rootView.findViewById(R.id.empty_content);
		emptyTextView = (TextView) emptyContentView.findViewById(R.id.textView);
		emptyTextView.setText(R.string.no_maps);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3,
				R.color.refresh_color4);
		// Stays disabled until a child page calls setSwipeRefreshEnabled(true).
		swipeRefreshLayout.setEnabled(false);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "onPageSelected | position: " + position);
				currentPagerPosition = position;

				MapItemFragment mapItemFragment = (MapItemFragment) pagerAdapter.getItem(position);

				dotsIndicatorView.setSelectedIndex(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state){
					// While the pager is dragging or settling, pull-to-refresh is turned off so a
					// horizontal swipe does not start a vertical refresh. Reaching idle does not
					// turn it back on; that is left to setSwipeRefreshEnabled.
					case ViewPager.SCROLL_STATE_DRAGGING:
					case ViewPager.SCROLL_STATE_SETTLING:
						Log.d(TAG, "onPageScrollStateChanged | state: dragging/settling");
						swipeRefreshLayout.setEnabled(false);
						break;
					case ViewPager.SCROLL_STATE_IDLE:
						Log.d(TAG, "onPageScrollStateChanged | state: idle");
				}
			}
		});

		return rootView;
	}

	/**
	 * Builds a new adapter on each call and resets the dots to the first page. For example, 3 maps
	 * give 3 dots with index 0 selected. When there are no maps, the pager is hidden by alpha 0,
	 * not removed, and the empty view is shown.
	 */
	private void refresh() {
		Log.d(TAG, "refresh");

		if (maps != null && maps.size() != 0) {
			Log.d(TAG, "pagerAdapter null. Creating a new one");
			pagerAdapter = new MapAdapter(getChildFragmentManager(), getContext(), this, maps, shapeToFocus);
			viewPager.setAdapter(pagerAdapter);
			dotsIndicatorView.setCount(maps.size());
			dotsIndicatorView.setSelectedIndex(0);

			emptyContentView.setVisibility(View.INVISIBLE);
			viewPager.setAlpha(1f);
		} else {
			viewPager.setAlpha(0f);
			emptyContentView.setVisibility(View.VISIBLE);
		}
	}

	private void createCustomActionBar(View rootView, LayoutInflater inflater) {
		// Assumes the host is MainActivity.
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

		View actionBarView = inflater.inflate(R.layout.title_only_toolbar, null);

		actionBar.setCustomView(actionBarView);
		actionBar.setDisplayHomeAsUpEnabled(false);

		// After setCustomView, the inflated view's parent is the Toolbar. Zeroing its insets
		// removes the left gap before the custom title.
		Toolbar parent=(Toolbar)actionBarView.getParent();
		parent.setContentInsetsAbsolute(0,0);

		((MainActivity) getActivity()).setNavMode(NavMode.AUTO);
	}

	/**
	 * Does nothing before onCreateView has run. A null Boolean would fail on unboxing.
	 */
	public void setSwipeRefreshEnabled(Boolean state) {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setEnabled(state);
		}
	}
}
