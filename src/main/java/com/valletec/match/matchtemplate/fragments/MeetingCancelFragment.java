/*
 * Shows a screen for writing a meeting-cancellation message. While it is shown, the navigation
 * drawer is locked closed, and a custom action bar shows the other user's first name. The back
 * control unlocks the drawer, pops the back stack and hides the keyboard. The send control reads
 * the message thread's local and server ids from the supplied cursor and logs them with the typed
 * text. The cursor and user are plain fields, so the instance is retained to keep them across
 * configuration changes.
 */
package com.valletec.match.matchtemplate.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.models.User;

public class MeetingCancelFragment extends Fragment {
	
	private static final String TAG = "MeetingCancelFragment";
	private static final String TAG_EXCEPTION = "MeetingCancelFragmentException";

	// Views
	private View rootView;
	private EditText messageEditText;
	private DrawerLayout drawerLayout;

	// Variables
	private User conversingUser;
	/**
	 * Read at send time from its current row, so it must already be positioned. It is not closed
	 * here.
	 */
	private Cursor messageThreadCursor;

	// Constructors
	public MeetingCancelFragment() {
		setRetainInstance(true);
	}
	
	public static MeetingCancelFragment newInstance(Cursor dataSource, User user) {
		MeetingCancelFragment fragment = new MeetingCancelFragment();
		fragment.messageThreadCursor = dataSource;
		fragment.conversingUser = user;
		return fragment;
	}

	// Overridden methods
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.meeting_cancel, container, false);
		
		messageEditText = (EditText) rootView.findViewById(R.id.message);
		
		drawerLayout = ((MainActivity) getActivity()).getDrawerLayout();
		// Stays locked until the back control unlocks it. Leaving this screen any other way leaves
		// the drawer locked.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		// The custom action bar is built only when the user and profile are present.
		if (conversingUser != null && conversingUser.profile != null) {
			String you_and = getResources().getString(R.string.you_and) + " " + conversingUser.profile.getFirstName();
			createCustomActionBar(you_and);
		}
		
		return rootView;
	}
	
	private void createCustomActionBar(String titleText) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Uses the platform ActionBar, not the support one.
		android.app.ActionBar actionBar = getActivity().getActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.action_bar_background)));
		
		View v = inflater.inflate(R.layout.meeting_schedule_action_bar, null);
		
		
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v);
		
		ImageView backspaceImageView = (ImageView) v.findViewById(R.id.backspace);
		
		TextView titleTextView = (TextView) v.findViewById(R.id.meeting_schedule_header);
		Button sendButton = (Button) v.findViewById(R.id.send_button);
		titleTextView.setText(titleText);
		
		View.OnClickListener backspaceButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click can arrive after detach, when getActivity returns null.
				if (getActivity() != null) {
					FragmentActivity activity = getActivity();
					FragmentManager fragmentManager = activity.getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
					// The drawer is unlocked before popping back to the previous screen.
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					fragmentManager.popBackStackImmediate();
					// The transaction carries only the animations; popBackStackImmediate does the
					// navigation.
					transaction.commit();
					
					Utils.hideSoftKeyboard(activity);
				}
			}
		};
		
		View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both ids stay 0 when no cursor was given.
				int messageThreadId = 0;
				int messageThreadServerId = 0;
				
				if (messageThreadCursor != null) {
					// getColumnIndex returns -1 when a column is missing, and getInt then fails.
					messageThreadId = messageThreadCursor.getInt(messageThreadCursor.getColumnIndex("_id"));
					messageThreadServerId = messageThreadCursor.getInt(messageThreadCursor.getColumnIndex("server_id"));
				}
				
				Log.i(TAG, "Send clicked | messageThreadId: " + messageThreadId + " | messageThreadServerId: " + messageThreadServerId + " | " + messageEditText.getText());
			}
		};
		
		sendButton.setOnClickListener(sendButtonClickListener);
		backspaceImageView.setOnClickListener(backspaceButtonClickListener);
		
		// Hides the parent of the platform home view, taking the default home area out of the bar.
		View home = getActivity().findViewById(android.R.id.home);
		((View) home.getParent()).setVisibility(View.GONE);
	}

}
