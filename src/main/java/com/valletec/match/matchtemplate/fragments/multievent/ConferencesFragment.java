/*
 * Lists the signed-in user's favorite conferences from local data in a RecyclerView with
 * pull-to-refresh. refresh() reads the favorite ids, loads those conferences, and either binds
 * them to the adapter or shows the empty view. A pull starts a background service chosen by app
 * type. Broadcast receivers, registered in onResume and unregistered in onPause, end the spinner,
 * chain further work, reload the list after a sync, or redraw rows when images arrive. In the
 * FREEMIUM type, a left swipe removes a conference locally and requests push unregistration for
 * it. The scroll position is kept in recyclerViewState between pause and resume.
 */
package com.valletec.match.matchtemplate.fragments.multievent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.ConferencesRecyclerAdapter;
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencePreferencesDataHelper;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.services.ConferencesService;
import com.valletec.match.matchtemplate.services.GCMRegistrationIntentService;
import com.valletec.match.matchtemplate.services.RegistrationService;

import java.util.ArrayList;
import java.util.List;

public class ConferencesFragment extends Fragment {
    private static final String TAG = "ConferencesFragment";
    private static final String TAG_EXCEPTION = "ConferencesFragmentException";
    /**
     * onDestroy clears this cached instance only when it is the one being destroyed.
     */
    private static ConferencesFragment instance;
    /**
     * Key under which the layout manager's state is written to the outgoing state Bundle.
     */
    private static final String LIST_STATE_KEY = "ListStateKey";

    private View rootView;
    private View emptyContentView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    private ConferencesRecyclerAdapter eventsRecyclerAdapter;

    private ConferencesDataHelper conferencesDataHelper;
    private ConferencePreferencesDataHelper conferencePreferencesDataHelper;
    private FavoritesDataHelper favoritesDataHelper;

    private MatchApplication app;
    private Context context;

    private ItemTouchHelper itemTouchHelper;
    /**
     * Drag flags of 0 turn off reordering, so the only gesture this callback handles is a swipe to
     * the left.
     */
    private ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if(eventsRecyclerAdapter == null) {
                Log.e(TAG_EXCEPTION, "eventsRecyclerAdapter is null. Unexpected behavior. Do nothing.");
            } else {
                List<Conference> conferences = eventsRecyclerAdapter.getConferences();
                // getAdapterPosition can be NO_POSITION (-1) or stale. The range check skips such
                // swipes, so for example -1 changes nothing.
                int position = viewHolder.getAdapterPosition();

                if(position >= 0 && position < conferences.size()) {
                    Conference conference = conferences.get(position);
                    // The favorite is marked deleted first. If that throws, the method returns
                    // before the preferences are deleted, the row is removed, or unregistration
                    // starts.
                    try {
                        favoritesDataHelper.setIsDeleted(app.getSignedInUserId(), conference.getId(), true);
                    } catch (Exception exception) {
                        Log.e(TAG_EXCEPTION, "Unable to delete favorite. " + "conferenceId: " + conference.getId());
                        return;
                    }
                    conferencePreferencesDataHelper.delete(conference.getId());
                    eventsRecyclerAdapter.removeItem(position);

                    // Unregistration is requested only when the Play Services check passes. The
                    // service gets "unregister" set to true and the removed conference id.
                    if (Utils.checkPlayServices(getActivity())) {
                        Intent intent = new Intent(getContext(), GCMRegistrationIntentService.class);
                        intent.putExtra("unregister", true);
                        intent.putExtra("conference_id", conference.getId());
                        getContext().startService(intent);
                    }
                }
            }
        }
    };

    /**
     * Holds layout manager state between onPause and onResume. The retained instance keeps it
     * across activity recreation.
     */
    private Parcelable recyclerViewState;

    public static ConferencesFragment getInstance() {
        if(instance == null) {
            instance = new ConferencesFragment();
        }
        return instance;
    }

    public ConferencesFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = MatchApplication.getInstance();
        // The stored context is the host activity. The data helpers use it, and the add button
        // later casts it to FragmentActivity.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // createCustomActionBar reads app.getAppType(), so it relies on onAttach having set app
        // before onCreateView runs.
        createCustomActionBar(container, inflater);

        conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        conferencePreferencesDataHelper = ConferencePreferencesDataHelper.getInstance(context);
        favoritesDataHelper = FavoritesDataHelper.getInstance(context);

        View rootView =  inflater.inflate(R.layout.fragment_events, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        emptyContentView = rootView.findViewById(R.id.empty_content);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color1,
                R.color.refresh_color2,
                R.color.refresh_color3,
                R.color.refresh_color4);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                /**
                 * Update conferences
                **/
                app = MatchApplication.getInstance();
                // Worked cases: a signed-in FREEMIUM user starts RegistrationService, and BRANDED
                // starts ConferencesService with the app uuid. Any other case, such as a
                // signed-out FREEMIUM user, turns the spinner off at once, because no service is
                // started to end it.
                if(app.getAppType() == AppType.FREEMIUM && app.isSignedIn()) {
                    Intent intent = new Intent(getActivity(), RegistrationService.class);
                    getActivity().startService(intent);
                } else if(app.getAppType() == AppType.BRANDED) {
                    Intent intent = new Intent(getActivity(), ConferencesService.class);
                    intent.putExtra("app_uuid", app.getApplicationContext().getString(R.string.app_uuid));
                    intent.putExtra("should_handle_unlaunched_conferences", true);
                    getActivity().startService(intent);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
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
                int yPosition = 0;

                if(recyclerView != null && recyclerView.getChildCount() != 0) {
                    View firstItemView = recyclerView.getChildAt(0);
                    yPosition = firstItemView.getTop();
                }

                // With the first row at position 0 and its top at 0, pull-to-refresh is enabled.
                // Scrolled so that top is -12, it is disabled. An empty list reports NO_POSITION
                // (-1), which also disables it.
                int position = layoutManager.findFirstVisibleItemPosition();

                // Pull-to-refresh only when the list is scrolled to the very top
                if(position == 0 && yPosition >= 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });



        // Swipe-to-delete is attached only for the FREEMIUM app type.
        if(app.getAppType().equals(AppType.FREEMIUM)) {
            itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        // The list is rebuilt from local data each time the view is created.
        refresh();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        recyclerViewState = layoutManager.onSaveInstanceState();
        state.putParcelable(LIST_STATE_KEY, recyclerViewState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Comparing with this keeps a newer instance already cached by getInstance from being
        // dropped.
        if(instance == this) {
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(isAdded()) {
            // Each receiver registered here is unregistered in onPause, so broadcasts reach this
            // fragment only while it is resumed.
            getActivity().registerReceiver(userRegistrationsReceiver,
                    new IntentFilter("com.valletec.match.services.RegistrationService"));
            getActivity().registerReceiver(conferencesReceiver,
                    new IntentFilter("com.valletec.match.services.ConferencesService"));
            getActivity().registerReceiver(conferencesSyncReceiver,
                    new IntentFilter("com.valletec.match.tasks.ConferencesSync"));
            getActivity().registerReceiver(imagesSyncReceiver,
                    new IntentFilter("com.valletec.match.tasks.DownloadImageTask" + getString(R.string.conferences_dir_name)));
        }

        /**
         * Restore RecyclerView state
         */
        if(recyclerViewState != null) {
            layoutManager.onRestoreInstanceState(recyclerViewState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(getActivity() != null) {
            getActivity().unregisterReceiver(userRegistrationsReceiver);
            getActivity().unregisterReceiver(conferencesReceiver);
            getActivity().unregisterReceiver(conferencesSyncReceiver);
            getActivity().unregisterReceiver(imagesSyncReceiver);
        }

        // The layout manager's state is captured on every pause so that onResume can restore the
        // scroll position.
        recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    /**
     * On successful user registrations, starts ConferencesService for the registered conferences
     **/
    private BroadcastReceiver userRegistrationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // Registration results are acted on only while a user-started pull-to-refresh is
            // spinning. Broadcasts from runs started elsewhere are ignored.
            if (    swipeRefreshLayout == null
                    || !swipeRefreshLayout.isRefreshing()
                    || bundle == null) {
                return;
            }

            // A missing "result" reads as 0, which matches neither branch and leaves the spinner
            // as it is.
            int resultCode = bundle.getInt("result");

            // This context is the receiver's parameter, not the fragment field.
            if(context == null) {
                Log.e(TAG, "userRegistrationsReceiver: Context is null");
            } else if(resultCode == 1) {
                // Worked case: a result of 1 with ids [3, 7] starts ConferencesService for those
                // two conferences, and the spinner keeps running until a later broadcast stops it.
                // A missing or empty list stops the spinner at once.
                ArrayList<Integer> registeredConferenceIds = bundle.getIntegerArrayList("conference_ids");

                if(context != null && registeredConferenceIds != null && registeredConferenceIds.size() > 0) {
                    Intent intentService = new Intent(context, ConferencesService.class);
                    intentService.putIntegerArrayListExtra("conferences", registeredConferenceIds);
                    context.startService(intentService);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            } else if(resultCode == -1) {
                swipeRefreshLayout.setRefreshing(false);
                Toast toast = Utils.createToast(context, getString(R.string.network_fetch_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    private BroadcastReceiver conferencesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing()) {
                return;
            }

            Bundle bundle = intent.getExtras();

            if(bundle == null) {
                return;
            }

            int resultCode = bundle.getInt("result");
            // Only a failure ends the spinner here. A success is left to conferencesSyncReceiver,
            // which also reloads the list.
            if (resultCode == -1) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    };

    private BroadcastReceiver conferencesSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // The list is reloaded on every sync broadcast, whether or not a pull-to-refresh is in
            // progress.
            refresh();
        }
    };

    private BroadcastReceiver imagesSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                // getInt returns 0 when the key is absent, and the boxed value is never null, so
                // any broadcast that carries extras redraws every row.
                Integer imageId = bundle.getInt("image_id");

                Log.d(TAG, "imagesSyncReceiver for " + imageId);
                if (imageId != null) {
                    if(eventsRecyclerAdapter != null) {
                        eventsRecyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    private void refresh() {
        // Only ids stored for the currently signed-in user are read.
        List<Integer> conferenceIds = favoritesDataHelper.getConferenceIds(app.getSignedInUserId());
        boolean shouldMaintainFavoritesOrder = false;
        // FREEMIUM asks for the favorites' own order. Otherwise the ordering is left to
        // conferencesDataHelper.
        if(app.getAppType().equals(AppType.FREEMIUM)) {
            shouldMaintainFavoritesOrder = true;
        }
        List<Conference> conferences =  conferencesDataHelper.getConferences(conferenceIds, shouldMaintainFavoritesOrder);

        // When nothing is found, the list is hidden with alpha 0 and the early return leaves any
        // existing adapter and its rows untouched.
        if(conferences == null || conferences.size() == 0) {
            recyclerView.setAlpha(0f);
            emptyContentView.setVisibility(View.VISIBLE);
            return;
        }

        // The adapter already on the RecyclerView is reused and given the new data. A new one is
        // created only the first time.
        eventsRecyclerAdapter = (ConferencesRecyclerAdapter) recyclerView.getAdapter();
        if (eventsRecyclerAdapter == null) {
            eventsRecyclerAdapter = new ConferencesRecyclerAdapter(conferences, getActivity());
            recyclerView.setAdapter(eventsRecyclerAdapter);
        } else {
            eventsRecyclerAdapter.setConferences(conferences);
        }

        // INVISIBLE hides the empty view but keeps its layout space.
        emptyContentView.setVisibility(View.INVISIBLE);
        recyclerView.setAlpha(1f);
    }

    /**
     *  UI
     **/
    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ((MainActivity) getActivity()).getNavigationDrawerFragment().setDrawerState(true);

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        View customView = inflater.inflate(R.layout.events_toolbar, null);

        ImageButton addBtn = (ImageButton)customView.findViewById(R.id.add_btn);
        // The add button exists only for FREEMIUM. It replaces the content container with the
        // search fragment and adds the change to the back stack, so back returns to this list.
        if(app.getAppType().equals(AppType.FREEMIUM)) {
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity parentActivity = (FragmentActivity) context;
                    FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
                    fragmentTransaction.replace(R.id.content_container, ConferencesSearchFragment.newInstance());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        } else {
            addBtn.setVisibility(View.GONE);
        }

        // The action bar is shown and custom display enabled here, because the screen that set it
        // up before may have left either one off.
        actionBar.show();
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);

        // The Toolbar is the custom view's parent only after setCustomView, so this must come
        // after it. Zero insets let the custom view fill the bar.
        final Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((MainActivity) getActivity()).setNavMode(NavMode.MENU);
    }
}
