package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.ActivityType;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.data.MessageDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.fragments.ConferenceSessionInfoViewPagerFragment;
import com.valletec.match.matchtemplate.fragments.MessagesListFragment;
import com.valletec.match.matchtemplate.models.ConferenceActivity;
import com.valletec.match.matchtemplate.models.User;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Rows for a conference's activities: session rows and meeting rows share one layout and differ
 * only in image, styling and click target.
 */
public class ConferenceActivityListAdapter extends ArrayAdapter<ConferenceActivity> {
    private static final String TAG = "ConferenceActivityListAdapter";
    Context context;
    private int parentPageId = 0;
    private List<ConferenceActivity> sessionActivityListItems;
    private VirtualUserDataHelper usersDbHelper;
    private MessageThreadDataHelper messageThreadDataHelper;
    private MessageDataHelper messageDataHelper;
    /**
     * Static, so every new adapter replaces these patterns for all instances.
     */
    private static SimpleDateFormat sdf;
    private static SimpleDateFormat sdf2;
    /**
     * Start and end stamps carry no zone, so they are read in the device's default time zone.
     */
    private SimpleDateFormat basesdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private String photoFileDir;
    private Gson gson;


    public ConferenceActivityListAdapter(Context context, int resourceId,
                                         List<ConferenceActivity> items, int parentPageId) {
        super(context, resourceId, items);
        this.parentPageId = parentPageId;
        this.sessionActivityListItems = items;
        this.context = context;
        usersDbHelper = VirtualUserDataHelper.getInstance(context);
        messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
        messageDataHelper = MessageDataHelper.getInstance(context);
        photoFileDir = context.getFilesDir() + "/"
                + context.getString(R.string.users_dir_name);
        gson = new Gson();


        // Start times use the R.string.h_mm pattern and end times R.string.h_mm_a.
        sdf = new SimpleDateFormat(context.getString(R.string.h_mm));
        sdf2 = new SimpleDateFormat(context.getString(R.string.h_mm_a));

    }

    /*private view holder class*/
    private class ViewHolder {
        ViewGroup container;
        TextView name = null;
        TextView time = null;
        TextView location = null;
        CircularImageView imageView = null;
        FrameLayout imageViewContainer = null;
    }


    /**
     * Recycled rows reuse the ViewHolder stored in the view's tag, so every field and style must
     * be set on each call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final ConferenceActivity rowItem = sessionActivityListItems.get(position);
        final int resourceId = rowItem.resourceId;
        final ActivityType resourceType = rowItem.type;
        User otherUser = null;

        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activity_list_item, null);
            holder = new ViewHolder();
            holder.container = (ViewGroup) convertView.findViewById(R.id.container);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.imageView = (CircularImageView) convertView.findViewById(R.id.image_view);
            holder.imageViewContainer = (FrameLayout) convertView.findViewById(R.id.image_view_container);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(rowItem.title);
        try {
            // If either stamp fails to parse, the time view is not updated for this row.
            holder.time.setText(sdf.format(basesdf.parse(rowItem.startTime)) + "-" +
                    sdf2.format(basesdf.parse(rowItem.endTime)));
        } catch (ParseException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        // The style reset below must come before the unread check, because a recycled row may
        // still be bold from an earlier item.
        holder.location.setText(rowItem.location);
        //resetting appearance
        holder.name.setTypeface(null, Typeface.NORMAL);
        holder.name.setTextColor(getContext().getResources().getColor(R.color.primary_text));
        holder.time.setTypeface(null, Typeface.NORMAL);
        holder.time.setTextColor(getContext().getResources().getColor(R.color.secondary_text));
        holder.location.setTypeface(null, Typeface.NORMAL);
        holder.location.setTextColor(getContext().getResources().getColor(R.color.secondary_text));

        // INVISIBLE rather than GONE keeps the image's space, so session and meeting text stay
        // aligned.
        if (resourceType == ActivityType.SESSION_PARTICIPATION) {
            holder.imageViewContainer.setVisibility(View.INVISIBLE);
        } else {
            holder.imageViewContainer.setVisibility(View.VISIBLE);
        }

        //Display image on the activity item
        if (resourceType == ActivityType.MEETING_PARTICIPATION) {
            // The "json" column holds the serialized other user; if it yields null, no photo or
            // unread styling is applied and the click passes a null user.
            Cursor c = usersDbHelper.getConversingUser(rowItem.resourceId);
            int userJsonIndex = c.getColumnIndex("json");
            String userJson = c.getString(userJsonIndex);// this is a json object
            otherUser = gson.fromJson(userJson, User.class);
            if (otherUser != null) {
                // Photo is <user id>.PNG under the users folder in internal files; without it the
                // bundled anonymous image is used.
                String filePath = photoFileDir + "/" + String.valueOf(otherUser.id) + ".PNG";
                File photo = new File(filePath);

                Bitmap bitmap = null;
                if (photo.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                } else {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymous_photo);
                }
                holder.imageView.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
                holder.imageView.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
                holder.imageView.setImageBitmap(bitmap);

                //Apply bold font on unreadmessages
                if (messageThreadDataHelper.isUnreadMeeting(resourceId, true)) {
                    holder.name.setTypeface(null, Typeface.BOLD);
                    holder.name.setTextColor(getContext().getResources().getColor(R.color.primary_text));
                    holder.time.setTypeface(null, Typeface.BOLD);
                    holder.time.setTextColor(getContext().getResources().getColor(R.color.primary_text));
                    holder.location.setTypeface(null, Typeface.BOLD);
                    holder.location.setTextColor(getContext().getResources().getColor(R.color.primary_text));
                }
            }
        }


        // Final copy so the anonymous listener can capture the user.
        final User conversingUser = otherUser;
        holder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The context must be a FragmentActivity; any other context makes this cast throw.
                FragmentActivity parentActivity =((FragmentActivity) context);
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
                // Sessions open the session info pager; every other type opens the message list.
                if(resourceType == ActivityType.SESSION_PARTICIPATION) {
                    fragmentTransaction.replace(R.id.content_container, ConferenceSessionInfoViewPagerFragment.newInstance(resourceId, NavMenuItemType.ACTIVITIES));
                }
                else {
                    fragmentTransaction.replace(R.id.content_container, MessagesListFragment.newInstance(context, resourceId, conversingUser, "MessageListFragment"));
                }
                // Added to the back stack so Back returns to this list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });


        return convertView;
    }
}
