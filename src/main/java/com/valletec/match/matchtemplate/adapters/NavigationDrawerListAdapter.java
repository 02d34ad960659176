/*
 * Supplies the navigation drawer's rows from a list of NavMenuItem, drawing each one by type: a
 * divider, the signed-in user's profile header, the current event's logo, or an ordinary entry
 * with an icon, title and unread counter. The counters come from the message-thread and feed data
 * helpers and depend on whether the signed-in user is registered to the current event. Lookups by
 * type return the first matching item, and updateNavMenuItems replaces the whole list and redraws
 * it. Divider and logo rows are reported as disabled.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.FeedItemDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.models.NavMenuItem;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class NavigationDrawerListAdapter extends BaseAdapter
{
    private static final String TAG = "NavigationDrawerListAdapter";

    private Context context;
    private ArrayList<NavMenuItem> navMenuItems;
    private MatchApplication app = MatchApplication.getInstance();
    private SignedInUser signedInUser;

    public NavigationDrawerListAdapter(Context context, ArrayList<NavMenuItem> navMenuItems){
        this.context = context;
        this.navMenuItems = navMenuItems;
    }

    @Override
    public int getCount(){
        return navMenuItems.size();
    }

    /**
     * Returns the first item of the given type, or null when none matches.
     */
    public NavMenuItem getItem(NavMenuItemType itemType) {
        for (NavMenuItem item : navMenuItems) {
            if (item.getType().equals(itemType)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Gives the index of the first item of that type, or -1 when there is none; for example,
     * [DIVIDER, FEED] searched for FEED gives 1.
     */
    public int getItemPosition(NavMenuItemType itemType) {
        int itemPosition = -1;
        for (int i = 0, l = navMenuItems.size(); i < l; i++) {
            NavMenuItem item = navMenuItems.get(i);
            if (item.getType().equals(itemType)) {
                return i;
            }
        }
        return itemPosition;
    }

    @Override
    public Object getItem(int position){
        return navMenuItems.get(position);
    }

    @Override
    public long getItemId(int position){
        // The position serves as the id.
        return position;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<NavMenuItem> getNavMenuItems() {
        return navMenuItems;
    }

    public void updateNavMenuItems(ArrayList<NavMenuItem> navMenuItems) {
        this.navMenuItems = navMenuItems;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getting list item at position
        NavMenuItem navMenuItem = navMenuItems.get(position);

        View view;

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored; each row is inflated anew from the layout for its type.
        if (navMenuItem.getType() == NavMenuItemType.DIVIDER) {
            view = mInflater.inflate(R.layout.drawer_list_item_divider, null);

        } else if(navMenuItem.getType() == NavMenuItemType.USER_PROFILE) {
            view = mInflater.inflate(R.layout.navigation_profile, null);
            // The signed-in user is read on every bind; with no user or no profile, the header
            // keeps the layout as inflated.
            signedInUser = app.getSignedInUser();

            if (signedInUser != null) {
                Profile profile = signedInUser.getProfile();
                if (profile != null) {
                    CircularImageView navBarPhoto = (CircularImageView) view.findViewById(R.id.signedin_user_image);
                    navBarPhoto.setBorderWidth(0);

                    // A null file means no stored photo, so the bundled anonymous image is loaded
                    // instead.
                    File photo = Utils.getImageFile(String.valueOf(signedInUser.getId()), context.getString(R.string.users_dir_name), context);

                    if(photo == null) {
                        Picasso.with(context).load(R.drawable.anonymous_photo).into(navBarPhoto);
                    } else {
                        Picasso.with(context).load(photo).into(navBarPhoto);
                    }

                    TextView nameTextView = (TextView) view.findViewById(R.id.signedin_user_name);
                    nameTextView.setText(profile.getFirstName() + " " + profile.getLastName());

                    TextView titleTextView = (TextView) view.findViewById(R.id.signedin_user_title);
                    // Cleared first, so a null headline leaves the title empty.
                    titleTextView.setText("");
                    if (profile.getHeadline() != null) {
                        titleTextView.setText(profile.getHeadline());
                    }
                }
            }
        } else if(navMenuItem.getType() == NavMenuItemType.EVENT_LOGO) {
            view = mInflater.inflate(R.layout.conference_logo_drawer_list_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            int eventId = app.getCurrentEventId();
            File file = null;
            // Only a positive event id is looked up; otherwise the logo view keeps its inflated
            // content.
            if (eventId > 0) {
                file = Utils.getImageFile(
                    String.valueOf(eventId),
                    context.getString(R.string.conferences_dir_name),
                    context
                );
            }
            if (file != null) {
                Picasso.with(context).load(file).into(imageView);
            }
        } else {
            view = mInflater.inflate(R.layout.drawer_list_item, null);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
            TextView txtTitle = (TextView) view.findViewById(R.id.title);
            TextView txtCount = (TextView) view.findViewById(R.id.counter);

            int icon = navMenuItem.getIcon();
            // An icon value of 0 or less means no resource, and the layout's image stays.
            if (icon > 0) {
                imgIcon.setImageResource(icon);
            }

            if (navMenuItem.getTitle() != null) {
                txtTitle.setText(navMenuItems.get(position).getTitle());
            } else {
                // Items without a title show their position; for example, the item at position 3
                // shows "3".
                txtTitle.setText(String.valueOf(position));
            }

            // The counter view may be absent from the layout; when present it stays hidden unless
            // the count is above zero.
            if(txtCount != null) {
                txtCount.setVisibility(View.INVISIBLE);
                int count = getCountForItem(navMenuItem);
                if (count > 0) {
                    txtCount.setText(String.valueOf(count));
                    txtCount.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    /**
     * Counts unread entries for a menu item. Messages and activities require a signed-in user
     * registered to the current event, the feed also counts when the item is public, and every
     * other type gives 0.
     */
    private int getCountForItem(NavMenuItem navMenuItem) {
        int count = 0;
        SignedInUser signedInUser = app.getSignedInUser();
        Integer eventId = app.getCurrentEventId();

        switch (navMenuItem.getType()) {
            case MESSAGES :
                if (signedInUser != null && signedInUser.isRegisteredToEvent(eventId)) {
                    MessageThreadDataHelper messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
                    count = messageThreadDataHelper.getUnreadCount(eventId);
                }
                break;

            case FEED :
                if (navMenuItem.getIsPublic() || (signedInUser != null && signedInUser.isRegisteredToEvent(eventId))) {
                    FeedItemDataHelper feedItemDbHelper = FeedItemDataHelper.getInstance(context);
                    count = feedItemDbHelper.getUnreadCount(eventId);
                }
                break;

            case ACTIVITIES :
                if (signedInUser != null && signedInUser.isRegisteredToEvent(eventId)) {
                    MessageThreadDataHelper messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
                    count = messageThreadDataHelper.getUnreadMeetingsCount(eventId);
                }
                break;

            default:
                count = 0;
                break;
        }

        return count;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean enabled;
        NavMenuItem navMenuItem = navMenuItems.get(position);
        NavMenuItemType type = navMenuItem.getType();
        // Divider and logo rows are disabled so they cannot be selected; every other type is
        // enabled.
        if (type == NavMenuItemType.DIVIDER ||
            type == NavMenuItemType.EVENT_LOGO) {
            enabled = false;
        } else {
            enabled = true;
        }
        return enabled;
    }
}
