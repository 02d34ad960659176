/*
 * Shows attendees found nearby and lets the user swap business cards with them, starting and
 * stopping discovery through the shared BusinessCardExchangeHelper as the screen starts, stops and
 * loses or regains network. Helper callbacks arrive through the listener methods, switch to the UI
 * thread and redraw through refresh(), which sorts the helper's list and picks between the list
 * and one of three empty states. In demo mode discovery is never activated; fake devices are
 * simulated instead. The canDeactivateOnFragmentStop flag is shared between navigation and onStop:
 * moving on to the cards or export screens clears it, so leaving this screen does not stop the
 * helper that is handed to them. onCreateView must run before onStart, which relies on the helpers
 * and views it sets up.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.NearbyRecyclerAdapter;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.BusinessCardExchangeListener;
import com.valletec.match.matchtemplate.common.ContactExchangeStatus;
import com.valletec.match.matchtemplate.common.IndefiniteLoadingDialogFragment;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.NearbyItemClickListener;
import com.valletec.match.matchtemplate.common.NearbyList;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.data.RegistrationsDataHelper;
import com.valletec.match.matchtemplate.helpers.BusinessCardExchangeHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;

import java.util.ArrayList;
import java.util.Random;

public class BusinessCardExchangeFragment
        extends Fragment
        implements BusinessCardExchangeListener {

    private static final String TAG = "BusinessCardExchangeFragment";
    private static final String TAG_EXCEPTION = "BusinessCardExchangeFragmentException";

    private Button viewCardsButton;
    private RecyclerView nearByRecyclerView;
    private View nearbyUnavailableView;
    private TextView descriptionTextView;
    private TextView emptyTextView;
    private View emptyContentView;
    private Button reactivateNearbyButton;
    private ProgressBar progressBar;
    private IndefiniteLoadingDialogFragment reactivateLoadingDialogFragment;

    /**
     * Set only by newInstance and never put in an arguments bundle, so these ids last only as long
     * as this instance does; fakeNearbyDevices checks them for null.
     */
    private Integer conferenceId;
    private Integer registrationId;
    /**
     * After onCreateView this is never null, because a missing stored card is replaced by an empty
     * one, so the null checks in onStart and the network receiver always pass.
     */
    private BusinessCard myBusinessCard;
    private BusinessCardExchangeHelper businessCardExchangeHelper;
    private NearbyRecyclerAdapter nearbyRecyclerAdapter;
    private ImageButton exportCardsButton;
    private TextView unreadCountTextView;
    private BusinessCardsDataHelper businessCardsDataHelper;
    private DemoHelper demoHelper;

    /**
     * Cleared when navigating forward to the cards or export screens and set again on each
     * onCreateView; while false, onStop leaves the helper and its listener as they are.
     */
    private boolean canDeactivateOnFragmentStop = true;

    public BusinessCardExchangeFragment() {
    }

    /**
     * Both ids go straight into fields instead of arguments, so they stay set across configuration
     * changes only because onCreate retains the instance.
     */
    public static BusinessCardExchangeFragment newInstance(Integer conferenceId, Integer registrationId) {
        BusinessCardExchangeFragment contactExchangeFragment = new BusinessCardExchangeFragment();
        contactExchangeFragment.conferenceId = conferenceId;
        contactExchangeFragment.registrationId = registrationId;
        return contactExchangeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same object across configuration changes, and with it the ids and helper
        // references that were never saved in a bundle.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Coming back from the back stack builds the view again; resetting here stops a false
        // value left over from earlier navigation from blocking deactivation in the next onStop.
        canDeactivateOnFragmentStop = true;
        businessCardExchangeHelper = BusinessCardExchangeHelper.getInstance(getActivity());
        businessCardsDataHelper = BusinessCardsDataHelper.getInstance(getContext());
        demoHelper = DemoHelper.getInstance(getContext());

        // A user with no stored card gets a blank card, so the edit dialog below still has
        // something to open.
        myBusinessCard = businessCardsDataHelper.getStoredBusinessCardForSignedInUser();
        if (myBusinessCard == null) {
            myBusinessCard = new BusinessCard();
        }

        createCustomActionBar(inflater);
        View rootView = inflater.inflate(R.layout.contact_exchange_layout, container, false);

        viewCardsButton = (Button) rootView.findViewById(R.id.view_cards_button);
        viewCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToBusinessCards(null);
            }
        });

        unreadCountTextView = (TextView) rootView.findViewById(R.id.counter);

        exportCardsButton = (ImageButton) rootView.findViewById(R.id.export_cards_button);
        exportCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The export screen gets the same helper instance, so onStop must not deactivate
                // it on the way out.
                canDeactivateOnFragmentStop = false;

                FragmentActivity parentActivity = getActivity();
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);

                fragmentTransaction.replace(R.id.content_container, BusinessCardsExportFragment.newInstance(conferenceId, businessCardExchangeHelper));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        Button editButton = (Button) rootView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentActivity parentActivity = getActivity();
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();

                // A first card's POST answers after this screen was made; its server id is in the stored card.
                BusinessCard storedBusinessCard = businessCardsDataHelper.getStoredBusinessCardForSignedInUser();
                if (storedBusinessCard != null) {
                    myBusinessCard = storedBusinessCard;
                }

                // Passes the freshest card known: the stored one if it exists, otherwise the blank
                // or earlier card this screen holds.
                EditContactFragment editContactFragment = EditContactFragment.getInstance(myBusinessCard);
                editContactFragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
                editContactFragment.show(fragmentManager, "EditContactDialogFragment");
            }
        });

        descriptionTextView = (TextView) rootView.findViewById(R.id.description);
        descriptionTextView.setText(getString(R.string.exchange_business_cards_description));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        emptyContentView = rootView.findViewById(R.id.empty_content);

        emptyTextView = (TextView) emptyContentView.findViewById(R.id.textView);

        nearbyUnavailableView = rootView.findViewById(R.id.nearby_unavailable);

        reactivateNearbyButton = (Button) nearbyUnavailableView.findViewById(R.id.reactivate_button);

        nearByRecyclerView = (RecyclerView) rootView.findViewById(R.id.people_nearby_recycler_view);
        nearByRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // hiding the message that indicates we can't use Nearby
        nearbyUnavailableView.setVisibility(View.GONE);

        reactivateNearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restarts discovery: it deactivates first and activates again after one second.
                // The non-cancelable dialog stays up until onConnectionError or
                // onNearbySubscriptionAvailable dismisses it.
                businessCardExchangeHelper.deactivate();

                // show loading dialog
                reactivateLoadingDialogFragment = new IndefiniteLoadingDialogFragment();
                reactivateLoadingDialogFragment.setCancelable(false);
                reactivateLoadingDialogFragment.setMessageVisibility(View.GONE);
                reactivateLoadingDialogFragment.show(getActivity().getSupportFragmentManager(), "IndefiniteLoadingDialogFragment");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment can be detached during the one-second delay; without this
                        // check the helper would be started with a detached listener whose
                        // callbacks call getActivity().
                        if (isAdded()) {
                            businessCardExchangeHelper.activate(conferenceId, registrationId, BusinessCardExchangeFragment.this);
                        }
                    }
                }, 1000);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // We need to tell the system to start looking for nearby devices (not in demo mode).
        if (myBusinessCard != null && (demoHelper.isDemoModeActive() == false && businessCardExchangeHelper.isDemoMode() == false)) {
            // Each start activates discovery here and each onStop deactivates it, unless onStop
            // was told to skip that step.
            businessCardExchangeHelper.activate(conferenceId, registrationId, this);
        }

        NearbyList nearbyList = businessCardExchangeHelper.getNearbyList();

        // A new adapter is built on every start with the helper's current list; the refresh() call
        // further down replaces it with the sorted copy.
        nearbyRecyclerAdapter = new NearbyRecyclerAdapter(getContext(), nearbyList, new NearbyItemClickListener() {
            @Override
            public void onExchangeSelect(BusinessCardExchangeHelper.NearbyDeviceInfo info) {
                // Taps on a row that is already PROCESSING are ignored, so one device never gets
                // two requests in flight at once.
                if (info.getStatus().equals(ContactExchangeStatus.PROCESSING) == false) {
                    if (demoHelper.isDemoModeActive() || businessCardExchangeHelper.isDemoMode()) {
                        businessCardExchangeHelper.simulateRequest(info.getId());
                    } else {
                        // The card is read from storage again at tap time, so an edit made after
                        // this screen opened is what gets sent.
                        BusinessCard myBusinessCard = businessCardsDataHelper.getStoredBusinessCardForSignedInUser();
                        businessCardExchangeHelper.requestBusinessCard(myBusinessCard, info.getId());
                    }
                }
            }

            @Override
            public void onViewCardSelect(BusinessCardExchangeHelper.NearbyDeviceInfo info, BusinessCard businessCard) {
                Log.d(TAG, "onViewCardSelect");
                transitionToBusinessCards(businessCard);
            }
        });
        nearByRecyclerView.setAdapter(nearbyRecyclerAdapter);

        if (demoHelper.isDemoModeActive() || businessCardExchangeHelper.isDemoMode()) {
            descriptionTextView.setText(getString(R.string.exchange_business_cards_demo_description));
            // activate() is skipped in demo mode, and it is what normally registers this listener,
            // so the listener is set here by hand before fake devices are added.
            businessCardExchangeHelper.setBusinessCardExchangeListener(this);
            fakeNearbyDevices();
        }

        refresh();

        // Registered on every start and unregistered in onStop, so the receiver is live only while
        // the screen is visible.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkChangeReceiver, filter);

        // No sound on opening the screen; onStatusUpdate passes true only after an exchange
        // succeeds.
        refreshUnreadCardsCount(false);
    }

    /**
     * Picks how many fake neighbours to show: nextDouble() below 0.3 gives two, anything else
     * gives one. For example, 0.25 gives 2 and 0.7 gives 1. If either id or the data helper is
     * missing, null is passed on as the contact list.
     */
    private void fakeNearbyDevices() {
        RegistrationsDataHelper registrationsDataHelper = RegistrationsDataHelper.getInstance(getContext());
        Random r = new Random();
        double random = r.nextDouble();
        int nearby = 1; // display just one nearby user in demo mode
        if (random < 0.3) {
            // display two nearby users
            nearby = 2;
        }
        ArrayList randomContacts = null;
        if (registrationsDataHelper != null && conferenceId != null && registrationId != null) {
            randomContacts = registrationsDataHelper.getRandom(conferenceId, nearby, registrationId);
        }
        businessCardExchangeHelper.simulateNearbyDevices(randomContacts);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "onStop");

        // When navigating forward, nothing is done here, so the helper keeps running with this
        // fragment as its listener. In demo mode nothing was activated, so only the listener is
        // cleared.
        if (canDeactivateOnFragmentStop) {
            if (demoHelper.isDemoModeActive() == false && businessCardExchangeHelper.isDemoMode() == false) {
                businessCardExchangeHelper.deactivate();
            }
            else {
                businessCardExchangeHelper.setBusinessCardExchangeListener(null);
            }
        }

        // Pairs with the registerReceiver call in onStart.
        Utils.unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the offline case is redrawn here, so the "needs bluetooth and internet" message
        // appears on return. The connected states are handled by onStart and the helper callbacks.
        if (Utils.isConnectedToNetwork(getContext()) == false) {
            refresh();
        }
    }

    // BusinessCardExchangeListener implementation

    @Override
    public void onDeviceFound(final BusinessCardExchangeHelper.NearbyDeviceInfo nearbyDeviceInfo) {
        // The device passed in is not used; the whole list is read, sorted and redrawn through
        // refresh().
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onDeviceListCleared(final NearbyList nearbyList) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onDeviceLost(final BusinessCardExchangeHelper.NearbyDeviceInfo nearbyDeviceInfo) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onStatusUpdate(final BusinessCardExchangeHelper.NearbyDeviceInfo nearbyDeviceInfo, int position, NearbyList list) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A status change redraws only the matching row instead of running a full refresh.
                // A SUCCESS status also updates the unread badge, with sound and vibration.
                nearbyRecyclerAdapter.updateDataForItem(nearbyDeviceInfo);

                if (nearbyDeviceInfo.getStatus().equals(ContactExchangeStatus.SUCCESS)) {
                    // business card exchange succeeded - update unread cards count
                    refreshUnreadCardsCount(true);
                }
            }
        });
    }

    @Override
    public void onConnectionError(BusinessCardExchangeHelper.ConnectionErrorCause cause) {
        Log.d(TAG, "onConnectionError | " + cause);

        if (isAdded()) {
            // Either outcome of a reactivation closes its loading dialog. dismissAllowingStateLoss
            // lets the dialog close even if the activity state has already been saved.
            if (reactivateLoadingDialogFragment != null && reactivateLoadingDialogFragment.isVisible()) {
                reactivateLoadingDialogFragment.dismissAllowingStateLoss();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    refresh();
                }
            });
        }
    }

    @Override
    public void onNearbySubscriptionAvailable() {
        if (isAdded()) {
            if (reactivateLoadingDialogFragment != null && reactivateLoadingDialogFragment.isVisible()) {
                reactivateLoadingDialogFragment.dismissAllowingStateLoss();
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /**
     * Rebuilds the list and chooses what to show. An empty list offline shows the connectivity
     * message. An empty list that is in demo mode, connecting or subscribing shows the spinner and
     * the "scanning" text. Any other empty list shows the unavailable view with its reactivate
     * button. For example, a connected device with isNearbyConnecting() true and no neighbours
     * gets the scanning branch.
     */
    private void refresh() {

        if (isAdded()) {
            NearbyList nearbyList = businessCardExchangeHelper.getNearbyList();

            NearbyList sortedNearbyList = nearbyList == null ? null : getSortedList(nearbyList);
            nearbyRecyclerAdapter.setNearbyList(sortedNearbyList);
            nearbyRecyclerAdapter.notifyDataSetChanged();

            if (sortedNearbyList == null || sortedNearbyList.size() == 0) {
                // The list is hidden through alpha, not visibility, so it keeps its place in the
                // layout while empty.
                nearByRecyclerView.setAlpha(0.0f);

                if (Utils.isConnectedToNetwork(getContext()) == false) {
                    setEmptyListText(getString(R.string.needs_bluetooth_and_internet));

                    nearbyUnavailableView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    emptyContentView.setVisibility(View.VISIBLE);
                } else if (demoHelper.isDemoModeActive() || businessCardExchangeHelper.isDemoMode() || businessCardExchangeHelper.isNearbyConnecting() || businessCardExchangeHelper.isNearbySubscribingOrSubscribed()) {
                    nearbyUnavailableView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    emptyContentView.setVisibility(View.VISIBLE);
                    setEmptyListText(getString(R.string.scanning));
                } else {
                    emptyContentView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    nearbyUnavailableView.setVisibility(View.VISIBLE);
                }
            } else {
                nearbyUnavailableView.setVisibility(View.INVISIBLE);
                // The progress bar stays visible even when the list has entries.
                progressBar.setVisibility(View.VISIBLE);
                emptyContentView.setVisibility(View.INVISIBLE);
                nearByRecyclerView.setAlpha(1.0f);
            }
        }
    }

    private void setEmptyListText(String text) {
        // Looks up the same TextView that onCreateView already stored in this field.
        emptyTextView = (TextView) emptyContentView.findViewById(R.id.textView);
        emptyTextView.setText(text);
    }

    private void refreshUnreadCardsCount(boolean canPlaySoundAndVibrate) {
        int count = businessCardsDataHelper.getUnreadCount(conferenceId);

        // The badge is hidden first and shown again only for a positive count: a count of 0 leaves
        // it hidden, and a count of 3 shows "3".
        unreadCountTextView.setVisibility(View.GONE);
        if (count > 0) {
            unreadCountTextView.setText(String.valueOf(count));
            unreadCountTextView.setVisibility(View.VISIBLE);

            if (canPlaySoundAndVibrate) {
                Utils.playSoundAndVibrate(getContext());
            }
        }
    }

    /**
     * A null card opens the cards screen with nothing highlighted.
     */
    private void transitionToBusinessCards(BusinessCard cardToFocus) {

        // The cards screen gets the same helper instance, so onStop must not deactivate it.
        canDeactivateOnFragmentStop = false;

        FragmentActivity parentActivity = getActivity();
        FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);

        BusinessCardsFragment businessCardsFragment = BusinessCardsFragment.newInstance(getContext(), conferenceId, registrationId, businessCardExchangeHelper);

        if (cardToFocus != null) {
            businessCardsFragment.setBusinessCardToHighlight(cardToFocus);
        }

        fragmentTransaction.replace(R.id.content_container, businessCardsFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void createCustomActionBar(LayoutInflater inflater) {

        // The cast means the host activity must be MainActivity.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        View customView = inflater.inflate(R.layout.title_only_toolbar, null);

        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text);
        titleTextView.setText("");

        actionBar.setCustomView(customView);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The custom view's parent is cast to Toolbar and its insets are set to zero, so the blank
        // title view spans the whole bar.
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((MainActivity) getActivity()).setNavMode(NavMode.MENU);
    }

    /**
     * On reconnect, discovery is activated only if it is not already active and the app is not in
     * demo mode. On disconnect, an active helper is deactivated. Either way the screen is redrawn
     * to match.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            if (Utils.isConnectedToNetwork(context)) {
                if (myBusinessCard != null && businessCardExchangeHelper.didActivate() == false && businessCardExchangeHelper.isDemoMode() == false && demoHelper.isDemoModeActive() == false) {
                    businessCardExchangeHelper.activate(conferenceId, registrationId, BusinessCardExchangeFragment.this);
                }
            } else {
                if (businessCardExchangeHelper.didActivate()) {
                    businessCardExchangeHelper.deactivate();
                }
            }

            refresh();
        }
    };

    /**
     * Stable split: devices with no stored card for their id stay first, and devices that already
     * have a stored card move to the end, each group keeping its order. For example, [A(card), B,
     * C(card)] becomes [B, A, C]. Each device costs one stored-card lookup per refresh.
     */
    private NearbyList getSortedList(NearbyList nearbyList) {
        NearbyList companionsToMove = new NearbyList();

        NearbyList sortedNearbyList = new NearbyList();
        BusinessCard businessCard;
        for (BusinessCardExchangeHelper.NearbyDeviceInfo nearbyDeviceInfo : nearbyList) {
            businessCard = businessCardsDataHelper.getBusinessCardByRegistrationId(nearbyDeviceInfo.getId());
            if(businessCard != null){
                companionsToMove.add(nearbyDeviceInfo);
            }else{
                sortedNearbyList.add(nearbyDeviceInfo);
            }
        }
        sortedNearbyList.addAll(companionsToMove);
        Log.d(TAG,""+sortedNearbyList);
        return sortedNearbyList;
    }
}
