/*
 * Feeds badge strings to a ViewPager, one page per list entry. instantiateItem inflates
 * user_badge_item and fills badge_name for non-empty strings. It then adds the page to the
 * container and returns the page view itself as its key. That is why isViewFromObject can match by
 * identity and destroyItem can remove that same view.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;

import java.util.List;

public class BadgePagerAdapter extends PagerAdapter {
    private List<String> badgeListItems;
    Context context;

    public BadgePagerAdapter(Context context, List<String> objects) {
        this.badgeListItems = objects;
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String badge = badgeListItems.get(position);

        // Use a layout inflater to
        // get the row view
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated against the container so it gets layout params, but not attached; the explicit
        // addView below does the attaching.
        View view = mInflater.inflate(R.layout.user_badge_item, container, false);

        // Set the text view's text
        if (badge != null && badge.length() > 0) {
            TextView badgeName = (TextView) view.findViewById(R.id.badge_name);
            badgeName.setText(badge);
            badgeName.setVisibility(View.VISIBLE);
        }
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        // The page count follows the list size, so the list must not change without notifying the
        // pager.
        return badgeListItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    /**
     * Casts the container to ViewPager, so this adapter expects to be hosted by a ViewPager. The
     * object removed is the view that instantiateItem returned.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);

    }
}
