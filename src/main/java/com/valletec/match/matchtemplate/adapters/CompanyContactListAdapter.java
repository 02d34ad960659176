/*
 * Renders company rows from a database cursor into a recycled list layout. getView reads the row's
 * id, name, description, like count and comma-separated badge text by column name, and fills a
 * ViewHolder cached in the row's tag. It loads a PNG named after the row id from the app's users
 * directory and feeds the split badges into a nested horizontal BadgeListAdapter. Clicks on the
 * photo, name or description run an animated fragment transaction on the hosting activity's back
 * stack. swapCursor keeps the local cursor field in step with the superclass.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.components.CustomHorizontalListView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class CompanyContactListAdapter extends SimpleCursorAdapter {
    private static final String TAG = "CompanyContactListAdapter";
    private int layout;
    private Context context;
    Cursor cursor;
    private String photoFileDir;
    private MatchApplication app;
    private Integer conferenceId;

    public CompanyContactListAdapter(Context context, int layout, Cursor c, String[] from, int[]
            to, int i) {
        super(context, layout, c, from, to, i);

        cursor = c;
        this.context = context;
        this.layout = layout;

        // Directory under the app's private files dir, named by the users_dir_name string
        // resource; photos are looked up here as <id>.PNG.
        photoFileDir = context.getFilesDir() + "/" + context.getString(R.string.users_dir_name);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The local copy is updated before the superclass swaps. The value returned is the
        // previous cursor from the superclass, which CursorAdapter.swapCursor does not close.
        this.cursor = cursor;
        notifyDataSetChanged();
        return super.swapCursor(cursor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // getItem moves the adapter's cursor to this position and returns it, so the reads below
        // refer to this row.
        final Cursor item = (Cursor)getItem(position);

        // getColumnIndex returns -1 for a column the query did not project, so the cursor must
        // include every column read here.
        int idColumn = item.getColumnIndex("_id");
        int nameColumn = item.getColumnIndex("name");
        int numLikesColumn = item.getColumnIndex("num_likes");
        int descriptionColumn = item.getColumnIndex("descriptions");
        int photoFileColumn = item.getColumnIndex("photo_file");
        int badgesColumn = item.getColumnIndex("badges");

        final int id = item.getInt(idColumn);
        String name = Utils.capitalizeFirstLetter(item.getString(nameColumn));
        String description = item.getString(descriptionColumn);
        int numLikes = item.getInt(numLikesColumn);
        item.getString(photoFileColumn);
        String badgesString = item.getString(badgesColumn);

        // A fresh row looks up its views once and stores them in the tag. A recycled row reuses
        // the cached holder, so every field must be set again below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layout, parent, false);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.company_name);
            holder.description = (TextView) convertView.findViewById(R.id.company_description);
            holder.numLikes = (TextView) convertView.findViewById(R.id.company_likes_value);
            holder.photo = (ImageView) convertView.findViewById(R.id.company_image);
            holder.badgeListView = (CustomHorizontalListView) convertView.findViewById(R.id
                            .badge_list);
            // Placeholder adapter with no list; it is replaced when the row has badges.
            holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, null);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.name.setText(name);
        holder.description.setText(description);
        // Any count of zero or below is shown as 0, for example -2 displays "0".
        if (numLikes > 0) {
            holder.numLikes.setText(new Integer(numLikes).toString());
        } else {
            holder.numLikes.setText(new Integer(0).toString());
        }

        // For id 42 this is <photoFileDir>/42.PNG. The extension is upper case, so on a
        // case-sensitive file system a file named 42.png is not found.
        String filePath = photoFileDir + "/" + id + ".PNG";
        File photo = new File(filePath);

        // If the image file exists then load it into the image view, otherwise,
        // hide the image view
        if (photo.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap b = BitmapFactory.decodeFile(filePath, options);
            holder.photo.setImageBitmap(b);
            holder.photo.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the photo from the layout, unlike the badge list, which goes INVISIBLE
            // and keeps its space.
            holder.photo.setVisibility(View.GONE);
        }

        // One listener is shared by the photo, name and description. The cast requires the context
        // to be a FragmentActivity. The transaction sets slide animations, is added to the back
        // stack and is committed.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = ((FragmentActivity)context)
                        .getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        com.valletec.match.matchtemplate.R.anim.slide_in_right,  // enter
                        com.valletec.match.matchtemplate.R.anim.slide_out_right,  // exit
                        com.valletec.match.matchtemplate.R.anim.slide_in_left,  // popEnter
                        com.valletec.match.matchtemplate.R.anim.slide_out_left // popExit
                );

                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        };
        holder.photo.setOnClickListener(onClickListener);
        holder.name.setOnClickListener(onClickListener);
        holder.description.setOnClickListener(onClickListener);

        if (badgesString != null && badgesString.length() > 0) {
            // Split the badgesString into list items
            String[] badges = badgesString.split(",");
            // split(",") drops trailing empty strings but keeps inner ones, so "A,,B" gives ["A",
            // "", "B"]. The empty entry becomes a row whose badge_name keeps its layout defaults.
            if (badges != null && badges.length > 0) {
                final List<String> badgeList = Arrays.asList(badges);
                if (badgeList != null && badgeList.size() > 0) {
                    holder.badgeListView.setVisibility(View.VISIBLE);
                    holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list,
                            badgeList);
                    holder.badgeListView.setAdapter(holder.badgeListAdapter);

                    // Captured by the listeners below. With four or more badges the parent is told
                    // not to intercept gestures; with three or fewer, parent scrolling is left
                    // alone.
                    final int totalBadges = badgeList.size();

                    // Prevents the ScrollView from intercepting touch events.
                    holder.badgeListView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (totalBadges > 3) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            // Returning false lets the badge list still receive and handle the
                            // touch itself.
                            return false;
                        }
                    });

                    // Same for drag events.
                    View.OnDragListener dragListener = new View.OnDragListener() {
                        @Override
                        public boolean onDrag(View v, DragEvent event) {
                            if (totalBadges > 3) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            return false;
                        }
                    };

                    holder.badgeListView.setOnDragListener(dragListener);
                }
            }
        } else {
            // A recycled row that previously had badges keeps its old adapter attached but is
            // hidden here.
            holder.badgeListView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Per-row cache of child views, plus the badge adapter currently attached to that row's list.
     */
    private class ViewHolder {
        TextView name;
        TextView description;
        TextView numLikes;
        ImageView photo;
        CustomHorizontalListView badgeListView;
        BadgeListAdapter badgeListAdapter;
    }
}
