/*
 * Shows nearby devices as rows, each resolved from a registration id to a user and conference,
 * then to a profile for the name, headline and photo, and to any stored business card for the
 * row's action. If a card exists, the row offers viewing it with a success icon. Otherwise it
 * offers an exchange, or a retry with an error icon, depending on the device's exchange status.
 * Row clicks go to the NearbyItemClickListener. updateDataForItem swaps in fresh device info and
 * redraws only that row.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.ContactExchangeStatus;
import com.valletec.match.matchtemplate.common.NearbyItemClickListener;
import com.valletec.match.matchtemplate.common.NearbyList;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.data.RegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.helpers.BusinessCardExchangeHelper;
import com.valletec.match.matchtemplate.models.Profile;
import com.valletec.match.matchtemplate.models.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Map;

public class NearbyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "NearbyRecyclerAdapter";
    private static final String TAG_EXCEPTION = "NearbyRecyclerAdapterException";

    private Context context;
    private RegistrationsDataHelper registrationsDataHelper;
    private VirtualUserDataHelper virtualUserDataHelper;
    private BusinessCardsDataHelper businessCardsDataHelper;
    private NearbyItemClickListener itemClickListener;
    /**
     * Backing list read by position in onBindViewHolder and searched by device id in
     * updateDataForItem; may be null, which shows as an empty list.
     */
    private NearbyList nearbyList;

    /**
     * The three data helpers are fetched once here through their getInstance methods and reused on
     * every bind.
     */
    public NearbyRecyclerAdapter(Context context, NearbyList nearbyList, NearbyItemClickListener listener) {
        this.context = context;
        this.nearbyList = nearbyList;
        this.itemClickListener = listener;
        this.registrationsDataHelper = RegistrationsDataHelper.getInstance(context);
        this.virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        this.businessCardsDataHelper = BusinessCardsDataHelper.getInstance(context);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never asked to read from a null
        // list.
        return nearbyList == null ? 0 : nearbyList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearby_item, parent, false);
        holder = new ItemViewHolder(v);
        return holder;
    }

    /**
     * Holders are recycled, so every view and the click listener are cleared first. If any lookup
     * below fails, the row shows blank text instead of another device's values.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).nameTextView.setText("");
        ((ItemViewHolder) holder).headlineTextView.setText("");
        // Cancelling any pending Picasso load first stops a slow photo for the row this holder
        // used to show from landing after the new row's photo.
        Picasso.with(holder.itemView.getContext()).cancelRequest(((ItemViewHolder) holder).photoImageView);
        ((ItemViewHolder) holder).photoImageView.setImageDrawable(null);
        ((ItemViewHolder) holder).actionButton.setText("");
        ((ItemViewHolder) holder).progressBar.setVisibility(View.GONE);
        ((ItemViewHolder) holder).statusImageView.setVisibility(View.GONE);
        ((ItemViewHolder) holder).itemView.setOnClickListener(null);
        // The device info is final so the click listener created below can hand the exact object
        // bound here to the item click listener.
        final BusinessCardExchangeHelper.NearbyDeviceInfo nearbyDeviceInfo = nearbyList.get(position);
        int registrationId = nearbyDeviceInfo.getId();
        // The map is expected to carry the keys "conference_id" and "user_id"; a null map leaves
        // the row blank with no click listener.
        Map<String, Integer> idMap = registrationsDataHelper.getUserIdAndConferenceId(registrationId);
        if (idMap == null) {
            Log.e(TAG_EXCEPTION, "Unable to get userId and conferenceId for registration: " + registrationId);
        } else {
            final Integer conferenceId = idMap.get("conference_id");
            final Integer userId = idMap.get("user_id");
            if (userId == null || conferenceId == null) {
                Log.e(TAG_EXCEPTION, "userId (or) conferenceId is null");
            } else {
                User user = virtualUserDataHelper.getUser(userId, conferenceId);
                if (user != null) {
                    Profile profile = user.getProfile();
                    if (profile != null) {
                        ((ItemViewHolder) holder).nameTextView.setText(profile.getFullName());
                        if(profile.getHeadline() != null) {
                            ((ItemViewHolder) holder).headlineTextView.setText(profile.getHeadline());
                        }
                        // The cached photo is looked up by the user's id in the users directory;
                        // when no file comes back, the bundled anonymous picture is loaded
                        // instead.
                        File photo = Utils.getImageFile(new Integer(user.getId()).toString(), context.getString(R.string.users_dir_name), holder.itemView.getContext());
                        if (photo != null) {
                            Picasso.with(holder.itemView.getContext()).load(photo).into(((ItemViewHolder) holder).photoImageView);
                        } else {
                            Picasso.with(holder.itemView.getContext()).load(R.drawable.anonymous_photo).into(((ItemViewHolder) holder).photoImageView);
                        }
                    }
                }
                // The card lookup runs even when the user or profile was missing, so the action
                // button and status icon still reflect whether a card is already held.
                final BusinessCard businessCard = businessCardsDataHelper.getBusinessCard(conferenceId, userId);
                if (businessCard == null) {
                    // With no card yet, the device info's status decides the look; the button
                    // defaults to the exchange label and only FAILURE and DECLINED change it.
                    ContactExchangeStatus status = nearbyDeviceInfo.getStatus();
                    ((ItemViewHolder) holder).actionButton.setText(R.string.exchange);
                    switch (status) {
                        // While an exchange is in flight the spinner shows and the button keeps
                        // the exchange label.
                        case PROCESSING:
                            ((ItemViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
                            ((ItemViewHolder) holder).statusImageView.setVisibility(View.GONE);
                            break;
                        // FAILURE and DECLINED render the same way: a retry label and the error
                        // icon.
                        case FAILURE:
                            ((ItemViewHolder) holder).actionButton.setText(R.string.retry);
                            ((ItemViewHolder) holder).progressBar.setVisibility(View.GONE);
                            ((ItemViewHolder) holder).statusImageView.setImageResource(R.drawable.error_icon);
                            ((ItemViewHolder) holder).statusImageView.setVisibility(View.VISIBLE);
                            break;
                        case DECLINED:
                            ((ItemViewHolder) holder).actionButton.setText(R.string.retry);
                            ((ItemViewHolder) holder).progressBar.setVisibility(View.GONE);
                            ((ItemViewHolder) holder).statusImageView.setImageResource(R.drawable.error_icon);
                            ((ItemViewHolder) holder).statusImageView.setVisibility(View.VISIBLE);
                            break;
                        // Any other status shows neither the spinner nor an icon, only the
                        // exchange button.
                        default:
                            ((ItemViewHolder) holder).progressBar.setVisibility(View.GONE);
                            ((ItemViewHolder) holder).statusImageView.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    ((ItemViewHolder) holder).actionButton.setText(R.string.view_card);
                    ((ItemViewHolder) holder).progressBar.setVisibility(View.GONE);
                    ((ItemViewHolder) holder).statusImageView.setImageResource(R.drawable.checkmark_success_icon);
                    ((ItemViewHolder) holder).statusImageView.setVisibility(View.VISIBLE);
                }

                ((ItemViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, clicks do nothing; otherwise a missing card means
                        // a request to exchange and a present card means a request to view it.
                        if (itemClickListener != null) {
                            if (businessCard == null) {
                                itemClickListener.onExchangeSelect(nearbyDeviceInfo);
                            } else {
                                itemClickListener.onViewCardSelect(nearbyDeviceInfo, businessCard);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the first entry whose device id matches and refreshes just that position; if no
     * entry matches or the list is null, nothing changes.
     */
    public void updateDataForItem(BusinessCardExchangeHelper.NearbyDeviceInfo nearbyDeviceInfo) {
        if (nearbyList != null) {
            for (int index = 0; index < nearbyList.size(); index++) {
                BusinessCardExchangeHelper.NearbyDeviceInfo currentNearbyDeviceInfo = nearbyList.get(index);
                // Ids are compared with equals, so two entries with the same numeric id match even
                // when they are different objects.
                if (currentNearbyDeviceInfo.getId().equals(nearbyDeviceInfo.getId())) {
                    nearbyList.set(index, nearbyDeviceInfo);
                    // notifyItemChanged causes onBindViewHolder to run again for this position,
                    // which rereads the status and the stored card.
                    notifyItemChanged(index);
                    break;
                }
            }
        }
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the RecyclerView to redraw
     * with the new list.
     */
    public void setNearbyList(NearbyList nearbyList) {
        this.nearbyList = nearbyList;
    }

    /**
     * Each child view is looked up once when the row is inflated and then reused on every bind of
     * this holder.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;
        public TextView headlineTextView;
        public ImageView photoImageView;
        public ImageView statusImageView;
        public Button actionButton;
        public ProgressBar progressBar;

        private ItemViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.name);
            headlineTextView = (TextView) itemView.findViewById(R.id.headline);
            photoImageView = (ImageView) itemView.findViewById(R.id.photo_image_view);
            statusImageView = (ImageView) itemView.findViewById(R.id.status_image_view);
            actionButton = (Button) itemView.findViewById(R.id.action_button);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }
}
