/*
 * Shows the current conference's info items in a one-column list with pull-to-refresh and an
 * empty-state view. Items are loaded from InfoDataHelper when the view is created and again
 * whenever a sync broadcast arrives. Pulling to refresh starts DeletedItemsService and
 * InfoItemsService for the conference; the spinner stops when a sync broadcast arrives, or when
 * the service broadcast carries a missing or -1 result, which also shows a network error toast.
 * Receivers are registered in onResume and removed in onPause, so they act only while the fragment
 * is resumed.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.InfoRecyclerAdapter;
import com.valletec.match.matchtemplate.common.InfoItem;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.data.InfoDataHelper;
import com.valletec.match.matchtemplate.services.DeletedItemsService;
import com.valletec.match.matchtemplate.services.InfoItemsService;

import java.util.List;

public class InfoFragment extends BaseFragment {

    private static final String TAG = "InfoFragment";
    private static final String TAG_EXCEPTION = "InfoFragmentException";

    private RecyclerView recyclerView;
    /**
     * May be set by newInstance; onCreateView falls back to the activity when it is null.
     */
    private Context context;
    private InfoRecyclerAdapter infoRecyclerAdapter;
    private View rootView;
    private InfoDataHelper infoDataHelper;
    private MatchApplication app;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyContentView;

    // Use this factory method; it sets the context the fragment works with.
    public static InfoFragment newInstance(Context context) {
        InfoFragment fragment = new InfoFragment();
        fragment.context = context;
        return fragment;
    }

    /**
     * conferenceId and navMenuItemType are inherited fields; conferenceId is fixed to the event
     * that is current at construction and, with the retained instance, is kept across recreation.
     */
    public InfoFragment() {
        super();
        setRetainInstance(true);
        app = MatchApplication.getInstance();
        conferenceId = app.getCurrentEventId();
        navMenuItemType = NavMenuItemType.INFO;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both sync actions lead to the same reload through infoSyncReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valletec.match.tasks.InfoSync");
        filter.addAction("com.valletec.match.tasks.DeletedItemSync");
        getActivity().registerReceiver(infoSyncReceiver, filter);

        IntentFilter serviceFilter = new IntentFilter("com.valletec.match.services.InfoItemsService");
        getActivity().registerReceiver(infoServiceReceiver, serviceFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror onResume, because unregistering a receiver that was not registered throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(infoSyncReceiver);
        getActivity().unregisterReceiver(infoServiceReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createCustomActionBar(container, inflater);
        // Covers instances created by the framework rather than through newInstance.
        if (context == null) {
            context = getActivity();
        }
        infoDataHelper = InfoDataHelper.getInstance(context);
        rootView = inflater.inflate(R.layout.info_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        emptyContentView = rootView.findViewById(R.id.empty_content);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // A one-column grid, read back below so the scroll listener can call
        // findFirstVisibleItemPosition.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3, R.color.refresh_color4);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both services receive the same conference id under the conference_id extra.
                Intent i = new Intent(getActivity(), DeletedItemsService.class);
                i.putExtra("conference_id", conferenceId);
                getActivity().startService(i);

                Intent intent = new Intent(getActivity(), InfoItemsService.class);
                intent.putExtra("conference_id", conferenceId);
                getActivity().startService(intent);


                // The spinner keeps running until the services report back.
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Top edge of the first child view; it is 0 when there are no children, which
                // counts as being at the top.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                int topPosition = gridLayoutManager.findFirstVisibleItemPosition();
                // Pull-to-refresh works only at the very top: first visible position 0 with a top
                // of 0 enables it, while position 0 with a top of -12 after a partial scroll
                // disables it.
                swipeRefreshLayout.setEnabled(topPosition == 0 && topRowVerticalPosition >= 0);
            }
        });

        swipeRefreshLayout.setEnabled(true);

        // Initial load from local data, before any sync has run.
        refresh();

        return rootView;
    }

    /**
     * Creates the adapter on the first call and reuses it afterwards, swapping in the fresh list.
     */
    private void refresh() {
        List<InfoItem> infoItems = infoDataHelper.getInfoItems(conferenceId);

        if (infoRecyclerAdapter == null) {
            infoRecyclerAdapter = new InfoRecyclerAdapter(context, infoItems);
            recyclerView.setAdapter(infoRecyclerAdapter);
        } else {
            infoRecyclerAdapter.setInfoItems(infoItems);
            infoRecyclerAdapter.notifyDataSetChanged();
        }

        if (infoItems == null || infoItems.size() == 0) {
            // Alpha 0 hides the list without removing it from the layout; null and empty lists
            // both show the empty view.
            recyclerView.setAlpha(0.0f);
            emptyContentView.setVisibility(View.VISIBLE);
        } else {
            emptyContentView.setVisibility(View.INVISIBLE);
            recyclerView.setAlpha(1.0f);
        }
    }

    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        View v = inflater.inflate(R.layout.title_only_toolbar, null);

        actionBar.setCustomView(v);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Relies on the custom view now being a child of the action bar's Toolbar; zero insets let
        // it span the full width.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((MainActivity) getActivity()).setNavMode(NavMode.MENU);
    }

    private BroadcastReceiver infoSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops only a spinner that is running, while refresh runs on every sync broadcast.
            if(swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            refresh();
        }
    };

    private BroadcastReceiver infoServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            // -1 is also the default when the extra is missing, so a missing result is treated
            // like a reported -1.
            int result = intent.getIntExtra("result", -1);

            // The error toast appears only while a refresh spinner is still running; any other
            // result leaves the spinner to the sync receiver.
            if(swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing() && result == -1) {
                swipeRefreshLayout.setRefreshing(false);

                Toast t = Toast.makeText(context, R.string.network_fetch_error, Toast.LENGTH_SHORT);
                // Centering the toast text is best effort; any failure finding or casting the
                // message view is ignored and the toast is still shown.
                try {
                    TextView v = (TextView) t.getView().findViewById(android.R.id.message);
                    v.setGravity(Gravity.CENTER);
                }catch(Exception e) {

                }
                t.show();
            }
        }
    };
}
