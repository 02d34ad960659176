/*
 * Renders each comment row from a cursor. A row shows the commenter's name and headline, how long
 * ago the comment was posted, the comment text and a circular photo. getView reads user_id,
 * created_at and content from the row and turns the UTC timestamp into an elapsed-time string. It
 * reuses recycled row views through a ViewHolder stored as the view's tag. The photo comes from
 * the user images directory, is copied from bundled assets when it is absent there, and falls back
 * to a default drawable. Tapping a row replaces content_container with that user's details
 * fragment and pushes the change onto the back stack.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.fragments.UserDetailsFragment;
import com.valletec.match.matchtemplate.models.User;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

public class ConferenceSessionCommentListAdapter extends SimpleCursorAdapter {
    private static final String TAG = "ConferenceSessionCommentListAdapter";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    MatchApplication app;
    /**
     * Current event id, read from the application once in the constructor and used both for user
     * lookups and for the details fragment.
     */
    private Integer conferenceId;
    VirtualUserDataHelper virtualUserDataHelper;
    AuthObserver observer;
    private Context context;
    Cursor cursor;
    private int layoutResourceId;

    /**
     * Standard constructor.
     *
     * @param context        The context.
     * @param layout         The resource ID for a layout file containing a layout to use when
     *                       instantiating views.
     * @param c              The database cursor.  Can be null if the cursor is not available yet.
     * @param from           A list of column names representing the data to bind to the UI.  Can be
     *                       null if the cursor is not available yet.
     * @param to             The views that should display column in the "from" parameter.
     *                       These should all be TextViews. The first N views in this list
     *                       are given the values of the first N columns in the from
     *                       parameter.  Can be null if the cursor is not available yet.
     * @param flags          Flags used to determine the behavior of the adapter, as per
     *                       {@link android.support.v4.widget.CursorAdapter#CursorAdapter(Context, Cursor, int)}.
     */
    public ConferenceSessionCommentListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.cursor = c;
        this.context = context;
        this.layoutResourceId = layout;
        app = MatchApplication.getInstance();
        conferenceId = app.getCurrentEventId();
        observer = new AuthObserver();
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Keeps the field in step with the adapter's own cursor before the superclass swaps it in.
        this.cursor = cursor;
        this.notifyDataSetChanged();
        return super.swapCursor(cursor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // For a cursor adapter, getItem returns the cursor already moved to this position. Column
        // indexes are looked up by name on every call.
        Cursor currentItem = (Cursor) getItem(position);

        int postedByIdIndex = currentItem.getColumnIndex("user_id");
        int createdAtIndex = currentItem.getColumnIndex("created_at");
        int contentIndex = currentItem.getColumnIndex("content");

        final int userId = currentItem.getInt(postedByIdIndex);
        String createdAt = currentItem.getString(createdAtIndex);

        try{
            // The pattern carries no zone, so UTC is set explicitly. A stored value with hour 12
            // is read as noon UTC, not noon local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

            //Set timezone as UTC
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(createdAt);
            createdAt = Utils.getElapsedTime(date);
        }catch(ParseException pe){
            Log.e(TAG_EXCEPTION, pe.getMessage());
        }
        String content = currentItem.getString(contentIndex);

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // New rows always inflate comment_item rather than the layout passed to the
            // constructor. Child views are looked up once here and cached in the holder for later
            // reuse.
            convertView = mInflater.inflate(R.layout.comment_item, null);
            convertView.setTag(holder);

            holder.container = (ViewGroup) convertView.findViewById(R.id.container);
            holder.photo = (CircularImageView) convertView.findViewById(R.id.user_image);
            holder.fullName = (TextView) convertView.findViewById(R.id.commenter_name);
            holder.headline = (TextView) convertView.findViewById(R.id.headline);
            holder.dateReceived = (TextView) convertView.findViewById(R.id.date_received);
            holder.comment = (TextView) convertView.findViewById(R.id.commentMessage);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The user is fetched per row by user id and event id. The full name is first and last
        // name joined by one space.
        final User commenter = virtualUserDataHelper.getUser(userId, conferenceId);
            holder.fullName.setText(commenter.profile.getFirstName() + " " + commenter.profile.getLastName());
            holder.headline.setText(commenter.profile.getHeadline());
            holder.dateReceived.setText(createdAt);
            holder.comment.setText(content);

        // Photo files are named by the user id followed by ".PNG".
        File photo = getPhotoFile(new Integer(userId).toString());
        // Both branches apply the same border colour and width; only the bitmap source differs.
        if(photo != null && photo.exists()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
            holder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
            holder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
            holder.photo.setImageBitmap(bitmap);
        }
        else{
            Bitmap bitmap  = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymous_photo);
            holder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
            holder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
            holder.photo.setImageBitmap(bitmap);

        }

        // A new listener is built on each getView call and captures this row's userId, so a
        // recycled view opens the user now shown in it. The context must be a FragmentActivity for
        // the cast below.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {

                FragmentActivity parentActivity = ((FragmentActivity) context);
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                        R.anim.slide_in_left, R.anim.slide_out_left);
                int conferenceId1 = conferenceId;
                fragmentTransaction.replace(R.id.content_container,
                        UserDetailsFragment.newInstance(userId, conferenceId1));
                // Adding to the back stack lets Back return from the user details to the comment
                // list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        };

        holder.container.setOnClickListener(onClickListener);


        return convertView;
    }

    /**
     * Looks first in the application's user images directory. If the file is not there, it copies
     * seed_images/<users_dir_name>/<id>.PNG from the assets into that directory. The result can be
     * null or a file that does not exist, and getView checks for both.
     */
    private File getPhotoFile(String socialUserId) {
        String userImagesDir = MatchApplication.getInstance().getUserImagesDir();
        String filePath = userImagesDir + "/" + socialUserId + ".PNG";
        File photo = new File(filePath);
        if(!photo.exists()){
            photo = Utils.createFileFromAssets(socialUserId + ".PNG",
                    "seed_images/" + context.getString(R.string.users_dir_name),
                    userImagesDir,
                    context);
        }

        return photo;
    }


    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ViewGroup container;
        TextView fullName;
        TextView headline;
        TextView dateReceived = null;
        TextView comment = null;
        CircularImageView photo;
    }

    /**
     * Reacts only to Integer notifications by calling getSignedInUser; the returned user is not
     * stored.
     */
    private class AuthObserver implements Observer{

        @Override
        public void update(Observable observable, Object o) {
            if(o instanceof Integer){
                app.getSignedInUser();
            }

        }
    }

}
