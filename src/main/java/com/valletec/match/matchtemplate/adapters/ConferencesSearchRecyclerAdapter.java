/*
 * Shows conference search results in a RecyclerView: each row highlights the first
 * case-insensitive match of the search query in the conference name, shows a start date or date
 * range, and loads a logo with Picasso. Tapping a row saves that conference to the local
 * conference table and to the signed-in user's favorites, starts AppInstanceTrackService with its
 * id, and then has the hosting MainActivity reset to home and open that event. The list and query
 * are kept as a pair and replaced together through setData, which rebinds every row.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.services.AppInstanceTrackService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ConferencesSearchRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ConferencesSearchRecyclerAdapter";
    private static final String TAG_EXCEPTION = TAG + "Exception";
    private List<Conference> conferences;
    private String searchQuery;
    private Context context;

    private ConferencesDataHelper conferencesDataHelper;
    private FavoritesDataHelper favoritesDataHelper;
    private MatchApplication app;

    /**
     * The query must be non-null, because every bind lowercases it. The context must be a
     * MainActivity, because the click handler casts it to one.
     */
    public ConferencesSearchRecyclerAdapter(List<Conference> conferences, String query, Context c) {
        this.conferences = conferences;
        searchQuery = query;
        context = c;
        app = MatchApplication.getInstance();
        conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        favoritesDataHelper = FavoritesDataHelper.getInstance(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.conference_search_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Conference conference = conferences.get(position);

        String title = conference.name;
        String dates = "";

        // Both strings are lowercased so the match ignores case, and the span indices are taken
        // from the lowercased title. For example, the title "Android Summit" with the query "sum"
        // gives start 8 and end 11, so characters 8 to 10 ("Sum") are highlighted.
        int startPosition = title.toLowerCase().indexOf(searchQuery.toLowerCase());
        int endPosition = startPosition + searchQuery.length();

        // indexOf returns -1 when the query is not in the name, and then the plain name is shown
        // with no spans.
        if (startPosition >= 0) {
            Spannable spannable = new SpannableString(title);
            // Null family and colors with size -1 leave those attributes unchanged, so this span
            // only switches the style to bold; the accent color comes from the separate
            // ForegroundColorSpan.
            TextAppearanceSpan bold = new TextAppearanceSpan(null, Typeface.BOLD, -1, null, null);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.accent));

            spannable.setSpan(bold, startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(colorSpan, startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ((ViewHolder) holder).titleTextView.setText(spannable);
        } else {
            ((ViewHolder) holder).titleTextView.setText(conference.name);
        }

        // The dates text stays empty unless both times are present, so a recycled row never keeps
        // the dates of a previous conference.
        if (conference.eventLocalStartTime != null && conference.eventLocalEndTime != null) {
            int numberOfDays = Utils.getNumberOfDays(conference.eventLocalStartTime, conference.eventLocalEndTime);
            // Only spans longer than one day, as counted by Utils.getNumberOfDays, are shown as
            // "start - end"; otherwise only the start date is shown.
            if (numberOfDays > 1) {
                dates = Utils.toString2(conference.eventLocalStartTime, context.getString(R.string.MM_dd_yy)) + " - " + Utils.toString2(conference.eventLocalEndTime, context.getString(R.string.MM_dd_yy));
            } else {
                dates = Utils.toString2(conference.eventLocalStartTime, context.getString(R.string.MM_dd_yy));
            }
        }
        ((ViewHolder) holder).datesTextView.setText(dates);

        if (conference.logo != null && conference.logo.url != null) {
            Picasso.with(holder.itemView.getContext())
                    .load(conference.logo.url)
                    .into(((ViewHolder) holder).logoImageView);
        } else {
            // Without a logo URL the white color resource is loaded into the same ImageView, so a
            // recycled row does not go on showing the previous conference's logo.
            Picasso.with(holder.itemView.getContext())
                    .load(R.color.white)
                    .into(((ViewHolder) holder).logoImageView);
        }


        // A new listener is set on every bind, replacing the old one, and it captures this
        // position's conference.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Clicked: " + conference.getId() + " | " + conference.url);
                // store selected conference
                Integer userId = app.getSignedInUserId();

                // store conference selected by user into local DB
                List<Conference> conferenceList = new ArrayList<>(1);
                conferenceList.add(conference);
                // The helper's insert takes a list, so the single selected conference is wrapped
                // in a one-element list.
                conferencesDataHelper.insert(conferenceList);


                // store conference selected by user into favorites table
                try {
                    favoritesDataHelper.insert(userId, conference.getId(), 5);
                } catch (SQLiteException e) {
                    Log.e(TAG_EXCEPTION, "Unable to insert favorite conferenceId: " + conference.getId());
                }

                // update conference track usage for selected conference
                Intent appInstanceTrackIntent = new Intent(context, AppInstanceTrackService.class);
                // The service is started with the conference id under the "conference_id" key.
                appInstanceTrackIntent.putExtra("conference_id", conference.getId());
                context.startService(appInstanceTrackIntent);

                // The keyboard left open by the search field is hidden first; then home is made
                // the root before the event's default fragment is started.
                Utils.hideSoftKeyboard((MainActivity) context);
                ((MainActivity) context).setHomeAsRootFragment();
                ((MainActivity) context).startDefaultFragmentForEvent(conference.getId());

            }
        });
    }

    @Override
    public int getItemCount() {
        return conferences == null ? 0 : conferences.size();
    }

    /**
     * The query is replaced together with the list so highlighting matches the new results;
     * notifyDataSetChanged rebinds every visible row.
     */
    public void setData(List<Conference> conferences, String query) {
        searchQuery = query;
        this.conferences = conferences;
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView datesTextView;
        public ImageView logoImageView;

        public ViewHolder(View v) {
            super(v);

            titleTextView = (TextView) v.findViewById(R.id.title);
            datesTextView = (TextView) v.findViewById(R.id.dates);
            logoImageView = (ImageView) v.findViewById(R.id.image_view);
        }
    }
}
