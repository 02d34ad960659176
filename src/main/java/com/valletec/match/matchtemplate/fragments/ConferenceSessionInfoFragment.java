/*
 * Builds one page of the session details pager in code: a vertical LinearLayout inside a
 * ScrollView, filled according to the position argument. Each list is read from a data helper,
 * then every adapter row is built at once and added to the layout, and the cursor is closed right
 * after. The comments page also listens for two comment broadcasts between onResume and onPause,
 * so it rebuilds its rows when comments change. Rating a session and sending a comment both go
 * through ifAllowed, which runs the action only for a signed-in user who is registered to the
 * event.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionCommentListAdapter;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionMediaListAdapter;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionSpeakingRatingsListAdapter;
import com.valletec.match.matchtemplate.adapters.UserInfoAdapter;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.RegistrationAlertDialogListener;
import com.valletec.match.matchtemplate.common.RegistrationAlertType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.CommentsDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionPollsDataHelper;
import com.valletec.match.matchtemplate.models.Comment;
import com.valletec.match.matchtemplate.models.ConferenceSession;
import com.valletec.match.matchtemplate.models.ConferenceSessionPoll;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.valletec.match.matchtemplate.tasks.CommentsSync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Observer;

/**
 * One page of the session details pager: 0 about (title, time, location, description, materials,
 * the user's rating and comment of the session), 1 who (speakers, with their ratings, and
 * attendees), 2 comments (the session's comments and a box to add one).
 */
public class ConferenceSessionInfoFragment extends Fragment {

    private static final String TAG = "ConferenceSessionInfoFragment";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    /**
     * Any position other than these two falls to the comments page, so 2 and any larger value both
     * show comments.
     */
    private static final int PAGE_ABOUT = 0;
    private static final int PAGE_WHO = 1;

    private int position;
    private int conferenceSessionId;
    private Integer conferenceId;
    private MatchApplication app;
    /**
     * Set only on the comments page, so onResume and onPause use it as the sign that this page
     * needs the comments receiver.
     */
    private LinearLayout commentRows;
    private EditText commentEditText;

    /**
     * Both notification actions refresh the list; the receiver is registered only while
     * commentRows exists, so showComments always has a layout to fill.
     */
    private BroadcastReceiver commentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showComments();
            // the box is emptied once the sent comment is stored, so a failed send leaves it to send again
            if (CommentsDataHelper.NOTIFICATION.equals(intent.getAction())) {
                commentEditText.setText(null);
            }
        }
    };

    /**
     * Position and session id go into the arguments rather than fields, so a fragment the system
     * recreates still knows which page and session to show.
     */
    public static ConferenceSessionInfoFragment newInstance(int position, int id) {
        ConferenceSessionInfoFragment fragment = new ConferenceSessionInfoFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        position = getArguments().getInt("position");
        conferenceSessionId = getArguments().getInt("id");
        app = MatchApplication.getInstance();
        // The event id is taken when the view is built and is then used for the rating dialog, for
        // saving comments and for the sign-in and registration checks.
        conferenceId = app.getCurrentEventId();

        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, e.g. a density of 2.0 gives 32 pixels of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        scrollView.addView(page);

        if (position == PAGE_ABOUT) {
            createAboutView(page);
        } else if (position == PAGE_WHO) {
            addHeader(page, R.string.session_speakers);
            // The cursor is handed both to the adapter and to addRows, which closes it once every
            // row has been built.
            Cursor speakers = ConferenceSessionDataHelper.getInstance(getActivity()).getSpeakers(conferenceSessionId);
            addRows(page, new ConferenceSessionSpeakingRatingsListAdapter(getActivity(),
                    R.layout.speaker_rating_item, speakers, new String[0], new int[0], 0, conferenceSessionId), speakers);
            addHeader(page, R.string.session_attendees);
            Cursor attendees = ConferenceSessionDataHelper.getInstance(getActivity()).getAttendees(conferenceSessionId);
            addRows(page, new UserInfoAdapter(getActivity(), R.layout.user_info, attendees, new String[0], new int[0], 0), attendees);
        } else {
            commentRows = new LinearLayout(getActivity());
            commentRows.setOrientation(LinearLayout.VERTICAL);
            // The empty comments container is added before the comment box, so each later refresh
            // fills it in place and the rows stay above the box.
            page.addView(commentRows);
            showComments();
            createCommentBox(page);
        }

        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (commentRows != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CommentsDataHelper.NOTIFICATION);
            intentFilter.addAction(CommentsSync.NOTIFICATION);
            // Registered on every resume and removed in onPause, so the page refreshes only while
            // it is visible.
            getActivity().registerReceiver(commentsReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (commentRows != null) {
            Utils.unregisterReceiver(commentsReceiver);
        }
    }

    private void createAboutView(LinearLayout page) {
        TextView textView = new TextView(getActivity());
        // The text view is added before the lookup, so a missing session still leaves an empty
        // view on the page.
        page.addView(textView);

        ConferenceSession conferenceSession =
                ConferenceSessionDataHelper.getInstance(getActivity()).getConferenceSession(conferenceSessionId);
        // With no session, the page shows neither materials nor the rating controls.
        if (conferenceSession == null) {
            return;
        }

        StringBuilder about = new StringBuilder();
        appendLine(about, conferenceSession.title);
        if (conferenceSession.eventLocalStartTime != null && conferenceSession.eventLocalEndTime != null) {
            // Same time format as the session list rows, e.g. "9:00-10:30 AM".
            SimpleDateFormat basesdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // A parse failure drops only the time line; the rest of the text is still built.
            try {
                appendLine(about, new SimpleDateFormat(getString(R.string.h_mm)).format(basesdf.parse(conferenceSession.eventLocalStartTime))
                        + "-" + new SimpleDateFormat(getString(R.string.h_mm_a)).format(basesdf.parse(conferenceSession.eventLocalEndTime)));
            } catch (ParseException e) {
                Log.e(TAG_EXCEPTION, "Unable to parse session time: " + e.getMessage());
            }
        }
        appendLine(about, conferenceSession.location);
        // appendLine already ends the previous line with a newline, so this extra newline leaves
        // one blank line before the description.
        if (conferenceSession.description != null) {
            about.append("\n").append(conferenceSession.description);
        }
        textView.setText(about.toString());

        if (conferenceSession.materials != null && !conferenceSession.materials.isEmpty()) {
            addHeader(page, R.string.session_materials);
            // The materials adapter is built from a list, not a cursor, so there is nothing for
            // addRows to close.
            addRows(page, new ConferenceSessionMediaListAdapter(getActivity(),
                    R.layout.conference_session_media_item, conferenceSession.materials), null);
        }

        // The user's own rating and comment of the session, changed through the rate dialog.
        final RatingBar ratingBar = new RatingBar(getActivity(), null, android.R.attr.ratingBarStyleSmall);
        // The bar only displays the rating; the user changes it through the rate dialog.
        ratingBar.setIsIndicator(true);
        ratingBar.setNumStars(5);
        final TextView feedbackView = new TextView(getActivity());
        // No poll means the user has not rated the session yet, so the bar stays at zero and the
        // feedback is empty.
        ConferenceSessionPoll poll = ConferenceSessionPollsDataHelper.getInstance(getActivity()).getByConferenceSessionId(conferenceSessionId);
        if (poll != null) {
            ratingBar.setRating(poll.getRating());
            feedbackView.setText(poll.getFeedback());
        }
        Button rateButton = new Button(getActivity());
        rateButton.setText(R.string.session_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ifAllowed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog opens with the rating and feedback now shown, and its
                        // listener writes the values it returns back into the same views.
                        RateAndCommentDialogFragment dialog = RateAndCommentDialogFragment.newInstance(ratingBar.getRating(),
                                feedbackView.getText().toString(), conferenceId, conferenceSessionId, null, new ITaskListener() {
                                    @Override
                                    public void onFinishedListener(Object result) {
                                        HashMap<String, String> results = (HashMap<String, String>) result;
                                        // The result map carries the rating as a string, e.g.
                                        // "4.0" shows four stars.
                                        ratingBar.setRating(Float.parseFloat(results.get("rating")));
                                        feedbackView.setText(results.get("comment"));
                                    }

                                    @Override
                                    public void onErrorListener(Object exception) {
                                    }
                                });
                        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                        dialog.show(getActivity().getSupportFragmentManager(), "comment and rating dialog");
                    }
                });
            }
        });
        page.addView(ratingBar);
        page.addView(feedbackView);
        page.addView(rateButton);
    }

    private void showComments() {
        // Clearing first keeps a refresh from adding the same comments twice.
        commentRows.removeAllViews();
        Cursor comments = CommentsDataHelper.getInstance(getActivity()).getComments(conferenceSessionId);
        addRows(commentRows, new ConferenceSessionCommentListAdapter(getActivity(),
                R.layout.comment_item, comments, new String[0], new int[0], 0), comments);
    }

    private void createCommentBox(LinearLayout page) {
        commentEditText = new EditText(getActivity());
        commentEditText.setHint(R.string.session_comment_hint);
        Button sendButton = new Button(getActivity());
        sendButton.setText(R.string.session_comment_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at the time of the click, so if a sign-in comes first, the text
                // typed before it is what gets saved.
                final String content = commentEditText.getText().toString();
                ifAllowed(new Runnable() {
                    @Override
                    public void run() {
                        // ifAllowed runs this only once a signed-in user exists, so
                        // getSignedInUser is not null here.
                        Comment comment = new Comment(content, app.getSignedInUser().getId(), conferenceSessionId, "ConferenceSession");
                        CommentsDataHelper.getInstance(getActivity()).save(comment, conferenceId);
                    }
                });
            }
        });
        page.addView(commentEditText);
        page.addView(sendButton);
    }

    /**
     * Runs the action for a signed-in user registered to the event; asks an unsigned user to sign
     * in (the action then runs) and tells an unregistered one that registration is needed.
     */
    private void ifAllowed(final Runnable action) {
        SignedInUser signedInUser = app.getSignedInUser();
        // After sign-in reports an Integer and the fragment is still attached, the whole check
        // runs again; e.g. a user who signs in but is not registered gets the registration alert,
        // not the action.
        final Observer observer = (observable, data) -> {
            if (data instanceof Integer && isAdded()) {
                ifAllowed(action);
            }
        };
        if (signedInUser == null) {
            // Passing the observer means a successful sign-in retries the action without a second
            // tap.
            app.authCheck(getActivity(), observer, conferenceId);
        } else if (!signedInUser.isRegisteredToEvent(conferenceId)) {
            app.registrationCheck(getActivity(), RegistrationAlertType.ACCESS_PRIVATE_RESOURCE, new RegistrationAlertDialogListener() {
                @Override
                public void onSignInAsAnotherUserClick() {
                    // Signing in as another user reuses the observer, so the retry checks that
                    // account's registration.
                    app.authCheck(getActivity(), observer, conferenceId);
                }

                // Continue and cancel do nothing, so the action is dropped.
                @Override
                public void onContinueClick() {
                }

                @Override
                public void onCancelClick() {
                }
            });
        } else {
            action.run();
        }
    }

    /**
     * Adds the adapter's rows to the layout (the page scrolls as a whole), then closes the cursor
     * they were read from.
     */
    private void addRows(LinearLayout layout, ListAdapter adapter, Cursor cursor) {
        // Each row is built with no view to recycle, because all rows are kept in the scrolling
        // page at the same time.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, layout);
            if (row != null) {
                layout.addView(row);
            }
        }
        // Callers pass null when their adapter is not backed by a cursor.
        if (cursor != null) {
            cursor.close();
        }
    }

    private void addHeader(LinearLayout page, int textId) {
        TextView header = new TextView(getActivity());
        header.setText(textId);
        header.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        page.addView(header);
    }

    private void appendLine(StringBuilder builder, String line) {
        // Null values are skipped entirely, so a missing title or location leaves no empty line.
        if (line != null) {
            builder.append(line).append("\n");
        }
    }
}
