/*
 * Renders education entries as rows of name, degree and graduation year, the year shown in
 * parentheses. The name view's width is set from the display width minus 75 pixels, computed once
 * in the constructor. Inflated rows keep a ViewHolder in their tag so recycled rows skip the view
 * lookups.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.models.Education;

import java.util.List;

public class UserEducationListAdapter extends ArrayAdapter<Education> {

    private static android.support.v4.app.FragmentManager fragmentManager;
    private List<Education> educationList;
    private Context context;
    private int screenWidth;
    private WindowManager windowManager;


    public UserEducationListAdapter(Context context,int resource, List<Education> objects) {
        super(context, resource, objects);
        this.context = context;
        this.educationList = objects;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Example: a display 1080 pixels wide gives a name width of 1005.
        screenWidth = size.x - 75;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Education edu = getItem(position);
        String name = edu.getName();
        String degree = edu.getDegree();
        // A year of zero or less counts as unknown and leaves the date view's text untouched.
        int date = edu.getYear();
        ViewHolder holder;

        // Views are looked up and the name width applied only on first inflation; recycled rows
        // reuse the holder stored in the tag.
        if(convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.user_education_item, null);

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.degree = (TextView) convertView.findViewById(R.id.degree);
            holder.graduationDate = (TextView)convertView.findViewById(R.id.date);

            holder.name.setWidth(screenWidth);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        if(holder!=null) {

            if (name != null && holder.name != null)
                holder.name.setText(name);

            // The degree is set only when it is non-null and has at least one character.
            if (degree != null && !(degree.length() <= 0) && holder.degree != null) {
                holder.degree.setText(degree);
            }

            if (date > 0 && holder.graduationDate != null) {
                // A year of 2015 shows as "(2015)".
                holder.graduationDate.setText("("+date+")");
            }
        }
        return convertView;
    }

    /**
     * The manager is stored in a static field, so the last value set is what every instance of
     * this adapter sees.
     */
    public void setFragmentManager(android.support.v4.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private class ViewHolder {
        TextView name;
        TextView degree;
        TextView graduationDate;
    }
}
