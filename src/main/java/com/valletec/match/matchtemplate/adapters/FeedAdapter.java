/*
 * Renders a cursor of feed rows as one of two view types, chosen from the row's "type" column.
 * Announcements use an inflated layout with a ViewHolder showing the content, the time elapsed
 * since created_at (read as UTC) and an icon. Any other type is treated as a tweet: its JSON
 * content is parsed with Gson into a Tweet and shown in a CompactTweetView. The first time an
 * announcement without a stored sticky value is bound, an expiration of now plus the configured
 * minutes is written through FeedItemDataHelper and the owning FeedFragment is asked to refresh.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.FeedItemType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.FeedItemDataHelper;
import com.valletec.match.matchtemplate.fragments.FeedFragment;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CompactTweetView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Feed adapter shows tweets and announcements
 */
public class FeedAdapter extends SimpleCursorAdapter {
    private static final String TAG = "FeedAdapter";

    private static final int VIEW_TYPE_ANNOUNCEMENT = 0;
    private static final int VIEW_TYPE_TWEET = 1;

    /**
     * Static, so it is shared by all instances and overwritten from the integer resource by each
     * constructor; it is used as a number of minutes.
     */
    private static int ANNOUNCEMENT_STICKY_DURATION;

    Context context;
    private Gson gson;
    /**
     * This is the same cursor that is handed to the superclass, so it sits on the row that getItem
     * last moved to; setStickyExpiration reads the current row through it.
     */
    Cursor cursor;
    private FeedItemDataHelper dbHelper;
    private Drawable announcementDrawable;

    private FeedFragment fragment;

    public FeedAdapter(Context context, FeedFragment fragment, Cursor c, String[] from, int[] to, int flags) {
        super(context, -1, c, from, to, flags);

        ANNOUNCEMENT_STICKY_DURATION = context.getResources().getInteger(R.integer.announcement_sticky_duration);
        this.cursor = c;
        this.context = context;
        this.fragment = fragment;
        dbHelper = FeedItemDataHelper.getInstance(context);
        announcementDrawable = Utils.getDrawable("ic_launcher", context);
        gson = new Gson();
    }

    /**
     * The field is updated together with the superclass cursor so setStickyExpiration never reads
     * a cursor the adapter has already replaced.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
        return super.swapCursor(cursor);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        String type = cursor.getString(cursor.getColumnIndex("type"));
        // The type column must be non-null. Any value other than the ANNOUNCEMENT name is rendered
        // as a tweet.
        return (type.equals(FeedItemType.ANNOUNCEMENT.name())) ? VIEW_TYPE_ANNOUNCEMENT : VIEW_TYPE_TWEET;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // The holder is only filled here when a new announcement view is inflated; for a recycled
        // view it is read from the view's tag further down.
        ViewHolder holder = null;
        Cursor cursor = (Cursor) getItem(position);
        final int idColumnIndex = cursor.getColumnIndex("_id");
        final int createdAtColumnIndex = cursor.getColumnIndex("created_at");
        final int contentColumnIndex = cursor.getColumnIndex("content");

        int id = cursor.getInt(idColumnIndex);
        String createdAt = cursor.getString(createdAtColumnIndex);
        String content = cursor.getString(contentColumnIndex);

        int type = getItemViewType(position);

        // no view to recycle, create a new one for this view type
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            // Because getViewTypeCount and getItemViewType report the two types, the list only
            // hands back a convertView of the same type, so the casts to ViewHolder and
            // CompactTweetView further down hold.
            switch (type) {
                case VIEW_TYPE_ANNOUNCEMENT:
                    convertView = inflater.inflate(R.layout.announcement, parent, false);
                    holder = new ViewHolder();
                    holder.content = (TextView) convertView.findViewById(R.id.content);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.iconImageView = (ImageView) convertView.findViewById(R.id.icon_image_view);
                    convertView.setTag(holder);
                    break;
                case VIEW_TYPE_TWEET:
                    // The new tweet view is built already showing this tweet, so the id check
                    // below finds a match and skips a second setTweet.
                    Tweet tweet = gson.fromJson(content, Tweet.class);
                    CompactTweetView compactTweetView = new CompactTweetView(context, tweet);
                    convertView = compactTweetView;
                    break;
            }
        }

        switch (type) {
            case VIEW_TYPE_ANNOUNCEMENT:
                if(holder == null) {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.content.setText(content);

                // calculate elapsed time between announcement creation and now
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = null;
                try {
                    date = simpleDateFormat.parse(createdAt);
                } catch (ParseException e) {
                    Log.w(TAG, e.getLocalizedMessage());
                }
                if(date != null) {
                    holder.time.setText(Utils.getElapsedTime(date));
                } else {
                    holder.time.setText("");
                }

                // set a sticky expiration on first display and refresh the feed
                if(setStickyExpiration(this.cursor)) {
                    fragment.refresh();
                }

                // set drawable
                if(announcementDrawable != null) {
                    holder.iconImageView.setBackground(announcementDrawable);
                }

                break;
            case VIEW_TYPE_TWEET:
                CompactTweetView compactTweetView = (CompactTweetView) convertView;

                Tweet tweet = gson.fromJson(content, Tweet.class);
                // The view is reset only when it holds a different tweet, which avoids rebinding
                // on every scroll. A NullPointerException from setTweet is logged, and the view
                // keeps its old tweet.
                if (compactTweetView.getTweetId() != tweet.id) {
                    try {
                        compactTweetView.setTweet(tweet);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "NullPointerException in compactTweetView");
                    }
                }
                break;
        }

        return convertView;
    }

    /**
     * Returns true only when a new expiration was just stored for an announcement row. Tweets, and
     * announcements with any non-null sticky value, return false and write nothing.
     */
    private boolean setStickyExpiration(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String stickyExpiration = cursor.getString(cursor.getColumnIndex("sticky_duration"));

        boolean fragmentRefresh = false;

        if(type.equals(FeedItemType.ANNOUNCEMENT.name())) {
            // if announcement already has a sticky expiration, do nothing (it's already set)
            if(stickyExpiration != null && stickyExpiration.length() >= 0) {
                Log.i(TAG, id + "already has an expiration. no need to set again. - " + stickyExpiration);
            } else {
                // set new expiration
                Date now = new Date();
                // The expiration is now plus ANNOUNCEMENT_STICKY_DURATION minutes; for example,
                // with a value of 30, an announcement first bound at 10:00 gets 10:30.
                Date stickyExpirationDate = Utils.addMinutesToDate(ANNOUNCEMENT_STICKY_DURATION, now);
                // When the date helper returns null, nothing is stored and no refresh is
                // requested.
                if(stickyExpirationDate != null) {
                    Log.i(TAG, "setting expiration for " + id + " to " + stickyExpirationDate);
                    dbHelper.setStickyExpiration(id, stickyExpirationDate);
                    fragmentRefresh = true;
                }
            }
        }

        return fragmentRefresh;
    }

    private class ViewHolder {
        TextView content;
        TextView title;
        TextView time;
        ImageView iconImageView;
    }
}
