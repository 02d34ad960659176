/*
 * Backs a three-tab pager for one session: about, who and comments. The tab titles come from
 * string resources through the application context. getItem builds a new session-info fragment
 * from the tab position and the id given to the constructor, so each fragment decides what to show
 * from its position.
 */
package com.valletec.match.matchtemplate.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.fragments.ConferenceSessionInfoFragment;

import java.util.ArrayList;

public class ConferenceSessionInfoPagerAdapter extends FragmentStatePagerAdapter {
    private String[] conferenceSessionInfoHeaders;
    private ArrayList<Fragment> mFragments;
    /**
     * Passed unchanged to every page fragment.
     */
    private int id;


    public ConferenceSessionInfoPagerAdapter(FragmentManager fm, int id) {
        super(fm);
        this.id = id;
        this.conferenceSessionInfoHeaders = new String[]{
                MatchApplication.getInstance().getApplicationContext().getResources().getString(R.string.session_about),
                MatchApplication.getInstance().getApplicationContext().getResources().getString(R.string.session_who),
                MatchApplication.getInstance().getApplicationContext().getResources().getString(R.string.session_comments),
        };

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Valid positions are 0 to 2, matching the three titles.
        return conferenceSessionInfoHeaders[position];
    }

    @Override
    public int getCount() {
        return conferenceSessionInfoHeaders.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Initialize the fragments as they are needed
        return ConferenceSessionInfoFragment.newInstance(position, this.id);
    }
}
