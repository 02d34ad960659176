/*
 * Shows one conversation between the signed-in user and another user at the current event, lets
 * the user post messages into local storage, and shows a meeting panel whose content depends on
 * the stored thread's state. onCreateView builds the toolbar and compose box, and
 * onActivityCreated loads the thread row and message cursor, attaches the adapter and picks the
 * meeting panel. Broadcasts received between onResume and onPause reload the same state.
 * messageThreadId, messageThreadCursor, cursor and conferenceId are shared by the lifecycle
 * methods, click handlers and receivers. Volley requests check contact and meeting credits, and
 * meeting buttons open a schedule fragment on a back stack entry named "MessageListFragment",
 * which popBack later removes.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.MessagesListAdapter;
import com.valletec.match.matchtemplate.common.CallbackListener;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.MeetingActionType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.MessageDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.SignedInUserRegistrationsDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.MeetingCreditsResponse;
import com.valletec.match.matchtemplate.models.Message;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.Registration;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * setRetainInstance(true) in both constructors makes fields set at construction survive activity
 * recreation, because they are held in fields rather than in an arguments Bundle.
 */
public class MessagesListFragment extends Fragment {
    private static final String TAG = "MessagesListFragment";
    private static final String TAG_EXCEPTION = "MessagesListFragmentException";

    private View rootView;
    private ListView listView;
    private MessagesListAdapter messagesListAdapter;

    /**
     * Holds the message rows of the current thread after it is swapped into the adapter; each swap
     * closes the cursor it replaces.
     */
    private Cursor cursor;
    /**
     * Row of the current thread, read by refreshMeetingActions for columns such as confirmed,
     * cancelled, ignored and creator_id; it is null when there is no thread, the user is signed
     * out, or the thread was cancelled.
     */
    private Cursor messageThreadCursor;

    private StickyScrollView stickyScrollView;

    private MessageDataHelper dbHelper;
    private MessageThreadDataHelper messageThreadDbHelper;
    private ConferencesDataHelper conferencesDataHelper;

    private MatchApplication app;

    private Context context;

    private String parentFragmentName;

    /**
     * 0 means no thread exists yet; the first post creates one, and the sync receiver may reset it
     * to 0.
     */
    private int messageThreadId;

    /**
     * Taken from the application's current event at construction and refreshed on each sync
     * broadcast; it can be null, in which case no conference is looked up.
     */
    private Integer conferenceId;

    /**
     * Only a value above 0 triggers the contact-credit request in onCreateView.
     */
    private int registrationId;

    /**
     * The other participant, whose id is used to create threads, find threads between the two
     * users and check meeting credits.
     */
    private User conversingUser;

    /**
     * Only setRetainInstance is done here; app, context, conversingUser and conferenceId stay
     * null, so the fields the view code reads are set only by the other constructor.
     */
    public MessagesListFragment() {
        setRetainInstance(true);
    }

    public MessagesListFragment(Context context, int messageThreadId, int registrationId, User sender,
                                String parentFragmentName) {
        setRetainInstance(true);
        this.app = MatchApplication.getInstance();
        this.context = context;
        this.messageThreadId = messageThreadId;
        this.parentFragmentName = parentFragmentName;
        this.conversingUser = sender;
        // conferenceId is read once here; afterwards only the sync receiver changes it.
        this.conferenceId = this.app.getCurrentEventId();
        this.registrationId = registrationId;
    }

    /**
     * Passes registrationId 0, so onCreateView skips the contact-credit check.
     */
    public static MessagesListFragment newInstance(Context context, int messageThreadId,
                                                   User conversingUser, String parentFragmentName) {
        return new MessagesListFragment(context, messageThreadId, 0, conversingUser, parentFragmentName);
    }

    /**
     * With a positive registrationId, onCreateView sends a contact-credit request for that
     * registration.
     */
    public static MessagesListFragment newInstance(Context context, int messageThreadId, int registrationId,
                                                   User conversingUser, String parentFragmentName) {
        return new MessagesListFragment(context, messageThreadId, registrationId, conversingUser,
                parentFragmentName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_thread_layout, container, false);

        listView = (ListView) rootView.findViewById(R.id.message_thread_list);

        // The title stays empty unless both the user and its profile exist; otherwise it reads as
        // the you_and string followed by first and last name.
        String customToolbarTitle = "";
        if (conversingUser != null && conversingUser.profile != null) {
            customToolbarTitle = getResources().getString(R.string.you_and) + " " + conversingUser.profile.getFirstName() + " " + conversingUser.profile.getLastName();
        }
        createCustomActionBar(rootView, inflater, customToolbarTitle);

        final TextView composeTextView =
                (TextView) rootView.findViewById(R.id.compose_textview);

        final ImageButton postMessageButton = (ImageButton) rootView.findViewById(R.id.post_message_button);
        // Stays disabled until the text watcher sees at least two characters.
        postMessageButton.setEnabled(false);

        // The thread helper is fetched here because the post handler uses it; the message helper
        // dbHelper, which that handler also uses, is assigned later in onActivityCreated.
        messageThreadDbHelper = MessageThreadDataHelper.getInstance(getActivity().getBaseContext());

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // length() counts every character, spaces included, so "a" keeps the button
                // disabled and "ok" or "a " enables it.
                if (composeTextView.length() > 1) {
                    postMessageButton.setEnabled(true);
                } else {
                    postMessageButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        composeTextView.addTextChangedListener(textWatcher);

        // Builds a Message from the box, clears the box, creates a thread if none exists, saves
        // the message and reloads the list.
        View.OnClickListener postMessageButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date now = new Date();
                final User creator = MatchApplication.getInstance().getSignedInUser();

                Message message = new Message();
                message.action = "c";
                message.message = composeTextView.getText().toString();
                // createdAt and viewedAt get the same formatted timestamp, so the user's own
                // message is stored as already viewed.
                message.createdAt = Utils.toString(now, true);
                message.viewedAt = message.createdAt;
                message.creatorId = creator.getId();

                // The text was copied into the message above; clearing it fires the watcher, which
                // disables the button again.
                composeTextView.setText("");

                if (messageThreadId == 0) {
                    // The long id returned by create is narrowed to int; the thread is tied to
                    // both users and the current conferenceId.
                    messageThreadId = (int) messageThreadDbHelper.create(creator.getId(), conversingUser.getId(), conferenceId);
                }

                // When create returned 0, nothing is saved and the list is not reloaded, although
                // the box is already cleared.
                if (messageThreadId != 0) {
                    messageThreadDbHelper.saveMessage(messageThreadId, conversingUser.getId(), message, conferenceId);

                    // Re-queries the whole thread rather than appending one row; swapCursor hands
                    // back the previous cursor, which is closed here.
                    cursor = dbHelper.getMessages(messageThreadId);

                    Cursor oldCursor = messagesListAdapter.swapCursor(cursor);
                    if (oldCursor != null) oldCursor.close();
                }
            }
        };

        postMessageButton.setOnClickListener(postMessageButtonClickListener);

        stickyScrollView = (StickyScrollView) rootView.findViewById(R.id.message_thread_scrollview);

        // Uses the context passed at construction, not getActivity().
        conferencesDataHelper = ConferencesDataHelper.getInstance(context);

        // The request is asynchronous; its listener may show the no-credits dialog after the view
        // is shown.
        if (registrationId > 0) {
            checkContactCredits(registrationId);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned here, after onCreateView, so the post handler and sync receiver depend on this
        // method having run.
        dbHelper = MessageDataHelper.getInstance(getActivity().getBaseContext());

        SignedInUser signedInUser = MatchApplication.getInstance().getSignedInUser();

        // Both cursors are reset so values from a retained earlier instance are not reused if the
        // thread lookup below is skipped.
        messageThreadCursor = null;

        cursor = null;

        if (messageThreadId > 0) {
            // The thread row is read only when someone is signed in; otherwise the thread counts
            // as missing.
            messageThreadCursor = (signedInUser == null) ? null :
                    messageThreadDbHelper.getMessageThread(messageThreadId);

            // Boolean.valueOf(String) is true only for "true" in any letter case, so a stored "1"
            // or null reads as false; a missing row also counts as not cancelled.
            Boolean cancelled = (messageThreadCursor == null) ? false :
                    Boolean.valueOf(
                            messageThreadCursor.getString(
                                    messageThreadCursor.getColumnIndex("cancelled")
                            )
                    );

            // A cancelled thread is treated as none: the id becomes 0 so the next post creates a
            // new thread, and the panel falls back to the request view.
            if (cancelled) {
                messageThreadId = 0;
                messageThreadCursor = null;
            } else {
                cursor = dbHelper.getMessages(messageThreadId);
            }
        }

        Log.d(TAG, "messageThreadId: " + messageThreadId);

        // An adapter already on the list is reused and given the new cursor; otherwise a new one
        // is built with empty from/to mappings and flags 0.
        messagesListAdapter = (MessagesListAdapter) listView.getAdapter();

        if (messagesListAdapter == null) {
            messagesListAdapter = new MessagesListAdapter(getActivity(), conferenceId,
                    cursor,
                    new String[]{},
                    new int[]{},
                    0
            );

            // The adapter is given the scroll view that holds the list.
            messagesListAdapter.scrollView = stickyScrollView;

            listView.setAdapter(messagesListAdapter);
            listView.setDivider(null);
            listView.setDividerHeight(0);
        } else {
            Cursor oldCursor = messagesListAdapter.swapCursor(cursor);
            if (oldCursor != null) oldCursor.close();
        }

        Conference conference = null;

        // With a null conferenceId no conference is found, and the panel is hidden below.
        if (conferenceId != null) {
            conference = conferencesDataHelper.getConference(conferenceId);
        }

        // Meeting actions appear only for a stored conference that is not a community; every other
        // case hides the panel.
        if (conference != null && !conference.isCommunity) {
            refreshMeetingActions();
        } else {
            // The stub id finds nothing once the stub has been inflated, so the inflated panel is
            // looked up under meeting_actions instead.
            View meetingActionView = rootView.findViewById(R.id.meetingDetailViewStub);

            if (meetingActionView == null) {
                meetingActionView = rootView.findViewById(R.id.meeting_actions);
            }

            if (meetingActionView != null) {
                meetingActionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This filter also includes the no-contact-credits action, so such a broadcast both
        // reloads the thread here and shows the dialog through the second receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valletec.match.tasks.MessageThreadSync");
        intentFilter.addAction("message_failure_no_contact_credits_notification");

        getActivity().registerReceiver(messageThreadSyncReceiever, intentFilter);

        IntentFilter contactCreditsIntentFilter = new IntentFilter("message_failure_no_contact_credits_notification");

        getActivity().registerReceiver(messageFailureNoContactCreditsReceiver, contactCreditsIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // these calls rely on the matching registration in onResume.
        getActivity().unregisterReceiver(messageThreadSyncReceiever);
        getActivity().unregisterReceiver(messageFailureNoContactCreditsReceiver);
    }

    /**
     * Each panel builder follows the same steps: the first call inflates the stub with the chosen
     * layout, and later calls find the stub gone and swap out the view under meeting_actions
     * through replaceLayout.
     */
    private void createMeetingRequestView() {
        ViewStub meetingDetailViewStub = (ViewStub) rootView.findViewById(R.id.meetingDetailViewStub);

        View meetingDetailView;

        if (meetingDetailViewStub != null) {
            meetingDetailViewStub.setLayoutResource(R.layout.meeting_request);
            meetingDetailView = meetingDetailViewStub.inflate();
        } else {
            meetingDetailView = replaceLayout(rootView.findViewById(R.id.meeting_actions), R.layout.meeting_request);
        }

        // Null when neither the stub nor a meeting_actions view is found, and then no listener is
        // attached.
        if (meetingDetailView != null) {
            Button requestButton = (Button) meetingDetailView.findViewById(R.id.request_button);
            requestButton.setOnClickListener(meetingActionButtonOnClickListener);
        }
    }

    /*
    * (display pending status for meeting)
    * */
    private void createWaitingForMeetingResponseView() {
        // Same stub-or-replace steps as the request view, with a cancel button routed to the
        // shared action listener.
        ViewStub meetingDetailViewStub = (ViewStub) rootView.findViewById(R.id.meetingDetailViewStub);

        View meetingDetailView;

        if (meetingDetailViewStub != null) {
            meetingDetailViewStub.setLayoutResource(R.layout.meeting_wait_for_response);
            meetingDetailView = meetingDetailViewStub.inflate();
        } else {
            meetingDetailView = replaceLayout(rootView.findViewById(R.id.meeting_actions), R.layout.meeting_wait_for_response);
        }

        if (meetingDetailView != null) {
            Button cancelButton = (Button) meetingDetailView.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(meetingActionButtonOnClickListener);
        }
    }

    /**
     * Same stub-or-replace steps, and it fills in the requester's first name when one is known.
     */
    private void createMeetingConfirmView() {
        ViewStub meetingDetailViewStub = (ViewStub) rootView.findViewById(R.id.meetingDetailViewStub);

        View meetingDetailView;

        if (meetingDetailViewStub != null) {
            meetingDetailViewStub.setLayoutResource(R.layout.meeting_confirm);
            meetingDetailView = meetingDetailViewStub.inflate();
        } else {
            meetingDetailView = replaceLayout(rootView.findViewById(R.id.meeting_actions), R.layout.meeting_confirm);
        }

        if (meetingDetailView != null) {
            Button confirmButton = (Button) meetingDetailView.findViewById(R.id.confirm_button);

            TextView requestDetailTextView = (TextView) meetingDetailView.findViewById(R.id.request_details);

            String conversingUserFirstName = "";

            // conversingUser is dereferenced without a null check; only its profile may be null.
            Profile conversingUserProfile = conversingUser.getProfile();
            if (conversingUserProfile != null) {
                conversingUserFirstName = conversingUserProfile.firstName;
            }

            // With an empty first name the layout's own text for request_details stays in place.
            if (conversingUserFirstName.length() > 0) {
                requestDetailTextView.setText(String.format(getResources().getString(R.string.meeting_request_details), conversingUserFirstName));
            }

            confirmButton.setOnClickListener(meetingActionButtonOnClickListener);
        }
    }

    /**
     * Shows a confirmed meeting; times are shown only when both are present, for example
     * "<existing_meeting_detail> <start in long format> - <end time>", otherwise the manual-time
     * text.
     */
    private void createMeetingDetailView(Date localStartTime, Date localEndTime, String location) {
        // Both date patterns come from string resources, so the start shows the full date and time
        // while the end shows only the time.
        SimpleDateFormat localStartTimeFormat = new SimpleDateFormat(getString(R.string.EEE_MMM_d_yyyy_h_mm));

        SimpleDateFormat localEndTimeFormat = new SimpleDateFormat(getString(R.string.h_mm_a));

        ViewStub meetingDetailViewStub = (ViewStub) rootView.findViewById(R.id.meetingDetailViewStub);

        View meetingDetailView;

        if (meetingDetailViewStub != null) {
            meetingDetailViewStub.setLayoutResource(R.layout.meeting_detail);
            meetingDetailView = meetingDetailViewStub.inflate();
        } else {
            meetingDetailView = replaceLayout(rootView.findViewById(R.id.meeting_actions), R.layout.meeting_detail);
        }

        if (meetingDetailView != null) {
            TextView details = (TextView) meetingDetailView.findViewById(R.id.details);

            TextView locationTextView = (TextView) meetingDetailView.findViewById(R.id.location);

            Button rescheduleButton = (Button) meetingDetailView.findViewById(R.id.reschedule_button);

            Button cancelButton = (Button) meetingDetailView.findViewById(R.id.cancel_button);

            String detailsString;

            if (localStartTime != null && localEndTime != null) {
                detailsString = getResources().getString(R.string.existing_meeting_detail) + " " + localStartTimeFormat.format(localStartTime)
                        + " - " + localEndTimeFormat.format(localEndTime);
            } else {
                detailsString = getResources().getString(R.string.existing_meeting_manual_time);
            }

            details.setText(detailsString);

            // Location is set as given; a null location gives an empty TextView.
            locationTextView.setText(location);

            rescheduleButton.setOnClickListener(meetingActionButtonOnClickListener);

            cancelButton.setOnClickListener(meetingActionButtonOnClickListener);
        }
    }

    /**
     * Maps the clicked button to a MeetingActionType ordinal stored under "meeting_action_type";
     * any other id returns before anything happens.
     */
    private View.OnClickListener meetingActionButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View buttonView) {
            final Bundle args = new Bundle();

            int buttonId = buttonView.getId();
            if (buttonId == R.id.request_button) {
                args.putInt("meeting_action_type", MeetingActionType.REQUEST.ordinal());
            } else if (buttonId == R.id.confirm_button) {
                args.putInt("meeting_action_type", MeetingActionType.CONFIRM.ordinal());
            } else if (buttonId == R.id.reschedule_button) {
                args.putInt("meeting_action_type", MeetingActionType.RESCHEDULE.ordinal());
            } else if (buttonId == R.id.cancel_button) {
                args.putInt("meeting_action_type", MeetingActionType.CANCEL.ordinal());
            } else {
                return;
            }

            // Request and confirm wait for a meeting-credit check before scheduling, while
            // reschedule and cancel schedule at once.
            if (buttonId == R.id.request_button ||
                    buttonId == R.id.confirm_button) {
                checkMeetingCredits(buttonView, conversingUser.getId(), new CallbackListener() {
                    @Override
                    public void onCall(Object data) {
                        // Runs when the server allows the meeting and also when the credit request
                        // fails, because the error listener calls the same callback.
                        scheduleMeeting(args);
                    }
                });
            } else {
                scheduleMeeting(args);
            }
        }

        // Replaces the content container with the schedule fragment and makes this fragment its
        // target with request code 0, which onActivityResult checks when it receives a thread id.
        private void scheduleMeeting(Bundle args) {
            MeetingScheduleFragment fragment = MeetingScheduleFragment.newInstance(context, messageThreadId, conversingUser);

            fragment.setArguments(args);

            // context must be the hosting FragmentActivity for this cast to succeed.
            FragmentActivity activity = (FragmentActivity) context;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_right_fast);
            transaction.replace(R.id.content_container, fragment);
            fragment.setTargetFragment(MessagesListFragment.this, 0);
            // popBack removes this named entry to leave the conversation.
            transaction.addToBackStack("MessageListFragment");
            transaction.commit();
        }
    };

    /**
     * Swaps oldlayout for a new inflation while keeping its id and index, so the next call can
     * find it again under the same id; for example an old view at index 2 with id meeting_actions
     * becomes a new view at index 2 with that id.
     */
    private View replaceLayout(View oldlayout, int new_layout) {
        View newLayout;

        // A null old view gives null, which callers check before wiring buttons.
        if (oldlayout == null) {
            newLayout = null;
        } else {
            int lastLayoutId = oldlayout.getId();
            ViewGroup parent = (ViewGroup) oldlayout.getParent();
            int index = parent.indexOfChild(oldlayout);
            parent.removeView(oldlayout);
            // Inflated with the parent for layout params but not attached, so addView can place it
            // at the old index.
            newLayout = getActivity().getLayoutInflater().inflate(new_layout, parent, false);
            newLayout.setId(lastLayoutId);
            parent.addView(newLayout, index);
        }

        return newLayout;
    }

    /**
     * Installs a title-only custom view in the action bar, turns off home-as-up and switches
     * MainActivity to back navigation; the host must be MainActivity.
     */
    private void createCustomActionBar(View view, LayoutInflater inflater, String customToolbarTitle) {
        final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        View customNav = inflater.inflate(R.layout.title_only_toolbar, null);

        TextView titleText = (TextView)customNav.findViewById(R.id.title_text);
        titleText.setText(customToolbarTitle);

        actionBar.setCustomView(customNav);

        actionBar.setDisplayHomeAsUpEnabled(false);

        // setCustomView has already placed customNav inside the Toolbar, so its parent is cast to
        // Toolbar.
        Toolbar parent =(Toolbar) customNav.getParent();

        //remove app icon padding from the left
        parent.setContentInsetsAbsolute(0,0);

        ((MainActivity) getActivity()).setNavMode(NavMode.BACK);
    }

    /**
     * Picks the panel: no thread row or a chat thread shows the request view; a cancelled or
     * ignored thread adds nothing; a confirmed one shows details; an unconfirmed one shows the
     * waiting view to its creator and the confirm view when the other user created it.
     */
    private void refreshMeetingActions() {
        User signedInUser = MatchApplication.getInstance().getSignedInUser();

        if (messageThreadCursor == null) {
            createMeetingRequestView();
        } else {
            Boolean confirmed = Boolean.valueOf(
                    messageThreadCursor.getString(messageThreadCursor.getColumnIndex("confirmed"))
            );

            Boolean cancelled = Boolean.valueOf(
                    messageThreadCursor.getString(messageThreadCursor.getColumnIndex("cancelled"))
            );

            Boolean ignored = Boolean.valueOf(
                    messageThreadCursor.getString(messageThreadCursor.getColumnIndex("ignored"))
            );

            Boolean isChat = messageThreadDbHelper.isChat(messageThreadCursor);

            Integer creatorId = messageThreadCursor.getInt(
                    messageThreadCursor.getColumnIndex("creator_id")
            );

            String localStartTimeString = messageThreadCursor.getString(messageThreadCursor.getColumnIndex("event_local_start_time"));

            String localEndTimeString = messageThreadCursor.getString(messageThreadCursor.getColumnIndex("event_local_end_time"));

            String location = messageThreadCursor.getString(messageThreadCursor.getColumnIndex("location"));

            // Only a thread with a positive server_id is marked as viewed.
            int serverId = messageThreadCursor.getInt(messageThreadCursor.getColumnIndex("server_id"));

            if (serverId > 0) {
                messageThreadDbHelper.markAsViewed(messageThreadId, conferenceId);
            }

            if (isChat) {
                createMeetingRequestView();
            } else {
                if (!cancelled && !ignored) {
                    if (confirmed) {
                        Date localStartTime = null;

                        Date localEndTime = null;

                        // Dates are parsed only when both strings exist; otherwise both stay null
                        // and the detail view shows the manual-time text.
                        if (localStartTimeString != null && localEndTimeString != null) {
                            localStartTime = Utils.toDate(localStartTimeString);
                            localEndTime = Utils.toDate(localEndTimeString);
                        }

                        createMeetingDetailView(localStartTime, localEndTime, location);
                    } else if (signedInUser != null && signedInUser.getId() == creatorId) {
                        createWaitingForMeetingResponseView();
                    } else if (conversingUser != null && conversingUser.getId() == creatorId) {
                        createMeetingConfirmView();
                    }
                }
            }
        }
    }

    protected class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    /**
     * Parses the registration JSON with Gson, stores it as a one-element list, and shows the
     * no-credits dialog when available contact credits are 0 or below; for example 3 is only
     * stored, while 0 is stored and raises the dialog.
     */
    protected class ContactCreditsResponseListener
            implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            String responseString = null;

            if (response != null) {
                responseString = response.toString();
            }

            if (responseString != null && responseString.length() != 0) {
                Gson gson = new Gson();

                Registration registration = gson.fromJson(responseString, Registration.class);

                if (registration != null) {
                    SignedInUserRegistrationsDataHelper signedInUserRegistrationsDataHelper =
                            SignedInUserRegistrationsDataHelper.getInstance(context);

                    List<Registration> registrations = new ArrayList<>(1);

                    registrations.add(registration);

                    signedInUserRegistrationsDataHelper.insert(registrations);

                    if (registration.getContactCreditsAvailable() <= 0) {
                        showNoContactCreditsAlert();
                    }
                }
            }
        }
    }

    /**
     * Sends GET to base_url plus the formatted registrations path plus "/" and the id, with a JSON
     * Accept header and the session cookie, uncached, using the long sync timeout and default
     * retries.
     */
    public void checkContactCredits(Integer registrationId) {
        String apiVersion = getResources().getString(R.string.api_version);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers = MatchApplication.getInstance().addSessionCookie(headers);

        String url = getString(R.string.base_url)
                + String.format(getResources().getString(R.string.get_registrations), apiVersion)
                + "/" + registrationId;

        CustomRequest jsonRequest =
                new CustomRequest(Request.Method.GET, url,
                        null, new ContactCreditsResponseListener(),
                        new ErrorListener(), Request.Priority.NORMAL,
                        headers);

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_long_sync_timeout),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        jsonRequest.setShouldCache(Boolean.FALSE);

        RequestQueue mRequestQueue = app.getRequestQueue();

        mRequestQueue.add(jsonRequest);
    }

    /**
     * Disables the button and shows the progress bar, then POSTs other_user_id to the
     * meeting-credit endpoint for the current conference; callback runs only when confirming is
     * allowed or the request fails.
     */
    private void checkMeetingCredits(final View buttonView,
                                     final Integer userId,
                                     final CallbackListener callback) {
        Utils.disableView(buttonView);
        setMeetingCreditsCheckProgressBarVisibility(View.VISIBLE);

        String apiVersion = getResources().getString(R.string.api_version);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers = MatchApplication.getInstance().addSessionCookie(headers);

        String url = getString(R.string.base_url)
                + String.format(getResources().getString(R.string.get_confirmed_meeting_credits_limit),
                apiVersion, conferenceId);

        Map<String, String> params = new HashMap<String, String>();

        params.put("other_user_id", String.valueOf(userId));

        final CustomRequest jsonRequest =
                new CustomRequest(
                        Request.Method.POST,
                        url,
                        params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String responseString = null;

                                if (response != null) {
                                    responseString = response.toString();
                                }

                                // With a null or empty response nothing below runs, so the button
                                // and progress bar keep their current state.
                                if (responseString != null && responseString.length() != 0) {
                                    Gson gson = new Gson();

                                    MeetingCreditsResponse meetingCreditsResponse = gson.fromJson(responseString, MeetingCreditsResponse.class);

                                    if (meetingCreditsResponse != null && !meetingCreditsResponse.canConfirm) {
                                        // The current user's credits are checked first, so when
                                        // both are 0 only the own-limit message is shown; when
                                        // both still have credits but canConfirm is false, no
                                        // dialog appears and only the button is restored.
                                        if (meetingCreditsResponse.availableCredits.currentUser == null ||
                                                meetingCreditsResponse.availableCredits.currentUser == 0) {
                                            //let user know user has used all credits
                                            showNoMeetingCreditsAlert(getString(R.string.you_reached_meeting_credits_limit));
                                        } else if (meetingCreditsResponse.availableCredits.otherUser == null ||
                                                meetingCreditsResponse.availableCredits.otherUser == 0) {
                                            //let user know the other user has used all credits
                                            showNoMeetingCreditsAlert(getString(R.string.other_user_reached_meeting_credits_limit));
                                        }

                                        Utils.enableView(buttonView);
                                        setMeetingCreditsCheckProgressBarVisibility(View.INVISIBLE);
                                    } else {
                                        if (callback != null) {
                                            callback.onCall(null);
                                        }
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Failures restore the button and hide the bar, then still proceed
                                // through the callback.
                                Utils.enableView(buttonView);
                                setMeetingCreditsCheckProgressBarVisibility(View.GONE);

                                if (callback != null) {
                                    callback.onCall(null);
                                }
                            }
                        },
                        Request.Priority.NORMAL,
                        headers
                );

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_long_sync_timeout),
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        jsonRequest.setShouldCache(Boolean.FALSE);

        final RequestQueue mRequestQueue = app.getRequestQueue();

        // queue the request after a short delay (0.8 sec)
        Handler handler = new Handler();
        // The Handler binds to the calling thread's looper, here the main thread, so the request
        // is queued 800 ms later from there.
        handler.postDelayed(new Runnable() {
            public void run() {
                mRequestQueue.add(jsonRequest);
            }
        }, 800);
    }

    /**
     * On sync, reloads the thread between both users for the current event; a found row rebinds
     * its messages, while none resets the id to 0 and empties the list. Then the panel is rebuilt,
     * and nothing happens when signed out.
     */
    private BroadcastReceiver messageThreadSyncReceiever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            conferenceId = app.getCurrentEventId();

            User signedInUser = MatchApplication.getInstance().getSignedInUser();

            if (signedInUser != null) {
                messageThreadCursor = messageThreadDbHelper.getMessageThreadBetweenUsers(
                        signedInUser.getId(), conversingUser.getId(), conferenceId);

                if (messageThreadCursor != null) {
                    int idIndex = messageThreadCursor.getColumnIndex("_id");

                    // The id now comes from the row's _id column, which can differ from the id
                    // this fragment was opened with.
                    messageThreadId = messageThreadCursor.getInt(idIndex);
                    cursor = dbHelper.getMessages(messageThreadId);
                    Cursor oldCursor = messagesListAdapter.swapCursor(cursor);
                    if (oldCursor != null) oldCursor.close();
                } else {
                    messageThreadId = 0;
                    cursor = null;
                    Cursor oldCursor = messagesListAdapter.swapCursor(null);
                    if (oldCursor != null) oldCursor.close();
                }

                refreshMeetingActions();
            }
        }
    };

    /**
     * Shows a dialog that cannot be dismissed by tapping outside; both buttons leave the
     * conversation through popBack, and the purchase button first opens a browser on a URL built
     * from the conference's url field.
     */
    private void showNoContactCreditsAlert() {
        Utils.hideSoftKeyboard(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setPositiveButton(getString(R.string.purchase_contact_credits), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The conference is looked up again by the current conferenceId when the button is
                // pressed.
                Conference conference = conferencesDataHelper.getConference(conferenceId);

                String url = getString(R.string.base_url) + String.format(getString(R.string.purchase_contact_credits_url), conference.url);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

                popBack();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                Utils.hideSoftKeyboard(getActivity());

                popBack();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setMessage(getString(R.string.no_contact_credits_message));
        alert.show();
    }

    /**
     * Shows the given text with a single OK button that only dismisses.
     */
    private void showNoMeetingCreditsAlert(final String messageString) {
        Utils.hideSoftKeyboard(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setMessage(messageString);
        alert.show();
    }

    /**
     * Fires on the same action that the sync receiver also handles.
     */
    private BroadcastReceiver messageFailureNoContactCreditsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNoContactCreditsAlert();
        }
    };

    private void setMeetingCreditsCheckProgressBarVisibility(int visibility) {
        // The layout may lack progress_bar, in which case the call does nothing.
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * Pops back to the "MessageListFragment" entry inclusively, removing it and everything above
     * it; any exception is logged instead of thrown.
     */
    private void popBack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        try {
            // This transaction carries only the animations and is committed after the pop.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
            fragmentManager.popBackStack("MessageListFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "ERROR: Unable to pop back");
        }
    }

    /**
     * Returns the other participant set at construction.
     */
    public User getConversingUser() {
        return conversingUser;
    }

    /**
     * Request code 0 matches the target set in scheduleMeeting; the thread id is taken from the
     * "message_thread_id" extra, keeping the current id when the extra is absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (data != null && data.hasExtra("message_thread_id")) {
                messageThreadId = data.getIntExtra("message_thread_id", messageThreadId);
            }
        }
    }

    private class ViewHolder {

    }

    /**
     * Hides the keyboard while the activity is still attached, before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        Utils.hideSoftKeyboard(getActivity());

        super.onDestroy();
    }

    @Override
    public void onViewStateRestored (Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
