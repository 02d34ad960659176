/*
 * Fills each row from the Employment at that position, reusing recycled rows through the
 * ViewHolder in the view's tag. The title and company are shown as they are, with null shown as
 * empty. The years view is written on every call, so a recycled row never keeps the previous
 * position's years.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.models.Employment;

import java.util.List;

/**
 * Positions of a profile, one row each: title, company and years. The rows use the education
 * row layout (name, degree and date views).
 */
public class UserEmploymentListAdapter extends ArrayAdapter<Employment> {

    private static android.support.v4.app.FragmentManager fragmentManager;
    private Context context;

    public UserEmploymentListAdapter(Context context, int resource, List<Employment> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItem returns the list element itself; a null element would throw at getTitle.
        final Employment employment = getItem(position);
        String title = employment.getTitle();
        String companyName = employment.getCompanyName();
        int startYear = employment.getStartYear();
        int endYear = employment.getEndYear();
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent; the row view ids are those of the education layout.
            convertView = LayoutInflater.from(context).inflate(R.layout.user_education_item, null);

            // The name view shows the title, the degree view the company and the date view the
            // years.
            holder.title = (TextView) convertView.findViewById(R.id.name);
            holder.companyName = (TextView) convertView.findViewById(R.id.degree);
            holder.years = (TextView) convertView.findViewById(R.id.date);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(title != null ? title : "");
        holder.companyName.setText(companyName != null ? companyName : "");

        // Years of 0 or less count as missing: 2010 to 2012 shows "(2010 - 2012)", a current
        // position from 2010 shows "(2010)".
        if (startYear > 0) {
            holder.years.setText(endYear > 0 ? "(" + startYear + " - " + endYear + ")" : "(" + startYear + ")");
        } else {
            // Cleared rather than left alone, since a recycled row may still show another
            // position's years.
            holder.years.setText("");
        }
        return convertView;
    }

    /**
     * The field is static, so the last manager set is shared by every instance of this adapter.
     */
    public void setFragmentManager(android.support.v4.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private class ViewHolder {
        TextView title;
        TextView companyName;
        TextView years;
    }
}
