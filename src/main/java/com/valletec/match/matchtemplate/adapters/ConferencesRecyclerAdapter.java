/*
 * RecyclerView adapter that shows conferences with their name, date range, unread counter and
 * logo, loading the logo with Picasso. Behind each item it draws a blurred copy of the logo, and a
 * Palette built from that copy picks the title and date text colors. Tapping an item records the
 * conference as a favorite for the signed-in user id, then asks the hosting MainActivity to open
 * that event's default fragment. The conference list is held by reference. setConferences and
 * removeItem change it and notify the RecyclerView.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Debug;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.AppType;
import com.valletec.match.matchtemplate.common.BlurBuilder;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.SignedInUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ConferencesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String TAG_EXCEPTION = "ConferencesRecyclerAdapterException";
    private static final String TAG = "ConferencesRecyclerAdapter";
    private List<Conference> conferences;
    private Context context;
    /**
     * A 10x10 bitmap erased to white, blurred in place of a logo when a conference has no logo
     * file.
     */
    private Bitmap whiteBitmap;
    private BlurBuilder blurBuilder;
    private ConferencesDataHelper conferencesDataHelper;
    private FavoritesDataHelper favoritesDataHelper;
    private MatchApplication app;

    private SignedInUser signedInUser;


    public ConferencesRecyclerAdapter(List<Conference> conferences, Context context)
    {
        conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        favoritesDataHelper = FavoritesDataHelper.getInstance(context);
        this.conferences = conferences;
        this.context = context;
        blurBuilder = new BlurBuilder(context);
        whiteBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        whiteBitmap.eraseColor(Color.WHITE);
        app = MatchApplication.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.conference_list_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        // Dates show a range only when getNumberOfDays returns more than 1. For example, a result
        // of 3 gives "start - end" in the MM_dd_yy resource format, while 1 gives only the start
        // date. Either time missing leaves the text empty.
        final Conference conference = conferences.get(position);
        String dates = "";

        //----------------------
        // set the conference name
        ((ViewHolder) holder).titleTextView.setText(conference.name);

        //----------------------
        // set the dates text view
        if(conference.eventLocalStartTime != null && conference.eventLocalEndTime != null)
        {
            int numDays = Utils.getNumberOfDays(conference.eventLocalStartTime, conference.eventLocalEndTime);
            if(numDays > 1) {
                dates = Utils.toString2(conference.eventLocalStartTime, context.getString(R.string.MM_dd_yy)) + " - " + Utils.toString2(conference.eventLocalEndTime, context.getString(R.string.MM_dd_yy));
            }
            else
                dates = Utils.toString2(conference.eventLocalStartTime, context.getString(R.string.MM_dd_yy));
        }

        ((ViewHolder) holder).datesTextView.setText(dates);

        //----------------------
        // set up unread item counter
        int unreadItemsCount = conferencesDataHelper.getUnreadCount(conference.getId());
        // INVISIBLE rather than GONE keeps the counter's space in the layout, so items with and
        // without unread items line up.
        if(unreadItemsCount == 0)
            ((ViewHolder) holder).counterTextView.setVisibility(View.INVISIBLE);
        else
        {
            ((ViewHolder) holder).counterTextView.setText(String.valueOf(unreadItemsCount));
            ((ViewHolder) holder).counterTextView.setVisibility(View.VISIBLE);
        }


        //----------------------
        // set the logoImageView image

        File logoImage = Utils.getImageFile(String.valueOf(conference.getId()), context.getString(R.string.conferences_dir_name), context);

        // clear previous background
        ((ViewHolder) holder).backgroundView.setBackground(null);

        if (logoImage != null) {
            // Picasso loads asynchronously, so the logo may appear after binding returns.
            Picasso.with(holder.itemView.getContext()).
                    load(logoImage).
                    into(((ViewHolder) holder).logoImageView);

            // apply the blurred background only when no debugger is attached
            if(!Debug.isDebuggerConnected()) {
                // The blur runs later, posted to the background view, and also sets the text
                // colors from the blurred image.
                applyBlurredLogoAsBackground(((ViewHolder) holder).backgroundView, logoImage.getAbsolutePath(), (ViewHolder) holder);
            }
        } else {
            Picasso.with(holder.itemView.getContext()).
                    load(R.drawable.blank).
                    into(((ViewHolder) holder).logoImageView);

            // use the white bitmap as blurred background
            if(!Debug.isDebuggerConnected()) {
                applyBlurredLogoAsBackground(((ViewHolder) holder).backgroundView, null, (ViewHolder) holder);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG, "Clicked: " + conference.getId() + " | " + conference.url);

                Integer userId = app.getSignedInUserId();

                // The favorite row is replaced on conflict, except for BRANDED apps, where an
                // existing row is kept and the insert is ignored.
                int conflictAction = SQLiteDatabase.CONFLICT_REPLACE;
                if(app.getAppType().equals(AppType.BRANDED))
                    conflictAction = SQLiteDatabase.CONFLICT_IGNORE;

                // A failed insert is only logged; navigation to the event still happens, and the
                // cast requires the context to be a MainActivity.
                try
                {
                    favoritesDataHelper.insert(userId, conference.getId(), conflictAction);
                }
                catch(SQLiteException exception)
                {
                    Log.e(TAG_EXCEPTION, "Unable to insert favorite conferenceId: " + conference.getId());
                }
                ((MainActivity) context).startDefaultFragmentForEvent(conference.getId());
            }
        });

    }

    /**
     * This method uses the bitmap for the file that corresponds to filePath
     * (or the white bitmap when filePath is null), blurs it and applies it
     * as the background image for the backgroundView.
     * The work is posted to the view's message queue.
     * @param backgroundView
     * @param filePath
     * @param holder
     */
    private void applyBlurredLogoAsBackground(final ImageView backgroundView, final String filePath, final ViewHolder holder)
    {
        Log.d(TAG, "applyBlurredLogoAsBackground | " + filePath);

        backgroundView.post(new Runnable() {
            @Override
            public void run()
            {
                Bitmap bitmap = null;
                // BitmapFactory.decodeFile returns null for an unreadable file, in which case
                // neither the background nor the text colors change.
                if(filePath == null)
                    bitmap = whiteBitmap;
                else
                    bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    bitmap = blurBuilder.blur(bitmap);
                    backgroundView.setImageBitmap(bitmap);
                    // Palette.generate runs synchronously on the blurred bitmap. Swatches are
                    // tried in order: vibrant, dark vibrant, dark muted, then light vibrant. If
                    // none exists, the text keeps whatever colors it already had.
                    Palette p = Palette.generate(bitmap);
                    Palette.Swatch selectedSwatch = p.getVibrantSwatch();
                    if(selectedSwatch == null)
                        selectedSwatch = p.getDarkVibrantSwatch();
                    if(selectedSwatch == null)
                        selectedSwatch = p.getDarkMutedSwatch();
                    if(selectedSwatch == null)
                        selectedSwatch = p.getLightVibrantSwatch();
                    if(selectedSwatch != null) {
                        try {
                            // A swatch may throw IllegalArgumentException when computing text
                            // colors; the catch falls back to the primary and secondary text
                            // colors from resources.
                            int titleColor = selectedSwatch.getTitleTextColor();
                            int bodyColor = selectedSwatch.getBodyTextColor();
                            holder.titleTextView.setTextColor(titleColor);
                            holder.datesTextView.setTextColor(bodyColor);
                        } catch(IllegalArgumentException exception) {
                            Log.e(TAG_EXCEPTION, "Unable to calculate title/body color from bitmap");
                            holder.titleTextView.setTextColor(context.getResources().getColor(R.color.primary_text));
                            holder.datesTextView.setTextColor(context.getResources().getColor(R.color.secondary_text));
                        }
                    }
                }
            }
        });

    }

    /**
     * Returns the number of items
     */
    @Override
    public int getItemCount()
    {
        // A null list is reported as zero items, so the adapter can be built before the data
        // arrives.
        return this.conferences == null ? 0 : this.conferences.size();
    }

    /**
     * Creates a blank 10x10 bitmap.
     */
    private Bitmap createWhiteBitmap()
    {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        return bitmap;
    }

    /**
     * Sets the specified conference array as the list
     * of the adapter
     * @param conferences
     */
    public void setConferences(List<Conference> conferences)
    {
        // Keeps the caller's list itself rather than a copy and triggers a full rebind of every
        // item.
        this.conferences = conferences;
        notifyDataSetChanged();
    }

    public List<Conference> getConferences()
    {
        return conferences;
    }

    /**
     * Removes the item at the given position
     * @param position
     */
    public void removeItem(int position)
    {
        // Only positions below the list size are removed; the list is changed in place, so the
        // caller's list loses the item too, and notifyItemRemoved lets RecyclerView animate just
        // that row.
        if(conferences != null && position < conferences.size()) {
            conferences.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Inner class for RecyclerView ViewHolder
     */
    private class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Each view is looked up once when the item layout is inflated and reused on every bind of
         * this holder.
         */
        public TextView titleTextView;
        public TextView datesTextView;
        public TextView counterTextView;
        public ImageView logoImageView;
        public ImageView backgroundView;

        public ViewHolder(View itemView)
        {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.title);
            datesTextView = (TextView) itemView.findViewById(R.id.dates);
            counterTextView = (TextView) itemView.findViewById(R.id.counter);
            logoImageView = (ImageView) itemView.findViewById(R.id.image_view);
            backgroundView = (ImageView) itemView.findViewById(R.id.background_view);
        }
    }
}
