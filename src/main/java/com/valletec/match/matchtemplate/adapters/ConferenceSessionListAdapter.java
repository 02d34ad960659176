/*
 * Binds cursor rows of conference sessions to list rows showing title, time range, location, a
 * track colour strip and an attendance checkbox, and turns checkbox clicks into saved or deleted
 * participations. Each row's session is rebuilt from the json column, with conference_id copied in
 * from its own column. A checkbox click takes one of three paths. With no signed-in user, the
 * checkbox and session go into the shared AuthObserver and an auth check starts, and the
 * observer's callback later saves or deletes. With a user registered to the event, it saves or
 * deletes at once; otherwise a registration prompt opens. Tapping the row body opens the session's
 * detail pager.
 */
package com.valletec.match.matchtemplate.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.RegistrationAlertDialogListener;
import com.valletec.match.matchtemplate.common.RegistrationAlertType;
import com.valletec.match.matchtemplate.data.ConferenceSessionDataHelper;
import com.valletec.match.matchtemplate.data.ConferenceSessionParticipationsDataHelper;
import com.valletec.match.matchtemplate.fragments.ConferenceSessionInfoViewPagerFragment;
import com.valletec.match.matchtemplate.models.ConferenceSession;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ConferenceSessionListAdapter extends SimpleCursorAdapter {

    private static final String TAG = "ConferenceSessionListAdapter";

    /**
     * Assigned in the constructor, so it holds this adapter, which getInstance returns.
     */
    private ConferenceSessionListAdapter instance;

    private Context context;

    private int layout;

    private MatchApplication app;

    private SignedInUser signedInUser;

    /**
     * Static, so it is fetched once from the first adapter's context and then shared by every
     * instance; it gives the 20 ms feedback on each checkbox tap.
     */
    private static Vibrator vibrator = null;

    /**
     * One observer per adapter, holding only the checkbox and session stored most recently, so
     * each auth check started from a row replaces what the previous one stored.
     */
    private AuthObserver observer;

    // Helpers
    private ConferenceSessionDataHelper conferenceSessionDataHelper;

    private ConferenceSessionParticipationsDataHelper participationsDataHelper;

    private Gson gson;

    /**
     * Static and reassigned by every constructor call from string resources, so all instances
     * format with the patterns of the latest construction; sdf formats start times and sdf2 end
     * times.
     */
    private static SimpleDateFormat sdf;
    private static SimpleDateFormat sdf2;

    /**
     * Pattern of the stored start and end times; both are parsed with it before being reformatted
     * for display.
     */
    private static SimpleDateFormat basesdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public ConferenceSessionListAdapter(Context context, int layout, Cursor c, String[] from,
                                        int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;

        if (vibrator == null) {
            vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
        }

        this.instance = this;



        observer = new ConferenceSessionListAdapter.AuthObserver();
        app = MatchApplication.getInstance();
        conferenceSessionDataHelper = ConferenceSessionDataHelper.getInstance(context);
        participationsDataHelper = ConferenceSessionParticipationsDataHelper.getInstance(context);

        gson = new Gson();

        sdf = new SimpleDateFormat(context.getString(R.string.h_mm));
        sdf2 = new SimpleDateFormat(context.getString(R.string.h_mm_a));
    }

    public ConferenceSessionListAdapter getInstance() {
        return instance;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem moves the adapter's cursor to this position and returns that cursor, so every
        // column read below comes from this row.
        final Cursor item = (Cursor) getItem(position);

        // Get column indexes
        final int idColumn = item.getColumnIndex("_id");
        final int conferenceIdColumn = item.getColumnIndex("conference_id");
        final int titleColumn = item.getColumnIndex("title");
        final int locationColumn = item.getColumnIndex("location");
        final int trackTitleColumn = item.getColumnIndex("track_title");
        final int eventLocalStartTimeColumn = item.getColumnIndex("event_local_start_time");
        final int eventLocalEndTimeColumn = item.getColumnIndex("event_local_end_time");
        final int jsonColumn = item.getColumnIndex("json");

        // Get field values
        final int sessionId = item.getInt(idColumn);
        final int conferenceId = item.getInt(conferenceIdColumn);
        final String title = item.getString(titleColumn);
        final String eventLocalStartTime = item.getString(eventLocalStartTimeColumn);
        final String eventLocalEndTime = item.getString(eventLocalEndTimeColumn);
        final String location = item.getString(locationColumn);
        final String track = item.getString(trackTitleColumn);
        final String conferenceSessionJson = item.getString(jsonColumn);

        // The full session is deserialised from the json column, then conferenceId is overwritten
        // from its own column, so participation checks use the row's conference id whatever the
        // JSON held.
        final ConferenceSession conferenceSession  = gson.fromJson(conferenceSessionJson,
                ConferenceSession.class);
        conferenceSession.conferenceId = conferenceId;

        // reuse views
        ViewHolder holder;
        // A null convertView means there is no row to recycle: the layout is inflated and its
        // child views are cached in a ViewHolder stored as the view tag. A recycled row gets its
        // holder back from the tag and skips the lookups.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(layout, null);

            holder = new ViewHolder();

            holder.container = (ViewGroup) convertView.findViewById(R.id.container);
            holder.sessionTitle = (TextView) convertView.findViewById(R.id.session_name);
            holder.sessionTime = (TextView) convertView.findViewById(R.id.session_time);
            holder.sessionLocation = (TextView) convertView.findViewById(R.id.session_location);
            holder.sessionCheckbox = (CheckBox) convertView.findViewById(R.id.session_list_checkbox);
            holder.sessionTypeColor = (LinearLayout) convertView.findViewById(R.id.session_type_color_area);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.sessionTitle.setText(title);
        // Both times are parsed with basesdf, then the start is formatted with sdf and the end
        // with sdf2, joined by a dash; on a ParseException only a warning is logged and the time
        // text is not set during this bind.
        try {
            holder.sessionTime.setText(sdf.format(basesdf.parse(eventLocalStartTime))
                    + "-" + sdf2.format(basesdf.parse(eventLocalEndTime)));
        } catch (ParseException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        holder.sessionLocation.setText(location);

        // A non-empty track looks up its index within the conference; when the index is zero or
        // more and the application has a colour code for it, the strip is painted with
        // Color.parseColor. A negative index or a missing code leaves the background unchanged,
        // and rows with no track get a white strip.
        if (holder != null && track != null && track.length() > 0) {
            Integer trackIndex = conferenceSessionDataHelper.getTrackIndex(conferenceId, track);

            if (trackIndex >= 0) {
                String colorCode = MatchApplication.getInstance().getTrackColor(trackIndex);

                if (colorCode != null) {
                    holder.sessionTypeColor.setBackgroundColor(Color.parseColor(colorCode));
                } else {
                    Log.w(TAG, "colorCode not available");
                }
            }
        } else {
            holder.sessionTypeColor.setBackgroundColor(Color.WHITE);
        }

        // Set checked status based on user registration
        signedInUser = app.getSignedInUser();
        // True only when a user is signed in, that user is registered to the conference, and a
        // participation for this session is saved; any false step leaves the box unchecked.
        final Boolean isChecked = signedInUser != null && signedInUser.isRegisteredToEvent(conferenceId)
                && participationsDataHelper.isUserParticipating(conferenceSession);

        if (isChecked != null && isChecked) {
            holder.sessionCheckbox.setChecked(isChecked);
        } else if (isChecked != null && !isChecked || isChecked == null) {
            holder.sessionCheckbox.setChecked(false);
        }

        // Final copy of the holder for use in the listeners below
        final ViewHolder capturedHolder = holder;
        // Handles the registration prompt shown to a signed-in user who is not registered to the
        // event. Signing in as another user runs the same auth path as the no-user case,
        // cancelling puts the box back to its bound state, and continuing does nothing here.
        final RegistrationAlertDialogListener registrationAlertDialogListener = new RegistrationAlertDialogListener() {
            @Override
            public void onSignInAsAnotherUserClick() {
                Log.d(TAG, "onSignInAsAnotherUserClick");
                observer.setCheckbox(capturedHolder.sessionCheckbox);
                observer.setConferenceSession(conferenceSession);
                MatchApplication.getInstance().authCheck(context, observer, conferenceId);
            }

            @Override
            public void onContinueClick() {

            }

            @Override
            public void onCancelClick() {
                // isChecked is the state captured when the row was bound, so this undoes the
                // toggle the click already made.
                capturedHolder.sessionCheckbox.setChecked(isChecked);
            }
        };

        // Set checkbox listener
        holder.sessionCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // CheckBox toggles itself before its click listener runs, so isChecked() below
                // already reports the state the user asked for.
                vibrator.vibrate(20);
                // No user yet: the checkbox and session go to the shared observer, whose update
                // saves or deletes once authCheck reports a sign-in.
                if (signedInUser == null) {
                    observer.setCheckbox(capturedHolder.sessionCheckbox);
                    observer.setConferenceSession(conferenceSession);
                    MatchApplication.getInstance().authCheck(context, observer, conferenceId);
                } else if (signedInUser.isRegisteredToEvent(conferenceId)) {
                    // Logged in and registered to event
                    if (capturedHolder.sessionCheckbox.isChecked()) {
                        participationsDataHelper.save(conferenceSession);
                    } else {
                        // Unchecking is refused for a speaker of this session: the alert is shown
                        // and the box is checked again, so no participation is deleted.
                        List<Integer> speakerIds = conferenceSessionDataHelper.getSpeakerIds(conferenceSession.id);
                        if (speakerIds != null && speakerIds.contains(signedInUser.getId())) {
                            showCantUnattendAlertDialog();
                            capturedHolder.sessionCheckbox.setChecked(true);
                        } else {
                            participationsDataHelper.delete(conferenceSession);
                        }
                    }
                } else {
                    app.registrationCheck(context, RegistrationAlertType.ACCESS_PRIVATE_RESOURCE, registrationAlertDialogListener);
                }
            }
        });

        final int conferenceSessionId = sessionId;
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The context has to be a MainActivity, since it is cast to one to lock the
                // navigation drawer before the detail pager replaces the content container.
                FragmentActivity parentActivity = (FragmentActivity) context;
                ((MainActivity) parentActivity).getNavigationDrawerFragment().lock();
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);

                fragmentTransaction.replace(R.id.content_container,
                        ConferenceSessionInfoViewPagerFragment
                                .newInstance(conferenceSessionId, NavMenuItemType.SESSIONS));

                // Putting the transaction on the back stack lets Back pop the detail pager and
                // return to this list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return convertView;
    }

    /**
     * Flips the checkbox of the given holder and ignores a null holder; only the view changes, no
     * participation is saved or deleted.
     */
    public void updateCheckbox(ViewHolder holder) {
        if (holder != null) {
            if (!holder.sessionCheckbox.isChecked()) {
                holder.sessionCheckbox.setChecked(true);
            } else {
                holder.sessionCheckbox.setChecked(false);
            }
        }
    }

    /**
     * Caches one row's child views so a recycled row can be rebound without repeating
     * findViewById.
     */
    private class ViewHolder {
        ViewGroup container = null;
        TextView sessionTitle = null;
        TextView sessionTime = null;
        TextView sessionLocation = null;
        CheckBox sessionCheckbox = null;
        LinearLayout sessionTypeColor = null;
    }

    /*
     * Observer passed to MatchApplication's auth check; updates the participation
     * of the stored session once the user has signed in.
     */
    private class AuthObserver implements Observer {

        private int parentPageId;

        private CheckBox checkbox;
        private ConferenceSession conferenceSession;

        private ViewHolder holder;

        /**
         * Acts only when the notification carries an Integer, taken as the signed-in user's id;
         * any other payload is ignored. The stored checkbox's current state then decides the
         * action, as on the direct click path: checked saves, while unchecked deletes unless the
         * user is a speaker of the session, in which case the alert shows and the box is checked
         * again.
         */
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof Integer) {
                Log.d("Observer", "Signed successfully signed in");
                Integer userId = (Integer) data;
                Log.d("Observer", "User Id is " + userId.toString());

                // The user is read from the application again, not from the adapter's field, which
                // may still hold the null found at bind time.
                SignedInUser signedInUser = app.getSignedInUser();

                if (signedInUser != null) {
                    boolean isChecked = checkbox.isChecked();

                    if (isChecked) {
                        participationsDataHelper.save(conferenceSession);
                        checkbox.setChecked(true);
                    } else {
                        List<Integer> speakerIds = conferenceSessionDataHelper.getSpeakerIds(conferenceSession.id);
                        if (signedInUser != null && speakerIds != null && speakerIds.contains(signedInUser.getId())) {
                            showCantUnattendAlertDialog();
                            checkbox.setChecked(true);
                        } else {
                            participationsDataHelper.delete(conferenceSession);
                            checkbox.setChecked(false);
                        }
                    }
                }

            }
        }


        public int getParentPageId() { return parentPageId; }
        public void setParentPageId(int parentPageId) { this.parentPageId = parentPageId; }

        public CheckBox getCheckbox() { return checkbox; }
        public void setCheckbox(CheckBox checkbox) { this.checkbox = checkbox;}


        public ConferenceSession getConferenceSession() { return conferenceSession; }
        public void setConferenceSession(ConferenceSession conferenceSession) { this.conferenceSession = conferenceSession; }
    }

    /**
     * Shown when a speaker tries to leave their own session; OK only dismisses the dialog, and
     * each caller checks the box again itself.
     */
    private void showCantUnattendAlertDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.cant_unattend));
        alertDialogBuilder.setMessage(context.getString(R.string.speaker_unattend_warning));
        alertDialogBuilder.setPositiveButton(context.getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
