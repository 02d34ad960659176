/*
 * Shows each company in the cursor by name and makes its row open that company's detail fragment.
 * getView moves to the row's data, reuses a recycled row through the ViewHolder kept in its tag,
 * and sets a new click listener bound to that row's id. The click swaps the detail fragment into
 * content_container and puts the change on the back stack, so Back returns to the list.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.fragments.CompanyDetailsFragment;

/**
 * The companies a user represents, by name. The cursor has the columns of
 * VirtualCompanyDataHelper.getCompaniesCursorForUser. A row click opens the company's detail page.
 */
public class UserCompaniesListAdapter extends SimpleCursorAdapter {
    private Context context;
    private int layout;

    public UserCompaniesListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // On a cursor adapter getItem moves the cursor to this position and returns the cursor
        // itself, so the reads below are for this row.
        Cursor item = (Cursor) getItem(position);

        // The cursor must have "_id" and "name" columns; id is final so the click listener can
        // capture it.
        final int id = item.getInt(item.getColumnIndex("_id"));
        String name = item.getString(item.getColumnIndex("name"));

        // A row is inflated only when there is nothing to recycle; the tag keeps the TextView so
        // later calls skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.company_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(name);

        // The listener is set again on each call because a recycled row still holds the listener,
        // and so the id, of the row it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a FragmentActivity, or the cast fails when the row is
                // clicked.
                FragmentTransaction fragmentTransaction = ((FragmentActivity) context)
                        .getSupportFragmentManager().beginTransaction();
                // Enter and exit animations for the replace, then the pair played when the back
                // stack is popped.
                fragmentTransaction.setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right,
                        R.anim.slide_in_left,
                        R.anim.slide_out_left
                );
                fragmentTransaction.replace(R.id.content_container,
                        CompanyDetailsFragment.newInstance(id),
                        "CompanyDetailFragment");
                // Without this, Back would leave the screen instead of returning to the list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView name;
    }
}
