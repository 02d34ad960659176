/*
 * Binds each row of a message-thread cursor to a list item that shows a user's name, headline,
 * like count, photo and badges, and opens that thread's messages when the row is tapped. The
 * constructor loads the ids of users already liked in the current event from LikesDataHelper.
 * getView reads that set to pick the like button's background, and the like button's click handler
 * reloads the set and then adds or removes the row's user id while saving or deleting the like.
 * getView also stores the row's decoded User and thread id in fields, and the row click listener
 * copies them into its own fields when it is created. Row views are reused through a ViewHolder
 * kept in each view's tag.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.components.CustomHorizontalListView;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.data.MessageDataHelper;
import com.valletec.match.matchtemplate.fragments.MessagesListFragment;
import com.valletec.match.matchtemplate.models.Like;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageThreadsListAdapter extends SimpleCursorAdapter {
    private static final String TAG = "MessageThreadsListAdapter";

    MessageDataHelper dbHelper;

    Context context;

    private BadgeListAdapter badgeListAdapter;

    private CustomHorizontalListView badgeListView;

    private String photoFileDir;

    private Gson gson;

    /**
     * Overwritten on every getView call for the row being bound, so it only holds the latest row's
     * user; listeners must copy it rather than read it later.
     */
    User user;

    int messageThreadId;

    /**
     * Kept in step with the adapter's cursor by swapCursor; getView reads the json column through
     * this reference, while the other columns come from the cursor returned by getItem.
     */
    Cursor cursor;

    int layout;

    private LikesDataHelper likesDataHelper;
    /**
     * Ids of users liked in the current event: filled at construction, reloaded on each
     * like-button tap and then edited in place, so later binds see the toggle.
     */
    private ArrayList<Integer> userLikeIds;

    public MessageThreadsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.cursor = c;
        this.context = context;
        this.layout = layout;
        // Photos are looked up as <id>.PNG in the subfolder named by the users_dir_name string
        // under the app's files directory.
        photoFileDir = context.getFilesDir() + "/" + context.getString(R.string.users_dir_name);
        this.gson = new Gson();

        this.dbHelper = MessageDataHelper.getInstance(context);
        likesDataHelper = LikesDataHelper.getInstance(context);
        // Captured once for the event that is current at construction; it changes afterwards only
        // through a like-button tap.
        userLikeIds = likesDataHelper.getLikeIds(MatchApplication.getInstance().getCurrentEventId(), LikeType.User);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // The local reference is updated before the superclass swap, so the json lookup in getView
        // reads from the new cursor.
        this.cursor = c;
        this.notifyDataSetChanged();
        return super.swapCursor(c);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // CursorAdapter.getItem moves the adapter cursor to this position and returns it, so every
        // column read below comes from this row.
        final Cursor cursor = (Cursor) getItem(position);

        ViewHolder holder;

        final int idColumn = cursor.getColumnIndex("_id");
        final int messageThreadIdColumn = cursor.getColumnIndex("message_thread_id");
        final int firstNameColumn = cursor.getColumnIndex("first_name");
        final int lastNameColumn = cursor.getColumnIndex("last_name");
        final int numLikesColumn = cursor.getColumnIndex("num_likes");
        final int headlineColumn = cursor.getColumnIndex("headline");
        final int photoFileColumn = cursor.getColumnIndex("photo_file");
        final int badgesColumn = cursor.getColumnIndex("badges");
        // The json column holds the full User serialized for Gson; it is read through the field
        // cursor rather than the local one.
        int jsonColumn = this.cursor.getColumnIndex("json");

        final int id = cursor.getInt(idColumn);
        final String firstName = Utils.capitalizeFirstLetter(cursor.getString(firstNameColumn));
        final String lastName = Utils.capitalizeFirstLetter(cursor.getString(lastNameColumn));
        String fullName = firstName + " " + lastName;
        final String headline = cursor.getString(headlineColumn);
        final int numLikes = cursor.getInt(numLikesColumn);
        cursor.getString(photoFileColumn);
        final String badgesString = cursor.getString(badgesColumn);
        String userJson = this.cursor.getString(jsonColumn);
        // The decoded User and thread id go into fields instead of locals; the row click listener
        // below copies them when it is built.
        this.user = gson.fromJson(userJson, User.class);
        this.messageThreadId = cursor.getInt(messageThreadIdColumn);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layout, parent, false);

            holder = new ViewHolder();
            holder.container = (ViewGroup) convertView.findViewById(R.id.container);
            holder.fullName = (TextView) convertView.findViewById(R.id.user_name);
            holder.headline = (TextView) convertView.findViewById(R.id.user_headline);
            holder.numLikes = (TextView) convertView.findViewById(R.id.user_likes_value);
            holder.photo = (CircularImageView) convertView.findViewById(R.id.user_image);
            holder.badgeListView = (CustomHorizontalListView) convertView.findViewById(R.id.badge_list);
            // This adapter starts with no badges; the badge block further down replaces it with a
            // filled one whenever the row has badges.
            holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, null);
            holder.likeButton = (ImageButton) convertView.findViewById(R.id.user_likes_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fullName.setText(fullName);
        // The light style is set on every bind because a recycled view may still carry the bold
        // style from an unread thread it showed earlier.
        holder.fullName.setTextAppearance(context, R.style.lightText);
        holder.headline.setText(headline);
        holder.headline.setTextAppearance(context, R.style.lightText);

        // Unread threads switch name and headline to the bold style and tint the headline.
        if (dbHelper.hasUnreadMessages(messageThreadId)) {
            holder.fullName.setTextAppearance(context, R.style.boldText);
            holder.headline.setTextAppearance(context, R.style.boldText);
            holder.headline.setTextColor(context.getResources().getColor(R.color.primary_material_dark));
        }

        // Counts of zero or below all display as 0, so -1 shows "0" while 5 shows "5".
        if (numLikes > 0) {
            holder.numLikes.setText(new Integer(numLikes).toString());
        } else {
            holder.numLikes.setText(new Integer(0).toString());
        }

        // The photo is keyed by the row's _id; for example, id 42 loads 42.PNG from the users
        // directory.
        String filePath = photoFileDir + "/" + id + ".PNG";

        //set photo
        Bitmap bitmap;
        File imgFile = new File(filePath);
        // When the file is missing, the bundled anonymous picture is decoded, so a recycled view
        // never keeps the previous row's photo.
        if (imgFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymous_photo);
        }
        holder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
        holder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
        holder.photo.setImageBitmap(bitmap);

        final int userId = id;

        View.OnClickListener onClickListener = new View.OnClickListener() {
            // Copied when the listener is created because the adapter fields are overwritten by
            // the next getView call; reading them at click time would open whichever thread was
            // bound last.
            private int _messageThreadId = MessageThreadsListAdapter.this.messageThreadId;
            private User _user = MessageThreadsListAdapter.this.user;

            @Override
            public void onClick(View v) {
                FragmentActivity parentActivity = (FragmentActivity) context;
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
                // Swaps the main content container for this thread's message list and puts the
                // transaction on the back stack, so Back returns to the thread list.
                fragmentTransaction.replace(R.id.content_container, MessagesListFragment.newInstance(context, _messageThreadId, _user, "MessageThreadListFragment"));
                fragmentTransaction.addToBackStack("MessageThreadListFragment");
                fragmentTransaction.commit();
            }
        };
        holder.container.setOnClickListener(onClickListener);


        MatchApplication app = MatchApplication.getInstance();
        SignedInUser signedInUser = app.getSignedInUser();

        // The selected background shows only when a user is signed in and this row's user id is in
        // the liked set.
        if (userLikeIds.contains(userId) && signedInUser != null) {
            holder.likeButton.setBackgroundResource(R.drawable.button_like_selected);
        } else {
            holder.likeButton.setBackgroundResource(R.drawable.button_like);
        }

        holder.likeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int conferenceId = MatchApplication.getInstance().getCurrentEventId();
                        // The liked set is reloaded from storage before toggling, so the choice
                        // between like and unlike uses the stored state instead of the copy taken
                        // at construction.
                        userLikeIds = likesDataHelper.getLikeIds(conferenceId, LikeType.User);

                        if (userLikeIds.contains(userId)) {
                            // The new total comes from the count bound in getView; 5 likes becomes
                            // 4 here, or 6 in the like branch below.
                            int newNumLikes = numLikes - 1;
                            likesDataHelper.deleteLike(userId, conferenceId, newNumLikes, LikeType.User);
                            // Integer.valueOf makes remove drop the matching value instead of the
                            // element at index userId.
                            userLikeIds.remove(Integer.valueOf(userId));
                        } else {
                            int newNumLikes = numLikes + 1;
                            Like like = new Like(userId, "User");
                            likesDataHelper.save(like, conferenceId, newNumLikes, LikeType.User);
                            userLikeIds.add(userId);
                        }
                    }
                }
        );

        if (badgesString != null && badgesString.length() > 0) {
            // Badges are stored as one comma-separated string; "a,b,c" gives three entries, and a
            // null or empty string goes to the else branch and hides the strip.
            String[] badges = badgesString.split(",");
            if (badges != null && badges.length > 0) {
                List<String> badgeList = Arrays.asList(badges);
                if (badgeList != null && badgeList.size() > 0) {
                    holder.badgeListView.setVisibility(View.VISIBLE);
                    holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, badgeList);
                    holder.badgeListView.setAdapter(holder.badgeListAdapter);

                    final int totalBadges = badgeList.size();
                    holder.badgeListView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // With more than three badges, the parent is asked not to intercept
                            // this gesture so the badge strip receives it; returning false leaves
                            // the view's normal handling in place.
                            if (totalBadges > 3) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            return false;
                        }
                    });

                    View.OnDragListener onDragListener = new View.OnDragListener() {
                        @Override
                        public boolean onDrag(View v, DragEvent event) {
                            if (totalBadges > 3) {
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            return false;
                        }
                    };
                    holder.badgeListView.setOnDragListener(onDragListener);
                }
            }
        } else {
            // INVISIBLE hides the strip but keeps its layout space.
            holder.badgeListView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the row's child views in the view tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        ViewGroup container;
        TextView fullName;
        TextView headline;
        TextView numLikes;
        CircularImageView photo;
        ImageButton likeButton;
        CustomHorizontalListView badgeListView;
        BadgeListAdapter badgeListAdapter;
    }
}
