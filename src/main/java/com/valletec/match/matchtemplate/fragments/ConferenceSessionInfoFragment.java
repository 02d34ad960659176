package com.valletec.match.matchtemplate.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionCommentListAdapter;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionSpeakingRatingsListAdapter;
import com.valletec.match.matchtemplate.data.CommentsDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.models.ConferenceSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One page of the session details pager: 0 about (title, time, location, description), 1 who
 * (speakers, with their ratings), 2 comments.
 */
public class ConferenceSessionInfoFragment extends Fragment {

    private static final String TAG = "ConferenceSessionInfoFragment";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private static final int PAGE_ABOUT = 0;
    private static final int PAGE_WHO = 1;

    private int position;
    private int conferenceSessionId;
    private SimpleCursorAdapter listAdapter;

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

        if (position == PAGE_ABOUT) {
            return createAboutView();
        }

        FrameLayout rootView = new FrameLayout(getActivity());
        ListView listView = new ListView(getActivity());
        TextView emptyTextView = new TextView(getActivity());
        emptyTextView.setText(R.string.no_items);
        emptyTextView.setGravity(Gravity.CENTER);
        rootView.addView(listView);
        rootView.addView(emptyTextView);
        listView.setEmptyView(emptyTextView);

        if (position == PAGE_WHO) {
            Cursor speakers = ConferenceSessionDataHelper.getInstance(getActivity()).getSpeakers(conferenceSessionId);
            listAdapter = new ConferenceSessionSpeakingRatingsListAdapter(getActivity(),
                    R.layout.speaker_rating_item, speakers, new String[0], new int[0], 0, conferenceSessionId);
        } else {
            Cursor comments = CommentsDataHelper.getInstance(getActivity()).getComments(conferenceSessionId);
            listAdapter = new ConferenceSessionCommentListAdapter(getActivity(),
                    R.layout.comment_item, comments, new String[0], new int[0], 0);
        }
        listView.setAdapter(listAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // changeCursor closes the cursor the list was showing.
        if (listAdapter != null) {
            listAdapter.changeCursor(null);
            listAdapter = null;
        }
    }

    private View createAboutView() {
        ScrollView scrollView = new ScrollView(getActivity());
        TextView textView = new TextView(getActivity());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        scrollView.addView(textView);

        ConferenceSession conferenceSession =
                ConferenceSessionDataHelper.getInstance(getActivity()).getConferenceSession(conferenceSessionId);
        if (conferenceSession == null) {
            return scrollView;
        }

        StringBuilder about = new StringBuilder();
        appendLine(about, conferenceSession.title);
        if (conferenceSession.eventLocalStartTime != null && conferenceSession.eventLocalEndTime != null) {
            // Same time format as the session list rows, e.g. "9:00-10:30 AM".
            SimpleDateFormat basesdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                appendLine(about, new SimpleDateFormat(getString(R.string.h_mm)).format(basesdf.parse(conferenceSession.eventLocalStartTime))
                        + "-" + new SimpleDateFormat(getString(R.string.h_mm_a)).format(basesdf.parse(conferenceSession.eventLocalEndTime)));
            } catch (ParseException e) {
                Log.e(TAG_EXCEPTION, "Unable to parse session time: " + e.getMessage());
            }
        }
        appendLine(about, conferenceSession.location);
        if (conferenceSession.description != null) {
            about.append("\n").append(conferenceSession.description);
        }
        textView.setText(about.toString());

        return scrollView;
    }

    private void appendLine(StringBuilder builder, String line) {
        if (line != null) {
            builder.append(line).append("\n");
        }
    }
}
