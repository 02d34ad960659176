/*
 * Shows a dialog that fetches the allowed meeting durations for one conference from the server and
 * lets the user pick one with a NumberPicker. onCreate reads the conference id from the arguments.
 * onCreateView builds the request URL from the stored conference's url part, sends the request,
 * and leaves the picker hidden and OK disabled. ArrayResponseListener fills the picker from the
 * returned array, labels each entry through getPickerData, preselects the value given to
 * setExistingDuration and enables OK; ErrorListener shows the error text instead. OK passes
 * getDuration to the listener set with setSelectionListener and then dismisses.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.DialogInterface;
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
import com.valletec.match.matchtemplate.models.Conference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MeetingDurationDialogFragment extends DialogFragment {

	public static final String TAG = "MeetingDurationDialogFragment";

	private static final String TAG_EXCEPTION = TAG + "Exception";

	private static final String CONFERENCE_ID = "conferenceId";

	private RequestQueue requestQueue;
    private CustomArrayRequest arrayRequest;

	private ProgressBar progressBar;
	private Button okButton;
    private TextView errorTextView;
    NumberPicker durationPicker;

	private ConferencesDataHelper conferencesDataHelper;

    private Integer conferenceId;
    /**
     * Duration to preselect when the response arrives; 0 or less means no preselection. It only
     * has effect if set before the response is handled.
     */
    private int existingDuration;

    View rootView;

    MeetingDurationSelection listener;


	// Listener used as callback
	public interface MeetingDurationSelection {
		void onDurationConfirmed(int duration);
	}


    String url;
    private Map<String,String> headers;

    /**
     * Raw values from the server, in the order the picker shows them, so picker index i maps to
     * durations[i]. Null until a response with at least one value is handled.
     */
    Integer[] durations;

    /**
     * Keeps this instance across configuration changes, so fields such as durations and
     * existingDuration survive a rotation.
     */
    public MeetingDurationDialogFragment() {
        // Required empty public constructor
		// Retain instance on rotation
		setRetainInstance(true);
    }


	/**
	 * putInt unboxes conferenceId, so it must not be null.
	 */
	public static MeetingDurationDialogFragment newInstance(Integer conferenceId) {
		MeetingDurationDialogFragment fragment = new MeetingDurationDialogFragment();

		Bundle args = new Bundle();
		args.putInt(CONFERENCE_ID, conferenceId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
			conferenceId = getArguments().getInt(CONFERENCE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        String receivedApiVersion = getResources().getString(R.string.api_version);
		conferencesDataHelper = ConferencesDataHelper.getInstance(getActivity()
						.getBaseContext());
		// The conference must exist in local storage; its url part fills the second placeholder of
		// the durations path, with the API version in the first.
		Conference conference = conferencesDataHelper.getConference(conferenceId);
		String receivedConferenceUrlPart = conference.url;
        url = getString(R.string.base_url)
                + String.format(getResources().getString(R.string.get_available_durations),
                receivedApiVersion, receivedConferenceUrlPart);

        // These are for specifying headers that need to be sent with the request.
        headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // addSessionCookie returns the map to send, so the result replaces the local map.
        headers = MatchApplication.getInstance().addSessionCookie(headers);

        rootView= inflater.inflate(R.layout.meeting_duration, container, false);
        errorTextView = (TextView) rootView.findViewById(R.id.error);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		okButton = (Button) rootView.findViewById(R.id.ok_button);
        errorTextView.setVisibility(View.INVISIBLE);

		String[] durations = new String[1];
        durations[0] = "a";

        durationPicker = (NumberPicker) rootView.findViewById(R.id.duration_picker);
		durationPicker.setVisibility(View.INVISIBLE);

		getDialog().setTitle(getResources()
										.getString(R.string.meeting_duration_dialog_title));

		Button okButton = (Button) rootView.findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a positive duration is reported, and the dialog closes whether or not one
				// was reported.
				if (listener != null && getDuration() > 0)
					listener.onDurationConfirmed(getDuration());
				dismissAllowingStateLoss();
			}
		});

		Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissAllowingStateLoss();
			}
		});


        // Request the available durations from server
        arrayRequest = new CustomArrayRequest(url,
                new ArrayResponseListener(),
                new ErrorListener());
        arrayRequest.setHeaders(headers);
        requestQueue = MatchApplication.getInstance().getRequestQueue();

        // Add the request to the RequestQueue
        requestQueue.add(arrayRequest);

		durationPicker.setVisibility(View.INVISIBLE);
		// OK stays disabled until ArrayResponseListener has filled the picker, so a click normally
		// reaches getDuration only after durations is set.
		Utils.disableView(okButton);

        return rootView;
    }

    protected class ArrayResponseListener implements Response.Listener<JSONArray> {
        @Override
        public void onResponse(JSONArray jsonArray) {

			Log.i(TAG, jsonArray.toString());

			// The update is skipped once the fragment is detached, since getPickerData needs
			// getResources.
			if (isAdded()) {
				durations = Utils.toIntArray(jsonArray);
				Log.i(TAG, Arrays.toString(durations));
				// A null or empty result from toIntArray counts as a failure. The error text shows
				// and OK stays disabled.
				if (durations == null || durations.length == 0) {
					progressBar.setVisibility(View.INVISIBLE);
					errorTextView.setVisibility(View.VISIBLE);
				} else {
					String[] pickerData = getPickerData();
					Log.i(TAG, pickerData.toString());
					durationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					durationPicker.setDisplayedValues(pickerData);
					durationPicker.setMinValue(0);
					// Indices 0 to length-1 map one to one onto durations and the displayed
					// labels.
					durationPicker.setMaxValue(pickerData.length-1);
					durationPicker.setAlpha(1.0f);
					durationPicker.setVisibility(View.VISIBLE);

					if (existingDuration > 0) {
						// Arrays.asList over Integer[] with a boxed int compares by value. For
						// example, durations [900, 1800, 3600] with existingDuration 1800 gives
						// index 1. An absent value leaves the picker at index 0.
						int durationIndex = Arrays.asList(durations).indexOf(existingDuration);
						if (durationIndex >= 0)
							durationPicker.setValue(durationIndex);
					}
					progressBar.setVisibility(View.INVISIBLE);
					Utils.enableView(okButton);
				}
			}
        }

    }


    protected class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {

			Log.i(TAG, volleyError.toString());

			progressBar.setVisibility(View.INVISIBLE);
            errorTextView.setVisibility(View.VISIBLE);
        }
    }


	/**
	 * Reads the picker index and returns the matching server value; for example, index 2 over
	 * [900, 1800, 3600] returns 3600. Returns 0 when durations is still null, which the OK handler
	 * treats as no selection.
	 */
	private int getDuration() {
		int value = durationPicker.getValue();
		int duration = 0;
		try {
			duration = durations[value];
		} catch (NumberFormatException nfe) {
			Log.e(TAG, value + " couldn't be converted to integer");
		} catch (NullPointerException npe) {
			Log.e(TAG, "NullPointerException!");
		}
		return duration;
	}


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismissAllowingStateLoss();
    }


	public void setSelectionListener(MeetingDurationSelection interfaceImplementation) {
		listener = interfaceImplementation;
	}


	/**
	 * Builds one label per duration by integer division by 60 plus the minutes string; for
	 * example, 1800 gives 30 and 90 gives 1. Values under 60 give 0 and leave their entry null.
	 * Returns null when durations is null.
	 */
	private String[] getPickerData() {
		String[] values = null;
		if (durations != null) {
			values = new String[durations.length];
			for (int i = 0; i < durations.length; i++) {
				int durationMins = durations[i] / 60;
				Log.d(TAG, String.valueOf(durationMins));
				if (durationMins > 0) {
					values[i] = String.valueOf(durationMins) + " " + getResources().getString(R.string.minutes);
					Log.d(TAG, values[i]);
				}
			}
		}
		return values;
	}


	public void setExistingDuration(int existingDuration) {
		this.existingDuration = existingDuration;
	}

    
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so no callback reaches a detached host; after reattaching, a callback
        // needs setSelectionListener again.
        listener = null;
    }
    
    
}
