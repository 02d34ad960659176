/*
 * Lists a conference's sponsorship tiers in a grid read from SponsorshipTierDataHelper, with
 * headers and lone items spanning the full row. Pull-to-refresh only starts DeletedItemsService
 * and SponsorsService for the conference; the fragment learns of their results through broadcasts.
 * While resumed, two receivers are registered: sync broadcasts stop the spinner and reload from
 * the database, and service broadcasts with result -1 stop the spinner and toast a network error.
 * conferenceId and navMenuItemType are inherited fields set in the constructor.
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
import com.valletec.match.matchtemplate.adapters.SponsorsRecyclerAdapter;
import com.valletec.match.matchtemplate.common.AutofitRecyclerView;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.data.SponsorshipTierDataHelper;
import com.valletec.match.matchtemplate.models.SponsorshipTier;
import com.valletec.match.matchtemplate.services.DeletedItemsService;
import com.valletec.match.matchtemplate.services.SponsorsService;

import java.util.ArrayList;

public class SponsorsFragment extends BaseFragment {

    private static final String TAG = "SponsorsFragment";
    private static final String TAG_EXCEPTION = "SponsorsFragmentException";

    private Context context;
    private SponsorsRecyclerAdapter sponsorsRecyclerAdapter;
    private SponsorshipTierDataHelper sponsorshipTierDataHelper;
    private MatchApplication app;

    private View rootView;
    private AutofitRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyContentView;

    /**
     * context is set only here. onCreateView takes the data helper from the activity, which a
     * fragment that the system restores without this context also has.
     */
    public static SponsorsFragment newInstance(Context context) {
        SponsorsFragment fragment = new SponsorsFragment();
        fragment.context = context;
        return fragment;
    }

    public SponsorsFragment() {
        setRetainInstance(true);
        app = MatchApplication.getInstance();
        // Read once at construction; because the instance is retained, it keeps this conference
        // even if the current event changes later.
        conferenceId = app.getCurrentEventId();
        navMenuItemType = NavMenuItemType.SPONSORS;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter syncIntentFilter = new IntentFilter();
        syncIntentFilter.addAction("com.valletec.match.tasks.SponsorshipTierSync");
        syncIntentFilter.addAction("com.valletec.match.tasks.DeletedItemSync");
        // Both sync actions share one receiver; registering here and unregistering in onPause
        // keeps each receiver registered exactly once while the fragment is visible.
        getActivity().registerReceiver(sponsorsSyncReceiver, syncIntentFilter);

        IntentFilter serviceIntentFilter = new IntentFilter("com.valletec.match.services.SponsorsService");
        getActivity().registerReceiver(sponsorsServiceReceiver, serviceIntentFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(sponsorsSyncReceiver);
        getActivity().unregisterReceiver(sponsorsServiceReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createCustomActionBar(container, inflater);

        // Taken from the activity rather than the context field, which is null for a fragment not
        // built through newInstance.
        sponsorshipTierDataHelper = SponsorshipTierDataHelper.getInstance(getActivity());

        rootView = inflater.inflate(R.layout.sponsors_layout, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        emptyContentView = rootView.findViewById(R.id.empty_content);
        recyclerView = (AutofitRecyclerView) rootView.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(true);
        // The cast requires the AutofitRecyclerView to already carry a GridLayoutManager.
        final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color1, R.color.refresh_color2, R.color.refresh_color3, R.color.refresh_color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Intent deletedItemsIntent = new Intent(getActivity(), DeletedItemsService.class);
                // Both services receive the same conference_id; the deleted-items service is
                // started first.
                deletedItemsIntent.putExtra("conference_id", conferenceId);
                getActivity().startService(deletedItemsIntent);

                Intent intent = new Intent(getActivity(), SponsorsService.class);
                intent.putExtra("conference_id", conferenceId);
                getActivity().startService(intent);
            }
        });

        // setup scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Pull-to-refresh is allowed only when item 0 is visible and its top is not above
                // the list; for example a first child at top -20 disables it, so the gesture does
                // not capture upward scrolls inside the list.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ?
                                0 : recyclerView.getChildAt(0).getTop();
                int topRowPosition = gridLayoutManager.findFirstVisibleItemPosition();
                swipeRefreshLayout.setEnabled(topRowPosition == 0 && topRowVerticalPosition >= 0);

            }
        });
        // With span count 3, a header takes 3 columns, a sponsor alone in its tier takes 3, and
        // sponsors in a tier of several take 1 each.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (sponsorsRecyclerAdapter.isHeader(position) || sponsorsRecyclerAdapter.isOnlyItemInSection(position)) ?
                        gridLayoutManager.getSpanCount() : 1;
            }
        });

        // The first load reads straight from the database; later loads are triggered by sync
        // broadcasts.
        refresh();

        return rootView;
    }

    private void refresh() {
        ArrayList<SponsorshipTier> sponsorshipTiers = sponsorshipTierDataHelper.getSponsorshipTiers(conferenceId);

        // On empty data the list is hidden by alpha but keeps its layout and adapter, so rows from
        // an earlier load stay in it, invisible.
        if (sponsorshipTiers == null || sponsorshipTiers.size() == 0) {
            recyclerView.setAlpha(0f);
            emptyContentView.setVisibility(View.VISIBLE);
        } else {
            // The adapter is created on the first non-empty load and updated in place afterwards,
            // which keeps the span lookup's adapter set once rows exist.
            if (sponsorsRecyclerAdapter == null) {
                sponsorsRecyclerAdapter = new SponsorsRecyclerAdapter(sponsorshipTiers);
                recyclerView.setAdapter(sponsorsRecyclerAdapter);
            } else {
                sponsorsRecyclerAdapter.setSponsorshipTiers(sponsorshipTiers);
                sponsorsRecyclerAdapter.notifyDataSetChanged();
            }
            emptyContentView.setVisibility(View.INVISIBLE);
            recyclerView.setAlpha(1f);
        }
    }

    /**
     * Creates and sets a new title-only Action Bar on the Activity.
     */
    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        // Inflated without a parent; after setCustomView its parent is the Toolbar, whose zero
        // insets remove the start gap.
        View customView = inflater.inflate(R.layout.title_only_toolbar, null);
        actionBar.setCustomView(customView);
        actionBar.setDisplayHomeAsUpEnabled(false);
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        // make sure drawer is accessible
        ((MainActivity) getActivity()).setNavMode(NavMode.MENU);
    }

    private BroadcastReceiver sponsorsSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any sync action ends the spinner, whether or not the data changed.
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            refresh();
        }
    };
    private BroadcastReceiver sponsorsServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing result defaults to -1 and so counts as a failure; the toast appears only
            // if a refresh was in progress.
            int result = intent.getIntExtra("result", -1);

            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing() && result == -1) {
                swipeRefreshLayout.setRefreshing(false);
                Toast toast = Toast.makeText(context, com.valletec.match.matchtemplate.R.string.network_fetch_error, Toast.LENGTH_SHORT);
                // Centering uses the toast's default message view; any exception is ignored so the
                // toast still shows, uncentered.
                try {
                    // Center the text
                    TextView toastTextView = (TextView) toast.getView().findViewById(android.R.id.message);
                    toastTextView.setGravity(Gravity.CENTER);
                } catch (Exception e) {
                }
                toast.show();
            }
        }
    };
}
