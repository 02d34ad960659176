/*
 * Flattens sponsorship tiers into one list for a RecyclerView that mixes tier header rows with
 * sponsor rows. calculateItems builds that list and the positions of tiers holding a single
 * sponsor. The view type is taken from the class of the object at each position. Sponsor logos
 * come from a local PNG named after the sponsor id when one can be found or produced from assets,
 * otherwise from the sponsor's logo URL. Tapping a sponsor opens its URL.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.models.Sponsor;
import com.valletec.match.matchtemplate.models.SponsorshipTier;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SponsorsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SponsorsRecyclerAdapter";
    private static final String TAG_EXCEPTION = "SponsorsRecyclerAdapterException";
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private ArrayList<SponsorshipTier> sponsorshipTiers;
    /**
     * Holds SponsorshipTier objects for headers and Sponsor objects for rows in display order; the
     * element's class is what isHeader checks.
     */
    private ArrayList items;
    /**
     * Positions of the first sponsor row of tiers that have exactly one sponsor, queried by
     * isOnlyItemInSection.
     */
    private ArrayList<Integer> singleItems;

    public SponsorsRecyclerAdapter(ArrayList<SponsorshipTier> sponsorshipTiers) {
        this.sponsorshipTiers = sponsorshipTiers;
        calculateItems();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header versus item is decided by the object's exact class, so the same position always
        // maps to the same holder layout.
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        if (viewType == VIEW_TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sponsor_section_header, parent, false);
            holder = new HeaderViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sponsor_item, parent, false);
            holder = new ItemViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header binding also checks the position's content, so a header holder is only filled
        // when the object there is a tier.
        if (HeaderViewHolder.class.isInstance(holder) && isHeader(position)) {
            SponsorshipTier item = (SponsorshipTier) items.get(position);
            ((HeaderViewHolder) holder).titleTextView.setText(item.name);
        } else if (ItemViewHolder.class.isInstance(holder)) {
            Sponsor item = (Sponsor) items.get(position);
            // The logo file is looked up by the sponsor id, for example id 12 looks for "12.PNG".
            File logoImage = getFile(item.id.toString());
            ((ItemViewHolder) holder).titleTextView.setText(item.name);
            if(logoImage != null) {
                Log.i(TAG, "logoImage NOT null - " + logoImage);
                Picasso.with(holder.itemView.getContext()).load(logoImage).into(((ItemViewHolder) holder).logoImageView);
            } else {
                // Used when neither the sponsor images directory nor the assets provide a PNG for
                // this sponsor.
                Picasso.with(holder.itemView.getContext()).load(item.logo.url).into(((ItemViewHolder) holder).logoImageView);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sponsor's URL is parsed when tapped and handed to whatever activity
                    // handles ACTION_VIEW for it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
                    holder.itemView.getContext().startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * Rebuilds both lists from scratch; each tier with no sponsors, or a null list, adds nothing.
     * Example: tier A with an order and one sponsor, then tier B with no order and two sponsors,
     * gives items [A, a1, B, b1, b2] and singleItems [1].
     */
    private void calculateItems() {
        items = new ArrayList();
        singleItems = new ArrayList<Integer>();
        int index = 0;
        int orderedTierHeaderItemsCount = 0;
        for (SponsorshipTier tier : sponsorshipTiers) {
            if (tier.sponsors != null && tier.sponsors.size() > 0) {
                // A header is added for a tier with an order, and for every nonempty tier after
                // the first header, even one whose order is null; leading tiers with no order show
                // their sponsors without a header.
                if (tier.order != null || orderedTierHeaderItemsCount > 0) {
                    items.add(tier);
                    orderedTierHeaderItemsCount++;
                    index++;
                }
                //if there is only one item in this section, keep track of it
                if (tier.sponsors.size() == 1) {
                    // index already counts this tier's header when one was added, so it is the
                    // position of the single sponsor row, not of the header.
                    singleItems.add(index);
                }
                for (Sponsor sponsor : tier.sponsors) {
                    items.add(sponsor);
                    index++;
                }
            }
        }
    }

    /**
     * Tries "<name>.PNG" in the sponsor images directory first; if it is missing,
     * Utils.createFileFromAssets is asked to produce it from the seed images folder for sponsors,
     * and null is returned when that gives no existing file.
     */
    private File getFile(String fileName) {
        String photosDir = MatchApplication.getInstance().getSponsorImagesDir();
        //Initialize photo filename including its absolute path.
        String photoFilename = photosDir + "/" + fileName + ".PNG";
        File file = new File(photoFilename);
        if (!file.exists()) {
            Context context = MatchApplication.getInstance().getApplicationContext();
            file = Utils.createFileFromAssets(fileName + ".PNG", "seed_images/" + context.getString(R.string.sponsors_dir_name), photosDir, context);
            file = (file != null && file.exists()) ? file : null;
        }

        return file;
    }

    private boolean isItem(int position) {
        Object obj = items.get(position);
        return obj.getClass().equals(Sponsor.class);
    }

    public boolean isHeader(int position) {
        Object obj = items.get(position);
        return obj.getClass().equals(SponsorshipTier.class);
    }

    /**
     * True when the position is the only sponsor row of its tier, as recorded by calculateItems.
     */
    public boolean isOnlyItemInSection(int position) {
        int index = singleItems.indexOf(position);
        return index >= 0;
    }

    /**
     * Recomputes items and singleItems, but the RecyclerView only redraws once the caller notifies
     * the adapter.
     */
    public void setSponsorshipTiers(ArrayList<SponsorshipTier> sponsorshipTiers) {
        this.sponsorshipTiers = sponsorshipTiers;
        calculateItems();
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoImageView;
        public TextView titleTextView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.title);
            logoImageView = (ImageView) itemView.findViewById(R.id.image_view);
        }
    }
}
