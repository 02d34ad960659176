/*
 * Supplies one MapItemFragment per map to a ViewPager, with state kept by
 * FragmentStatePagerAdapter. Each page gets its map and the parent MapFragment. An optional shape
 * to focus is passed only to the page whose map id equals the shape's map id.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.valletec.match.matchtemplate.common.map.MapShape;
import com.valletec.match.matchtemplate.fragments.MapFragment;
import com.valletec.match.matchtemplate.fragments.MapItemFragment;
import com.valletec.match.matchtemplate.models.Map;

import java.util.List;

public class MapAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "MapAdapter";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private List<Map> maps;
    private Context context;
    private MapFragment mapFragment;
    private MapShape shapeToFocus;

    public MapAdapter(FragmentManager fm, Context c, MapFragment mapFragment, List<Map> maps, MapShape shapeToFocus) {
        super(fm);
        this.maps = maps;
        this.context = c;
        this.mapFragment = mapFragment;
        this.shapeToFocus = shapeToFocus;
    }

    @Override
    public Fragment getItem(int position) {
        // The list must be non-null and hold this position, both here and in getCount.
        Log.d(TAG, "position: " + position + " | map: " + maps.get(position).id);

        Map map = maps.get(position);
        MapItemFragment mapItemFragment = MapItemFragment.newInstance(maps.get(position), mapFragment);
        if(shapeToFocus != null) {
            // The shape's map id must be non-null; equals compares values, so matching ids work
            // even when they are boxed objects.
            if(shapeToFocus.getMapId().equals(map.id)) {
                mapItemFragment.setShapeToFocus(shapeToFocus);
            }
        }
        return mapItemFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every page makes the ViewPager drop and recreate all pages
        // on notifyDataSetChanged, so a list swapped in by setMaps is fully rebuilt.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return maps.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * The list is replaced without notifying; a notify call is needed for the pager to rebuild.
     */
    public void setMaps(List<Map> maps) {
        this.maps = maps;
    }
}
