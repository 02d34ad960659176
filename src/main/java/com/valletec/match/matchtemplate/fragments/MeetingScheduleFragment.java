/*
 * Lets the signed-in user request, confirm, reschedule or cancel a meeting with another user, then
 * posts that action to the server and mirrors it into the local thread and message tables.
 * newInstance preloads any existing thread values. onCreateView reads the action type from the
 * arguments and sets up the duration, when and where rows. The three picker dialogs report back
 * through the selection callbacks, where each earlier choice clears the later ones and every
 * change re-runs refreshSendButton. Sending builds POST parameters and shows a progress dialog
 * whose onStart either fakes a demo response or queues the Volley request; handleResponse then
 * writes both rows, notifies the target fragment and finishes the dialog.
 */
package com.valletec.match.matchtemplate.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.MeetingActionCode;
import com.valletec.match.matchtemplate.common.MeetingActionType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.MessageDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Message;
import com.valletec.match.matchtemplate.models.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three dialog selection interfaces so that each picker dialog can call
 * onDurationConfirmed, onTimesConfirmed or onLocationConfirmed on this fragment.
 */
public class MeetingScheduleFragment extends Fragment implements MeetingDurationDialogFragment.MeetingDurationSelection, MeetingTimesDialogFragment.MeetingTimesSelection, MeetingLocationsDialogFragment.MeetingLocationSelection {

    private static final String TAG = MeetingScheduleFragment.class.getSimpleName();
    private static final String TAG_EXCEPTION = MeetingScheduleFragment.class.getSimpleName() + "Exception";
    /**
     * Pattern for proposed_time in the POST body. The trailing Z adds the zone offset, so the
     * server receives an absolute moment rather than a bare local time.
     */
    private static final String MEETING_API_PROPOSED_TIME_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    /**
     * Sent as event_message[choice] in place of proposed_time when no start time has been chosen,
     * meaning the time is left to be decided manually.
     */
    private static final String MEETING_API_CHOICE_NO_TIME = "no_time";
    private Context context;
    private FragmentActivity fragmentActivity;
    private MeetingDurationDialogFragment meetingDurationDialogFragment;
    private MeetingTimesDialogFragment meetingTimesDialogFragment;
    private MeetingLocationsDialogFragment meetingLocationsDialogFragment;
    private IndefiniteProgressDialogFragment progressDialogFragment;

    private TextView titleTextView;
    private RelativeLayout durationContainer;
    private RelativeLayout whenContainer;
    private RelativeLayout whereContainer;
    private TextView durationTextView;
    private TextView whenTextView;
    private TextView whereTextView;

    /**
     * Local database id of the thread, or 0 or less for a new one; handleResponse replaces it with
     * the id that updateOrInsert returns.
     */
    private int messageThreadId;
    /**
     * Server id read from the thread row and passed to the times and locations dialogs; it stays 0
     * for a new thread, so event_id is then left out of the POST.
     */
    private int messageThreadServerId;
    /**
     * Closed in newInstance right after its values are read, so this field only ever holds a
     * closed cursor.
     */
    private Cursor messageThreadCursor;
    private MatchApplication app;
    private Conference conference;
    private User conversingUser;
    private User creator;

    private View rootView;

    private EditText messageEditText;
    /**
     * Updated on every text change and null until the user types; refreshSendButton and the send
     * listener both read it.
     */
    private String messageBody;

    private MeetingActionType meetingActionType;
    private Message message;

    // meeting request portion
    private int duration;
    private String location;
    /**
     * A null value means no fixed time, which is shown as deciding manually and sent as
     * choice=no_time.
     */
    private Date startTime;
    private Button sendButton;
    /**
     * Filled only when newInstance finds the thread row, from its confirmed column; it is
     * forwarded to the times dialog only when true.
     */
    private Boolean isConfirmed;

    private ConferencesDataHelper conferenceDataHelper;
    private DemoHelper demoHelper;
    private CustomRequest jsonRequest;

    /**
     * Retaining the instance keeps the fields that newInstance sets directly (context, user,
     * thread values) across activity recreation, since none of them are stored in the arguments
     * Bundle.
     */
    public MeetingScheduleFragment() {
        // Required empty public constructor
        this.setRetainInstance(true);
    }

    /**
     * Stores its inputs straight into fields rather than into arguments. The caller must still
     * attach an arguments Bundle before the view is created, because onCreateView calls getInt on
     * it without a null check.
     */
    public static MeetingScheduleFragment newInstance(Context context, int messageThreadId, User conversingUser) {
        MeetingScheduleFragment meetingScheduleFragment = new MeetingScheduleFragment();
        meetingScheduleFragment.app = MatchApplication.getInstance();
        meetingScheduleFragment.context = context;
        meetingScheduleFragment.messageThreadId = messageThreadId;
        meetingScheduleFragment.conversingUser = conversingUser;

        if (messageThreadId > 0) {
            // fill existing details of message thread if one already exists
            MessageThreadDataHelper messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
            Cursor messageThreadCursor = messageThreadDataHelper.getMessageThread(messageThreadId);
            meetingScheduleFragment.messageThreadCursor = messageThreadCursor;
            if (messageThreadCursor != null) {
                // Reads the current cursor row by column name; the column order of the thread
                // table does not matter here.
                meetingScheduleFragment.messageThreadServerId = messageThreadCursor.getInt(messageThreadCursor.getColumnIndex("server_id"));
                meetingScheduleFragment.duration = messageThreadCursor.getInt(messageThreadCursor.getColumnIndex("proposed_duration"));
                meetingScheduleFragment.location = messageThreadCursor.getString(messageThreadCursor.getColumnIndex("location"));
                meetingScheduleFragment.startTime = Utils.toDate2(messageThreadCursor.getString(messageThreadCursor.getColumnIndex("event_local_start_time")));

                // Compared against the strings "true" and "false", which are the values
                // handleResponse writes to this column.
                meetingScheduleFragment.isConfirmed = messageThreadCursor.getString(messageThreadCursor.getColumnIndex("confirmed")).equalsIgnoreCase("true");
                messageThreadCursor.close();
            }
        }

        // The signed-in user becomes creator_id both in the POST and in the local rows.
        meetingScheduleFragment.creator = MatchApplication.getInstance().getSignedInUser();
        meetingScheduleFragment.message = new Message();
        return meetingScheduleFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the context captured in newInstance rather than the activity, so newInstance must
        // have run before this.
        conferenceDataHelper = ConferencesDataHelper.getInstance(context);
        demoHelper = DemoHelper.getInstance(context);
        Integer conferenceId = app.getCurrentEventId();
        // The conference supplies the default duration for requests, the URL segment for the POST
        // and the demo check.
        conference = conferenceDataHelper.getConference(conferenceId);

        // Load rootView
        rootView = inflater.inflate(R.layout.meeting_schedule, container, false);

        titleTextView = (TextView) rootView.findViewById(R.id.title);

        durationContainer = (RelativeLayout) rootView.findViewById(R.id.duration_container);
        whenContainer = (RelativeLayout) rootView.findViewById(R.id.when_container);
        whereContainer = (RelativeLayout) rootView.findViewById(R.id.where_container);

        durationTextView = (TextView) rootView.findViewById(R.id.duration);
        whenTextView = (TextView) rootView.findViewById(R.id.when);
        whereTextView = (TextView) rootView.findViewById(R.id.where);
        messageEditText = (EditText) rootView.findViewById(R.id.message);

        // Recover any information that was passed into this fragment to us
        Bundle bundle = getArguments();
        // A missing key yields -1, which leaves the default REQUEST in place; any other value is
        // taken as an ordinal into MeetingActionType.values().
        int meetingActionTypeInt = bundle.getInt("meeting_action_type", -1);

        // Pre-initialize the meeting action type to avoid a NullPointerException later
        meetingActionType = MeetingActionType.REQUEST;

        if (meetingActionTypeInt >= 0) {
            meetingActionType = MeetingActionType.values()[meetingActionTypeInt];
        }

        // Keep track of the currently active activity
        fragmentActivity = getActivity();

        // Set up TextView content and onClick listeners for each container
        durationTextView.setText(getResources().getString(R.string.select));
        // A new duration dialog is built on each click, and the current duration is passed in only
        // when one has been set (greater than 0).
        View.OnClickListener durationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeetingScheduleFragment.this.meetingDurationDialogFragment = MeetingDurationDialogFragment.newInstance(conferenceId);
                if (duration > 0) {
                    // pass existing duration (if any) to meetingDurationDialogFragment
                    MeetingScheduleFragment.this.meetingDurationDialogFragment.setExistingDuration(duration);
                }
                MeetingScheduleFragment.this.meetingDurationDialogFragment.setSelectionListener(MeetingScheduleFragment.this);
                MeetingScheduleFragment.this.meetingDurationDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "MeetingDurationDialogFragment");
            }
        };
        durationContainer.setOnClickListener(durationClickListener);


        View.OnClickListener whenClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The times dialog gets the server thread id and the current duration, so a
                // duration chosen earlier shapes the times it offers.
                MeetingScheduleFragment.this.meetingTimesDialogFragment = MeetingTimesDialogFragment.newInstance(messageThreadServerId, duration);
                if (startTime != null) {
                    // pass existing time (if any) to meetingTimesDialogFragment
                    MeetingScheduleFragment.this.meetingTimesDialogFragment.setExistingTime(startTime);
                }
                if (isConfirmed) {
                    MeetingScheduleFragment.this.meetingTimesDialogFragment.setIsConfirmed(isConfirmed);
                }
                MeetingScheduleFragment.this.meetingTimesDialogFragment.setListener(MeetingScheduleFragment.this);
                MeetingScheduleFragment.this.meetingTimesDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "MeetingTimesDialogFragment");
            }
        };
        whenContainer.setOnClickListener(whenClickListener);

        View.OnClickListener whereClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locations dialog also receives the chosen start time, which can be null when
                // the time is left to be decided manually.
                MeetingScheduleFragment.this.meetingLocationsDialogFragment = MeetingLocationsDialogFragment.newInstance(messageThreadServerId, duration, startTime);
                if (location != null) {
                    // pass existing location (if any) to meetingLocationsDialogFragment
                    MeetingScheduleFragment.this.meetingLocationsDialogFragment.setExistingLocation(location);
                }
                MeetingScheduleFragment.this.meetingLocationsDialogFragment.setListener(MeetingScheduleFragment.this);
                MeetingScheduleFragment.this.meetingLocationsDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "MeetingLocationsDialogFragment");
            }
        };
        whereContainer.setOnClickListener(whereClickListener);

        // onTextChanged keeps messageBody in sync, and afterTextChanged then re-checks the length
        // limits through refreshSendButton.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageBody = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Check minimum message requirements
                refreshSendButton();
            }
        });

        // Configure the appearance of the screen to match the meeting action
        switch(meetingActionType) {
            // For a request only the duration is chosen here: the host default is preloaded, and
            // when and where are locked with text saying the other user decides them.
            case REQUEST:
                titleTextView.setText(getResources().getString(R.string.meeting_request_title));
                // determine the host's default to display here
                if (conference.meetingDuration > 0) {
                    duration = conference.meetingDuration;
                    // Integer division truncates the minutes, so a conference default of 1800
                    // seconds shows 30 and 90 seconds shows 1.
                    durationTextView.setText(String.valueOf((duration /60) + " " + getResources().getString(R.string.minutes)));
                }
                disableWhen(meetingActionType);
                disableWhere(meetingActionType);
                break;
            // Uses the duration stored on the thread. enableWhen clears startTime, so a confirming
            // user must pick a time again before where unlocks.
            case CONFIRM:
                titleTextView.setText(getResources().getString(R.string.meeting_confirm_title));
                if (duration > 0) {
                    durationTextView.setText(String.valueOf((duration /60) + " " + getResources().getString(R.string.minutes)));
                }
                enableWhen();
                disableWhere(meetingActionType);
                break;
            // Shows the stored duration, time and location as they are without resetting them, so
            // a reschedule can be sent using the existing location.
            case RESCHEDULE:
                titleTextView.setText(getResources().getString(R.string.meeting_reschedule_title));
                if (duration > 0) {
                    durationTextView.setText(String.valueOf((duration /60) + " " + getResources().getString(R.string.minutes)));
                }

                if (startTime != null) {
                    whenTextView.setText(Utils.toString2(startTime, getResources().getString(R.string.ccc_MM_dd_yy_hh_mm_a)));
                } else {
                    whenTextView.setText(getResources().getString(R.string.meeting_decide_manually));
                }

                if (location != null) {
                    whereTextView.setText(location);
                }
                break;
            // Cancelling needs only the message text, so the three picker rows and their dividers
            // are hidden.
            case CANCEL:
                titleTextView.setText(getResources().getString(R.string.meeting_cancel_title));
                durationContainer.setVisibility(View.GONE);
                whenContainer.setVisibility(View.GONE);
                whereContainer.setVisibility(View.GONE);
                rootView.findViewById(R.id.duration_divider).setVisibility(View.GONE);
                rootView.findViewById(R.id.when_divider).setVisibility(View.GONE);
                break;
        }

        // The send button belongs to this custom action bar view, so createCustomActionBar is what
        // makes sendButton available to refreshSendButton.
        if (conversingUser != null && conversingUser.profile != null) {
            String title = getResources().getString(R.string.you_and) + " " + conversingUser.profile.getFirstName();
            createCustomActionBar(container, inflater, title);
        }

        // Sets the initial send state from the values preloaded above; for a request this counts
        // the conference default duration.
        refreshSendButton();
        return rootView;
    }

    /**
     * Called only for REQUEST in this class. It clears any start time so that no proposed time is
     * sent, and locks the row.
     */
    private void disableWhen(MeetingActionType meetingActionType) {
        startTime = null;
        Utils.disableView(whenContainer);
        switch (meetingActionType) {
            case REQUEST:
                String tbd = "";
                if (conversingUser != null && conversingUser.profile != null) {
                    String conversingUserFirstName = conversingUser.profile.firstName;
                    // Puts the other user's first name into the resource string; without a profile
                    // the row text is left empty.
                    tbd = String.format(getResources().getString(R.string.meeting_tbd_by_other_user), conversingUserFirstName);
                }
                whenTextView.setText(tbd);
                break;
            case CONFIRM:
            case RESCHEDULE:
                whereTextView.setText(getResources().getString(R.string.pick_duration_first));
                break;
        }
    }

    /**
     * Re-enables the row and clears the time, so a fresh choice is needed.
     */
    private void enableWhen() {
        Utils.enableView(whenContainer);
        resetWhen();
    }

    private void resetWhen() {
        startTime = null;
        whenTextView.setText(getResources().getString(R.string.select));
    }

    /**
     * Clears the location and locks the row. It runs on first display for request and confirm, and
     * again whenever the duration changes.
     */
    private void disableWhere(MeetingActionType meetingActionType) {
        location = null;
        Utils.disableView(whereContainer);
        switch (meetingActionType) {
            case REQUEST:
                String tbd = "";
                if (conversingUser != null && conversingUser.profile != null) {
                    String conversingUserFirstName = conversingUser.profile.firstName;
                    tbd = String.format(getResources().getString(R.string.meeting_tbd_by_other_user), conversingUserFirstName);
                }
                whereTextView.setText(tbd);
                break;
            case CONFIRM:
            case RESCHEDULE:
                whereTextView.setText(getResources().getString(R.string.pick_time_first));
                break;
        }
    }

    /**
     * Called after each time choice. It clears the location, because a place picked for the
     * previous time may not fit the new one.
     */
    private void enableWhere() {
        Utils.enableView(whereContainer);
        resetWhere();
    }

    private void resetWhere() {
        location = null;
        whereTextView.setText(getResources().getString(R.string.select));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each later choice depends on this one, so the location is always cleared and, outside
     * REQUEST, the time is reset too. For RESCHEDULE this leaves the when row enabled but empty,
     * while where is locked until a new time is picked.
     */
    @Override
    public void onDurationConfirmed(int duration) {
        this.duration = duration;
        durationTextView.setText(String.valueOf((duration /60) + " " + getResources().getString(R.string.minutes)));

        disableWhere(meetingActionType);
        if (meetingActionType != MeetingActionType.REQUEST) {
            resetWhen();
        }

        // Check minimum message requirements
        refreshSendButton();
    }

    /**
     * A null date is a valid choice meaning the time is decided manually. Either way the where row
     * unlocks with a cleared location.
     */
    @Override
    public void onTimesConfirmed(Date date) {
        startTime = date;
        if (date != null) {
            whenTextView.setText(Utils.toString2(date, getResources().getString(R.string.ccc_MM_dd_yy_hh_mm_a)));
        } else if (date == null) {
            whenTextView.setText(getResources().getString(R.string.meeting_decide_manually));
        }
        enableWhere();
        // Check minimum message requirements
        refreshSendButton();
    }

    /**
     * The final step of the duration, time and location chain; for confirm and reschedule, a
     * non-null location is what allows sending.
     */
    @Override
    public void onLocationConfirmed(String location) {
        this.location = location;
        whereTextView.setText(location);

        // Check minimum message requirements
        refreshSendButton();
    }

    /**
     * Casts the host to MainActivity to reach its support action bar and navigation mode. After
     * setCustomView the custom view's parent is the Toolbar, and its content insets are set to
     * zero.
     */
    private void createCustomActionBar(View rootView, LayoutInflater inflater, String name) {

        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        View customView = inflater.inflate(R.layout.meeting_schedule_action_bar, null);

        TextView titleTextView = (TextView) customView.findViewById(R.id.meeting_schedule_header);
        titleTextView.setText(name);

        actionBar.setCustomView(customView);
        actionBar.setDisplayHomeAsUpEnabled(false);
        Toolbar parent =(Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0,0);

        // Indicate that we are in back navigation mode
        ((MainActivity)getActivity()).setNavMode(NavMode.BACK);

        sendButton = (Button)customView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(sendClickListener);
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it pops the top back stack entry
     * immediately and hides the keyboard.
     */
    private void finish() {
        FragmentActivity parentActivity = getActivity();

        if (parentActivity != null) {
            FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
            fragmentManager.popBackStackImmediate();
            fragmentTransaction.commit();
            Utils.hideSoftKeyboard(parentActivity);
        }
    }

    /**
     * Builds a Message and the form parameters from the current fields, then lets the progress
     * dialog start the actual send.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Utils.hideSoftKeyboard(getActivity());

            Date now = new Date();

            Message message = new Message();
            // The action code string is derived from meetingActionType and is reused as
            // event_message[action] and in the local message row.
            message.action = MeetingActionCode.getByMeetingActionType(meetingActionType);
            message.message = messageBody;
            message.createdAt = Utils.toString2(now);
            message.viewedAt = message.createdAt;
            message.creatorId = creator.getId();

            String apiVersion = getResources().getString(R.string.api_version);

            String conferenceUrl = conference.url;
            // The full endpoint is the base URL plus the post_messages path, formatted with the
            // API version and the conference's URL segment.
            String url = getString(R.string.base_url) + String.format(getResources().getString(R.string.post_messages), apiVersion, conferenceUrl);
            Map<String, String> headers = new HashMap<>();
            // Adds the session cookie so the POST is made within the signed-in session.
            headers = MatchApplication.getInstance().addSessionCookie(headers);
            headers.put("Accept", "application/json");
            Map<String, String> params = new HashMap<>();

            // Left out when the thread has no server id yet, for example on a first request.
            if (messageThreadServerId > 0) {
                params.put("event_message[event_id]", String.valueOf(messageThreadServerId));
            }
            params.put("event_message[action]", message.action);

            // Non-cancel actions send creator, invitee and duration in seconds, then exactly one
            // of choice=no_time or proposed_time; location is sent only once one has been chosen.
            if (meetingActionType != MeetingActionType.CANCEL) {
                // for cancel, we skip adding these parameters
                params.put("event_message[creator_id]", String.valueOf(message.creatorId));
                params.put("event_message[invitee_id]", String.valueOf(conversingUser.getId()));
                params.put("event_message[proposed_duration]", String.valueOf(duration));

                if (startTime == null) {
                    params.put("event_message[choice]", MEETING_API_CHOICE_NO_TIME);
                } else {
                    params.put("event_message[proposed_time]", Utils.toString2(startTime, MEETING_API_PROPOSED_TIME_DATE_FORMAT));
                }

                if (location != null) {
                    params.put("event_message[location]", String.valueOf(location));
                }
            }

            // messageBody cannot be null here, because the send button is enabled only when it has
            // 3 to 2000 characters.
            params.put("event_message[message]", String.valueOf(message.message));

            jsonRequest = new CustomRequest(Request.Method.POST, url, params, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
            jsonRequest.setShouldCache(false);
            // Retries are set to 0, so a timed-out POST is not sent a second time; the timeout
            // comes from an integer resource.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(getResources().getInteger(R.integer.default_long_sync_timeout), 0, 1.0F));

            progressDialogFragment = new IndefiniteProgressDialogFragment();
            // Kept non-cancelable so the user cannot leave the screen while the request is in
            // flight.
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.setListener(new IndefiniteProgressDialogFragment.Listener() {
                @Override
                public void onClick() {
                    // Pressing the dialog's button closes this screen.
                    finish();
                }

                @Override
                public void onStart() {
                    // Only the demo conference with demo mode active skips the network; it gets a
                    // locally built response that goes through the same handleResponse path.
                    if (conference.getId() == context.getResources().getInteger(R.integer.demo_conference_id) && demoHelper.isDemoModeActive()) {
                        JSONObject fakeResponse = generateFakeResponseForDemoEvent(meetingActionType, message);
                        handleResponse(fakeResponse);
                    }
                    else {
                        RequestQueue requestQueue = MatchApplication.getInstance().getRequestQueue();
                        requestQueue.add(jsonRequest);
                    }
                }
            });

            progressDialogFragment.show(fragmentActivity.getSupportFragmentManager(), "IndefiniteProgressDialogFragment");
        }
    };

    /**
     * Volley error callback. The isAdded check comes first because getResources needs the fragment
     * to be attached.
     */
    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (isAdded()) {

                String errorBody = null;
                // check for the server's message to handle no credits remaining
                try {
                    // A missing networkResponse, as with no connection, throws here and is caught
                    // by the general catch below, leaving errorBody null.
                    String networkResponseString = new String(error.networkResponse.data);
                    errorBody = new JSONObject(networkResponseString).getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG_EXCEPTION, "Unable to convert error network response to JSON");
                } catch(Exception e) { //in case networkResponse is null
                    e.printStackTrace();
                    Log.e(TAG_EXCEPTION, "Network error response null? No internet?");
                }

                // This exact server message means the user has run out of contact credits, so the
                // progress dialog is dismissed and the purchase prompt is shown.
                if (errorBody != null && errorBody.equals("You have sent too many messages or meeting requests.")) {
                    // NO CONTACT CREDITS REMAINING
                    progressDialogFragment.dismissAllowingStateLoss();
                    showNoContactCreditsAlert();
                }

                // Chooses the failure text that matches the action being sent.
                String progressDialogMessage = "";
                switch(meetingActionType) {
                    case REQUEST:
                        progressDialogMessage = getResources().getString(R.string.meeting_alert_message_request_failure);
                        break;
                    case CONFIRM:
                        progressDialogMessage = getResources().getString(R.string.meeting_alert_message_confirm_failure);
                        break;
                    case RESCHEDULE:
                        progressDialogMessage = getResources().getString(R.string.meeting_alert_message_reschedule_failure);
                        break;
                    case CANCEL:
                        progressDialogMessage = getResources().getString(R.string.meeting_alert_message_cancel_failure);
                        break;
                }
                progressDialogFragment.setProgressFinished(progressDialogMessage);
            }
        }
    }

    private class ResponseListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            // A null response is only logged.
            if (response == null) {
                Log.e(TAG_EXCEPTION, "response is null!");
            } else {
                handleResponse(response);
            }
        }
    }

    /**
     * Returns only the two timestamp keys. With no event_id, the lookup in handleResponse fails
     * and the demo rows are stored without server ids.
     */
    private JSONObject generateFakeResponseForDemoEvent(MeetingActionType meetingActionType, Message message) {
        JSONObject response = new JSONObject();
        try {
            response.put("event_created_at", Utils.toString2(new Date()));
            response.put("event_message_created_at", Utils.toString2(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Writes the thread row first and then the message row that points to its local id, so the
     * order of these two writes matters.
     */
    private void handleResponse(JSONObject response) {
        // Populate proper values into ContentValues of MessageThread and Message, and insert or update into local database
        MessageThreadDataHelper messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);
        ContentValues messageThreadContentValues = new ContentValues();
        MessageDataHelper messageDataHelper = MessageDataHelper.getInstance(context);
        ContentValues messageContentValues = new ContentValues();
        try {
            if (messageThreadId > 0) {
                // UPDATE SCENARIO; without an _id a new thread is inserted
                messageThreadContentValues.put("_id", String.valueOf(messageThreadId));
            }

            Long responseEventId = null;
            Long responseEventMessageId = null;
            // If event_id is missing, event_message_id is never read and both stay null; if only
            // event_message_id is missing, the thread keeps its server id and the message does
            // not.
            try {
                responseEventId = response.getLong("event_id");
                responseEventMessageId = response.getLong("event_message_id");
            } catch (JSONException e) {
                Log.e(TAG_EXCEPTION, "Unable to get event_id/event_message_id from server response");
            }

            if (responseEventId != null) {
                messageThreadContentValues.put("server_id", String.valueOf(responseEventId));
            }
            messageThreadContentValues.put("conference_id", String.valueOf(conference.getId()));
            messageThreadContentValues.putNull("type");
            // getString throws if event_created_at is absent, which sends control to the
            // JSONException handler, so this key is required. The value is overwritten before the
            // write below.
            messageThreadContentValues.put("updated_at", String.valueOf(response.getString("event_created_at")));
            messageThreadContentValues.put("creator_id", String.valueOf(creator.getId()));
            messageThreadContentValues.put("recipient_id", String.valueOf(conversingUser.getId()));
            messageThreadContentValues.put("ignored", "false");
            // Written only when positive, so an update without a duration leaves the stored
            // duration as it is.
            if (duration > 0) {
                messageThreadContentValues.put("proposed_duration", String.valueOf(duration));
            }

            switch (meetingActionType) {
                case REQUEST:
                    // Set/Overwrite to keep consistent
                    messageThreadContentValues.put("confirmed", "false");
                    messageThreadContentValues.put("cancelled", "false");
                    break;
                case CONFIRM:
                case RESCHEDULE:
                    // Set/Overwrite to keep consistent
                    messageThreadContentValues.put("confirmed", "true");
                    messageThreadContentValues.put("cancelled", "false");

                    // The end time is the start plus duration/60 minutes; for example, 1800
                    // seconds from 10:00 gives 10:30.
                    if (startTime != null) {
                        messageThreadContentValues.put("event_local_start_time", Utils.toString2(startTime));
                        messageThreadContentValues.put("event_local_end_time", Utils.toString2(Utils.addMinutesToDate((duration /60), startTime)));
                    } else {
                        // Set null to keep consistent
                        messageThreadContentValues.putNull("event_local_start_time");
                        messageThreadContentValues.putNull("event_local_end_time");
                    }

                    if (location != null) {
                        messageThreadContentValues.put("location", location);
                    } else {
                        // Set null to keep consistent
                        messageThreadContentValues.putNull("location");
                    }
                    break;
                case CANCEL:
                    // Set/Overwrite to keep consistent
                    messageThreadContentValues.put("confirmed", "false");
                    messageThreadContentValues.put("cancelled", "true");
                    break;
            }

            messageThreadContentValues.put("updated_at", Utils.toString2(new Date())); // update updatedAt field to reflect modified threadView
            // The returned row id is kept in messageThreadId, so a later send from this fragment
            // updates the same thread instead of inserting another.
            messageThreadId = (int) messageThreadDataHelper.updateOrInsert(messageThreadContentValues);

            messageContentValues.put("message_thread_id", messageThreadId);
            messageContentValues.put("action", MeetingActionCode.getByMeetingActionType(meetingActionType));
            messageContentValues.put("message", messageBody);
            messageContentValues.put("creator_id", String.valueOf(creator.getId()));
            if (responseEventMessageId != null) {
                messageContentValues.put("server_id", String.valueOf(responseEventMessageId));
            }
            // created_at and viewed_at are set to the same server time, so the sender's own
            // message is stored as already viewed.
            messageContentValues.put("created_at", String.valueOf(response.getString("event_message_created_at")));
            messageContentValues.put("viewed_at", String.valueOf(response.getString("event_message_created_at")));

            messageDataHelper.updateOrInsert(messageContentValues);

            String progressDialogMessage = "";
            switch(meetingActionType) {
                case REQUEST:
                    progressDialogMessage = getResources().getString(R.string.meeting_alert_message_request_success);
                    break;
                case CONFIRM:
                    progressDialogMessage = getResources().getString(R.string.meeting_alert_message_confirm_success);
                    break;
                case RESCHEDULE:
                    progressDialogMessage = getResources().getString(R.string.meeting_alert_message_reschedule_success);
                    break;
                case CANCEL:
                    progressDialogMessage = getResources().getString(R.string.meeting_alert_message_cancel_success);
                    break;
            }

            // Pass the messageThreadId back to the target fragment
            Intent intent = new Intent();
            intent.putExtra("message_thread_id", messageThreadId);
            // The thread id is passed straight to the target fragment's onActivityResult; nothing
            // is sent when no target is set.
            Fragment targetFragment = this.getTargetFragment();
            if (targetFragment != null) {
                targetFragment.onActivityResult(this.getTargetRequestCode(), Activity.RESULT_OK, intent);
            }

            progressDialogFragment.setProgressFinished(progressDialogMessage);
        } catch (JSONException e) {
            Log.e(TAG_EXCEPTION, "Unable to parse the JSON object.");
            progressDialogFragment.setProgressFinished(getFailureMessage());
        } catch (Exception e) {
            Log.e(TAG_EXCEPTION, "Unable to create ContentValues for MessageThread and Message");
            progressDialogFragment.setProgressFinished(getFailureMessage());
        }
    }

    /**
     * REQUEST falls through to the default case. It reads strings through the stored context, so
     * it still works if getResources is not available.
     */
    private String getFailureMessage() {
        switch (meetingActionType) {
            case CONFIRM:
                return context.getString(R.string.meeting_alert_message_confirm_failure);
            case RESCHEDULE:
                return context.getString(R.string.meeting_alert_message_reschedule_failure);
            case CANCEL:
                return context.getString(R.string.meeting_alert_message_cancel_failure);
            default:
                return context.getString(R.string.meeting_alert_message_request_failure);
        }
    }

    /**
     * The dialog cannot be dismissed without choosing a button, and both buttons pop back to the
     * message list. Purchase also opens the conference's credit page in a browser.
     */
    private void showNoContactCreditsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(getString(R.string.purchase_contact_credits), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String url = getString(R.string.base_url) + String.format(getString(R.string.purchase_contact_credits_url), conference.url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

                popBack();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Utils.hideSoftKeyboard(getActivity());
                popBack();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.no_contact_credits_message));
        alertDialog.show();
    }

    /**
     * Pops everything down to and including the MessageListFragment entry. Any exception from the
     * pop is caught and logged.
     */
    private void popBack() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        try {
            // pop back to message list
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
            fragmentManager.popBackStack("MessageListFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, "ERROR: Unable to pop back");
        }
    }

    /**
     * Always disables first, then enables only when a duration is set and the message has 3 to
     * 2000 characters. REQUEST and CANCEL need nothing more, while CONFIRM and RESCHEDULE also
     * need a location. For example, "ok" (2 characters) keeps the button disabled. A start time is
     * never required, since null means deciding manually.
     */
    private void refreshSendButton() {
        // Send enable/disable
        Utils.disableView(sendButton);
        if (duration > 0 && messageBody != null && messageBody.length() >= 3 && messageBody.length() <= 2000) {
            if (meetingActionType == MeetingActionType.REQUEST) {
                Utils.enableView(sendButton);
            } else if ((meetingActionType == MeetingActionType.CONFIRM || meetingActionType == MeetingActionType.RESCHEDULE) && location != null) {
                Utils.enableView(sendButton);
            } else if (meetingActionType == MeetingActionType.CANCEL) {
                Utils.enableView(sendButton);
            }
        }
    }
}
