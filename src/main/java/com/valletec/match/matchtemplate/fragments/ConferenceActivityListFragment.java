/*
 * Shows the conference activities for one conference and date string in a list. The constructor
 * with arguments stores the conference id, date string and parent page id. onCreateView inflates
 * the layout and finds the list, then onActivityCreated gets the data helper and calls refresh,
 * which loads the activities and sets a new adapter on the list. Within this class, refresh is
 * called only from onActivityCreated; onResume and onPause just call their super methods.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.adapters.ConferenceActivityListAdapter;
import com.valletec.match.matchtemplate.data.ConferenceActivityDataHelper;
import com.valletec.match.matchtemplate.models.ConferenceActivity;

import java.util.List;

public class ConferenceActivityListFragment extends Fragment {

    private ListView listView;
    private List<ConferenceActivity> conferenceActivities;
    private ConferenceActivityListAdapter conferenceActivityListAdapter;
    private ConferenceActivityDataHelper dbHelper;
    private Context context;
    private int parentPageId;
    private String dateString;
    private Integer conferenceId;

    public static ConferenceActivityListFragment newInstance(int id, Integer conferenceId,
                                                   String dateString, Context context){
        return new ConferenceActivityListFragment(id, conferenceId, dateString, context);
    }

    public ConferenceActivityListFragment(){}

    /**
     * The no-argument constructor sets none of these fields, so a fragment made that way has a
     * null conferenceId and dateString. setRetainInstance keeps this instance across configuration
     * changes, so the stored values survive rotation.
     */
    public ConferenceActivityListFragment(int id, Integer conferenceId,
                                          String dateString, Context context){
        this.conferenceId = conferenceId;
        this.dateString = dateString;
        this.context = context;
        this.parentPageId = id;

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.conference_activity_list, container, false);

        if(rootView != null) {
            listView = (ListView) rootView.findViewById(R.id.conference_activity_list);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper is fetched here rather than in the constructor because getContext returns the
        // host context only once the fragment is attached.
        dbHelper = ConferenceActivityDataHelper.getInstance(getContext());

        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    /**
     * If the helper returns null, the list keeps whatever adapter it had before; otherwise a fresh
     * adapter is built on every call, carrying parentPageId.
     */
    private void refresh(){

        conferenceActivities = dbHelper.getConferenceActivities(conferenceId, dateString);

        if(conferenceActivities != null) {

            conferenceActivityListAdapter = new ConferenceActivityListAdapter(getActivity(),
                    android.R.id.list, conferenceActivities, parentPageId);

            // listView stays null only when inflation gave no root view. Dividers are cleared so
            // the rows sit flush against each other.
            if (listView != null) {

                listView.setAdapter(conferenceActivityListAdapter);
                listView.setDivider(null);
                listView.setDividerHeight(0);
            }
        }

    }

}
