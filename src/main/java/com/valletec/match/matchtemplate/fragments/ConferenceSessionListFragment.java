/*
 * Lists the sessions for one date and track of the current event, with pull-to-refresh. The
 * four-argument constructor opens a database cursor through ConferenceSessionDataHelper.
 * onCreateView sets up the list and the swipe container, and onActivityCreated wraps the cursor in
 * ConferenceSessionListAdapter. A pull starts UpdateConferenceSessionListTask, which passes its
 * result back through onSessionQueryComplete on the fragment held in the static instance field.
 * While the fragment is resumed, participation-sync and sign-out broadcasts make the adapter
 * redraw its rows.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionListAdapter;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.mocks.ConferenceSessionData;
import com.valletec.match.matchtemplate.models.ConferenceSessionMock;
import com.valletec.match.matchtemplate.tasks.UpdateConferenceSessionListTask;

import java.util.List;

public class ConferenceSessionListFragment extends Fragment {

    private static final String TAG = "ConferenceSessionListFragment";

    private ConferenceSessionListAdapter sessionListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Opened in the constructor and handed to the adapter; it is later replaced through
     * swapCursor.
     */
    private Cursor conferenceSessions;
    private ConferenceSessionDataHelper dbHelper;

    private List<ConferenceSessionMock> sessionListItems;

    /**
     * Column names passed to the adapter alongside an empty array of view ids.
     */
    private String[] columns = new String[] { "_id", "json" };

    private ListView listView;

    private String dateString;
    private String track;
    private Context context;
    /**
     * Shared by all instances: it is set by the constructor and again by initiateRefresh, and read
     * through getInstance.
     */
    private static ConferenceSessionListFragment instance;

    public ConferenceSessionListFragment(){
        setRetainInstance(true);
    }

    public ConferenceSessionListFragment(int id, String dateString, String track, Context context) {
        app = MatchApplication.getInstance();
        this.dateString = dateString;
        this.track = track;
        this.context = context;
        this.dbHelper = ConferenceSessionDataHelper.getInstance(context);
        // The query runs here, at construction, with the date and track fixed for the fragment's
        // whole life.
        this.conferenceSessions = dbHelper.getConferenceSessions(app.getCurrentEventId(), dateString, track);
        sessionListItems = ConferenceSessionData.getConferenceSessions(id);
        setRetainInstance(true);
        // The most recently built page becomes the target returned by getInstance until a pull
        // reassigns it.
        instance = this;
    }

    private MatchApplication app;

    public static ConferenceSessionListFragment newInstance(int id, String dateString, String track, Context context){
        return new ConferenceSessionListFragment(id, dateString, track, context);
    }

    public static ConferenceSessionListFragment getInstance(){
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.conference_session_list, container, false);

        this.listView = (ListView) rootView.findViewById(android.R.id.list);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

        swipeRefreshLayout.setColorScheme(R.color.refresh_color1,
                R.color.refresh_color2,
                R.color.refresh_color3,
                R.color.refresh_color4);

        this.listView.setOnScrollListener( new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When the user starts dragging, focus is taken away from whichever view holds it.
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
                    View view = getActivity().getCurrentFocus();
                    if(view != null) {
                        view.clearFocus();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // At least one child is required because getChildAt(0) would be null on an empty
                // list.
                if(listView != null && listView.getChildCount() > 0){
                    boolean enable;
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // A top of 0 means the first row is not partly scrolled off; for example, a
                    // first row with a top of -12 keeps the swipe disabled.
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;

                    // pull-to-refresh only when the list is scrolled to the very top
                    enable = firstItemVisible && topOfFirstItemVisible;

                    swipeRefreshLayout.setEnabled(enable);

                    // Any running refresh spinner is stopped as soon as the list scrolls.
                    if(swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }


            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is marked visible while resumed, and the hint is cleared again in onPause.
        setUserVisibleHint(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valletec.match.tasks.ConferenceSessionParticipationSync");
        intentFilter.addAction("SignOutNotification");
        // Unregistered in onPause, and unregistered once more in onDestroy.
        getActivity().registerReceiver(listRefreshReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        setUserVisibleHint(false);
        Utils.unregisterReceiver(listRefreshReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.unregisterReceiver(listRefreshReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fragment made with the no-argument constructor passes no cursor here, because
        // conferenceSessions is set only by the four-argument constructor.
        sessionListAdapter = new ConferenceSessionListAdapter(getActivity(),
                R.layout.conference_session_list_item,
                this.conferenceSessions,
                columns,
                new int[0],
                0);

        if(this.listView != null) {
            listView.setAdapter(sessionListAdapter);
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }
    }


    private void initiateRefresh(){

        Log.i(TAG, "initiateRefresh");
        // The task reports to getInstance(): the fragment of the page pulled, not the last one built.
        instance = this;
        // Only the date is passed to the task, not the track.
        UpdateConferenceSessionListTask task = new UpdateConferenceSessionListTask(context, dateString);
        task.execute();
    }

    /**
     * Called back by the task. Example: a cursor with 5 rows replaces the list's cursor, while
     * null or 0 rows leaves the current rows on screen. Either way the spinner stops.
     */
    public void onSessionQueryComplete(Cursor c){
        if(c != null){
            if(c.getCount()>0) {
                if (sessionListAdapter != null) {
                    this.sessionListAdapter.swapCursor(c);
                }
            }
        }

        swipeRefreshLayout.setRefreshing(false);
        Log.i(TAG, "onSessionQueryComplete");
    }

    private BroadcastReceiver listRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(sessionListAdapter != null) {
                // Redraws from the cursor already held; no new query is run.
                sessionListAdapter.notifyDataSetChanged();
            }
        }
    };
}
