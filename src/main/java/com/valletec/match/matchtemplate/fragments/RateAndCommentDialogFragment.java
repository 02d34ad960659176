/*
 * Dialog for rating and commenting on a conference session, or on one speaker in that session when
 * speakerId is set. The rating and comment passed in prefill the views. Save stays disabled until
 * a non-zero starting rating exists or the rating bar changes. Save dismisses the dialog, then
 * sends the rating (cut to an int) and the comment to the session or speaker poll helper. On
 * success it gives the caller's listener a map holding the rating as float text and the comment.
 * The ids survive re-creation through the arguments bundle, while rating, comment and listener
 * live only in fields.
 */
package com.valletec.match.matchtemplate.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.data.ConferenceSessionPollsDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionSpeakerPollsDataHelper;

import java.util.HashMap;
import java.util.Map;

public class RateAndCommentDialogFragment extends DialogFragment {
    private static final String TAG = "RateAndCommentDialogFragment";
    private static final String TAG_EXCEPTION = "RateAndCommentDialogFragmentException";
    private static RateAndCommentDialogFragment instance;

    private View rootView;
    ImageButton closeButton;
    private EditText commentEditText;
    Button saveButton;
    private RatingBar ratingBar;
    private ConferenceSessionPollsDataHelper conferenceSessionPollsDataHelper;
    private ConferenceSessionSpeakerPollsDataHelper conferenceSessionSpeakerPollsDataHelper;
    private Integer conferenceId;
    private Integer conferenceSessionId;
    private Integer speakerId;
    private float rating;
    private String comment;
    /**
     * Receives the rating map after a successful save. It is not in the arguments, so a dialog
     * re-created through the no-arg constructor has it null.
     */
    private ITaskListener listner;


    public static RateAndCommentDialogFragment newInstance(float rating, String comment, Integer conferenceId, Integer conferenceSessionId, Integer speakerId, ITaskListener listener) {
        return new RateAndCommentDialogFragment(rating, comment, conferenceId, conferenceSessionId, speakerId, listener);
    }

    /**
     * Only the three ids go into the arguments, stored as Serializable so that null Integers are
     * kept.
     */
    public RateAndCommentDialogFragment(float rating, String comment, Integer conferenceId, Integer conferenceSessionId, Integer speakerId, ITaskListener listener) {
        setRetainInstance(true);
        this.rating = rating;
        this.comment = comment;
        this.conferenceId = conferenceId;
        this.conferenceSessionId = conferenceSessionId;
        this.speakerId = speakerId;
        this.listner = listener;
        Bundle arguments = new Bundle();
        arguments.putSerializable("conference_id", conferenceId);
        arguments.putSerializable("conference_session_id", conferenceSessionId);
        arguments.putSerializable("speaker_id", speakerId);
        setArguments(arguments);
    }

    /**
     * The system restores the dialog through this constructor and then hands it its arguments,
     * without the listener.
     */
    public RateAndCommentDialogFragment() {
        // Delegating with rating 0 and a null comment means a restored dialog starts with Save
        // disabled and an empty comment box.
        this(0, null, null, null, null, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads the ids back from the arguments, which restores them even after the no-arg
        // constructor reset the fields to null.
        conferenceId = (Integer) getArguments().getSerializable("conference_id");
        conferenceSessionId = (Integer) getArguments().getSerializable("conference_session_id");
        speakerId = (Integer) getArguments().getSerializable("speaker_id");
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        conferenceSessionPollsDataHelper = ConferenceSessionPollsDataHelper.getInstance(getActivity());
        conferenceSessionSpeakerPollsDataHelper = ConferenceSessionSpeakerPollsDataHelper.getInstance(getActivity());

        rootView = inflater.inflate(R.layout.comment_and_rating_layout, container, false);
        closeButton = (ImageButton) rootView.findViewById(R.id.close_button);
        commentEditText = (EditText) rootView.findViewById(R.id.comment_edit_text);
        saveButton = (Button) rootView.findViewById(R.id.save_button);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);

        // A rating of 0 means "not rated yet". For example, 3.5 sets the bar and enables Save,
        // while 0 leaves Save disabled and gray.
        if (rating != 0) {
            ratingBar.setRating(rating);
            saveButton.setEnabled(true);
            saveButton.setTextColor(Color.BLACK);
        } else {
            saveButton.setEnabled(false);
            saveButton.setTextColor(Color.GRAY);
        }
        // The comment box is filled only when a comment was passed in.
        if (comment != null && comment != "") {
            commentEditText.setText(comment);
        }

        // Any change enables Save, whether or not it came from the user. The setRating call above
        // runs before this listener is attached, so it does not fire it.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.BLACK);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss dismisses the dialog even if the activity's state has
                // already been saved.
                dismissAllowingStateLoss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                final Map<String, String> ratingMapping = new HashMap<String, String>();
                // The listener gets the float as text (for example "3.5"), while both helpers
                // receive (int) of it, which for 3.5 is 3.
                ratingMapping.put("rating", Float.toString(ratingBar.getRating()));
                ratingMapping.put("comment", commentEditText.getText().toString());

                // A null speakerId saves a session poll. Otherwise the poll is saved for that
                // speaker in the session.
                if (speakerId == null)
                    conferenceSessionPollsDataHelper.save(
                            conferenceId,
                            conferenceSessionId,
                            new Integer((int)ratingBar.getRating()),
                            commentEditText.getText().toString(),
                            new ITaskListener() {
                                @Override
                                public void onFinishedListener(Object result) {
                                    // The error callback has no body, so only a successful save
                                    // reaches listner.
                                    if (listner != null)
                                        listner.onFinishedListener(ratingMapping);
                                }

                                @Override
                                public void onErrorListener(Object result) {

                                }
                            });
                else
                    conferenceSessionSpeakerPollsDataHelper.save(
                            conferenceId,
                            conferenceSessionId,
                            speakerId,
                            new Integer((int)ratingBar.getRating()),
                            commentEditText.getText().toString(),
                            new ITaskListener() {
                                @Override
                                public void onFinishedListener(Object result) {
                                    // Same success handling as the session branch: the caller gets
                                    // the rating map only if listner is set.
                                    if (listner != null)
                                        listner.onFinishedListener(ratingMapping);
                                }

                                @Override
                                public void onErrorListener(Object result) {

                                }
                            });
            }
        });
        return rootView;
    }
}
