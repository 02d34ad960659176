/*
 * Shows a non-cancelable dialog telling the user that a meeting was canceled. newInstance packs
 * the ids and message into arguments, and onCreateView reads them back to build the view. It looks
 * up the creator through VirtualUserDataHelper to name them in the title, loads their stored photo
 * if the file exists, and shows or hides the message. Pressing OK marks the message thread as
 * viewed. If the creator was not found and a meeting-related screen is showing, it also clears the
 * back stack, then dismisses the dialog.
 */
package com.valletec.match.matchtemplate.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.models.User;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Fragment for dialog shows message 'Meeting was canceled'
 */
public class CanceledMessageDialogFragment extends DialogFragment {
    private String photoFileDir;
    private View rootView;
    private TextView messageTextView;
    private Button okButton;
    private ImageView imageView;
    private TextView titleTextView;
    /**
     * The three ids are read from the arguments in onCreateView; the creator lookup uses creatorId
     * with conferenceId, and the OK handler uses messageThreadId with conferenceId.
     */
    private int conferenceId;
    private int creatorId;
    private int messageThreadId;
    private MessageThreadDataHelper messageThreadDataHelper;
    private VirtualUserDataHelper virtualUserDataHelper;
    private String message;

    /**
     * Values travel in a Bundle so they survive re-creation of the fragment. setCancelable(false)
     * leaves the OK button as the only way to close the dialog.
     */
    public static CanceledMessageDialogFragment newInstance(final int conferenceId, final int messageThreadId, final int creatorId, final String message) {
        final CanceledMessageDialogFragment canceledMessageDialogFragment = new CanceledMessageDialogFragment();

        canceledMessageDialogFragment.setCancelable(false);
        final Bundle args = new Bundle();
        args.putInt("conferenceId", conferenceId);
        args.putInt("messageThreadId", messageThreadId);
        args.putInt("creatorId", creatorId);
        args.putString("message", message);
        canceledMessageDialogFragment.setArguments(args);

        return canceledMessageDialogFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without arguments the ids stay 0 and message stays null, so the message and photo are
        // hidden.
        final Bundle args = getArguments();
        if (args != null) {
            conferenceId = args.getInt("conferenceId");
            messageThreadId = args.getInt("messageThreadId");
            creatorId = args.getInt("creatorId");
            message = args.getString("message");
        }
        messageThreadDataHelper = MessageThreadDataHelper.getInstance(getContext());
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(getContext());
        rootView = inflater.inflate(R.layout.meeting_canceled_by_other_user, container, false);
        okButton = (Button) rootView.findViewById(R.id.ok_button);
        imageView = (ImageView) rootView.findViewById(R.id.photo);
        titleTextView = (TextView) rootView.findViewById(R.id.title);
        messageTextView = (TextView) rootView.findViewById(R.id.message);

        // hides title block from dialog
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The generic title stays when the creator, its profile or its first name is missing.
        // Otherwise the body string is formatted with the name: first "Ann" and last null gives
        // "Ann", while last "Lee" gives "Ann Lee".
        String title = getString(R.string.meeting_canceled_title);
        final User creator = virtualUserDataHelper.getUser(creatorId, conferenceId);
        if (creator != null && creator.getProfile() != null && creator.getProfile().getFirstName() != null) {
            String userName = creator.getProfile().getFirstName();
            userName += creator.getProfile().getLastName() != null ? " " + creator.getProfile().getLastName() : "";
            title = String.format(getString(R.string.meeting_canceled_body), userName);
        }
        titleTextView.setText(title);

        // The photo path is built from the creator id. For example, creatorId 7 gives
        // filesDir/<users dir>/7.PNG. If that file is absent, the image view keeps whatever the
        // layout supplies.
        final String filePath = getContext().getFilesDir() + "/" + getString(R.string.users_dir_name) + "/" + creatorId + ".PNG";
        final File photo = new File(filePath);
        if (photo.exists()) {
            Picasso.with(getContext()).load(photo).into(imageView);
        }

        // A null message hides both the text and the photo, leaving only the title and the OK
        // button.
        if (message != null) {
            messageTextView.setText(message);
        } else {
            messageTextView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The thread is marked as viewed on every click, before any navigation.
                messageThreadDataHelper.markAsViewed(messageThreadId, conferenceId);
                final MainActivity mainActivity = (MainActivity) getActivity();
                // creator is unknown: leave the screens related to this meeting by clearing the back stack
                if (creator == null && mainActivity != null) {
                    final Fragment fragment = mainActivity.getCurrentFragment();
                    if (fragment != null && (fragment instanceof MeetingScheduleFragment || fragment instanceof MessagesListFragment || fragment instanceof UserDetailsFragment)) {
                        // Passing a null name with POP_BACK_STACK_INCLUSIVE pops every back-stack
                        // entry, immediately rather than queued.
                        mainActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
                // Dismissing with state loss allowed avoids an exception if the activity has
                // already saved its state.
                dismissAllowingStateLoss();
            }
        });

        return rootView;
    }
}
