/*
 * Turns a list of badge strings into list rows. Each getView call inflates a user_badge_item row
 * and, when the string is non-empty, shows it in the row's badge_name view.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;

import java.util.List;

public class BadgeListAdapter extends ArrayAdapter<String> {
    /**
     * This is the same list handed to the ArrayAdapter superclass, and getView reads rows from
     * this reference by position.
     */
    private List<String> badgeListItems;
    Context context;

    public BadgeListAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.badgeListItems = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String badge = badgeListItems.get(position);

        // Use a layout inflater to
        // get the row view
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent and without consulting convertView, so each call builds a new
        // row. A null or empty badge leaves badge_name with the text and visibility its layout
        // declares.
        View view = mInflater.inflate(R.layout.user_badge_item, null);

        // Set the text view's text
        if (badge != null && badge.length() > 0) {
            TextView badgeName = (TextView) view.findViewById(R.id.badge_name);
            badgeName.setText(badge);
            badgeName.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
