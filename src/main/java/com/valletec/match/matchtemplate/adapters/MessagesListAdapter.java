/*
 * Binds each message of a thread cursor to a chat bubble, using a sender layout when the message's
 * creator is the signed-in user and a recipient layout otherwise. getViewTypeCount and
 * getItemViewType tell the list there are two layouts, so a recycled view comes back only to a row
 * of the same type. getView inflates the matching layout, turns the stored UTC timestamp into
 * display text, shows the creator's stored photo, and opens that creator's details when the photo
 * is tapped. The display format is built from a string resource in the constructor and kept in a
 * static field.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.fragments.UserDetailsFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MessagesListAdapter extends SimpleCursorAdapter {
    private static final String TAG = "MessagesListAdapter";
    private static final String TAG_EXCEPTION = "MessagesListAdapterException";

    /**
     * These values must stay within 0 to getViewTypeCount() - 1, because the list uses them as
     * indexes into its recycling pools.
     */
    private static final int TYPE_CURRENT_USER = 0;
    private static final int TYPE_OTHER_USER = 1;

    public StickyScrollView scrollView;
    Cursor cursor;
    private Context context;
    private View itemView;
    private Integer conferenceId;
    /**
     * Static, so every instance shares the display format most recently set by a constructor.
     */
    private static SimpleDateFormat sdf;

    private VirtualUserDataHelper userDbHelper;

    private String photoFileDir;

   public MessagesListAdapter(Context context, Integer conferenceId, Cursor c, String[] from, int[] to, int flags) {
        // -1 is passed as the layout because getView inflates one of the two chat layouts itself.
        super(context, -1, c, from, to, flags);
        this.cursor = c;
        this.context = context;
        this.conferenceId = conferenceId;
        this.photoFileDir = context.getFilesDir() + "/" + context.getString(R.string.users_dir_name);

        this.userDbHelper = VirtualUserDataHelper.getInstance(context);

        this.sdf = new SimpleDateFormat(context.getString(R.string.MMM_d_h_mm_a));
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        this.cursor = c;
        this.notifyDataSetChanged();
        return super.swapCursor(c);
    }

    @Override
    public int getViewTypeCount() {
        //2 types of views: current user and other user
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);

        Integer creatorId = cursor.getInt( cursor.getColumnIndex("creator_id") );
        Integer signedInUserId = MatchApplication.getInstance().getSignedInUserId();
        // A null signed-in id makes every message an other-user row.
        if (signedInUserId != null && signedInUserId.equals(creatorId)) {
            return TYPE_CURRENT_USER;
        } else {
            return TYPE_OTHER_USER;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        Cursor cursor = (Cursor) getItem(position);

        int creatorIdColumn = cursor.getColumnIndex("creator_id");
        int createdAtColumn = cursor.getColumnIndex("created_at");
        int messageColumn = cursor.getColumnIndex("message");

        final int creatorId = cursor.getInt(creatorIdColumn);
        String createdAt = cursor.getString(createdAtColumn);

        Date createdAtDate = null;
        try {
            // Stored times are parsed as UTC in the US locale; on a parse failure the error is
            // logged, the date stays null, and the time text is left empty.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            createdAtDate = sdf.parse(createdAt);
        } catch (ParseException e) {
            Log.e(TAG_EXCEPTION,e.getMessage());
        }
        String message = cursor.getString(messageColumn);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The type picks a layout only when a new view is inflated; a recycled view already
        // matches, because the list recycles views by type.
        final int type = getItemViewType(position);

        if (convertView == null) {

            holder = new ViewHolder();

            switch (type) {
                case TYPE_CURRENT_USER:
                    convertView = inflater.inflate(R.layout.message_thread_sender_item, null);
                    break;
                case TYPE_OTHER_USER:
                    convertView = inflater.inflate(R.layout.message_thread_recipient_item, null);
                    break;
            }
            // The holder is attached with empty fields, which are looked up again on every bind
            // below.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.chatBubble = (TextView) convertView.findViewById(R.id.chat_bubble);
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.photo = (ImageView) convertView.findViewById(R.id.photo);

        holder.chatBubble.setText(message);
        // The parsed date is shown in the shared display format, which prints in the device's
        // default time zone.
        holder.time.setText(createdAtDate != null ? sdf.format(createdAtDate) : "");

        String filePath = photoFileDir + "/" + creatorId + ".PNG";

        File imgFile = new  File(filePath);
        // When no photo file exists for the creator, the ImageView is not changed.
        if(imgFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            holder.photo.setImageBitmap(bitmap);
        }

        holder.photo.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity parentActivity = (FragmentActivity) context;
                    FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
                    // Opens the creator's details for this conference; conferenceId must be
                    // non-null because intValue is called on it.
                    fragmentTransaction.replace(R.id.content_container, UserDetailsFragment.newInstance(creatorId, conferenceId.intValue()), "MessageListFragment");
                    fragmentTransaction.addToBackStack("MessageListFragment");
                    fragmentTransaction.commit();
                }
            }
        );

        holder.photo.setOnTouchListener(
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Dims the photo while it is pressed and restores it on any other action;
                    // returning false lets the click listener still fire.
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setAlpha(.5F);

                    } else {
                        view.setAlpha(1.0F);
                    }
                    return false;
                }
            }
        );
        return convertView;
    }

    private static class ViewHolder {
        TextView chatBubble = null;
        TextView time = null;
        ImageView photo = null;
    }
}
