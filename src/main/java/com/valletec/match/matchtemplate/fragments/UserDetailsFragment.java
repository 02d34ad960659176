/*
 * Shows one attendee's profile for the conference the app currently has selected, and lets the
 * viewer like that attendee or open a message thread with them; on the viewer's own profile the
 * contact button opens an edit-profile dialog instead. onAttach reads the user id from the
 * arguments, takes the conference from the application and obtains the data helpers. onCreateView
 * then loads the user, sets up the toolbar, binds views through a ViewHolder and registers two
 * broadcast receivers before showUserDetails fills each section. Each action checks the viewer in
 * turn: with no signed-in user it starts authCheck with AuthObserver, which calls contact once
 * notified; a viewer not registered to the conference gets a registration prompt. A like toggle
 * writes through LikesDataHelper and disables the like control until the likes broadcast
 * re-enables it, and onDestroyView unregisters both receivers.
 */
package com.valletec.match.matchtemplate.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.BadgeListAdapter;
import com.valletec.match.matchtemplate.adapters.UserCompaniesListAdapter;
import com.valletec.match.matchtemplate.adapters.UserEducationListAdapter;
import com.valletec.match.matchtemplate.adapters.UserEmploymentListAdapter;
import com.valletec.match.matchtemplate.common.LikeType;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.RegistrationAlertDialogListener;
import com.valletec.match.matchtemplate.common.RegistrationAlertType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.components.CustomHorizontalListView;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.LikesDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.SignedInUserRegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Education;
import com.valletec.match.matchtemplate.models.Employment;
import com.valletec.match.matchtemplate.models.Like;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.Registration;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserDetailsFragment extends BaseFragment
{
    /**
     * Holds the most recent edit-profile dialog, created by the edit-profile click listener when
     * the viewer is looking at their own profile.
     */
    protected EditUserProfileDialogFragment userProfileDialogFragment;

    /**
     * Same TextView as holder.numLikesText, kept as a field so the like click listener can write
     * the new count through it.
     */
    private TextView numLikesText;

    private MatchApplication app;
    /**
     * Passed to every authCheck call from this screen; its recipientId is kept equal to userId, so
     * a completed sign-in leads to contact for the displayed user.
     */
    private AuthObserver observer;
    /**
     * Layout inflated by onCreateView, chosen in the constructor.
     */
    private int layoutResId;
    private VirtualCompanyDataHelper virtualCompanyDataHelper;
    /**
     * The user being displayed; onAttach overwrites it from the "user_id" argument, so the
     * argument value is the one every later lookup uses.
     */
    private int userId;
    private VirtualUserDataHelper dbHelper;
    private MessageThreadDataHelper messageThreadDbHelper;
    private ConferencesDataHelper conferencesDataHelper;
    private View customMenuView;
    /**
     * Directory holding user photos named "<id>.PNG", built in onAttach as the app's files
     * directory, a slash and the users_dir_name string.
     */
    private String photoFileDir;
    /**
     * Base context of the host activity; both receivers are registered and unregistered on this
     * same context, which keeps each pair matched.
     */
    private Context context;
    private ViewHolder holder;

    private static final String TAG = "UserDetailsFragment";

    /**
     * Like count as this screen sees it: seeded from user.numLikes in onCreateView, moved by one
     * on each toggle and passed to the helper as the new total.
     */
    private int numLikes;
    /**
     * Ids of users the viewer has liked in this conference; reloaded on view creation, on every
     * like click and on every likes broadcast.
     */
    private ArrayList<Integer> userLikeIds;

    private LikesDataHelper likesDataHelper;

    /**
     * The retained instance keeps userId and the observer across activity re-creation. The
     * observer's recipientId is this user, so a sign-in started from this screen ends by
     * contacting them. The conferenceId given here lasts only until onAttach replaces it.
     * userId is also kept in the arguments, from which onAttach reads it.
     */
    public UserDetailsFragment(int userId, int conferenceId)
    {
        setRetainInstance(true);
        this.userId = userId;
        this.conferenceId = conferenceId;
        this.observer = new AuthObserver();
        observer.recipientId = userId;
        navMenuItemType = NavMenuItemType.PEOPLE;
        layoutResId = R.layout.user_details_layout;
        Bundle arguments = new Bundle();
        arguments.putInt("user_id", userId);
        setArguments(arguments);
    }

    /**
     * The system restores the fragment through this constructor and then hands it its arguments.
     */
    public UserDetailsFragment()
    {
        this(0, 0);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        userId = getArguments().getInt("user_id");
        observer.recipientId = userId;

        app = MatchApplication.getInstance();
        context = getActivity().getBaseContext();
        // The conference comes from the application's current event rather than from the
        // constructor argument, so every lookup below uses the event the app has selected at
        // attach time.
        conferenceId = app.getCurrentEventId();

        dbHelper = VirtualUserDataHelper.getInstance(context);
        messageThreadDbHelper = MessageThreadDataHelper.getInstance(context);
        virtualCompanyDataHelper = VirtualCompanyDataHelper.getInstance(context);
        conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        // For a files directory F the result is F + "/" + users_dir_name; showUserDetails appends
        // "/<id>.PNG" to it.
        photoFileDir = context.getFilesDir() + "/" + context.getString(R.string.users_dir_name);
    }

    /**
     * Same as calling the two-argument constructor; userId also lands in the arguments that
     * onAttach reads.
     */
    public static UserDetailsFragment newInstance(int userId, int conferenceId)
    {
        return new UserDetailsFragment(userId, conferenceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View convertView = inflater.inflate(layoutResId, container, false);

        // Uses the userId and conferenceId resolved in onAttach; the next step reads numLikes
        // straight from this record.
        User user = dbHelper.getUser(userId, conferenceId);

        // set the likes for the user
        numLikes = user.numLikes;

        likesDataHelper = LikesDataHelper.getInstance(context);
        // Loaded here only to pick the like button's starting drawable; the click listener reloads
        // it before toggling.
        userLikeIds = likesDataHelper.getLikeIds(conferenceId, LikeType.User);     // get the likes for this conference
        // Runs before the views are bound; it casts the host to MainActivity and replaces the
        // action bar's custom view.
        createCustomActionBar(convertView, inflater);

        // A freshly inflated view carries no tag, so the holder is normally built here and then
        // stored on the root view for reuse.
        holder = (ViewHolder) convertView.getTag();
        if (holder == null)
        {
            holder = new ViewHolder();

            holder.fullName = (TextView) convertView.findViewById(R.id.full_name);
            holder.jobHeadline = (TextView) convertView.findViewById(R.id.job_headline);
            holder.photo = (CircularImageView) convertView.findViewById(R.id.photo);
            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.infoAtConferenceHeader = (TextView) convertView.findViewById(R.id.info_at_conference_header);
            holder.aboutMeLayout = (LinearLayout) convertView.findViewById(R.id.about_me_layout);
            holder.aboutMe = (TextView) convertView.findViewById(R.id.about_me);
            holder.interests = (TextView) convertView.findViewById(R.id.interests);
            holder.companiesHeader = (TextView) convertView.findViewById(R.id.representing_companies_header);
            holder.companiesList = (ListView) convertView.findViewById(R.id.representing_companies_list);
            holder.additionalInfo = (TextView) convertView.findViewById(R.id.additional_info);
            holder.interestHeader = (TextView) convertView.findViewById(R.id.interests_header);
            holder.positionHeader = (TextView) convertView.findViewById(R.id.employments_header);
            holder.educationHeader = (TextView) convertView.findViewById(R.id.education_header);
            holder.additionalInfoHeader = (TextView) convertView.findViewById(R.id.additional_info_header);
            holder.educationListView = (ListView) convertView.findViewById(R.id.education_list);
            holder.employmentListView = (ListView) convertView.findViewById(R.id.employement_list);
            holder.badgeLayout = (LinearLayout) convertView.findViewById(R.id.badge_layout);
            holder.badgeListView = (CustomHorizontalListView) convertView.findViewById(R.id.badge_list);
            holder.contactButton = (Button) convertView.findViewById(R.id.contact_button);
            holder.likeButtonLayout = (LinearLayout) convertView.findViewById(R.id.like_button_layout);
            holder.likeButton = (ImageButton) convertView.findViewById(R.id.user_likes_image);
            holder.numLikesText = (TextView) convertView.findViewById(R.id.user_likes_value);
            numLikesText = holder.numLikesText;

            // Placeholder adapters with no data; showUserDetails replaces each one for sections
            // that have content and hides the rest.
            holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, null);
            holder.userEducationListAdapter = new UserEducationListAdapter(context, R.id.education_list, null);
            holder.userEmploymentListAdapter = new UserEmploymentListAdapter(context, R.id.employement_list, null);
            holder.userCompaniesListAdapter = new UserCompaniesListAdapter(context, R.layout.company_user_representation_list_item, null, new String[0], new int[0], 0);

            convertView.setTag(holder);
        }

        // fetch the user like ids when the user adds a like
        context.registerReceiver(likeChangedReceiver, new IntentFilter("LikesDataHelperNotification"));
        // Both receivers are registered on every view creation and removed in onDestroyView; the
        // likes one restores the like button state and the profile one refreshes the headline and
        // interests after an edit.
        context.registerReceiver(profileChangedReceiver, new IntentFilter("UserProfileDataHelperNotification"));

        /*
            Define the click listener for contacting the user
         */
        View.OnClickListener onContactClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Order of checks: no signed-in user leads to sign-in, a user registered to this
                // conference opens messages, and anyone else gets the registration prompt.
                SignedInUser signedInUser = app.getSignedInUser();

                if (signedInUser == null)
                {
                    // 'Sign-in required' processing
                    Context context = getActivity();
                    // When authCheck notifies the observer with an Integer, AuthObserver.update
                    // calls contact with the displayed user's id.
                    MatchApplication.getInstance().authCheck(context, observer, conferenceId);
                }
                else if (signedInUser.isRegisteredToEvent(conferenceId))
                {
                    // Opens an existing thread with this user or starts a new one; see contact.
                    contact(userId);
                }
                else
                {
                    //'Registration required' processing
                    app.registrationCheck(getActivity(), RegistrationAlertType.ACCESS_PRIVATE_RESOURCE, registrationAlertDialogListener);
                }
            }
        };

        View.OnClickListener onEditProfileClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                User currentUser = app.getSignedInUser();

                Context context = getActivity();
                FragmentActivity parentActivity = (FragmentActivity) context;

                // The dialog edits the signed-in user's own record, with the event id read again
                // from the application.
                userProfileDialogFragment = EditUserProfileDialogFragment.newInstance(currentUser.getId(), app.getCurrentEventId());

                userProfileDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                // Shown without a frame in the light Holo theme, under the tag "profile dialog".
                userProfileDialogFragment.show(parentActivity.getSupportFragmentManager(), "profile dialog");
            }
        };

        holder.contactButton.setOnClickListener(onContactClickListener);

        // Are we showing a signed in user's own details?
        User signedInUser = MatchApplication.getInstance().getSignedInUser();
        // On the viewer's own profile the label becomes edit_profile and the listener is replaced;
        // a view keeps only the last click listener set, so exactly one of the two handlers is
        // active.
        if (signedInUser != null && signedInUser.getId() == userId)
        {
            holder.contactButton.setText(getString(R.string.edit_profile));
            holder.contactButton.setOnClickListener(onEditProfileClickListener);
        }
        else
        {
            // Showing someone else's.
            holder.contactButton.setOnClickListener(onContactClickListener);
        }

        // Selected drawable when the displayed user's id is among the viewer's liked ids for this
        // conference.
        if(userLikeIds.contains(userId) && user != null)
        {
            holder.likeButton.setBackgroundResource(R.drawable.button_like_selected);
        }
        else
        {
            holder.likeButton.setBackgroundResource(R.drawable.button_like);
        }


        holder.likeButtonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                /* If user is logged in and a registered user of this event AND the action is being performed on an *other* user, then write back to the DB*/
                SignedInUser signedInUser = app.getSignedInUser();

                // Same gating as the contact button; when the viewer is looking at their own
                // profile none of the branches apply and the click does nothing.
                if (signedInUser == null)
                {
                    // 'Sign-in required' processing
                    Context context = getActivity();
                    MatchApplication.getInstance().authCheck(context, observer, conferenceId);
                } else if (!signedInUser.isRegisteredToEvent(conferenceId))
                {
                    //'Registration required' processing
                    Context context = getActivity();
                    app.registrationCheck(context, RegistrationAlertType.ACCESS_PRIVATE_RESOURCE, registrationAlertDialogListener);

                } else if (signedInUser.getId() != userId)
                {
                    // Ids are read again so the toggle follows the database rather than the list
                    // loaded when the view was created.
                    int newNumLikes;
                    // get the list of ids for the likes in this conference related to the type user
                    userLikeIds = likesDataHelper.getLikeIds(conferenceId, LikeType.User);

                    if(userLikeIds.contains(userId))    // if list contains user id
                    {
                        // Already liked: with numLikes 5 the new total is 4, which the helper
                        // receives together with the removal.
                        newNumLikes = numLikes - 1;

                        // Unlike This user. Delete from the db
                        likesDataHelper.deleteLike(userId, conferenceId, newNumLikes, LikeType.User);

                        // delete this user from userLikeIds
                        userLikeIds.remove(Integer.valueOf(userId)); //delete the object not remove at index

                        // The count text changes at once, while the button drawable is left for
                        // likeChangedReceiver to update.
                        String numLikesString = Integer.toString(newNumLikes);
                        numLikesText.setText(numLikesString);
                    }
                    else
                    {
                        // Not yet liked: with numLikes 5 the new total is 6.
                        newNumLikes = numLikes + 1;

                        // Add the like for this user
                        Like like = new Like(userId, "User");
                        // The Like carries the user id and the type string "User"; the conference
                        // and new total go to save alongside it.
                        likesDataHelper.save(like, conferenceId, newNumLikes, LikeType.User);

                        // add this user to the userLikeIds
                        userLikeIds.add(userId);

                        String numLikesString = Integer.toString(newNumLikes);
                        numLikesText.setText(numLikesString);
                    }

                    // Keeps the local count in step with what is shown, so the next toggle starts
                    // from the value on screen.
                    numLikes = newNumLikes;
                    // A disabled view receives no clicks, so a second toggle cannot start until
                    // likeChangedReceiver re-enables the control after the helper's notification.
                    holder.likeButtonLayout.setEnabled(false);
                }
            }
        });

        // Fills every section of the page; it does nothing when the user record is null.
        showUserDetails(holder, user);

        return convertView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // No work beyond the superclass call.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // registered in onCreateView, for the views it made
        context.unregisterReceiver(likeChangedReceiver);
        // Balances the registrations made in onCreateView, so each view creation adds one
        // registration per receiver and each view destruction removes it.
        context.unregisterReceiver(profileChangedReceiver);
    }

    /*
        Do the custom configuration of the action bar required for displaying user details.
     */
    private void configureActionBar()
    {
        MainActivity activity = (MainActivity) getActivity();

        // Get an instance of the action bar and turn on the enabled icon (for back navigation)
        ActionBar actionBar = activity.getSupportActionBar();

        // Turns on the up affordance, hides the current tab's custom view if there is one, and
        // switches MainActivity to back navigation.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Get (if any) the custom menu view  for whichever tab is currently showing - then hide it
        if (actionBar.getCustomView() != null)
        {
            // INVISIBLE hides the view but keeps the space it takes up in the bar.
            actionBar.getCustomView().setVisibility(View.INVISIBLE);
        }

        ((MainActivity) getActivity()).setNavMode(NavMode.BACK);
    }

    /*
    Create the custom action bar that will sit in the space normally occupied by the tabs
    */
    private void createCustomActionBar(View view, LayoutInflater inflater)
    {
        // The cast requires the host activity to be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();

        // Inflated with no parent; setCustomView below attaches it to the bar, which is why its
        // parent can be read afterwards.
        customMenuView = inflater.inflate(R.layout.title_only_toolbar, null);

        // Get an instance of the action bar and turn on the enabled icon (for back navigation)
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(customMenuView);

        // Display the new menu.
        actionBar.setDisplayHomeAsUpEnabled(true); //show back button
        // The cast relies on setCustomView having added the view directly to a Toolbar; zeroing
        // the insets lets the title layout use the bar's full width.
        Toolbar parent = (Toolbar) customMenuView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((MainActivity) getActivity()).setNavMode(NavMode.BACK);
    }

    /**
     * For each section the value is shown when present, while a null or empty value hides the
     * section and its header; when user is null nothing on the page is touched.
     */
    private void showUserDetails(ViewHolder holder, User user)
    {

        if (user != null)
        {
            int id = user.getId();

            Profile profile = user.getProfile();

            String aboutMe = profile.getAboutMe();

            // Both names go through Utils.capitalizeFirstLetter and are joined with one space, and
            // that full name is reused in the conference header.
            String firstName = Utils.capitalizeFirstLetter(profile.getFirstName());

            String lastName = Utils.capitalizeFirstLetter(profile.getLastName());

            String fullName = firstName + " " + lastName;

            String interests = profile.getInterests();

            String location = profile.getDisplayLocation();

            String affiliations = profile.getAffiliations();

            List<Education> educations = profile.getEducations();

            List<Employment> positions = profile.getEmployments();

            List<String> badges = user.getBadges();

            // Cursor of the companies this user represents at the conference; when it has rows it
            // becomes the data of the companies adapter.
            Cursor representingCompaniesCursor =  virtualCompanyDataHelper.getCompaniesCursorForUser(conferenceId, userId);

            holder.fullName.setText(fullName);

            holder.jobHeadline.setText(profile.getHeadline());

            String numLikesString = Integer.toString(user.numLikes);
            // Shows user.numLikes from the same record that seeded the numLikes field.
            holder.numLikesText.setText(numLikesString);

            if (location != null && location.length() > 0)
            {
                holder.location.setText(location);
            }
            else
            {
                holder.location.setVisibility(View.GONE);
            }

            Conference conference = conferencesDataHelper.getConference(conferenceId);

            // Stays empty when the conference or its name is missing, so the header becomes the
            // full name, a space, the R.string.at text and a trailing space.
            String conferenceName = "";

            if (conference != null && conference.name != null)
            {
                conferenceName = conference.name;
            }

            String infoAtConferenceHeader = fullName + " " + getString(R.string.at) + " " + conferenceName;

            holder.infoAtConferenceHeader.setText(infoAtConferenceHeader);

            if (aboutMe != null && aboutMe.length() > 0)
            {
                holder.aboutMe.setText(aboutMe);
            }
            else
            {
                holder.aboutMe.setVisibility(View.GONE);
                holder.aboutMeLayout.setVisibility(View.GONE);
            }

            if (interests != null && interests.length() > 0)
            {
                holder.interests.setText(profile.getInterests());
            }
            else
            {
                holder.interests.setVisibility(View.GONE);
                holder.interestHeader.setVisibility(View.GONE);
            }

            if (representingCompaniesCursor != null && representingCompaniesCursor.getCount() > 0)
            {
                // Replaces the placeholder adapter; afterwards the list's height is fixed to the
                // total of its rows so every row shows at full height within the page.
                holder.userCompaniesListAdapter = new UserCompaniesListAdapter(getActivity(), R.layout.company_user_representation_list_item, representingCompaniesCursor, new String[]{}, new int[]{}, 0);
                holder.companiesList.setAdapter(holder.userCompaniesListAdapter);
                holder.companiesList.setDivider(null);
                holder.companiesList.setDividerHeight(0);

                setListViewHeightBasedOnChildren(holder.companiesList);
            }
            else
            {
                holder.companiesHeader.setVisibility(View.GONE);
                holder.companiesList.setVisibility(View.GONE);
            }


            if (affiliations != null && affiliations.length() > 0)
            {
                holder.additionalInfo.setText(affiliations);
            }
            else
            {
                holder.additionalInfo.setVisibility(View.GONE);
                holder.additionalInfoHeader.setVisibility(View.GONE);
            }


            if (educations != null && educations.size() > 0)
            {
                holder.userEducationListAdapter = new UserEducationListAdapter(getActivity(), R.id.education_list,
                        educations);
                // The education and employment adapters receive the fragment manager from
                // getFragmentManager.
                holder.userEducationListAdapter.setFragmentManager(getFragmentManager());
                holder.educationListView.setAdapter(holder.userEducationListAdapter);
                holder.educationListView.setDivider(null);
                holder.educationListView.setDividerHeight(0);

                setListViewHeightBasedOnChildren(holder.educationListView);
            }
            else
            {
                holder.educationListView.setVisibility(View.GONE);
                holder.educationHeader.setVisibility(View.GONE);
            }


            if (positions != null && positions.size() > 0)
            {
                holder.userEmploymentListAdapter = new UserEmploymentListAdapter(getActivity(), R.id.employement_list,
                        positions);
                holder.userEmploymentListAdapter.setFragmentManager(getFragmentManager());
                holder.employmentListView.setAdapter(holder.userEmploymentListAdapter);
                holder.employmentListView.setDivider(null);
                holder.employmentListView.setDividerHeight(0);

                setListViewHeightBasedOnChildren(holder.employmentListView);
            }
            else
            {
                holder.employmentListView.setVisibility(View.GONE);
                holder.positionHeader.setVisibility(View.GONE);
            }


            // For id 42 the path is photoFileDir + "/42.PNG"; when no such file exists the
            // anonymous photo is used.
            String filePath = photoFileDir + "/" + id + ".PNG";

            if (new File(filePath).exists())
            {

                BitmapFactory.Options options = new BitmapFactory.Options();

                // Default options, so the file is decoded at full size.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath,
                        options);

                holder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
                holder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
                holder.photo.setImageBitmap(bitmap);
            }
            else
            {
                // Fallback image from resources, given the same border colour and width as a
                // stored photo.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymous_photo);

                holder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
                holder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
                holder.photo.setImageBitmap(bitmap);
            }

            if (badges != null && badges.size() > 0)
            {
                // Final copy of the count so the touch and drag listeners below can read it.
                final int totalBadges = badges.size();

                holder.badgeListView.setVisibility(View.VISIBLE);

                holder.badgeListAdapter = new BadgeListAdapter(context, R.id.badge_list, badges);
                holder.badgeListView.setAdapter(holder.badgeListAdapter);

                setListViewWidthBasedOnChildren(holder.badgeListView);

                holder.badgeListView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // With more than three badges the list asks its ancestors not to intercept
                        // the gesture, so the horizontal scroll reaches it; returning false leaves
                        // normal handling to the list.
                        if (totalBadges > 3)
                        {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }

                        return false;
                    }
                });

                View.OnDragListener dragListener = new View.OnDragListener()
                {
                    @Override
                    public boolean onDrag(View v, DragEvent event)
                    {
                        // Same rule as the touch listener, applied to drag events.
                        if (totalBadges > 3)
                        {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }

                        return false;
                    }
                };

                holder.badgeListView.setOnDragListener(dragListener);

            }
            else
            {
                // No badges: both the badge section and its list are hidden.
                holder.badgeLayout.setVisibility(View.GONE);
                holder.badgeListView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Starts from getLeft() + getRight(), adds each row's measured width, then adds count - 1; for
     * left 0, right 300 and three rows 80 wide it gives 0 + 300 + 240 + 2 = 542.
     */
    protected void setListViewWidthBasedOnChildren(CustomHorizontalListView customHorizontalListView)
    {

        ListAdapter listAdapter = customHorizontalListView.getAdapter();

        if (listAdapter != null)
        {
            int totalWidth = customHorizontalListView.getLeft() + customHorizontalListView
                    .getRight();

            for (int i = 0; i < listAdapter.getCount(); i++)
            {
                View listItem = listAdapter.getView(i, null, customHorizontalListView);
                if (listItem != null)
                {
                    if (listItem instanceof ViewGroup)
                    {
                        // ViewGroup rows get wrap_content LinearLayout params before measuring,
                        // and measure(0, 0) passes UNSPECIFIED specs, so each row reports its
                        // natural size.
                        listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                                .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(0, 0);
                    totalWidth += listItem.getMeasuredWidth();
                }
            }

            ViewGroup.LayoutParams param = customHorizontalListView.getLayoutParams();

            param.width = totalWidth + (listAdapter.getCount() - 1/*dividerHeight*/);
            customHorizontalListView.setLayoutParams(param);

        }
    }

    /**
     * Height is top and bottom padding plus each row's measured height plus the divider height for
     * each gap; with padding 8 and 8, three rows of 50 and divider 0 it gives 16 + 150 + 0 = 166.
     * Callers only use it on non-empty adapters, so the gap count is never negative.
     */
    protected void setListViewHeightBasedOnChildren(ListView listView)
    {

        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null)
        {
            int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();

            for (int i = 0; i < listAdapter.getCount(); i++)
            {
                View listItem = listAdapter.getView(i, null, listView);
                if (listItem != null)
                {
                    if (listItem instanceof ViewGroup)
                    {
                        listItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                                .WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }

            ViewGroup.LayoutParams param = listView.getLayoutParams();

            param.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(param);
        }
    }

    /**
     * Needs both the recipient record and a signed-in user, and does nothing without them; it
     * finds an existing thread id or else the viewer's registration id, then either pops back to a
     * message list or pushes a new one.
     */
    private void contact(int recipientId)
    {
        User user = dbHelper.getUser(recipientId, conferenceId);

        User signedInUser = MatchApplication.getInstance().getSignedInUser();

        Context context = getActivity();

        if (signedInUser != null && user != null)
        {
            // is there a message thread between the users?
            // if so, get the messageThread id

            Cursor messageThreadCursor = messageThreadDbHelper.getMessageThreadBetweenUsers(signedInUser.getId(), recipientId, conferenceId);

            // if no, set it to 0
            int messageThreadId = 0;

            // A null cursor means no thread and the id stays 0; otherwise _id is read from the
            // cursor's current row and the cursor is closed.
            if (messageThreadCursor != null)
            {
                int messageThreadIdColumnIdx = messageThreadCursor.getColumnIndex("_id");
                messageThreadId = messageThreadCursor.getInt(messageThreadIdColumnIdx);
                messageThreadCursor.close();
            }

            int registrationId = 0;

            // The code treats 0 as "no thread"; only then is the signed-in user's registration for
            // this conference looked up and passed on, and registrationId stays 0 when none is
            // stored.
            if (messageThreadId == 0)
            {
                SignedInUserRegistrationsDataHelper signedInUserRegistrationsDataHelper = SignedInUserRegistrationsDataHelper.getInstance(context);
                Registration signedInUserRegistration = signedInUserRegistrationsDataHelper.getRegistration(conferenceId);

                if (signedInUserRegistration != null)
                {
                    registrationId = signedInUserRegistration.getId();
                }
            }

            // Figure out whether or not to use a fast animation transition between the fragments
            // by checking if the previous fragment is the same as the one we are about to show.
            int count = getFragmentManager().getBackStackEntryCount();
            // Stays null with an empty back stack; otherwise it holds the name of the top back
            // stack entry.
            String tagOfCurrentFragment = null;

            if (count > 0)
            {
                FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(
                        getFragmentManager().getBackStackEntryCount() - 1);

                String backEntryName = backEntry.getName();

                tagOfCurrentFragment = backEntryName;
            }

            FragmentActivity parentActivity = (FragmentActivity) context;
            FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            //Must now animate the transition
            if (tagOfCurrentFragment != null && "MessageListFragment".equals(tagOfCurrentFragment))
            {
                // When the top entry is "MessageListFragment" the back stack is popped to return
                // to that list, and the transaction carrying only the fast right-slide animations
                // is committed.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
                fragmentManager.popBackStackImmediate();

                fragmentTransaction.commit();
            }
            else
            {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);

                // Otherwise a new message list for the thread or registration id replaces
                // content_container under the back stack name "MessageListFragment", the name the
                // check above looks for; "UserDetailFragment" is passed as the caller tag.
                MessagesListFragment messagesListFragment = MessagesListFragment.newInstance(context, messageThreadId, registrationId, user, "UserDetailFragment");
                fragmentTransaction.replace(R.id.content_container, messagesListFragment);
                fragmentTransaction.addToBackStack("MessageListFragment");

                fragmentTransaction.commit();
            }

        }

    }

	/*	CLASS(ES)	*/

    // updates the likeIds
    private BroadcastReceiver likeChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reloads the liked ids after any likes notification, sets the matching drawable, and
            // re-enables the like control that the click listener disabled.
            userLikeIds = likesDataHelper.getLikeIds(conferenceId, LikeType.User);     // get the likes for this conference

            if(userLikeIds.contains(userId))    // if list contains user id
            {
                holder.likeButton.setBackgroundResource(R.drawable.button_like_selected);
            }
            else
            {
                holder.likeButton.setBackgroundResource(R.drawable.button_like);
            }
            holder.likeButtonLayout.setEnabled(true);

        }
    };

    private BroadcastReceiver profileChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reloads the user and updates only the headline and interests; every other section
            // keeps what showUserDetails set when the view was created.
            User user = dbHelper.getUser(userId, conferenceId);

            Profile profile = user.getProfile();

            holder.jobHeadline.setText(profile.getHeadline());
            holder.interests.setText(profile.getInterests());

        }
    };

    /**
     * Holds the views looked up once per created view, stored on the root view's tag, along with
     * the adapters currently bound to the lists.
     */
    private class ViewHolder
    {
        TextView fullName;
        TextView jobHeadline;
        CircularImageView photo;
        TextView location;
        TextView infoAtConferenceHeader;
        TextView aboutMe;
        TextView interests;
        TextView companiesHeader;
        LinearLayout aboutMeLayout;
        LinearLayout badgeLayout;
        ListView employmentListView;
        ListView educationListView;
        ListView companiesList;
        CustomHorizontalListView badgeListView;
        TextView additionalInfo;
        TextView educationHeader;
        TextView positionHeader;
        TextView interestHeader;
        TextView additionalInfoHeader;
        Button contactButton;
        ImageButton likeButton;
        LinearLayout likeButtonLayout;
        TextView numLikes;
        TextView numLikesText;

        UserCompaniesListAdapter userCompaniesListAdapter;
        UserEducationListAdapter userEducationListAdapter;
        UserEmploymentListAdapter userEmploymentListAdapter;
        BadgeListAdapter badgeListAdapter;
    }

    /**
     * Passed to every authCheck call from this screen; any Integer notification opens messages
     * with recipientId through contact, whatever its value.
     */
    private class AuthObserver implements Observer
    {
        private int recipientId;

        @Override
        public void update(Observable observable, Object data)
        {
            if (data instanceof Integer)
            {
                Integer authStatus = (Integer) data;

                // A recipientId of 0, as left by the no-argument constructor before onAttach runs,
                // skips the contact step.
                if (recipientId > 0)
                {
                    contact(recipientId);
                }
            }
        }
    }

    /**
     * Used by both registration prompts: continue does nothing, cancel only logs, and signing in
     * as another user restarts authCheck with the same observer, so a completed sign-in leads to
     * contact.
     */
    RegistrationAlertDialogListener registrationAlertDialogListener = new RegistrationAlertDialogListener()
    {
        @Override
        public void onContinueClick()
        {
        }

        @Override
        public void onCancelClick()
        {
            Log.d(TAG, "onCancelClick");
        }

        @Override
        public void onSignInAsAnotherUserClick()
        {
            Log.d(TAG, "onSignInAsAnotherUserClick");

            Context context = getActivity();

            MatchApplication.getInstance().authCheck(context, observer, conferenceId);
        }
    };
}
