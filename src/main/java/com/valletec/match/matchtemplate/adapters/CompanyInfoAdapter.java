/*
 * Renders company rows from a cursor and lets a signed-in user who is registered for the event
 * like or unlike each company. At construction it loads the ids of companies already liked for the
 * current event. Each bind uses that list to pick the like button background and routes row clicks
 * to CompanyDetailsFragment. The like button checks sign-in first, then event registration,
 * through MatchApplication; only then does it save or delete the like in LikesDataHelper and
 * update the cached id list. Photos come from the company images directory, then bundled seed
 * assets, then an anonymous placeholder drawable.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.RegistrationAlertDialogListener;
import com.valletec.match.matchtemplate.common.RegistrationAlertType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.components.CustomHorizontalListView;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.fragments.CompanyDetailsFragment;
import com.valletec.match.matchtemplate.models.Like;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CompanyInfoAdapter extends SimpleCursorAdapter {
    private static final String TAG = "CompanyInfoAdapter";
    /**
     * Event id captured when the adapter is built. The registration dialog's sign-in path uses it,
     * while the like button reads the current event id on each click.
     */
    private Integer conferenceId;
    private AuthObserver observer;
    private int layout;
    private Context context;
    Cursor cursor;
    private LikesDataHelper likesDataHelper;
    /**
     * Cached ids of liked companies for the event. Each bind reads it, and each like toggle
     * reloads it from LikesDataHelper.
     */
    private ArrayList<Integer> companyLikeIds;
    private String photoFileDir;

    public CompanyInfoAdapter(Context context, int layout, Cursor c, String[] from, int[]
            to, int i) {
        super(context, layout, c, from, to, i);

        cursor = c;
        this.context = context;
        this.layout = layout;

        photoFileDir = context.getFilesDir() + "/" + context.getString(R.string.companies_dir_name);
        likesDataHelper = LikesDataHelper.getInstance(context);

        // Loaded once here; afterwards the list is refreshed only when a like click reloads it.
        companyLikeIds = likesDataHelper.getLikeIds(MatchApplication.getInstance().getCurrentEventId(), LikeType.Company);

        observer = new AuthObserver();
        conferenceId = MatchApplication.getInstance().getCurrentEventId();
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
        return super.swapCursor(cursor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // getItem moves the cursor to this row. The values are copied into final locals so the
        // click listeners keep this row's values after the cursor moves on.
        final Cursor item = (Cursor)getItem(position);

        int idColumn = item.getColumnIndex("_id");
        int nameColumn = item.getColumnIndex("name");
        int numLikesColumn = item.getColumnIndex("num_likes");
        int descriptionColumn = item.getColumnIndex("descriptions");
        int photoFileColumn = item.getColumnIndex("photo_file");
        int badgesColumn = item.getColumnIndex("badges");

        final int id = item.getInt(idColumn);
        final String name = item.getString(nameColumn);
        final String description = item.getString(descriptionColumn);
        final int numLikes = item.getInt(numLikesColumn);
        item.getString(photoFileColumn);
        String badgesString = item.getString(badgesColumn);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layout, parent, false);
            holder = new ViewHolder();

            holder.container = (RelativeLayout) convertView.findViewById(R.id.container);
            holder.name = (TextView) convertView.findViewById(R.id.company_name);
            holder.description = (TextView) convertView.findViewById(R.id.company_description);
            holder.numLikes = (TextView) convertView.findViewById(R.id.company_likes_value);
            holder.photo = (ImageView) convertView.findViewById(R.id.company_image);
            holder.badgeListView = (CustomHorizontalListView) convertView.findViewById(R.id.badge_list);
            holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, null);
            holder.likeButton = (ImageButton) convertView.findViewById(R.id.company_likes_image);
            holder.likeButtonLayout = (LinearLayout) convertView.findViewById(R.id.like_button_layout);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final int companyId = id;
        // When the row is clicked take the user to the company's detail page.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = ((FragmentActivity)context)
                        .getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        R.anim.slide_out_right,  // exit
                        R.anim.slide_in_left,  // popEnter
                        R.anim.slide_out_left // popExit
                );

                // Replaces the contents of content_container with the detail page for this row's
                // company id, under a named tag. The back stack entry lets Back return to the
                // list.
                fragmentTransaction.replace(R.id.content_container,
                        CompanyDetailsFragment.newInstance(companyId),
                        "CompanyDetailFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        };
        holder.container.setOnClickListener(onClickListener);

        // If the user is signed in and has liked this company, then hightlight the like button
        SignedInUser user = MatchApplication.getInstance().getSignedInUser();
        // Both conditions must hold, so a cached liked id still shows as unliked when nobody is
        // signed in.
        if (companyLikeIds.contains(id) && user != null) {
            holder.likeButton.setBackgroundResource(R.drawable.button_like_selected);
        } else {
            holder.likeButton.setBackgroundResource(R.drawable.button_like);
        }

        // Recreated on each bind so the listener captures this row's id and like count.
        holder.likeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than at bind time.
                int conferenceId = MatchApplication.getInstance().getCurrentEventId();
                SignedInUser user = MatchApplication.getInstance().getSignedInUser();
                if (user == null) {
                    // User not signed in
                    MatchApplication.getInstance().authCheck(context, observer,
                            conferenceId);
                } else if (!user.isRegisteredToEvent(conferenceId)){
                    // User not registered for this event
                    MatchApplication.getInstance().registrationCheck(context,
                            RegistrationAlertType.ACCESS_PRIVATE_RESOURCE,
                            registrationAlertDialogListener);
                } else {
                    // User signed in and registered: toggle the like
                    companyLikeIds = likesDataHelper.getLikeIds(conferenceId,
                            LikeType.Company);
                    if (companyLikeIds.contains(id)) {
                        // The new count is derived from the count bound into this row. A row bound
                        // with 5 likes stores 4 on unlike and 6 on like.
                        int newNumLikes = numLikes - 1;
                        likesDataHelper.deleteLike(id, conferenceId, newNumLikes, LikeType.Company);
                        // Integer.valueOf makes this remove by value; remove with an int would
                        // remove by index.
                        companyLikeIds.remove(Integer.valueOf(id));
                    } else {
                        int newNumLikes = numLikes + 1;
                        Like myLike = new Like(id, "Company");
                        likesDataHelper.save(myLike, conferenceId, newNumLikes, LikeType.Company);
                        companyLikeIds.add(Integer.valueOf(id));
                    }
                }
            }
        });

        holder.name.setText(name);
        if (description != null && description.length() > 0) {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.INVISIBLE);
        }

        // Counts below one display as 0.
        if (numLikes > 0) {
            holder.numLikes.setText(new Integer(numLikes).toString());
        } else {
            holder.numLikes.setText(new Integer(0).toString());
        }

        // If we have a photo for the company then load it, otherwise load the anonymous
        // company image.
        File photo = getPhotoFile(new Integer(id).toString());
        // One of the two branches below always assigns b, so a recycled row never keeps the
        // previous company's photo.
        Bitmap b;
        if (photo != null && photo.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            b = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
        } else {
            // Placeholder used when neither the stored file nor a seeded copy exists.
            b = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.anonymous_company_photo);
        }
        holder.photo.setImageBitmap(b);

        // split(",") turns "Gold,Silver" into two badge rows; a string without commas yields a
        // single badge.
        if (badgesString != null && badgesString.length() > 0) {
            // Split the badgesString into list items
            String[] badges = badgesString.split(",");
            if (badges != null && badges.length > 0) {
                final List<String> badgeList = Arrays.asList(badges);
                if (badgeList != null && badgeList.size() > 0) {
                    holder.badgeListView.setVisibility(View.VISIBLE);
                    holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list,
                            badgeList);
                    holder.badgeListView.setAdapter(holder.badgeListAdapter);
                }
            }
        } else {
            // INVISIBLE rather than GONE, so the row keeps the list's space whether or not badges
            // exist.
            holder.badgeListView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
    
    /**
     * Looks for <companyImagesDir>/<fileName>.PNG first. If that is absent, it asks
     * Utils.createFileFromAssets for the same name from seed_images/<companies dir>, with
     * companyImagesDir as the target. The result may be null or nonexistent, which getView checks
     * before decoding.
     */
    private File getPhotoFile(String fileName) {
        File photo = null;
        String companyImagesDir = MatchApplication.getInstance().getCompanyImagesDir();
        String photoFile = companyImagesDir + "/" + fileName + ".PNG";
        photo = new File(photoFile);
        if(!photo.exists()) {
            photo = Utils.createFileFromAssets(fileName+".PNG", "seed_images/" + context.getString(R
                            .string
                            .companies_dir_name),
                    companyImagesDir, context);
        }
        return photo;
    }
    
    private class ViewHolder {
        ViewGroup container;
        TextView name;
        TextView description;
        TextView numLikes;
        ImageView photo;
        CustomHorizontalListView badgeListView;
        BadgeListAdapter badgeListAdapter;
        LinearLayout likeButtonLayout;
        ImageButton likeButton;
    }

    /**
     * Passed to authCheck as the observer for sign-in results; it acts only on Integer payloads.
     */
    private class AuthObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof Integer) {
                MatchApplication.getInstance().getSignedInUser();
            }
        }
    }

    /**
     * Handles the registration dialog. Choosing another account restarts the sign-in check for the
     * event id held by the adapter; continue does nothing and cancel only logs.
     */
    RegistrationAlertDialogListener registrationAlertDialogListener = new
            RegistrationAlertDialogListener() {
                @Override
                public void onSignInAsAnotherUserClick() {
                    Log.d(TAG, "onSignInAsAnotherUserClick");
                    MatchApplication.getInstance().authCheck(context, observer, conferenceId);
                }

                @Override
                public void onContinueClick() {
                }

                @Override
                public void onCancelClick() {
                    Log.d(TAG, "onCancelClick");
                }
            };
}
