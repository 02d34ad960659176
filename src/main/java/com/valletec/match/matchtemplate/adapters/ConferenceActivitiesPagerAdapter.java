/*
 * Turns a list of date strings in yyyyMMdd form into one pager page per date. The constructor
 * parses each date once and reformats it into a tab title using a pattern taken from a string
 * resource. getCount reports how many titles were built. getItem creates a fresh activity-list
 * fragment for a page from its position, the conference id, the raw date string and the context.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.data.ConferenceActivityDataHelper;
import com.valletec.match.matchtemplate.fragments.ConferenceActivityListFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConferenceActivitiesPagerAdapter extends FragmentStatePagerAdapter {

    private final static String TAG = "ConferenceActivitiesPagerAdapter";
    private final static String TAG_EXCEPTION = TAG + "Exception";


    private List<String> conferenceActivityDateHeaders;
    /**
     * Parses the incoming dates, which must be eight digits: year, month, day.
     */
    private SimpleDateFormat originalsdf = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat formattedsdf;
    private Integer conferenceId;
    private List<String> dates;
    private ConferenceActivityDataHelper dbHelper;
    private ArrayList<ConferenceActivityListFragment> conferenceActivityListFragments;
    private Context context;


    public ConferenceActivitiesPagerAdapter(Integer conferenceId,
                                            List<String> dates, FragmentManager fm, Context context) {
        super(fm);
        this.conferenceId = conferenceId;
        this.dates = dates;
        this.context = context;
        // Without a context there is no title pattern, so the header list stays null and the pager
        // shows no pages.
        if (context != null) {
            formattedsdf = new SimpleDateFormat(context.getString(R.string.EE_MMM_dd));
            //if there is data
            if (this.dates != null && this.dates.size() > 0) {
                conferenceActivityDateHeaders = new ArrayList<String>();
                for (String date : this.dates) {
                    try {
                        // A date that fails to parse gets no title; the error is logged and the
                        // loop moves on to the next date.
                        conferenceActivityDateHeaders.add(formattedsdf.format(originalsdf.parse(date)));
                    } catch (ParseException ex) {
                        Log.e(TAG_EXCEPTION, "Unable to add activity date headers");
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return conferenceActivityDateHeaders.get(position);
    }

    @Override
    public int getCount() {
        // A null header list, from a null context or an empty or null date list, gives zero pages.
        return conferenceActivityDateHeaders != null ? conferenceActivityDateHeaders.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment gets the raw yyyyMMdd string, not the formatted title.
        return ConferenceActivityListFragment.newInstance(position, this.conferenceId, this.dates.get(position), context);
    }
}
