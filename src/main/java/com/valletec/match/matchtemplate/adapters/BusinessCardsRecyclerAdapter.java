/*
 * Binds a list of BusinessCard records to RecyclerView rows built from the business_card layout
 * and held in BusinessCardViewHolder. Callers swap the list with setBusinessCards and attach one
 * click listener, which each bound holder receives. They can also request a one-time highlight of
 * a card, matched by id; the request is consumed by the bind that first shows that card.
 * getAdapterPosition and getBusinessCard translate between cards and row positions, and both
 * tolerate a null list.
 */
package com.valletec.match.matchtemplate.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.BusinessCardClickListener;
import com.valletec.match.matchtemplate.common.BusinessCardViewHolder;

import java.util.List;

/*
Adapter for business card data
 */
public class BusinessCardsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "BusinessCardsRecyclerAdapter";
    private static final String TAG_EXCEPTION = "BusinessCardsRecyclerAdapterException";

    /**
     * May be null; getItemCount, getBusinessCard and getAdapterPosition treat null as an empty
     * list.
     */
    private List<BusinessCard> businessCards;
    /**
     * Pending highlight request. It is matched by id rather than by reference and reset to null
     * once used.
     */
    private BusinessCard businessCardToHighlight;
    private BusinessCardClickListener businessCardClickListener;
    private Context context;

    // Constructor for new adapters
    public BusinessCardsRecyclerAdapter(Context context, List businessCardList) {
        super();
        this.context = context;
        this.businessCards = businessCardList;
    }

    // Determines number of rows in the list.
    @Override
    public int getItemCount() {
        return businessCards == null ? 0 : businessCards.size();
    }

    // Builds a new view for the item at the specified position.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.business_card, parent, false);
        BusinessCardViewHolder viewHolder = new BusinessCardViewHolder(view);

        return viewHolder;
    }

    // Populates text views in itemView with data from the BusinessCard at specified position.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BusinessCard businessCard = businessCards.get(position);
        BusinessCardViewHolder itemViewHolder = (BusinessCardViewHolder)viewHolder;

        // Holders are recycled, so every field is cleared first. Otherwise a card with no title
        // would still show the title of the card previously bound to this holder.
        itemViewHolder.nameTextView.setText("");
        itemViewHolder.titleTextView.setText("");
        itemViewHolder.companyTextView.setText("");
        itemViewHolder.emailTextView.setText("");
        itemViewHolder.phoneTextView.setText("");
        itemViewHolder.phoneTextView.setText("");
        itemViewHolder.notesTextView.setText("");
        itemViewHolder.notesEditText.setText("");

        itemViewHolder.nameTextView.setText(businessCard.getFullName());

        if (businessCard.getTitle() != null) {
            itemViewHolder.titleTextView.setText(businessCard.getTitle());
        }

        if (businessCard.getCompanyName() != null) {
            itemViewHolder.companyTextView.setText(businessCard.getCompanyName());
        }

        if (businessCard.getEmail() != null) {
            itemViewHolder.emailTextView.setText(businessCard.getEmail());
        }

        // Formatting needs the context. A null result leaves the phone field blank.
        String formattedPhoneNumber = businessCard.getFormattedPhoneNumber(context);
        if (formattedPhoneNumber != null) {
            itemViewHolder.phoneTextView.setText(formattedPhoneNumber);
        }

        if (businessCard.getNotes() != null) {
            itemViewHolder.notesTextView.setText(businessCard.getNotes());
            itemViewHolder.notesEditText.setText(businessCard.getNotes());
        }

        // Highlight the requested card once it has been bound, then clear the request.
        if (businessCardToHighlight != null) {
            // Ids are compared with equals, so the pending card's id must be non-null. Clearing
            // the request means that scrolling the card out and back in does not highlight it
            // again.
            if (businessCardToHighlight.getId().equals(businessCard.getId())) {
                itemViewHolder.highlight();
                businessCardToHighlight = null;
            }
        }

        // Set on every bind because setBusinessCardClickListener can change the listener after
        // holders already exist.
        itemViewHolder.setClickListener(businessCardClickListener);
    }

    /**
     * Replaces the reference only; the view reflects the new list after the caller notifies the
     * adapter.
     */
    public void setBusinessCards(List<BusinessCard> businessCards) {
        this.businessCards = businessCards;
    }

    public void setBusinessCardClickListener(BusinessCardClickListener businessCardClickListener) {
        this.businessCardClickListener = businessCardClickListener;
    }

    public void setBusinessCardToHighlight(BusinessCard businessCardToHighlight) {
        this.businessCardToHighlight = businessCardToHighlight;
    }

    public BusinessCard getBusinessCard(int adapterPosition) {
        // A position outside a non-null list throws IndexOutOfBoundsException from List.get.
        return businessCards == null ? null : businessCards.get(adapterPosition);
    }

    /**
     * Scans the list linearly by id and returns the first matching index, or -1 when no card
     * matches or the list is null. For ids [7, 9, 12] and a card with id 9, the result is 1.
     */
    public int getAdapterPosition(BusinessCard businessCard) {
        if (businessCards != null) {
            for (int i = 0; i < businessCards.size(); i++) {
                BusinessCard businessCardItem = businessCards.get(i);
                if (businessCardItem.getId().equals(businessCard.getId())) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }
}
