/*
 * Builds in memory, without its own table, the filters offered for a conference view of a given
 * type. Titles come from string resources looked up by filter name, from tracks, from badges and
 * from the conference's companies menu item, each fetched from the other helpers. Each list that
 * is built starts with "all", follows with the fixed filters for that type, then adds one filter
 * per track or badge.
 */
package com.valletec.match.matchtemplate.data;

import android.content.Context;

import com.valletec.match.matchtemplate.common.BadgeType;
import com.valletec.match.matchtemplate.common.FilterType;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.models.Filter;
import com.valletec.match.matchtemplate.models.NavMenuItem;

import java.util.ArrayList;
import java.util.List;

public class FiltersDataHelper extends DataHelper {

    private static final String TAG = "FiltersDataHelper";
    private static FiltersDataHelper instance = null;

    private FiltersDataHelper(Context mContext) {
        super(mContext);
    }

    public static synchronized FiltersDataHelper getInstance(Context context) {
        if(instance == null) {
            instance = new FiltersDataHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Never returns null: SESSIONS with no tracks and any unhandled type yield an empty list. The
     * helpers are fetched on every call.
     */
    public ArrayList<Filter> get(Integer conferenceId, FilterType filterType) {
        ArrayList<Filter> list = new ArrayList<>();
        ConferencesDataHelper conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        BadgesDataHelper badgesDataHelper = BadgesDataHelper.getInstance(context);
        ConferenceSessionDataHelper conferenceSessionDataHelper = ConferenceSessionDataHelper.getInstance(context);

        switch(filterType) {
            case SESSIONS:
                List<String> tracks = conferenceSessionDataHelper.getUniqueTracks(conferenceId);
                // Without tracks not even the "all" filter is added.
                if(tracks == null || tracks.size() == 0) {
                    break;
                }

                String name = "all";
                // getIdentifier finds the string resource whose name equals the filter name; it
                // returns 0 when none exists, and getString then throws
                // Resources.NotFoundException.
                int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                String title = context.getResources().getString(id);
                Filter f = new Filter(name, title, FilterType.SESSIONS, true);
                list.add(f);

                name = "tracks";
                // Every track filter shares the name "tracks" and differs only in its title, which
                // is the track text.
                for(String track : tracks) {
                    f = new Filter(name, track, FilterType.SESSIONS, true);
                    list.add(f);
                }

                break;
            case PEOPLE:
                // name, id, title and f were declared in the SESSIONS case; they share the switch
                // block's scope, so each case assigns them again before use.
                name = "all";
                id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                title = context.getResources().getString(id);
                f = new Filter(name, title, FilterType.PEOPLE, true);
                list.add(f);

                name = "pyk";
                id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                title = context.getResources().getString(id);
                f = new Filter(name, title, FilterType.PEOPLE, false);
                list.add(f);

                name = "recommended";
                id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                title = context.getResources().getString(id);
                f = new Filter(name, title, FilterType.PEOPLE, false);
                list.add(f);

                name = "pyl";
                id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                title = context.getResources().getString(id);
                f = new Filter(name, title, FilterType.PEOPLE, false);
                list.add(f);

                name = "ply";
                id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                title = context.getResources().getString(id);
                f = new Filter(name, title, FilterType.PEOPLE, false);
                list.add(f);

                // Each people badge becomes a filter named "badge" with the badge text as its
                // title.
                ArrayList<String> badges = badgesDataHelper.get(conferenceId, BadgeType.PEOPLE);

                name = "badge";
                for(String b : badges) {
                    f = new Filter(name, b, FilterType.PEOPLE, true);
                    list.add(f);
                }

                break;

            case COMPANIES:
                name = "all";
                id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                title = context.getResources().getString(id);
                f = new Filter(name, title, FilterType.COMPANIES, true);
                list.add(f);

                name = "cyl";
                id = context.getResources().getIdentifier(name, "string", context.getPackageName());
                // The title stays empty unless the conference has a companies menu item with a
                // title; that title is then formatted into the resource string. Example: a pattern
                // "Your %s" with title "Exhibitors" gives "Your Exhibitors".
                title = "";

                NavMenuItem navMenuItem = conferencesDataHelper.getMenuItem(conferenceId, NavMenuItemType.COMPANIES);
                if(navMenuItem != null && navMenuItem.getTitle() != null) {
                    String rawTitle = context.getResources().getString(id);
                    title = String.format(rawTitle, navMenuItem.getTitle());
                }

                f = new Filter(name, title, FilterType.COMPANIES, false);
                list.add(f);

                // Company badges follow the same pattern as people badges, reusing the badges
                // variable.
                badges = badgesDataHelper.get(conferenceId, BadgeType.COMPANIES);

                name = "badge";
                for(String b : badges) {
                    f = new Filter(name, b, FilterType.COMPANIES, true);
                    list.add(f);
                }

                break;

            // Other filter types add nothing and return the empty list.
            default:
                break;
        }

        return list;
    }
}
