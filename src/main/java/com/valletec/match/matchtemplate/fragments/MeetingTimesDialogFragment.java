/*
 * Shows a dialog that loads the available meeting times for a message thread from the server and
 * lets the user pick one with a NumberPicker. onCreate reads the thread id and duration from the
 * arguments and looks up the thread's conference id in the local database. onCreateView uses that
 * conference's url to build the request and queues it, hiding the picker and disabling OK until a
 * reply arrives. ArrayResponseListener turns the JSON array into dates and appends a null entry
 * shown as the "decide manually" row. It fills the picker and, if setIsConfirmed(true) was called,
 * preselects the time given to setExistingTime. Pressing OK passes the chosen Date, or null for
 * the manual row, to the listener set with setListener.
 */
package com.valletec.match.matchtemplate.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.CustomArrayRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.models.Conference;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MeetingTimesDialogFragment extends DialogFragment {

    public static final String TAG = "MeetingTimesDialogFragment";
    private static final String TAG_EXCEPTION = "MeetingTimesDialogFragmentException";
    private static final String MESSAGE_THREAD_SERVER_ID = "messageThreadServerId";
    private static final String DURATION = "duration";

    /**
     * Looked up in onCreate and used in onCreateView to find the conference whose url the request
     * needs.
     */
    private ConferencesDataHelper conferencesDataHelper;

    /**
     * Null until the server replies; afterwards it holds the server times plus a trailing null for
     * the manual row, in the picker's row order.
     */
    private List<Date> times;
    private Date existingTime; // the time that was originally selected
    private MessageThreadDataHelper messageThreadDataHelper;

    private int messageThreadServerId; // required by service call (GET available times)
    private int duration;  // required by service call (GET available times)
    private Integer conferenceId; // used to get the proper url (event specific) for the service call
    private Boolean isConfirmed = false; // true when times have been selected and confirmed; false otherwise

    private CustomArrayRequest arrayRequest;
    private RequestQueue requestQueue;
    private View rootView;
    private TextView errorTextView;
    private ProgressBar progressBar;
    /**
     * Cleared in onDetach, so a detached dialog never calls back into its old host.
     */
    private MeetingTimesDialogFragment.MeetingTimesSelection listener; // callback for the confirmed time
    private NumberPicker timePicker;
    private Button okButton;
    private Button cancelButton;

    /**
     * Values go into the arguments Bundle rather than fields, so onCreate can read them again when
     * the framework recreates the fragment.
     */
    public static MeetingTimesDialogFragment newInstance(int messageThreadServerId, int duration) {
        MeetingTimesDialogFragment fragment = new MeetingTimesDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_THREAD_SERVER_ID, messageThreadServerId);
        args.putInt(DURATION, duration);
        fragment.setArguments(args);
        return fragment;
    }

    public MeetingTimesDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageThreadDataHelper = MessageThreadDataHelper.getInstance(getActivity().getBaseContext());
        conferencesDataHelper = ConferencesDataHelper.getInstance(getActivity().getBaseContext());

        if (getArguments() != null) {
            messageThreadServerId = getArguments().getInt(MESSAGE_THREAD_SERVER_ID);
            duration = getArguments().getInt(DURATION);

            // Stays null when the helper returns no cursor; otherwise the cursor is closed as soon
            // as the conference id has been read.
            Cursor messageThreadCursor = messageThreadDataHelper.getByServerId(messageThreadServerId);
            if (messageThreadCursor != null) {
                conferenceId = messageThreadCursor.getInt(
                        messageThreadCursor.getColumnIndex("conference_id"));
                messageThreadCursor.close();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(getResources().getString(R.string.meeting_time_dialog_title));
        rootView = inflater.inflate(R.layout.meeting_times, container, false);
        errorTextView = (TextView) rootView.findViewById(R.id.error);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        timePicker = (NumberPicker) rootView.findViewById(R.id.time_picker);
        okButton = (Button) rootView.findViewById(R.id.ok_button);
        errorTextView.setVisibility(View.INVISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimesConfirmed(getTime());
                }
                dismissAllowingStateLoss();
            }
        });

        cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Build URL to get available meeting times
        String apiVersion = getResources().getString(R.string.api_version);
        Conference conference = conferencesDataHelper.getConference(conferenceId);
        String conferenceUrl = conference.url;
        String url = getString(R.string.base_url) +
                String.format(this.getResources().getString(R.string.get_available_times), apiVersion, conferenceUrl);
        // The query string is appended before formatting, so the thread id and duration fill these
        // placeholders. For thread 42 and duration 30 the url ends in "?event_id=42&duration=30";
        // the event_id parameter carries the message thread id.
        url += "?event_id=%1$s&duration=%2$s";
        url = String.format(url, messageThreadServerId, duration);

        // Instantiate the request queue
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The map returned by addSessionCookie becomes the header set for the request.
        headers = MatchApplication.getInstance().addSessionCookie(headers);
        arrayRequest = new CustomArrayRequest(url, new ArrayResponseListener(), new ErrorListener());
        arrayRequest.setHeaders(headers);
        requestQueue = MatchApplication.getInstance().getRequestQueue();
        requestQueue.add(arrayRequest);

        // The picker stays hidden and OK stays disabled until ArrayResponseListener fills them, so
        // OK cannot read a picker whose rows have no dates behind them.
        timePicker.setVisibility(View.INVISIBLE);
        Utils.disableView(okButton);

        return rootView;
    }

    // return a list of the formatted strings required by the NumberPicker
    private String[] getPickerData() {
        if (times == null) {
            return null;
        }

        String[] allDates = new String[times.size()];
        for (int i = 0; i < times.size(); i++) {
            Date date = times.get(i);
            if (date != null) {
                allDates[i] = Utils.toString2(date, getResources().getString(R.string.ccc_MM_dd_yy_hh_mm_a));
                Log.d(TAG, allDates[i]);
            } else {
                // The trailing null entry becomes the "decide manually" label.
                allDates[i] = getResources().getString(R.string.meeting_decide_manually);
            }
        }
        return allDates;
    }

    // get the Date corresponding to the selected index
    private Date getTime() {
        Date date = null;
        int position = timePicker.getValue();
        try {
            date = times.get(position);
        } catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException!");
        }
        return date;
    }

    /**
     * Returns the index of the first time equal to existingTime under compareTo (the same
     * millisecond), or -1 when there is no match or either value is null.
     */
    private Integer indexOfExistingTime() {
        if (times == null || existingTime == null) {
            return -1;
        }
        for (int i = 0; i < times.size(); i++) {
            Date time = times.get(i);
            if (time != null && time.compareTo(existingTime) == 0) {
                return i;
            }
        }
        return -1;
    }

    public void setExistingTime(Date date) {
        this.existingTime = date;
    }

    /**
     * Takes effect only if set before the response arrives, because preselection happens once,
     * inside onResponse.
     */
    public void setIsConfirmed(Boolean val) {
        this.isConfirmed = val;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    protected class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only the spinner is swapped for the error text; the picker stays hidden and OK stays
            // disabled, so the user can only cancel.
            Log.e(TAG, error.toString());
            progressBar.setVisibility(View.INVISIBLE);
            errorTextView.setVisibility(View.VISIBLE);
        }
    }

    protected class ArrayResponseListener implements com.android.volley.Response.Listener<JSONArray> {

        @Override
        public void onResponse(JSONArray response) {
            Log.i(TAG, response.toString());
            // The reply can arrive after the dialog has been dismissed; getResources in
            // getPickerData would then fail, so a detached fragment ignores the reply.
            if (isAdded()) {
                times = Utils.toDateList(response);
                // The null goes last, so with 3 server times the picker gets 4 rows and index 3 is
                // "decide manually".
                times.add(null);
                String[] dates = getPickerData();
                // Blocking descendant focus stops the picker's inner text field from taking focus
                // and being edited.
                timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                timePicker.setDisplayedValues(dates);
                timePicker.setMinValue(0);
                // The range 0 to length - 1 matches one row per label, keeping each value a valid
                // index into times.
                timePicker.setMaxValue(dates.length - 1);
                timePicker.setVisibility(View.VISIBLE);

                // Without a confirmed earlier choice, the picker keeps its initial value, which is
                // row 0.
                if (isConfirmed) {
                    if (existingTime != null) {
                        int index = indexOfExistingTime();
                        // If the earlier time is no longer offered, the picker is left on its
                        // current row.
                        if (index >= 0) {
                            timePicker.setValue(index);
                        }
                    } else {
                        // A confirmed choice with no time means the manual row was chosen before,
                        // and that row is always last.
                        timePicker.setValue(times.size() - 1); // set to "decide manually"
                    }
                }

                progressBar.setVisibility(View.INVISIBLE);
                Utils.enableView(okButton);
            }
        }
    }

    public void setListener(MeetingTimesDialogFragment.MeetingTimesSelection listener) {
        this.listener = listener;
    }

    public interface MeetingTimesSelection {
        public void onTimesConfirmed(Date date);
    }
}
