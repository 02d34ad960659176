/*
 * Shows one company's details for the current event: name, location, keywords, description,
 * materials, badges, photo, like count and a contact list. onAttach sets the context, photo folder
 * and signed-in user before onCreateView reads them. onCreateView then loads the company, its like
 * state and its map shape, fills a ViewHolder kept as the root view's tag, and wires the like
 * toggle and the map link. Contacts arrive later: a CompanyContactTask is started in onAttach and
 * in onResume, and its cursor reaches onRetrieveContactsComplete. A broadcast named
 * "LikesDataHelperNotification" re-enables the like button or reloads the contacts while the
 * receiver is registered.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.BadgeListAdapter;
import com.valletec.match.matchtemplate.adapters.MaterialListAdapter;
import com.valletec.match.matchtemplate.adapters.UserInfoAdapter;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.RegistrationAlertDialogListener;
import com.valletec.match.matchtemplate.common.RegistrationAlertType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.common.map.MapShape;
import com.valletec.match.matchtemplate.components.CustomHorizontalListView;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.data.MapsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.models.Company;
import com.valletec.match.matchtemplate.models.Like;
import com.valletec.match.matchtemplate.models.Map;
import com.valletec.match.matchtemplate.models.Material;
import com.valletec.match.matchtemplate.models.NavMenuItem;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.tasks.CompanyContactTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The static instance field points at the most recently constructed fragment, and getInstance
 * returns it.
 */
public class CompanyDetailsFragment extends BaseFragment {
    private static final String TAG = "CompanyDetailsFragment";
    /**
     * Bundle key under which onSaveInstanceState stores companyId and onCreate reads it back.
     */
    private static final String KEY_COMPANY_ID = "companyId";

    /**
     * Set in onAttach to the activity's base context; the receiver registration in onCreateView
     * and the default photo decode use it.
     */
    private Context context;
    private ActionBar actionBar;

    private ViewHolder holder;

    /**
     * Fixed to the company details layout by the constructor and inflated in onCreateView.
     */
    private int companyDetailsLayoutId;

    /**
     * Stays null until onRetrieveContactsComplete shows contacts; the like receiver tests it
     * before swapping cursors.
     */
    private UserInfoAdapter dataAdapter;
    private ListView listView;
    /**
     * Holds the last cursor handed to the contact adapter.
     */
    private Cursor userContacts;

    /**
     * Built in onAttach from the app files directory and the companies folder name;
     * showCompanyDetails appends "/<id>.PNG" to it.
     */
    private String photoFileDir;

    private View customMenuView;

    private View convertView;

    /**
     * True only when the event has a PEOPLE menu item and that item is public; it lets
     * unregistered users see the contacts.
     */
    private boolean isPeopleNavItemPublic;

    private ConferencesDataHelper conferencesDataHelper;

    /**
     * Ids of the companies liked in this conference; filled in onCreateView and reloaded from
     * LikesDataHelper on each like click.
     */
    private ArrayList<Integer> companyLikeIds;
    private VirtualCompanyDataHelper dbHelper;
    private LikesDataHelper likesDataHelper;
    private MapsDataHelper mapsDataHelper;
    /**
     * Map shape matching the company's display location; when it is null, the location row is made
     * unclickable.
     */
    private MapShape shape;
    /**
     * Captured in onAttach and used by onRetrieveContactsComplete; the like click handler reads
     * the user again instead.
     */
    private SignedInUser signedInUser;
    private TextView numLikesText;
    /**
     * Starts at the company's stored like count and moves by one on each like or unlike, so the
     * shown count follows local clicks.
     */
    private int numLikes;
    /**
     * Stays 0 with the no-argument constructor unless setCompanyId or a restored state bundle
     * supplies an id.
     */
    private int companyId;

    /**
     * Column names passed to UserInfoAdapter together with an empty target-view array.
     */
    private String[] columns = new String[]{"first_name", "last_name"};
    private MaterialListAdapter materialListAdapter;
    private static CompanyDetailsFragment instance;

    /*
     * Custom BroadcastReceiver for Like notifications
     * {@link BroadcastReceiver}
     *
     */
    private BroadcastReceiver likeChangedReceiver = new BroadcastReceiver() {
        // A broadcast whose likeType is "Company" only re-enables the like button that the click
        // handler disabled; any other like type re-reads the contacts for companyId when a contact
        // list is shown.
        @Override
        public void onReceive(Context context, Intent intent) {
            /*
             * Get the like type from the intent and act on the result
             */
            if (intent.getExtras().getString("likeType").equals("Company")) {
                /* the operation returned because of changes in company like, so enable the like button */
                holder.likeButtonLayout.setEnabled(true);
            } else if (dataAdapter != null) {
                /* any other change: reload the company contacts */
                Cursor contactsCursor = dbHelper.getCompanyContactsCursor(companyId);
                // swapCursor hands back the replaced cursor, which is closed here so the earlier
                // contacts query does not stay open.
                Cursor oldCursor = dataAdapter.swapCursor(contactsCursor);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
        }
    };

    /*
     * Interface for handling interactions with the registration alert dialog
     */
    RegistrationAlertDialogListener registrationAlertDialogListener = new RegistrationAlertDialogListener() {
        @Override
        public void onSignInAsAnotherUserClick() {
            // Sign in (switch account)

            Log.d(TAG, "onSignInAsAnotherUserClick");

            // Get the global data structure
            MatchApplication app = MatchApplication.getInstance();

            // Check for sign-in credentials
            Context context = getActivity();
            // Uses the conferenceId set in the constructor, not the event id read at click time.
            app.authCheck(context, observer, conferenceId);
        }

        @Override
        public void onContinueClick() {
        }

        @Override
        public void onCancelClick() {
            // Cancel
            Log.d(TAG, "onCancelClick");
        }
    };

    // Holds references to the company detail views
    private class ViewHolder {

        ImageView photo;
        ImageButton likeButton;
        LinearLayout likeButtonLayout;
        TextView numLikes;
        TextView description;
        TextView descriptionHeader;
        TextView contactsHeader;
        TextView materialsHeader;
        ListView materialsListView;
        TextView keywords;
        TextView keywordsHeader;
        TextView location;
        TextView locationHeader;
        ImageView locationIcon;
        TextView name;
        ViewGroup locationItem;
        TextView numLikesText;
        BadgeListAdapter badgeListAdapter;
        CustomHorizontalListView badgeListView;
        ViewGroup badgeListContainer;

        TextView customActionBarCompanyName;
    }

    /*
     * Observer passed to the authentication check.
     */
    private class AuthObserver implements Observer {
        private int recipientId;

        @Override
        public void update(final Observable observable, final Object data) {

            if (data instanceof Integer) {
                Integer recipientId = (Integer) data;
            }

        }
    }

    private AuthObserver observer;

    /**
     * Records the current event id as conferenceId at construction time, so later changes of event
     * do not affect this instance; also makes this the instance returned by getInstance.
     */
    public CompanyDetailsFragment(int id) {
        conferenceId = MatchApplication.getInstance().getCurrentEventId();
        companyDetailsLayoutId = R.layout.company_details_layout;
        companyId = id;
        navMenuItemType = NavMenuItemType.COMPANIES;

        instance = this;
    }

    /**
     * The no-argument form gives companyId 0; the real id must come from setCompanyId or from the
     * saved state read in onCreate.
     */
    public CompanyDetailsFragment() {
        this(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Uses the current companyId as the default, so a bundle without the key leaves the id
            // unchanged.
            companyId = savedInstanceState.getInt(KEY_COMPANY_ID, companyId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_COMPANY_ID, companyId);
    }

    /**
     * The id travels through the constructor and not through fragment arguments; it survives
     * recreation only through onSaveInstanceState.
     */
    public static CompanyDetailsFragment newInstance(int id) {
        CompanyDetailsFragment fragment = new CompanyDetailsFragment(id);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the contact lookup again on each resume; its cursor ends up in
        // onRetrieveContactsComplete.
        new CompanyContactTask(context, companyId).execute();
        // Registered on the activity here and unregistered in onPause, so like broadcasts are
        // handled only while the fragment is resumed.
        getActivity().registerReceiver(likeChangedReceiver, new IntentFilter("LikesDataHelperNotification"));
    }

    public static CompanyDetailsFragment getInstance() { return instance; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance, and so its fields, across activity recreation.
        setRetainInstance(true);

        convertView = inflater.inflate(companyDetailsLayoutId, container, false);

        conferencesDataHelper = ConferencesDataHelper.getInstance(getContext());
        dbHelper = VirtualCompanyDataHelper.getInstance(getContext());
        likesDataHelper = LikesDataHelper.getInstance(getContext());
        // Snapshot used only to choose the initial like-button image; the click handler reloads
        // it.
        companyLikeIds = likesDataHelper.getLikeIds(conferenceId, LikeType.Company);
        mapsDataHelper = MapsDataHelper.getInstance(getContext());

        NavMenuItem peopleNavMenuItem = conferencesDataHelper.getMenuItem(conferenceId, NavMenuItemType.PEOPLE);
        // Both parts must hold: a missing menu item counts as not public.
        isPeopleNavItemPublic = (peopleNavMenuItem != null) && (peopleNavMenuItem.getIsPublic());

        Company company = dbHelper.getCompany(companyId);
        // numLikes must be set before showCompanyDetails, which writes it into the like count
        // text.
        numLikes = company.getNumLikes();

        // Installs the title-only toolbar and back navigation before the content views are bound.
        createCustomActionBar(inflater);

        // A freshly inflated view carries no holder tag unless one was set, so in practice the
        // branch below builds the holder.
        holder = (ViewHolder) convertView.getTag();

        if (holder == null) {
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.descriptionHeader = (TextView) convertView.findViewById(R.id.description_header);
            holder.materialsHeader = (TextView) convertView.findViewById(R.id.materials_header);
            holder.materialsListView = (ListView) convertView.findViewById(R.id.company_materials_list);
            holder.locationHeader = (TextView) convertView.findViewById(R.id.location_header);
            holder.keywordsHeader = (TextView) convertView.findViewById(R.id.keywords_header);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.locationItem = (ViewGroup) convertView.findViewById(R.id.location_item);
            holder.locationIcon = (ImageView) holder.locationItem.findViewById(R.id.location_icon);
            holder.keywords = (TextView) convertView.findViewById(R.id.keywords);
            holder.badgeListContainer = (ViewGroup) convertView.findViewById(R.id.badge_list_container);
            holder.badgeListView = (CustomHorizontalListView) convertView.findViewById(R.id.badge_list);
            // Points at the same R.id.name view as holder.name in the fragment layout, so
            // showCompanyDetails writes the company name there.
            holder.customActionBarCompanyName = (TextView) convertView.findViewById(R.id.name);
            holder.contactsHeader = (TextView) convertView.findViewById(R.id.contacts_header);
            holder.likeButtonLayout = (LinearLayout) convertView.findViewById(R.id.like_button_layout);
            holder.likeButton = (ImageButton) convertView.findViewById(R.id.company_likes_image);
            holder.numLikesText = (TextView) convertView.findViewById(R.id.company_likes_value);
            // The click handler updates the count through this field.
            numLikesText = holder.numLikesText;

            convertView.setTag(holder);
        }

        // Registers the same receiver through the base context in addition to the activity
        // registration in onResume.
        context.registerReceiver(likeChangedReceiver, new IntentFilter("LikesDataHelperNotification"));

        // determine whether the company icon is highlighted or not
        if (companyLikeIds.contains(Integer.valueOf(companyId))) {
            // this company is already liked
            holder.likeButton.setBackgroundResource(R.drawable.button_like_selected);
        } else {
            // this company is not already liked
            holder.likeButton.setBackgroundResource(R.drawable.button_like);
        }

        // Three outcomes: with no signed-in user it runs the auth check, an unregistered user gets
        // the registration alert, and only a registered user toggles the like.
        holder.likeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the event id at click time instead of using the conferenceId field.
                int conferenceId = MatchApplication.getInstance().getCurrentEventId();
                // check the registration status of the user
                SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();
                if (signedInUser == null) {

                    // Check for sign-in credentials
                    Context context = getActivity();
                    MatchApplication app = MatchApplication.getInstance();
                    app.authCheck(context, observer, conferenceId);
                } else if (!signedInUser.isRegisteredToEvent(conferenceId)) {
                    // Alert user
                    Context context = getActivity();
                    MatchApplication app = MatchApplication.getInstance();
                    // Shows the private-resource registration alert; choosing to sign in as
                    // another user runs the auth check through registrationAlertDialogListener.
                    app.registrationCheck(context, RegistrationAlertType.ACCESS_PRIVATE_RESOURCE, registrationAlertDialogListener);
                } else {
                    // Reloads the liked ids so the toggle follows the database rather than the
                    // snapshot taken when the view was built.
                    companyLikeIds = likesDataHelper.getLikeIds(conferenceId, LikeType.Company);
                    int newNumLikes;
                    if (companyLikeIds.contains(Integer.valueOf(companyId))) {
                        // this company is already liked - unlike it!
                        // Remove the company like from the database
                        newNumLikes = numLikes - 1;
                        // The already decremented count is stored with the removal; for example,
                        // with 5 likes it passes and shows 4.
                        likesDataHelper.deleteLike(companyId, conferenceId, newNumLikes, LikeType.Company);

                        // update the local like ids
                        companyLikeIds.remove(Integer.valueOf(companyId));
                        String numLikesString = Integer.toString(newNumLikes);
                        numLikesText.setText(numLikesString);
                        holder.likeButton.setBackgroundResource(R.drawable.button_like);
                    } else {
                        // this company is not already liked - so like it!
                        // Write the new company like to the database
                        newNumLikes = numLikes + 1;
                        Like newLike = new Like(companyId, "Company");
                        // The incremented count is saved with the new like; for example, with 5
                        // likes it passes and shows 6.
                        likesDataHelper.save(newLike, conferenceId, newNumLikes, LikeType.Company);

                        // update the local like ids
                        companyLikeIds.add(Integer.valueOf(companyId));
                        String numLikesString = Integer.toString(newNumLikes);
                        numLikesText.setText(numLikesString);
                        holder.likeButton.setBackgroundResource(R.drawable.button_like_selected);
                    }
                    // update the total like count
                    numLikes = newNumLikes;

                    // disable the like button until the like change is broadcast
                    holder.likeButtonLayout.setEnabled(false);
                }
            }
        });

        // Runs after the holder exists and numLikes is set, because it fills those views.
        showCompanyDetails(holder, company);

        // The shape is found by conference id and the company's display location text.
        shape = mapsDataHelper.getShape(conferenceId, company.getDisplayLocation());

        if (shape != null) {
            holder.locationItem.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Load the Maps fragment
                            Map map = mapsDataHelper.get(shape.getMapId());
                            // If no map matches the shape's map id, the click does nothing.
                            if (map != null) {
                                ArrayList<Map> maps = new ArrayList<>(1);
                                maps.add(map);

                                FragmentActivity parentActivity = getActivity();
                                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                // Tag of the top back-stack entry, used to avoid stacking a second
                                // map.
                                String currentTag = Utils.getBackEntryTag(parentActivity);

                                // When a map is already on top, it is popped instead of pushing
                                // another one.
                                if (currentTag != null && currentTag.equals("MapFragment")) {
                                    // pop the top off the stack
                                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
                                    fragmentManager.popBackStackImmediate();
                                    // Commits the transaction that carries only the slide
                                    // animations; the pop itself already ran immediately.
                                    fragmentTransaction.commit();
                                } else {
                                    // Create an instance of the fragment
                                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
                                    // Shows a one-map list with this company's shape in the
                                    // content container.
                                    fragmentTransaction.replace(R.id.content_container,
                                            MapFragment.newInstance(maps, shape));
                                    // Named back-stack entry, so back navigation returns to these
                                    // details.
                                    fragmentTransaction.addToBackStack("CompanyDetailFragment");
                                    fragmentTransaction.commit();
                                }

                                // Runs the committed transaction now instead of waiting for the
                                // next main-thread pass.
                                fragmentManager.executePendingTransactions();
                            }
                        }
                    }
            );
        } else {
            holder.locationItem.setClickable(false);
            holder.locationIcon.setVisibility(View.GONE);
            // Without a map shape, the location shows as plain small text with no icon and no
            // click.
            holder.location.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
        }

        return convertView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stores the activity's base context rather than the context passed in; getActivity is set
        // by the time onAttach runs.
        this.context = getActivity().getBaseContext();
        photoFileDir = context.getFilesDir() + "/" + context.getString(R.string.companies_dir_name);

        // Snapshot of the signed-in user at attach time; a later sign-in is not seen by
        // onRetrieveContactsComplete.
        signedInUser = MatchApplication.getInstance().getSignedInUser();

        // Starts a contact lookup here as well as in onResume, so more than one result can arrive;
        // each cursor is either kept by the adapter or closed.
        new CompanyContactTask(context, companyId).execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume.
        Utils.unregisterReceiver(likeChangedReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void createCustomActionBar(LayoutInflater inflater) {
        // The cast requires the host activity to be MainActivity.
        MainActivity activity = (MainActivity)getActivity();

        // Inflated with no root, because the action bar attaches it through setCustomView.
        customMenuView = inflater.inflate(R.layout.title_only_toolbar, null);
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(customMenuView);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After setCustomView, the custom view's parent is expected to be a Toolbar; zero insets
        // let the title span its full width.
        Toolbar parent = (Toolbar) customMenuView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((MainActivity)getActivity()).setNavMode(NavMode.BACK);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Shows company details in the UI.
    private void showCompanyDetails(ViewHolder viewHolder, Company company) {

        // A null company leaves every view as inflated.
        if (company != null) {

            int id = company.getId();
            String name = company.name;
            String displayLocation = company.displayLocation;
            String keywords = company.keywords;
            String descrption = company.description;
            List<Material> materials = company.materials;

            // Set the data for the UI
            if (name != null && name.length() > 0) {
                // With no name, the name view is hidden rather than left empty.
                viewHolder.customActionBarCompanyName.setText(name);
            } else {
                viewHolder.customActionBarCompanyName.setVisibility(View.GONE);
            }

            // Each optional text field below hides its value and its header when the value is null
            // or empty.
            if (displayLocation != null && displayLocation.length() > 0) {
                viewHolder.location.setText(displayLocation);
            } else {
                viewHolder.location.setVisibility(View.GONE);
                viewHolder.locationHeader.setVisibility(View.GONE);
            }

            if (keywords != null && keywords.length() > 0) {
                viewHolder.keywords.setText(keywords);
            } else {
                viewHolder.keywords.setVisibility(View.GONE);
                viewHolder.keywordsHeader.setVisibility(View.GONE);
            }

            if (descrption != null && descrption.length() > 0) {
                viewHolder.description.setText(descrption);
            } else {
                viewHolder.description.setVisibility(View.GONE);
                viewHolder.descriptionHeader.setVisibility(View.GONE);
            }

            // Dividers are removed and the height is set from the rows, so each material is shown
            // at full height instead of scrolling inside the list.
            if (materials != null && materials.size() > 0) {
                materialListAdapter = new MaterialListAdapter(getActivity(), R.id.company_materials_list, materials);
                viewHolder.materialsListView.setAdapter(materialListAdapter);
                viewHolder.materialsListView.setDivider(null);
                viewHolder.materialsListView.setDividerHeight(0);
                setListViewHeightBasedOnChildren(viewHolder.materialsListView);
            } else {
                viewHolder.materialsHeader.setVisibility(View.GONE);
                viewHolder.materialsListView.setVisibility(View.GONE);
            }

            List<String> badgeList = company.getBadges();

            // Get photo via the company id
            Bitmap bitmap;
            // For example, company id 42 gives photoFileDir + "/42.PNG".
            String filePath = photoFileDir + "/" +  id + ".PNG";
            File photo = new File(filePath);
            if (photo.exists()) {
                // load the bitmap from the file system and set it on the imageView
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes with default options, at the file's full size.
                bitmap = BitmapFactory.decodeFile(filePath, options);
                viewHolder.photo.setImageBitmap(bitmap);
            } else {
                // Set the default company image
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymous_company_photo);
                viewHolder.photo.setImageBitmap(bitmap);
            }

            // Display the number of likes
            String numLikesString = Integer.toString(numLikes);
            viewHolder.numLikesText.setText(numLikesString);

            // Display the badge
            if (badgeList != null && badgeList.size() > 0) {
                // Copied into a final local so the touch and drag listeners can read it.
                final int totalBadges = badgeList.size();

                viewHolder.badgeListView.setVisibility(View.VISIBLE);
                viewHolder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, badgeList);
                viewHolder.badgeListView.setAdapter(viewHolder.badgeListAdapter);
                // Widens the horizontal list to fit all its badges.
                setListViewWidthBasedOnChildren(viewHolder.badgeListView);

                viewHolder.badgeListView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // With more than three badges, the parent is told not to intercept, so the
                        // badge list can scroll sideways; returning false lets the list still
                        // handle the event.
                        if (totalBadges > 3) { v.getParent().requestDisallowInterceptTouchEvent(true); }
                        return false;
                    }
                });

                //Implement the OnDragListener by anonymous inner class
                View.OnDragListener dragListener = new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        // Same rule as the touch listener, applied to drag events.
                        if (totalBadges > 3) { v.getParent().requestDisallowInterceptTouchEvent(true); }
                        return false;
                    }
                };

                viewHolder.badgeListView.setOnDragListener(dragListener);
            } else {
                // With no badges, both the container and the list are hidden.
                viewHolder.badgeListContainer.setVisibility(View.GONE);
                viewHolder.badgeListView.setVisibility(View.GONE);
            }

            // Scroll to the top of the scroll view
            ScrollView sv = (ScrollView) convertView.findViewById(R.id.scroll);
            sv.smoothScrollBy(0, 0);

        }

    }

    /**
     * The width is the list's left plus right edge coordinates, plus each item's natural width,
     * plus one pixel per gap; for example, left 0, right 300 and three 50-pixel badges give 0 +
     * 300 + 150 + 2 = 452.
     */
    protected void setListViewWidthBasedOnChildren(CustomHorizontalListView list) {

        ListAdapter listAdapter = list.getAdapter();
        if (listAdapter != null) {

            int totalWidth = list.getLeft() + list.getRight();
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Builds each row afresh with no recycled view, only to measure it.
                View listItem = listAdapter.getView(i, null, list);
                if (listItem != null) {
                    if (listItem instanceof ViewGroup) {
                        // ViewGroup rows get wrap-content params so measure has layout params to
                        // work with.
                        listItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    // UNSPECIFIED specs measure each row at its natural size with no limit.
                    listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    totalWidth += listItem.getMeasuredWidth();
                }
            }

            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.width = totalWidth + (listAdapter.getCount() - 1);
            list.setLayoutParams(params);
        }
    }

    /**
     * The height is top and bottom padding, plus each row's natural height, plus one divider per
     * gap; for example, 8 + 8 padding and three 40-pixel rows with no divider give 136.
     */
    protected void setListViewHeightBasedOnChildren(ListView list) {

        ListAdapter listAdapter = list.getAdapter();
        if (listAdapter != null) {

            int totalHeight = list.getPaddingTop() + list.getPaddingBottom();
            for( int i = 0; i < listAdapter.getCount(); i++ ) {
                View listItem = listAdapter.getView(i, null, list);
                if (listItem != null) {
                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }

            ViewGroup.LayoutParams params = list.getLayoutParams();
            // The divider is counted count - 1 times, once between each pair of rows.
            params.height = totalHeight + (list.getDividerHeight() * (listAdapter.getCount() - 1));
            list.setLayoutParams(params);
        }
    }

    /**
     * Invoked once the company contacts have been retrieved.
     * Shows the contacts in the contact list when the user may see them,
     * otherwise hides the contacts header.
     *
     * @param cursor cursor with the company contacts
     */
    public void onRetrieveContactsComplete(Cursor cursor) {
        Log.i(TAG, "onRetrieveContactsComplete");

        // When the fragment is not visible, the cursor is closed and nothing is shown.
        if (!isVisible()) {
            Log.w(TAG, "NOT visible");
            if (cursor != null) {
                cursor.close();
            }
        } else {
            // Contacts are shown only when people are public or the user is registered to the
            // event, and the cursor is non-null with at least one row.
            if ((isPeopleNavItemPublic || ((signedInUser != null) && (signedInUser.isRegisteredToEvent(conferenceId)))) &&
                    (cursor != null) && (cursor.getCount() > 0)) {
                userContacts = cursor;
                listView = (ListView) convertView.findViewById(R.id.contact_list);

                // No column-to-view mapping is given to the adapter.
                int[] to = new int[]{};
                // The previous adapter's cursor is taken before the adapter is replaced, and
                // closed afterwards unless it is the same cursor.
                Cursor oldCursor = (dataAdapter != null) ? dataAdapter.getCursor() : null;
                dataAdapter = new UserInfoAdapter(getActivity(), R.layout.user_info, cursor, columns, to, 0);

                listView.setAdapter(dataAdapter);
                if (oldCursor != null && oldCursor != cursor) {
                    oldCursor.close();
                }
                // Sizes the contact list to all its rows, as is done for materials.
                setListViewHeightBasedOnChildren(listView);
            } else {
                // The header is hidden and the cursor closed when contacts may not or cannot be
                // shown.
                holder.contactsHeader.setVisibility(View.GONE);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Changes only the id used by later view creation, contact tasks and saved state; views
     * already bound are not refreshed.
     */
    public void setCompanyId(int id) {
        companyId = id;
    }
}
