/*
 * Shows a screen whose send button exports the business cards of one conference, or shows a demo
 * message when demo mode is on. newInstance supplies the conference id and the exchange helper.
 * onCreateView then fetches the data and demo helpers and wires the clicks. onStart, which the
 * lifecycle runs after that, activates the exchange helper for real conferences. Export results
 * come back through ITaskListener callbacks. Every message is an indefinite Snackbar held in one
 * field, so a new message, a tap or onStop clears the previous one.
 */
package com.valletec.match.matchtemplate.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.ITaskListener;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.helpers.BusinessCardExchangeHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;

public class BusinessCardsExportFragment extends Fragment {
    private static final String TAG = "BusinessCardsExportFragment";
    private static final String TAG_EXCEPTION = TAG + "Exception";
    /**
     * Set only by newInstance, and onStart calls equals on it, so the fragment must be created
     * through newInstance and not the plain constructor.
     */
    private Integer conferenceId;
    private BusinessCardsDataHelper businessCardsDataHelper;
    private BusinessCardExchangeHelper businessCardExchangeHelper;
    private DemoHelper demoHelper;
    private View rootView;
    /**
     * The single message on screen; LENGTH_INDEFINITE never times out, so every path that shows a
     * new one or leaves the screen dismisses this first.
     */
    private Snackbar snackbar;

    /**
     * Values go straight into fields rather than an arguments bundle; setRetainInstance in the
     * constructor keeps this same instance, and with it these fields, across configuration
     * changes.
     */
    public static BusinessCardsExportFragment newInstance(Integer conferenceId, BusinessCardExchangeHelper businessCardExchangeHelper) {
        BusinessCardsExportFragment businessCardsExportFragment = new BusinessCardsExportFragment();
        businessCardsExportFragment.businessCardExchangeHelper = businessCardExchangeHelper;
        businessCardsExportFragment.conferenceId = conferenceId;
        return businessCardsExportFragment;
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onStart() {
        super.onStart();

        // re-activate again
        if (!conferenceId.equals(getResources().getInteger(R.integer.demo_conference_id)) &&
                !demoHelper.isDemoModeActive() && !businessCardExchangeHelper.isDemoMode()) {
            businessCardExchangeHelper.activate();
        }
    }

    @Override public void onStop() {
        super.onStop();
        // Without this an indefinite message would stay up after the screen is no longer visible.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    public BusinessCardsExportFragment() {
        setRetainInstance(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // set the title
        createCustomActionBar(container, inflater);

        businessCardsDataHelper = BusinessCardsDataHelper.getInstance(getContext());
        demoHelper = DemoHelper.getInstance(getContext());

        // handle the creation of the view
        rootView = inflater.inflate(R.layout.business_cards_export_layout, container, false);

        // kill the snackbar if the user taps outside of it
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        });

        // The button is looked up on the freshly inflated rootView, so it exists only after the
        // inflate call above.
        Button sendButton = (Button) rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (snackbar != null) {
                    snackbar.dismiss();
                }

                // In demo mode the export call is never made; the demo message replaces any
                // earlier one and stays until dismissed.
                if (demoHelper.isDemoModeActive() || businessCardExchangeHelper.isDemoMode()) {
                    snackbar = Snackbar.make(rootView, getString(R.string.export_business_cards_demo_message), Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                    return;
                }

                // Either callback replaces the snackbar. It stays until the next tap, send or
                // stop. A reply that comes after the user has left the screen shows nothing.
                businessCardsDataHelper.export(conferenceId, new ITaskListener() {
                    @Override public void onFinishedListener(Object result) {
                        Log.d(TAG, "onFinishedListener");
                        // getString needs an attached fragment, so this guard also avoids an
                        // exception when the reply arrives after detach.
                        if (!isAdded()) {
                            return;
                        }
                        snackbar = Snackbar.make(rootView, getString(R.string.business_cards_export_success), Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                    }

                    @Override public void onErrorListener(Object exception) {
                        Log.d(TAG_EXCEPTION, "onFinishedListener");
                        // Same guard as the success path, for the same reason.
                        if (!isAdded()) {
                            return;
                        }
                        snackbar = Snackbar.make(rootView, getString(R.string.business_cards_export_failure), Snackbar.LENGTH_INDEFINITE);
                        snackbar.show();
                    }
                });
            }
        });

        return rootView;
    }

    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        // The casts assume the host is MainActivity and that it has a support action bar set.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        View titleOnlyView = inflater.inflate(R.layout.title_only_toolbar, null);
        TextView titleText = (TextView) titleOnlyView.findViewById(R.id.title_text);
        titleText.setText(getString(R.string.export_business_cards));
        actionBar.setCustomView(titleOnlyView);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The custom view gets the Toolbar as its parent only once setCustomView has attached it,
        // so this lookup must come after that call.
        Toolbar parent = (Toolbar) titleOnlyView.getParent();
        parent.setContentInsetsAbsolute(0, 0); // remove spacing on the left

        ((MainActivity) getActivity()).setNavMode(NavMode.BACK);
    }
}
