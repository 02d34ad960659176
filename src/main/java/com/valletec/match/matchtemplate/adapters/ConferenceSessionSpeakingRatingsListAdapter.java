/*
 * Adapter that fills a list with the speakers of one conference session, each cursor row's "_id"
 * column being a speaker id. For each row, getView looks up the speaker's user record and any
 * saved poll for this session, fills the item, and wires three actions. Changing the rating bar
 * saves a rating. Tapping the speaker area opens that user's details screen. The comment button
 * opens a rate-and-comment dialog whose result is written back into the row. Speaker photos come
 * from the user images directory or a copy from bundled assets, with a default drawable when
 * neither exists.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferenceSessionSpeakerPollsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.fragments.RateAndCommentDialogFragment;
import com.valletec.match.matchtemplate.fragments.UserDetailsFragment;
import com.valletec.match.matchtemplate.models.ConferenceSessionSpeakerPoll;
import com.valletec.match.matchtemplate.models.User;

import java.io.File;
import java.util.HashMap;

public class ConferenceSessionSpeakingRatingsListAdapter extends SimpleCursorAdapter
{
    private static final String TAG_EXCEPTION = "ConferenceSessionSpeakingRatingsListAdapterException";
    private static final String TAG = "ConferenceSessionSpeakingRatingsListAdapter";
    /**
     * Read once from the application in the constructor, so every rating saved by this adapter
     * goes to that event even if the current event changes later.
     */
    private Integer conferenceId;
    /**
     * The session whose polls are read in getView and written by the rating listener.
     */
    private Integer conferenceSessionId;
    private Context context;
    /**
     * Updated by swapCursor, while getView reads rows through getItem.
     */
    Cursor cursor;
    private int layout;
    private MatchApplication app;
    private VirtualUserDataHelper virtualUserDataHelper;
    private ConferenceSessionSpeakerPollsDataHelper conferenceSessionSpeakerPollsDataHelper;

    public ConferenceSessionSpeakingRatingsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int conferenceSessionId) {
        super(context, layout, c, from, to, flags);
        this.cursor = c;
        this.context = context;
        this.layout = layout;
        this.app = MatchApplication.getInstance();
        this.conferenceSessionId = conferenceSessionId;
        this.conferenceId = app.getCurrentEventId();
        this.virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        this.conferenceSessionSpeakerPollsDataHelper = ConferenceSessionSpeakerPollsDataHelper.getInstance(context);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Stores the new cursor before delegating; the base swapCursor returns the previous cursor
        // without closing it, so the caller owns closing it.
        this.cursor = cursor;
        notifyDataSetChanged();
        return super.swapCursor(cursor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItem returns the adapter's cursor already moved to this position, so the id is read
        // from the current row.
        Cursor cursor = (Cursor) getItem(position);
        final View view;
        // getColumnIndex gives -1 when the cursor has no "_id" column, so the query feeding this
        // adapter must select it.
        final int columnIndex = cursor.getColumnIndex("_id");
        final int speakerId = cursor.getInt(columnIndex);

        final ViewHolder boundHolder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new item is inflated from speaker_rating_item with no parent, and its views are looked
        // up once into the holder kept as the view's tag; recycled views reuse that holder.
        if (convertView == null)
        {
            boundHolder = new ViewHolder();
            view = inflater.inflate(R.layout.speaker_rating_item, null);
            view.setTag(boundHolder);
            boundHolder.container = (ViewGroup) view.findViewById(R.id.container);
            boundHolder.photo = (CircularImageView) view.findViewById(R.id.user_image);
            boundHolder.fullName = (TextView) view.findViewById(R.id.commenter_name);
            boundHolder.headline = (TextView) view.findViewById(R.id.headline);
            boundHolder.comment = (TextView) view.findViewById(R.id.rating_comment);
            boundHolder.addCommentButton =  (Button) view.findViewById(R.id.add_comment_button);
            boundHolder.ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
            boundHolder.speakerLayout = (RelativeLayout) view.findViewById(R.id.speaker_layout);
        }
        else
        {
            view = convertView;
            boundHolder = (ViewHolder) view.getTag();
        }

        User user = virtualUserDataHelper.getUser(speakerId, conferenceId);
        if(user == null)
            return null;

        // Null when this speaker has not been rated for the session yet.
        ConferenceSessionSpeakerPoll poll = conferenceSessionSpeakerPollsDataHelper.get(this.conferenceSessionId, speakerId);

        boundHolder.fullName.setText(user.profile.getFirstName()+ " " + user.profile.getLastName());
        boundHolder.headline.setText(user.profile.getHeadline());

        if(poll != null) {
            boundHolder.ratingBar.setRating(poll.getRating());
            // Read back from the bar after setRating, so it holds the value the bar actually
            // shows; the rating listener compares against it.
            boundHolder.previousRating = boundHolder.ratingBar.getRating();
            if(poll.getFeedback() != null)
            {
                boundHolder.comment.setVisibility(View.VISIBLE);
                boundHolder.comment.setText(poll.getFeedback());
            }
            else {
                // Text is cleared as well as hidden so a recycled view does not keep the previous
                // speaker's comment, which would otherwise be sent along with the next save.
                boundHolder.comment.setVisibility(View.GONE);
                boundHolder.comment.setText(null);
            }

        }
        else {
            boundHolder.comment.setVisibility(View.GONE);
            boundHolder.comment.setText(null);
            boundHolder.previousRating = 0f;
        }

        // A new listener is attached on every bind, so it captures this row's speakerId and holder
        // rather than those of the row the view last showed.
        boundHolder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // The saved comment is whatever the row currently displays; an empty text is saved
                // as null.
                String comment = boundHolder.comment.getText().toString();
                if (comment.isEmpty())
                    comment = null;

                // a rating cleared to zero after having a value falls back to one
                if (rating == 0f && boundHolder.previousRating != 0f) {
                    rating = 1;
                    // setRating re-enters this listener with 1 before previousRating is updated.
                    // For example, with a previous rating of 3 and the bar cleared to 0, the inner
                    // call sees 1, skips this branch and saves 1, then the outer call also saves
                    // 1.
                    ratingBar.setRating(rating);
                }
                boundHolder.previousRating = rating;

                // a zero rating is never saved
                if (rating != 0) {
                    // The float rating is truncated to an int, so a half-star value such as 3.5 is
                    // stored as 3.
                    conferenceSessionSpeakerPollsDataHelper.save(conferenceId, conferenceSessionId, speakerId, new Integer((int)rating), comment, null);
                }

            }
        });

        // getPhotoFile may return null, which together with a missing file selects the bundled
        // anonymous photo below.
        File imageFile = getPhotoFile(new Integer(speakerId).toString());
        if(imageFile != null && imageFile.exists()) {
            Bitmap bmp;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded at full size with default options; both branches apply the same border color
            // and width from resources.
            bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            boundHolder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
            boundHolder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
            boundHolder.photo.setImageBitmap(bmp);
        }
        else {
            Bitmap bmp;
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.anonymous_photo);
            boundHolder.photo.setBorderColor(context.getResources().getColor(R.color.photo_border_color));
            boundHolder.photo.setBorderWidth(context.getResources().getInteger(R.integer.photo_border_width));
            boundHolder.photo.setImageBitmap(bmp);
        }

        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The context must be a FragmentActivity for the cast to succeed. The details
                // fragment replaces whatever is in content_container and is added to the back
                // stack, so Back returns to this list.
                FragmentActivity activity = (FragmentActivity) context;
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations( R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
                ft.replace(R.id.content_container, UserDetailsFragment.newInstance(speakerId, conferenceId));
                ft.addToBackStack(null);
                ft.commit();
            }
        };

        boundHolder.speakerLayout.setOnClickListener(onClickListener);

        View.OnClickListener addCommentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                FragmentActivity activity = (FragmentActivity) context;
                // The dialog starts from the bar's current value and the shown comment text. Its
                // result map carries "rating" and "comment" strings; for example "4" or "4.0" both
                // parse to 4f.
                RateAndCommentDialogFragment dialog = RateAndCommentDialogFragment.newInstance(boundHolder.ratingBar.getRating(), boundHolder.comment.getText().toString(), conferenceId, conferenceSessionId, speakerId, new ITaskListener() {
                    @Override
                    public void onFinishedListener(Object result) {
                        if(result != null) {
                            HashMap<String, String> results = (HashMap<String, String>) result;
                            // Setting the rating runs the rating listener attached above, which
                            // saves using the comment text still shown at that moment; the new
                            // comment is displayed only afterwards.
                            boundHolder.ratingBar.setRating(Float.parseFloat(results.get("rating")));
                            boundHolder.comment.setText(results.get("comment"));
                            boundHolder.comment.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onErrorListener(Object exception) {
                    }
                });
                dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                dialog.show(activity.getSupportFragmentManager(), "comment and rating dialog");
            }
        };

        boundHolder.addCommentButton.setOnClickListener(addCommentListener);


        // getText().toString() never returns null, so only the emptiness test decides; a non-empty
        // comment also opens the dialog when tapped.
        if(boundHolder.comment.getText().toString() != null && !boundHolder.comment.getText().toString().equals("")) {
            boundHolder.comment.setOnClickListener(addCommentListener);
        }

        return view;
    }

    /**
     * Looks for "<id>.PNG" in the user images directory first. Otherwise it returns whatever
     * Utils.createFileFromAssets gives for the seed image of that id in the assets folder named by
     * users_dir_name, copied into the same directory, which may be null.
     */
    private File getPhotoFile(String entryId)
    {
        String localFilePath = MatchApplication.getInstance().getUserImagesDir() + "/" + entryId + ".PNG";

        File localFile = new File(localFilePath);

        File resultFile = null;

        if(localFile.exists())
            resultFile = localFile;
        else
        {
            // fall back to the seed image bundled in the assets
            File file = Utils.createFileFromAssets(entryId + ".PNG", "seed_images/" + context.getString(R.string.users_dir_name), MatchApplication.getInstance().getUserImagesDir(), context);
            resultFile = file;
        }

        return resultFile;

    }

    /**
     * previousRating holds the last value seen for the row; it lets the rating listener tell a bar
     * cleared from a real rating apart from one that was never set.
     */
    private static class ViewHolder {

        ViewGroup container;
        CircularImageView photo;
        TextView fullName;
        TextView headline;
        TextView comment = null;
        float previousRating;
        Button addCommentButton;
        RatingBar ratingBar;
        RelativeLayout speakerLayout;
    }

}
