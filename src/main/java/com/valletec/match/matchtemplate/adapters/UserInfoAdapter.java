/*
 * Shows each person row of a cursor for the current event as a list item with name, headline, like
 * count, photo and badges. Tapping the row opens a details fragment, and tapping the like area
 * toggles a like. The like ids of the current event are loaded once in the constructor and kept in
 * a shared list. getView reads that list to pick the like icon, and the like click reloads it from
 * LikesDataHelper and then changes it. A like is saved or deleted only for a signed-in user who is
 * registered to the event and is not the row's own user.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.RegistrationAlertDialogListener;
import com.valletec.match.matchtemplate.common.RegistrationAlertType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.components.CustomHorizontalListView;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.fragments.UserDetailsFragment;
import com.valletec.match.matchtemplate.models.Like;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserInfoAdapter extends SimpleCursorAdapter {
    private static final String TAG = "UserInfoAdapter";

    private Context context;
    private int layout;

    private BadgeListAdapter badgeListAdapter;
    private CustomHorizontalListView badgeListView;
    private String photoFileDir;
    private MatchApplication app;

    /**
     * Read once from the application in the constructor, so every row and click in this adapter
     * uses the event that was current when the adapter was built.
     */
    private Integer conferenceId;

    private LikesDataHelper likesDataHelper;

    /**
     * Ids of users liked in the current event; reloaded from the store on each like tap and
     * updated in place after a save or delete.
     */
    private ArrayList<Integer> userLikeIds;
    Cursor cursor;

    private AuthObserver observer;

    public UserInfoAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        cursor = c;
        this.context = context;
        this.layout = layout;

        photoFileDir = context.getFilesDir() + "/" + context.getString(R.string.users_dir_name);

        app = MatchApplication.getInstance();
        conferenceId = app.getCurrentEventId();

        likesDataHelper = LikesDataHelper.getInstance(context);
        userLikeIds = likesDataHelper.getLikeIds(conferenceId, LikeType.User);

        observer = new AuthObserver();
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        cursor = c;
        notifyDataSetChanged();
        return super.swapCursor(c);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor c = (Cursor) getItem(position);

        int idColumn = c.getColumnIndex("_id");
        int firstNameColumn = c.getColumnIndex("first_name");
        int lastNameColumn = c.getColumnIndex("last_name");
        int numLikesColumn = c.getColumnIndex("num_likes");
        int headlineColumn = c.getColumnIndex("headline");
        int photoFileColumn = c.getColumnIndex("photo_file");
        int badgesColumn = c.getColumnIndex("badges");

        final int id = c.getInt(idColumn);
        final String firstName = Utils.capitalizeFirstLetter(c.getString(firstNameColumn));
        final String lastName = Utils.capitalizeFirstLetter(c.getString(lastNameColumn));
        // First and last name joined with one space after each is passed through
        // Utils.capitalizeFirstLetter.
        final String fullName = firstName + " " + lastName;
        final String headline = c.getString(headlineColumn);
        final int numLikes = c.getInt(numLikesColumn);
        final String photoFile = c.getString(photoFileColumn);
        final String badges = c.getString(badgesColumn);

        final ViewHolder holder;

        // Rows are recycled: the layout is inflated and its views looked up only for a new row,
        // then cached in a ViewHolder tag. A recycled row keeps whatever state its last position
        // set, so every field below must be set on each call.
        if (convertView == null) {
            LayoutInflater inflater;
            inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layout, parent, false);

            holder = new ViewHolder();
            holder.container = (ViewGroup)convertView.findViewById(R.id.container);
            holder.fullName = (TextView)convertView.findViewById(R.id.user_name);
            holder.headline = (TextView)convertView.findViewById(R.id.user_headline);
            holder.numLikes = (TextView)convertView.findViewById(R.id.user_likes_value);
            holder.likeButton = (ImageButton)convertView.findViewById(R.id.user_likes_image);
            holder.photo = (CircularImageView)convertView.findViewById(R.id.user_image);

            holder.badgeListView = (CustomHorizontalListView) convertView.findViewById(R.id.badge_list);
            // Placeholder adapter with no items; it is replaced below when the row has badges.
            holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, null);

            holder.likeButtonLayout = (LinearLayout) convertView.findViewById(R.id.like_button_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.fullName.setText(fullName);
        holder.headline.setText(headline);

        // A count of zero or below is shown as 0, so -2 displays "0".
        if (numLikes > 0) {
            holder.numLikes.setText(new Integer(numLikes).toString());
        } else {
            holder.numLikes.setText(new Integer(0).toString());
        }

        // The photo is found by the row's _id, not by the photo_file column: id 42 looks for
        // "42.PNG".
        File photo = getPhotoFile(new Integer(id).toString());
        if (photo != null && photo.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap photoBitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
            holder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
            holder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
            holder.photo.setImageBitmap(photoBitmap);
        } else {
            // With no photo file, the bundled anonymous image is shown with the same border, so
            // recycled rows never keep a previous user's picture.
            Bitmap photoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymous_photo);
            holder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
            holder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
            holder.photo.setImageBitmap(photoBitmap);
        }

        final int userId = id;
        View.OnClickListener openFragment = new View.OnClickListener() {
            public void onClick(View v) {
                // The cast needs the adapter's context to be a FragmentActivity; any other context
                // fails here on tap.
                FragmentActivity activity = (FragmentActivity) context;
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                // The four animations are, in order, enter, exit, pop enter and pop exit, so going
                // back slides the other way.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right);
                // Adding the transaction to the back stack lets Back return to this list.
                fragmentTransaction.replace(R.id.content_container, UserDetailsFragment.newInstance(userId, conferenceId));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        };

        holder.container.setOnClickListener(openFragment);

        SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();

        // The filled icon needs both a signed-in user and the id in the cached list, so signing
        // out shows every row unliked.
        if (userLikeIds.contains(userId) && signedInUser != null) {
            holder.likeButton.setBackgroundResource(R.drawable.button_like_selected);
        } else {
            holder.likeButton.setBackgroundResource(R.drawable.button_like);
        }
        holder.likeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
                Like like;
                int updatedNumLikes;

                // Three gates in order: no user starts the auth check, a user not registered to
                // the event gets the registration prompt, and only then is the like toggled.
                if (signedInUser == null) {
                    MatchApplication.getInstance().authCheck(context, observer, conferenceId);
                } else if (!signedInUser.isRegisteredToEvent(conferenceId)) {
                    app.registrationCheck(context, RegistrationAlertType.ACCESS_PRIVATE_RESOURCE, registrationAlertDialogListener);
                } else {
                    // A tap on the signed-in user's own row does nothing.
                    if (signedInUser.getId() != userId) {
                        // Reloaded from the store so the toggle is based on the likes saved now
                        // and not on the list read at construction.
                        userLikeIds = likesDataHelper.getLikeIds(conferenceId, LikeType.User);

                        if (userLikeIds.contains(userId)) {
                            // The new count comes from the value captured when the row was bound:
                            // a row showing 5 saves 4 on unlike and 6 on like.
                            updatedNumLikes = numLikes - 1;
                            likesDataHelper.deleteLike(userId, conferenceId, updatedNumLikes, LikeType.User);
                            // The Integer cast selects remove(Object); with an int, id 3 would
                            // instead remove the element at index 3.
                            userLikeIds.remove((Integer) userId);
                        } else {
                            updatedNumLikes = numLikes + 1;
                            like = new Like(userId, "User");
                            likesDataHelper.save(like, conferenceId, updatedNumLikes, LikeType.User);
                            userLikeIds.add(userId);
                        }
                    }
                }
            }
        });

        String[] badgeArr;
        // Badges come as one comma-separated string: "a,b" gives two badges. A fresh adapter is
        // set on each bind so a recycled row never shows the old list.
        if (badges != null && badges.length() > 0) {
            badgeArr = badges.split(",");
            if (badgeArr != null && badgeArr.length > 0) {
                List<String> badgeList = Arrays.asList(badgeArr);
                if (badgeList != null && badgeList.size() > 0) {
                    holder.badgeListView.setVisibility(View.VISIBLE);
                    holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, badgeList);
                    holder.badgeListView.setAdapter(holder.badgeListAdapter);

                    badgeList.size();
                }
            }
        } else {
            // INVISIBLE keeps the badge strip's space in the layout, so rows with and without
            // badges stay the same height.
            holder.badgeListView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Looks for "<name>.PNG" in the application's user images folder. If it is not there,
     * Utils.createFileFromAssets is asked for the same file from the seed_images users folder, and
     * that result is returned. The caller checks for null and for existence.
     */
    private File getPhotoFile(String filename) {
        String photoFileDir = MatchApplication.getInstance().getUserImagesDir();
        String fullPath = photoFileDir + "/" + filename + ".PNG";

        File photoFile = new File(fullPath);
        if (photoFile.exists()) {
            return photoFile;
        }

        return Utils.createFileFromAssets(filename + ".PNG", "seed_images/" + context.getString(R.string.users_dir_name), photoFileDir, context);
    }

    /**
     * Views of one row looked up once and stored as the row's tag.
     */
    private class ViewHolder {
        ViewGroup container;
        TextView fullName;
        TextView headline;
        TextView numLikes;
        ImageButton likeButton;
        CircularImageView photo;
        ImageButton get;
        CustomHorizontalListView badgeListView;
        BadgeListAdapter badgeListAdapter;
        LinearLayout likeButtonLayout;
    }

    /**
     * Given to registrationCheck; choosing to sign in as another user starts the same auth check
     * that the like button uses when nobody is signed in.
     */
    RegistrationAlertDialogListener registrationAlertDialogListener = new RegistrationAlertDialogListener() {
        @Override
        public void onSignInAsAnotherUserClick() {
            Log.d(TAG, "onSignInAsAnotherUserClick");
            MatchApplication.getInstance().authCheck(context, observer, conferenceId);
        }

        @Override
        public void onContinueClick() {
            //do nothing
        }

        @Override
        public void onCancelClick() {
            Log.d(TAG, "onCancelClick");
        }
    };

    /**
     * Passed to authCheck; it reacts only when notified with an Integer payload.
     */
    private class AuthObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            if(data instanceof Integer) {
                app.getSignedInUser();
            }
        }
    }
}
