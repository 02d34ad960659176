/*
 * Shows a dialog listing the meeting locations the server offers for a message thread, plus a last
 * row where the user types a custom location. onCreate reads the thread id, duration and start
 * time from the arguments and looks up the thread's conference id, and onCreateView builds the
 * request URL from them and sends it. ArrayResponseListener appends the CUSTOM_LOCATION marker to
 * the received list and binds it through MeetingLocationsArrayAdapter. Its getView puts the
 * checkmark on the row matching location, or existingLocation before any user choice. The item
 * click handler, the custom row's listeners and getView share selectedListItem, selectedIndex and
 * didUserMakeManualSelection.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MeetingLocationsDialogFragment extends DialogFragment {

	public static final String TAG = "MeetingLocationsDialogFragment";

	private static final String TAG_EXCEPTION = TAG + "Exception";

	private static final String MESSAGE_THREAD_SERVER_ID = "messageThreadServerId";

	private static final String START_TIME = "startTime";

	private static final String DURATION = "duration";

	private List<String> locations;

	private int messageThreadServerId;

	private Integer conferenceId;

	private Date startTime;

	private int duration;

    private Button okButton;

	private Button cancelButton;

	/**
	 * Value handed to the listener on OK: the tapped row's text, or the custom text as typed.
	 */
	private String location;

	private String existingLocation;

	/**
	 * Text of the custom row, kept here so a rebuilt row shows it again.
	 */
	private String customLocation;

	/**
	 * False until the user taps a row, taps the custom field or types; until then rows are matched
	 * against existingLocation rather than location.
	 */
	private boolean didUserMakeManualSelection;

	private MeetingLocationsArrayAdapter meetingLocationsArrayAdapter;

	private MeetingLocationSelection listener;

	private TextView errorTextView;

	private ProgressBar progressBar;

	private ListView listView;

	private CustomArrayRequest arrayRequest;

	private RequestQueue requestQueue;

	private ConferencesDataHelper conferencesDataHelper;

	private MessageThreadDataHelper messageThreadDataHelper;

	private View rootView;

	/**
	 * The row view whose checkmark is shown; at most one at a time, because setSelectedListItem
	 * clears the previous one first.
	 */
	private View selectedListItem;

	/**
	 * Adapter position of the user's choice, -1 before any; getView uses it to restore the
	 * checkmark on that row while it is on screen.
	 */
	private int selectedIndex = -1;

	public MeetingLocationsDialogFragment() {
		// Required empty public constructor
	}


	public static MeetingLocationsDialogFragment newInstance(int messageThreadServerId,
																													 int duration,
																													 Date startTime) {
		MeetingLocationsDialogFragment fragment = new MeetingLocationsDialogFragment();

		Bundle args = new Bundle();
		args.putInt(MESSAGE_THREAD_SERVER_ID, messageThreadServerId);
		args.putInt(DURATION, duration);
		// The start time travels as text through Utils.toString2 and is parsed back with
		// Utils.toDate2 in onCreate.
		args.putString(START_TIME, Utils.toString2(startTime));
		fragment.setArguments(args);

		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		messageThreadDataHelper = MessageThreadDataHelper.getInstance(getActivity()
																										.getBaseContext());

		conferencesDataHelper = ConferencesDataHelper.getInstance(getActivity()
																							.getBaseContext());

		if (getArguments() != null) {
			messageThreadServerId = getArguments().getInt(MESSAGE_THREAD_SERVER_ID);
			duration = getArguments().getInt(DURATION);
			String startTimeString = getArguments().getString(START_TIME);
			startTime = (startTimeString != null) ? Utils.toDate2(startTimeString) : null;

			// The thread's stored row supplies the conference id; with no cursor, conferenceId
			// stays null.
			Cursor cursor = messageThreadDataHelper
								.getByServerId(messageThreadServerId);
			if (cursor != null) {
				conferenceId = cursor.getInt(cursor.getColumnIndex("conference_id"));
				cursor.close();
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
																						Bundle savedInstanceState) {

		getDialog().setTitle(getResources()
										.getString(R.string.meeting_location_dialog_title));

		rootView= inflater.inflate(R.layout.meeting_locations, container, false);
		errorTextView = (TextView) rootView.findViewById(R.id.error);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		listView = (ListView) rootView.findViewById(R.id.list_view);
		okButton = (Button) rootView.findViewById(R.id.ok_button);
		errorTextView.setVisibility(View.INVISIBLE);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null && location != null)
					listener.onLocationConfirmed(location);
				dismissAllowingStateLoss();
			}
		});

		cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissAllowingStateLoss();
			}
		});

		// Display locations returned by server
		String receivedApiVersion = getResources().getString(R.string.api_version);

		// The conference must be stored locally; its url part and the API version fill the
		// locations path.
		Conference conference = conferencesDataHelper.getConference(conferenceId);

		String receivedConferenceUrlPart = conference.url;

		// build the url
		String urlFirstHalf = getString(R.string.base_url)
														+ String.format(
															getResources()
																	.getString(R.string
																	.get_available_locations),
															receivedApiVersion,
															receivedConferenceUrlPart);

		// The placeholders are filled after the base part is formatted; for example, thread 42
		// with duration 1800 gives ?event_id=42&duration=1800.
		String urlSecondHalf = "?event_id=%1$s&duration=%2$s";
		String urlStep1 = urlFirstHalf + urlSecondHalf;
		String urlStep2 = String.format(urlStep1, messageThreadServerId, duration);
		String url;
		// start_time is appended only when a start time was passed.
		if (startTime != null) {
			String urlSegmentStartTime = "&start_time=%1$s";
			String urlStep3 = urlStep2 + urlSegmentStartTime;
			url = String.format(urlStep3, Utils.toString2(startTime));
		} else
			url = urlStep2;

		// These are for specifying headers that need to be sent with the request.
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		headers = MatchApplication.getInstance().addSessionCookie(headers);

		// Request the available locations from server
		arrayRequest = new CustomArrayRequest(url,
						new ArrayResponseListener(),
						new ErrorListener());
		arrayRequest.setHeaders(headers);
		requestQueue = MatchApplication.getInstance().getRequestQueue();

		// Add the request to the RequestQueue
		requestQueue.add(arrayRequest);

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setVisibility(View.INVISIBLE);

		// OK stays disabled until a response arrives, so no location can be confirmed before the
		// list exists.
		Utils.disableView(okButton);

		return rootView;
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing both fields drops the references to the host and to old row views after detach.
		listener = null;
		selectedListItem = null;
	}


	protected class ErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			Log.e(TAG, volleyError.toString());
			progressBar.setVisibility(View.INVISIBLE);
			errorTextView.setVisibility(View.VISIBLE);
		}
	}


	protected class ArrayResponseListener implements Response.Listener<JSONArray> {
		@Override
		public void onResponse(JSONArray jsonArray) {
			Log.i(TAG, jsonArray.toString());
			// Populate listView with received locations

			if (isAdded()) {
				// Runs only while attached, since the adapter needs getActivity.
				locations = Utils.toStringList(jsonArray);
				// An empty or missing result still shows the list, holding only the custom row.
				if (locations == null || locations.size() == 0) {
					progressBar.setVisibility(View.INVISIBLE);
					locations = new ArrayList<>();
				}
				// The marker is always the last entry, which getView and the index helpers rely
				// on; for example, ["Room A", "Room B"] becomes three rows, with the text field at
				// position 2.
				locations.add(CUSTOM_LOCATION);
				String[] locationsArray = new String[locations.size()];
				locationsArray = locations.toArray(locationsArray);

				// Create the adapter only once
				if (meetingLocationsArrayAdapter == null) {
					meetingLocationsArrayAdapter = new MeetingLocationsArrayAdapter(
										getActivity(), locationsArray);
					listView.setAdapter(meetingLocationsArrayAdapter);
				}

				listView.setVisibility(View.VISIBLE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
																	long id) {
						try {
							// Tapping the custom row itself stores the marker text; typing into
							// its field then replaces it with the typed text.
							location = locations.get(position);
							setSelectedListItem(view);
							didUserMakeManualSelection = true;
							selectedIndex = position;
						} catch (ArrayIndexOutOfBoundsException e) {
							Log.e(TAG_EXCEPTION, "ArrayIndexOutOfBoundsException on locations");
						}
					}
				});
				// Hides any leftover checkmark, so getView alone decides which row is checked.
				clearSelection();
				progressBar.setVisibility(View.INVISIBLE);
				Utils.enableView(okButton);
			}
		}
	}




	private class MeetingLocationsArrayAdapter extends ArrayAdapter<String> {
		/**
		 * Holds the CUSTOM_LOCATION marker as its last element.
		 */
		private final String[] values;
		private final Context context;

		public MeetingLocationsArrayAdapter(Context context, String[] values) {
			super(context, -1, values);
			this.values = values;
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each drawn row first works out which position should carry the checkmark. After a
			// user choice that is location's position, otherwise existingLocation's, and unknown
			// text maps to the custom row.
			LayoutInflater inflater = (LayoutInflater) context
											.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Integer index = null;

			if (didUserMakeManualSelection)
				index = getIndexOfLocation();
			else
				index = getIndexOfExistingLocation();

			View rootView = null;
			// Every position but the last is a plain text row; the last is the editable custom
			// row.
			if (position < values.length-1) {
				rootView = inflater.inflate(R.layout.meeting_location_list_item, parent, false);
				TextView textView = (TextView) rootView.findViewById(R.id.location);
				textView.setText(values[position]);
			}
			else {
				rootView = inflater.inflate(R.layout.meeting_custom_location, parent,
																										false);
				EditText editText = (EditText) rootView.findViewById(R.id.custom_location);

				if (didUserMakeManualSelection) {
					if (customLocation != null)
						editText.setText(customLocation);
				} else {
					// An existing location not found among the server's locations maps to the
					// custom row and is copied into its field; for example, "Cafe" against ["Room
					// A", "CustomLocation"] fills the field with "Cafe".
					if (index == position && existingLocation != null) {
						customLocation = existingLocation;
						editText.setText(customLocation);
					}
				}

				final View view = rootView;

				// When user taps on custom location edittext
				editText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setSelectedListItem(view);
						selectedIndex = position;
						didUserMakeManualSelection = true;
					}
				});

				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
																				int after) { }

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Typing makes the text the value to confirm and selects this row.
						customLocation = s.toString();
						location = customLocation;
						didUserMakeManualSelection = true;
						setSelectedListItem(view);
						selectedIndex = position;
					}

					@Override
					public void afterTextChanged(Editable s) { }
				});

				editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						InputMethodManager imm = (InputMethodManager)
										context.getSystemService(
											Context.INPUT_METHOD_SERVICE);
						// Consumes the editor action after hiding the keyboard, so the action key
						// only closes the keyboard.
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return true;
					}
				});
			}

			View checkMarkView = null;
			// Every row other than the chosen one hides its checkmark explicitly.
			if (index == position) {
				setSelectedListItem(rootView);
			}
			else {
				checkMarkView = rootView.findViewById(R.id.checkmark);
				checkMarkView.setVisibility(View.INVISIBLE);
			}


			// Force view for selected location
			if (selectedIndex >= 0) {
				View selectedView = getViewByPosition(selectedIndex, listView);
				if (selectedView != null)
					setSelectedListItem(selectedView);
				else
					Log.e(TAG, "selectedView is null! " +
																			"Possibly because its beyond viewable area");
			}

			return rootView;
		}
	}


	public interface MeetingLocationSelection {
		void onLocationConfirmed(String location);
	}


	public void setListener(MeetingLocationSelection listener) {
		this.listener = listener;
	}


	public static final String CUSTOM_LOCATION = "CustomLocation";


	/**
	 * Finds the display position of the existing location. A location that is not
	 * among the received ones maps to the last entry, the custom location.
	 *
	 * @return the position, or -1 if there is no existing location
	 */
	private Integer getIndexOfExistingLocation() {

		// -1 in case there is no existing location
		Integer index = -1;
		if (existingLocation != null) {
			index = locations.indexOf(existingLocation);
			if (index == -1) {
				index = locations.size() - 1;
			}
		}
		return index;
	}


	/**
	 * Uses the same mapping as getIndexOfExistingLocation, but for the current choice; for
	 * example, typed "Lobby" not in the list gives size - 1, the custom row. It needs locations to
	 * be set, which holds because only getView calls it.
	 */
	private Integer getIndexOfLocation() {

		// -1 in case no location is selected; unknown locations map to the custom location
		Integer index = -1;
		if (location != null) {
			index = locations.indexOf(location);
			if (index == -1) {
				index = locations.size() - 1;
			}
		}
		return index;
	}


	public void setExistingLocation(String location) {
		this.existingLocation = location;
	}


	/**
	 * If view is already the selected row, only its mark is shown again. Otherwise the previous
	 * row's mark is hidden first and view becomes selectedListItem. Both row layouts must contain
	 * a checkmark FrameLayout.
	 */
	private void setSelectedListItem(View view) {
		if (selectedListItem != null && view == selectedListItem) {
			FrameLayout checkMark = (FrameLayout) view.findViewById(R.id.checkmark);
			checkMark.setVisibility(View.VISIBLE);
		}
		else {
			clearSelection();

			FrameLayout checkMark = (FrameLayout) view.findViewById(R.id.checkmark);
			checkMark.setVisibility(View.VISIBLE);
			selectedListItem = view;

			TextView textView = (TextView) view.findViewById(R.id.location);
			if (textView == null)
				textView = (TextView) view.findViewById(R.id.custom_location);

		}
	}


	/**
	 * Hides the current row's checkmark and forgets that row; does nothing when no row is
	 * selected.
	 */
	private void clearSelection() {
		if (selectedListItem != null) {
			FrameLayout existingCheckMark = (FrameLayout) selectedListItem.findViewById(
							R.id.checkmark);
			existingCheckMark.setVisibility(View.INVISIBLE);
			selectedListItem = null;
		}
	}


	/**
	 * Maps an adapter position to a child view, which exists only for visible rows. For example,
	 * first visible 5 with 4 children covers 5 to 8, so position 7 is child 2 and position 9 gives
	 * null.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition )
			return null;
		else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}


}
