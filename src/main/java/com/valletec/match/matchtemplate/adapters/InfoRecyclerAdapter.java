/*
 * Lists info items as rows with a title and an icon chosen from the item's media type. Tapping a
 * row passes the item's content URL and media type to UrlHelper.view. The adapter keeps only the
 * item list and context it was given.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.InfoItem;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.helpers.UrlHelper;

import java.util.List;

public class InfoRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "InfoRecyclerAdapter";
    private static final String TAG_EXCEPTION = TAG + "Exception";

    private List<InfoItem> infoItems;
    private Context context;

    private MatchApplication app;

    public InfoRecyclerAdapter(Context c, List<InfoItem> infoItems) {
        app = MatchApplication.getInstance();

        this.context = c;
        this.infoItems = infoItems;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list instead of throwing.
        return infoItems == null ? 0 : infoItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.info_item, parent, false);
        ItemViewHolder vh = new ItemViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final InfoItem infoItem = infoItems.get(position);
        Drawable d = null;
        // Media types are compared without case, so "PDF" and "pdf" get the same icon. A null or
        // unrecognized type falls through to the generic URL icon.
        if(infoItem.getMediaType() != null && infoItem.getMediaType().equalsIgnoreCase("video")) {
            d = ContextCompat.getDrawable(context, R.drawable.ic_material_video);
        } else if(infoItem.getMediaType() != null && infoItem.getMediaType().equalsIgnoreCase("pdf")) {
            d = ContextCompat.getDrawable(context, R.drawable.ic_material_pdf);
        } else if(infoItem.getMediaType() != null && infoItem.getMediaType().equalsIgnoreCase("text")) {
            d = ContextCompat.getDrawable(context, R.drawable.ic_text);
        } else if(infoItem.getMediaType() != null && infoItem.getMediaType().equalsIgnoreCase("image")) {
            d = ContextCompat.getDrawable(context, R.drawable.ic_material_image);
        } else if(infoItem.getMediaType() != null && infoItem.getMediaType().equalsIgnoreCase("facebook")) {
            d = ContextCompat.getDrawable(context, R.drawable.ic_material_facebook);
        } else if(infoItem.getMediaType() != null && infoItem.getMediaType().equalsIgnoreCase("twitter")) {
            d = ContextCompat.getDrawable(context, R.drawable.ic_material_twitter);
        } else if(infoItem.getMediaType() != null && infoItem.getMediaType().equalsIgnoreCase("linkedin")) {
            d = ContextCompat.getDrawable(context, R.drawable.ic_material_linkedin);
        } else {
            d = ContextCompat.getDrawable(context, R.drawable.ic_material_url);
        }

        // Kept in a final local so the click listener opens the URL of the item bound at this
        // position.
        final String url = infoItem.getContentUrl();

        ((ItemViewHolder) holder).titleTextView.setText(infoItem.getTitle());

        ((ItemViewHolder) holder).iconImageView.setImageDrawable(d);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlHelper.view(url, infoItem.getMediaType());
            }
        });
    }

    /**
     * Only the list is replaced here, with no notify call, so the rows change only after the
     * caller notifies the adapter.
     */
    public void setInfoItems(List<InfoItem> infoItems) {
        this.infoItems = infoItems;
    }

    /**
     * Caches the title and icon views so binding does not search the row again.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public ImageView iconImageView;

        private ItemViewHolder(View v) {
            super(v);

            titleTextView = (TextView) v.findViewById(R.id.title);
            iconImageView = (ImageView) v.findViewById(R.id.icon);
        }
    }
}
