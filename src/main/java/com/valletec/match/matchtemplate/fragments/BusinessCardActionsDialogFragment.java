package com.valletec.match.matchtemplate.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.BusinessCardActionType;
import com.valletec.match.matchtemplate.common.BusinessCardViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the actions for one collected card. The chosen action goes to the listener together with
 * the card and its row; the listener carries it out.
 */
public class BusinessCardActionsDialogFragment extends DialogFragment {
    private static final String TAG = "BusinessCardActionsDialogFragment";

    private BusinessCard businessCard;
    private SelectionListener listener;
    private BusinessCardViewHolder businessCardViewHolder;

    public interface SelectionListener {
        void onActionSelected(BusinessCardViewHolder businessCardViewHolder, BusinessCard businessCard, BusinessCardActionType actionType);
    }

    public static BusinessCardActionsDialogFragment newInstance(BusinessCard businessCard) {
        BusinessCardActionsDialogFragment fragment = new BusinessCardActionsDialogFragment();
        fragment.businessCard = businessCard;
        return fragment;
    }

    public void setListener(SelectionListener listener, BusinessCardViewHolder businessCardViewHolder) {
        this.listener = listener;
        this.businessCardViewHolder = businessCardViewHolder;
    }

    /**
     * The card and the listener come only from the cards screen. A dialog the system restores
     * without them has nothing to act on, so it goes without being shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (businessCard == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Call and e-mail are offered only when the card has a number or an address; message and
     * profile only when the card belongs to a user.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<BusinessCardActionType> actionTypes = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        if (businessCard.getPhoneNumber() != null && !businessCard.getPhoneNumber().isEmpty()) {
            actionTypes.add(BusinessCardActionType.CALL_PHONE);
            titles.add(getString(R.string.business_card_action_call));
        }
        if (businessCard.getEmail() != null && !businessCard.getEmail().isEmpty()) {
            actionTypes.add(BusinessCardActionType.EMAIL);
            titles.add(getString(R.string.business_card_action_email));
        }
        if (businessCard.getUserId() != null) {
            actionTypes.add(BusinessCardActionType.SEND_MESSAGE);
            titles.add(getString(R.string.business_card_action_send_message));
            actionTypes.add(BusinessCardActionType.VIEW_PROFILE);
            titles.add(getString(R.string.business_card_action_view_profile));
        }
        actionTypes.add(BusinessCardActionType.EDIT_NOTES);
        titles.add(getString(R.string.business_card_action_edit_notes));
        actionTypes.add(BusinessCardActionType.SAVE_TO_CONTACTS);
        titles.add(getString(R.string.business_card_action_save_to_contacts));
        actionTypes.add(BusinessCardActionType.DELETE);
        titles.add(getString(R.string.business_card_action_delete));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(businessCard.getFullName());
        builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onActionSelected(businessCardViewHolder, businessCard, actionTypes.get(which));
                }
            }
        });
        return builder.create();
    }
}
