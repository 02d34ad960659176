/*
 * Supplies one session-list page for each date that has sessions for the current event and a given
 * track, titled with that date reformatted for display. calculateDateHeaders loads the raw dates
 * and builds the titles, and getItem creates a ConferenceSessionListFragment for a page's raw date
 * and track. Because getItemPosition always answers POSITION_NONE, calling calculateDateHeaders
 * with a new track and then notifyDataSetChanged rebuilds every page.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.fragments.ConferenceSessionListFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConferenceSessionListPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "ConferenceSessionListPagerAdapter";

    private Context context;

    // Helpers
    private ConferenceSessionDataHelper dbHelper;
    private MatchApplication app;

    private List<String> dates;
    private List<String> conferenceSessionDateHeaders;
    /**
     * Parses the raw date strings returned by the data helper; formattedsdf, built from a string
     * resource, turns each parsed date into a tab title.
     */
    private SimpleDateFormat originalsdf = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat formattedsdf;

    private String track;

    public ConferenceSessionListPagerAdapter(FragmentManager fm, String track, Context context) {
        super(fm);

        this.context = context;
        dbHelper = ConferenceSessionDataHelper.getInstance(context);
        app = MatchApplication.getInstance();

        formattedsdf = new SimpleDateFormat(context.getString(R.string.EE_MMM_dd));

        calculateDateHeaders(track);
    }



    /**
     * Must run before the pager asks for pages, since getItem and getPageTitle read the lists
     * built here. With null or no dates the headers stay null and getCount reports zero pages; a
     * date that fails to parse only prints its stack trace.
     */
    public void calculateDateHeaders(String track) {
        this.track = track;

        dates = dbHelper.getDates(app.getCurrentEventId(), track);
        conferenceSessionDateHeaders = null;

        if (dates != null && dates.size() > 0) {
            conferenceSessionDateHeaders = new ArrayList<String>();

            for (String date : dates) {
                try {
                    conferenceSessionDateHeaders.add(formattedsdf.format(originalsdf.parse(date)));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return conferenceSessionDateHeaders.get(position);
    }

    @Override
    public int getCount() {
        return conferenceSessionDateHeaders != null ? conferenceSessionDateHeaders.size() : 0;
    }

    @Override
    public int getItemPosition(Object o) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return ConferenceSessionListFragment.newInstance(position, dates.get(position), track, context);
    }
}
