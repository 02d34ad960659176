/*
 * Shows a dialog in which the signed-in user edits the headline and interests of their profile,
 * filled in from the profile held by MatchApplication. Callers create it through newInstance,
 * which sets the user and conference ids that the save path relies on. The instance is retained
 * across configuration changes, so those ids and the saved text snapshot survive when the view is
 * rebuilt. Two text watchers keep the save button enabled only while both fields hold at least two
 * non-whitespace characters. Close restores the snapshot. Save writes the fields to the local
 * profile store and the virtual user, and also to the server when the event is not the demo event
 * and demo mode is off.
 */
package com.valletec.match.matchtemplate.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.UserProfileDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.models.User;

public class EditUserProfileDialogFragment extends DialogFragment {

    private static final String TAG = "EditUserProfileDialogFragment";
    private static final String TAG_EXCEPTION = "UserProfileFragmentException";
    /**
     * Set only through newInstance, so the no-argument constructor leaves both at 0. userId keys
     * the local profile update and the virtual user update, and conferenceId decides whether the
     * server is updated.
     */
    private int userId, conferenceId;
    private Context context;
    private MatchApplication app;
    private DemoHelper demoHelper;
    /**
     * Snapshot of the field text that the close button uses to undo edits. onCreateView fills it
     * only when it is null, so it survives view recreation on the retained instance.
     */
    private String currentHeadlineText, currentInterestsText;
    private UserProfileDataHelper userProfileDataHelper;
    private VirtualUserDataHelper virtualUserDataHelper;
    /**
     * Id of the signed-in user's profile, captured in onCreateView and sent with the server save.
     */
    private int profileId;

    /**
     * Use this rather than the bare constructor, because the ids are not read from fragment
     * arguments and would otherwise stay 0.
     */
    public static EditUserProfileDialogFragment newInstance(int userId, int conferenceId) {
        EditUserProfileDialogFragment f = new EditUserProfileDialogFragment();
        f.userId = userId;
        f.conferenceId = conferenceId;
        return f;
    }

    public EditUserProfileDialogFragment() {
        // Retaining the instance keeps userId, conferenceId and the text snapshot when the
        // activity is recreated, since they live only in fields.
        this.setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = MatchApplication.getInstance();
        context = this.getActivity().getBaseContext();
        userProfileDataHelper = UserProfileDataHelper.getInstance(context);
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        demoHelper = DemoHelper.getInstance(context);
        // When the fragment reattaches after a configuration change, the old views are still
        // referenced, so the snapshot is refreshed from what they show. On the first attach they
        // are null, and onCreateView takes the snapshot instead.
        if (headline != null) {
            currentHeadlineText = headline.getText().toString();
        }
        if (interests != null) {
            currentInterestsText = interests.getText().toString();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogShrinkAnimation;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private View rootView;
    ImageButton closeButton;
    Button saveButton;
    TextView fullName;
    EditText headline, interests;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_profile_layout, container, false);
        closeButton = (ImageButton) rootView.findViewById(R.id.close_button);
        fullName = (TextView) rootView.findViewById(R.id.name_header);
        headline = (EditText) rootView.findViewById(R.id.headline_edit_text);
        interests = (EditText) rootView.findViewById(R.id.interests_edit_text);
        saveButton = (Button) rootView.findViewById(R.id.save_button);
        // The field contents come from the signed-in user's profile object, not from a lookup by
        // userId.
        User user = app.getSignedInUser();

        String fullNameString = user.getProfile().getFirstName() + " " + user.getProfile().getLastName();
        fullName.setText(fullNameString);
        // These setText calls run before the watchers are attached below, so they do not change
        // the save button, and its first state comes from the layout.
        headline.setText(user.getProfile().getHeadline());
        interests.setText(user.getProfile().getInterests());
        profileId = user.getProfile().getId();

        // save the text values so they can be restored with cancel is pressed
        if (currentHeadlineText == null) {
            currentHeadlineText = headline.getText().toString();
        }
        if (currentInterestsText == null) {
            currentInterestsText = interests.getText().toString();
        }

        // Each watcher's onTextChanged also requires the other field to be valid.
        // beforeTextChanged sees the old text and onTextChanged the new text, and the later call
        // wins.
        headline.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // remove just whitespace
                String headlineString = s.toString().replaceAll("\\s+", "");
                // Whitespace is stripped before the length check. For example, " a b " becomes
                // "ab" (length 2, enabled), while "a  " becomes "a" (length 1, disabled).
                if (headlineString.length() < 2) {
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(Color.GRAY);
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(Color.BLACK);
                }
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // remove just whitespace
                String headlineString = s.toString().replaceAll("\\s+", "");
                // Example: headline "Hi" with interests " x" leaves "x" of length 1, so the button
                // is disabled even though the headline alone is valid.
                if (headlineString.length() < 2
                        || interests.getText().toString().replaceAll("\\s+", "").length() < 2) {
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(Color.GRAY);
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(Color.BLACK);
                }
            }
            @Override public void afterTextChanged(Editable s) {

            }
        });

        interests.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // remove just whitespace
                String interestString = s.toString().replaceAll("\\s+", "");
                if (interestString.length() < 2) {
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(Color.GRAY);
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(Color.BLACK);
                }
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // remove just whitespace
                String interestString = s.toString().replaceAll("\\s+", "");
                if (interestString.length() < 2
                        || headline.getText().toString().replaceAll("\\s+", "").length() < 2) {
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(Color.GRAY);
                } else {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(Color.BLACK);
                }
            }
            @Override public void afterTextChanged(Editable s) {

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // restore the current text values, if they were changed
                headline.setText(currentHeadlineText);
                interests.setText(currentInterestsText);
                dismissAllowingStateLoss();
            }
        });

        View.OnClickListener saveButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissal is requested first, and the text is then read through the retained
                // EditText references.
                dismissAllowingStateLoss();
                String newHeadline = headline.getText().toString();
                String newInterests = interests.getText().toString();

                // The same column map goes to both the profile update and the virtual user update,
                // so its keys must suit both.
                ContentValues data = new ContentValues();
                data.put("headline", newHeadline);
                data.put("interests", newInterests);
                int count = userProfileDataHelper.updateByUserId(data, userId);
                // The count is the number of local rows changed. With 0, no message is shown and
                // the server is not contacted, but the virtual user is still updated below.
                if (count > 0) {
                    app.showProfileSavedMessage(context);

                    // skip updating the server for the demo event or in demo mode
                    if (conferenceId != context.getResources().getInteger(R.integer.demo_conference_id) &&
                            !demoHelper.isDemoModeActive()) {
                        // send the new profile data to the server
                        userProfileDataHelper.saveProfileToServer(newHeadline, newInterests, profileId);
                    }
                }
                // update the virtual user with the new matching data
                virtualUserDataHelper.update(userId, data);
            }
        };

        saveButton.setOnClickListener(saveButtonListener);

        return rootView;
    }
}
