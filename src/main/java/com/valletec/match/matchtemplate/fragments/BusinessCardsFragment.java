/*
 * Shows the saved business cards for one conference as a single-column list and turns a tap on a
 * card into an action: dialing, emailing, messaging, opening a profile, saving to device contacts,
 * editing notes or deleting. refresh() is the central path. It reads the cards from
 * BusinessCardsDataHelper, creates or updates the adapter, applies any pending highlight, switches
 * between the list and the empty view, and writes the count into the custom action bar title. Sync
 * broadcasts and successful nearby exchanges both lead back to refresh(). The fragment must be
 * built through newInstance so that context, conference id, registration id and exchange helper
 * are set before onCreateView and onStart use them. Notes editing is tracked through one active
 * view holder, and starting a new edit, stopping or navigating back finishes the pending one
 * first.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.BusinessCardsRecyclerAdapter;
import com.valletec.match.matchtemplate.common.BusinessCard;
import com.valletec.match.matchtemplate.common.BusinessCardActionType;
import com.valletec.match.matchtemplate.common.BusinessCardClickListener;
import com.valletec.match.matchtemplate.common.BusinessCardExchangeListener;
import com.valletec.match.matchtemplate.common.BusinessCardViewHolder;
import com.valletec.match.matchtemplate.common.CallbackListener;
import com.valletec.match.matchtemplate.common.ContactExchangeStatus;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.NearbyList;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.BusinessCardsDataHelper;
import com.valletec.match.matchtemplate.data.ConferencesDataHelper;
import com.valletec.match.matchtemplate.data.MessageThreadDataHelper;
import com.valletec.match.matchtemplate.data.SignedInUserRegistrationsDataHelper;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.helpers.BusinessCardExchangeHelper;
import com.valletec.match.matchtemplate.helpers.DemoHelper;
import com.valletec.match.matchtemplate.helpers.DeviceContactsHelper;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Registration;
import com.valletec.match.matchtemplate.models.User;
import com.valletec.match.matchtemplate.services.BusinessCardsService;
import com.valletec.match.matchtemplate.tasks.BusinessCardsSync;

import java.io.File;
import java.util.List;

/**
 * Of the exchange listener callbacks, only onStatusUpdate does work here; the fragment registers
 * itself as that listener in onStart.
 */
public class BusinessCardsFragment extends Fragment implements BusinessCardExchangeListener {
    private static final String TAG = "BusinessCardsFragment";
    private static final String TAG_EXCEPTION = TAG + "Exception";
    private RecyclerView recyclerView;
    private View rootView;
    private Context context;
    /**
     * Handed to the exchange helper in onStart; sendMessage declares its own local of the same
     * name, which is unrelated to this field.
     */
    private Integer registrationId;
    private BusinessCardsRecyclerAdapter businessCardsRecyclerAdapter;
    private BusinessCardsDataHelper businessCardsDataHelper;
    private BusinessCardExchangeHelper businessCardExchangeHelper;
    private VirtualUserDataHelper virtualUserDataHelper;
    /**
     * Scopes every data call in this fragment: the cards loaded by refresh, the cards marked
     * viewed in onStop, and the export screen.
     */
    private Integer conferenceId;
    private ConferencesDataHelper conferencesDataHelper;
    private BusinessCardActionsDialogFragment.SelectionListener businessCardActionSelectionListener;
    private BusinessCardClickListener businessCardClickListener;
    /**
     * View holder whose notes are being edited, or null when no edit is open; onStop and back
     * navigation read it to finish a pending edit first.
     */
    private BusinessCardViewHolder activeBusinessCardViewHolder;
    private DemoHelper demoHelper;
    /**
     * The observer and its listener are kept as fields so that onStop can detach the same listener
     * instance that onStart attached.
     */
    private ViewTreeObserver recyclerViewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener recyclerViewLayoutListener;
    /**
     * Card to scroll to and mark once the list has laid out; set from outside through
     * setBusinessCardToHighlight and cleared in onStop.
     */
    private BusinessCard businessCardToHighlight;
    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyContentView;
    private MatchApplication app;
    /**
     * On a sync broadcast, stops any visible refresh spinner and then reloads the list from the
     * local data helper.
     */
    private BroadcastReceiver businessCardsSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // remove swipe to refresh layout spinner if in view
            if (swipeRefreshLayout != null) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            refresh();
        }
    };
    /**
     * Reacts only to failures, and only while the spinner is showing; success is handled by the
     * sync receiver, which reloads the data.
     */
    private BroadcastReceiver businessCardsServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "result" extra defaults to -1, so an intent without it counts the same as
            // a failed fetch.
            int result = intent.getIntExtra("result", -1);

            if (swipeRefreshLayout != null) {
                if (swipeRefreshLayout.isRefreshing() && result == -1) {
                    // remove swipe to refresh layout spinner if in view
                    swipeRefreshLayout.setRefreshing(false);

                    Toast errorToast = Toast.makeText(context, R.string.network_fetch_error, Toast.LENGTH_SHORT);
                    // Centers the toast text; any failure reaching the message view is ignored so
                    // that the toast still shows, just uncentered.
                    try {
                        TextView v = (TextView) errorToast.getView().findViewById(android.R.id.message);
                        v.setGravity(Gravity.CENTER);
                    } catch (Exception e) {
                        // ignore
                    }
                    errorToast.show();
                }
            }
        }
    };

    /**
     * Values are stored in fields instead of an arguments bundle; the setRetainInstance(true) call
     * in the constructor keeps this instance, and so these fields, when the activity is recreated.
     */
    public static BusinessCardsFragment newInstance(Context context, Integer conferenceId,
                                                    Integer registrationId, BusinessCardExchangeHelper businessCardExchangeHelper) {
        BusinessCardsFragment fragment = new BusinessCardsFragment();

        fragment.context = context;
        fragment.conferenceId = conferenceId;
        fragment.registrationId = registrationId;
        fragment.businessCardExchangeHelper = businessCardExchangeHelper;
        return fragment;
    }

    /**
     * Retained across activity recreation, so the fields set by newInstance and the helpers
     * survive a configuration change.
     */
    public BusinessCardsFragment() {
        setRetainInstance(true);
        app = MatchApplication.getInstance();
    }


    @Override
    public void onResume() {
        // Receivers are registered only while resumed, so broadcasts arriving while paused are
        // missed until the next onResume; the next refresh still picks up the stored data.
        super.onResume();
        // Registered in onResume and unregistered in onPause, so the two must stay paired.
        getActivity().registerReceiver(businessCardsSyncReceiver, new IntentFilter(BusinessCardsSync.NOTIFICATION));
        getActivity().registerReceiver(businessCardsServiceReceiver, new IntentFilter(BusinessCardsService.NOTIFICATION));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(businessCardsSyncReceiver);
        getActivity().unregisterReceiver(businessCardsServiceReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The exchange is activated only when neither the app-wide demo mode nor the helper's own
        // demo flag is on.
        if (!demoHelper.isDemoModeActive() && !businessCardExchangeHelper.isDemoMode()) {
            // re-subscribe
            businessCardExchangeHelper.activate(conferenceId, registrationId, this);
        }

        // Scrolling to a card only works after the list has laid out, so the highlight waits for a
        // global layout pass.
        recyclerViewTreeObserver = recyclerView.getViewTreeObserver();
        recyclerViewLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself only once there is a card to highlight; with none,
                // it stays attached until onStop removes it.
                if (businessCardToHighlight != null) {
                    recyclerViewTreeObserver.removeOnGlobalLayoutListener(this);
                    highlightCard(businessCardToHighlight);
                }
            }
        };

        recyclerViewTreeObserver.addOnGlobalLayoutListener(recyclerViewLayoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (recyclerViewTreeObserver != null) {
            recyclerViewTreeObserver.removeOnGlobalLayoutListener(recyclerViewLayoutListener);
        }
        // remove notes editting, if it is active
        if (activeBusinessCardViewHolder != null) {
            // Closes an open notes edit, passing the same true flag that back navigation uses;
            // switching to another card passes false instead.
            activeBusinessCardViewHolder.finishEditingNotes(true, null);
        }

        // mark all business cards as viewed
        businessCardsDataHelper.markAllAsViewed(conferenceId);

        // Cleared so that a later onStart does not scroll back to a card that was highlighted on
        // an earlier visit.
        businessCardToHighlight = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The custom action bar must exist before refresh() runs at the end of this method,
        // because setCount looks up its title view.
        createCustomActionBar(container, inflater);

        // Helpers are obtained with the context given to newInstance; refresh and the listeners
        // below depend on them being set here.
        businessCardsDataHelper = BusinessCardsDataHelper.getInstance(context);
        conferencesDataHelper = ConferencesDataHelper.getInstance(context);
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        demoHelper = DemoHelper.getInstance(context);

        rootView = inflater.inflate(R.layout.business_cards_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        emptyContentView = rootView.findViewById(R.id.empty_content);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // A span count of 1 makes the grid behave as a vertical single-column list; the cast on
        // the next lines relies on this layout manager.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        // Zero change duration makes notifyItemChanged, used for the highlight, redraw the item at
        // once without a crossfade.
        recyclerView.getItemAnimator().setChangeDuration(0);
        gridLayoutManager = ((GridLayoutManager) recyclerView.getLayoutManager());

        // disable pull to refresh
        swipeRefreshLayout.setEnabled(false);

        // handles actions chosen in the business card actions dialog
        businessCardActionSelectionListener = new BusinessCardActionsDialogFragment.SelectionListener() {
            // Runs when an option is picked in the card actions dialog; the holder is the one that
            // was tapped and may be null.
            @Override
            public void onActionSelected(BusinessCardViewHolder businessCardViewHolder, final BusinessCard businessCard, BusinessCardActionType actionType) {
                Log.d(TAG, "type: " + actionType);
                switch (actionType) {
                    case CALL_PHONE:
                        dialPhoneNumber(businessCard.getPhoneNumberWithCountryCode());
                        break;
                    case EMAIL:
                        email(businessCard.getEmail());
                        break;
                    case SEND_MESSAGE:
                        sendMessage(businessCard.getUserId(), businessCard.getConferenceId());
                        break;
                    case VIEW_PROFILE:
                        viewProfile(businessCard.getUserId(), businessCard.getConferenceId());
                        break;
                    case SAVE_TO_CONTACTS:
                        saveToContacts(businessCard);
                        break;
                    case EDIT_NOTES:
                        // Editing needs the tapped holder, and any other open edit is finished
                        // with false before this one starts.
                        if (businessCardViewHolder != null) {
                            if (activeBusinessCardViewHolder != null) {
                                activeBusinessCardViewHolder.finishEditingNotes(false, null);
                            }

                            businessCardViewHolder.editNotes();
                        }
                        break;
                    case DELETE:
                        // Yes deletes the card and reloads the list; No only dismisses the dialog,
                        // so the card stays.
                        AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(getContext());
                        deleteConfirmDialog.setMessage(String.format(getString(R.string.business_card_delete_confirmation), businessCard.getFullName()));
                        deleteConfirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                businessCardsDataHelper.delete(businessCard);
                                refresh();
                            }
                        });
                        deleteConfirmDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        deleteConfirmDialog.show();
                }
            }
        };

        businessCardClickListener = new BusinessCardClickListener() {
            @Override
            public void onItemClick(BusinessCardViewHolder businessCardViewHolder) {
                // The adapter position can be stale or unset for a holder mid-layout, so the null
                // check skips taps that do not map to a card.
                BusinessCard businessCard = businessCardsRecyclerAdapter.getBusinessCard(businessCardViewHolder.getAdapterPosition());
                if (businessCard != null) {
                    Log.d(TAG, "onItemClick - userId: " + businessCard.getUserId() + " | conferenceId: " + businessCard.getConferenceId());
                    BusinessCardActionsDialogFragment businessCardActionsDialogFragment = BusinessCardActionsDialogFragment.newInstance(businessCard);
                    businessCardActionsDialogFragment.setListener(businessCardActionSelectionListener, businessCardViewHolder);
                    businessCardActionsDialogFragment.show(getActivity().getSupportFragmentManager(), "BusinessCardActionsDialogFragment");
                }
            }

            @Override
            public void onNotesEditClick(BusinessCardViewHolder businessCardViewHolder) {
                BusinessCard businessCard = businessCardsRecyclerAdapter.getBusinessCard(businessCardViewHolder.getAdapterPosition());
                if (businessCard != null) {
                    Log.d(TAG, "onNotesEditClick - userId: " + businessCard.getUserId() + " | conferenceId: " + businessCard.getConferenceId());

                    // Only one holder edits at a time: the previous one is closed before this
                    // holder becomes the active one.
                    if (activeBusinessCardViewHolder != null) {
                        activeBusinessCardViewHolder.finishEditingNotes(false, null);
                    }
                    activeBusinessCardViewHolder = businessCardViewHolder;
                }
            }

            @Override
            public void onNotesDoneClick(BusinessCardViewHolder businessCardViewHolder, String notes) {
                BusinessCard businessCard = businessCardsRecyclerAdapter.getBusinessCard(businessCardViewHolder.getAdapterPosition());

                if (businessCard != null) {
                    Log.d(TAG, "onNotesDoneClick - userId: " + businessCard.getUserId() + " | conferenceId: " + businessCard.getConferenceId());

                    // The edited notes are written to the card object and saved, and the active
                    // holder is cleared so later stop or back handling skips it.
                    businessCard.setNotes(notes);
                    businessCardsDataHelper.save(businessCard);
                    activeBusinessCardViewHolder = null;
                }
            }
        };

        // Must run after both listeners are built, because a newly created adapter is given
        // businessCardClickListener inside refresh.
        refresh();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.business_cards_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The export item swaps in the export screen with slide animations and a back stack entry;
        // the method returns true for every item, including others.
        if (item.getItemId() == R.id.export) {
            FragmentActivity parentActivity = getActivity();
            FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                    R.anim.slide_in_right, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.content_container,
                    BusinessCardsExportFragment.newInstance(conferenceId, businessCardExchangeHelper));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        return true;
    }

    @Override
    public void onNearbySubscriptionAvailable() {

    }

    @Override
    public void onDeviceFound(BusinessCardExchangeHelper.NearbyDeviceInfo messageFromEndpoint) {

    }

    @Override
    public void onDeviceLost(BusinessCardExchangeHelper.NearbyDeviceInfo deviceInfo) {

    }

    @Override
    public void onDeviceListCleared(NearbyList nearbyList) {

    }

    @Override
    public void onStatusUpdate(BusinessCardExchangeHelper.NearbyDeviceInfo deviceInfo, int index, NearbyList nearbyList) {
        // Only a completed exchange reloads the list and plays the sound and vibration; other
        // status changes are ignored.
        if (deviceInfo.getStatus().equals(ContactExchangeStatus.SUCCESS)) {
            refresh();

            Utils.playSoundAndVibrate(getContext());
        }
    }

    @Override
    public void onConnectionError(BusinessCardExchangeHelper.ConnectionErrorCause connectionErrorCause) {

    }

    /**
     * Scrolls so that the card sits at the top of the list (offset 0); a negative position means
     * the card is no longer in the adapter, and nothing happens.
     */
    private void highlightCard(BusinessCard businessCard) {
        if (businessCardsRecyclerAdapter != null) {
            int index = businessCardsRecyclerAdapter.getAdapterPosition(businessCard);
            if (index >= 0) {
                gridLayoutManager.scrollToPositionWithOffset(index, 0);
            }
        }
    }

    /**
     * Reuses the adapter already on the list when there is one and swaps its data, so the click
     * listener is set only once, when the adapter is created.
     */
    private void refresh() {
        List<BusinessCard> businessCards = businessCardsDataHelper.getBusinessCards(conferenceId);
        businessCardsRecyclerAdapter = ((BusinessCardsRecyclerAdapter) recyclerView.getAdapter());

        if (businessCardsRecyclerAdapter == null) {
            // create new adapter
            businessCardsRecyclerAdapter = new BusinessCardsRecyclerAdapter(context, businessCards);
            businessCardsRecyclerAdapter.setBusinessCardClickListener(businessCardClickListener);
            recyclerView.setAdapter(businessCardsRecyclerAdapter);
        } else {
            businessCardsRecyclerAdapter.setBusinessCards(businessCards);
            businessCardsRecyclerAdapter.notifyDataSetChanged();
        }

        // The pending highlight is passed to the adapter on every refresh, and its row is redrawn
        // only if the card is still present.
        if (businessCardToHighlight != null) {
            businessCardsRecyclerAdapter.setBusinessCardToHighlight(businessCardToHighlight);

            // only notify change if the item still exists in the adapter
            int index = businessCardsRecyclerAdapter.getAdapterPosition(businessCardToHighlight);
            if (index >= 0) {
                businessCardsRecyclerAdapter.notifyItemChanged(index);
            }
        }

        // A null or empty result hides the list by making it transparent instead of changing its
        // visibility, and shows the empty view in its place.
        if (businessCards == null || businessCards.size() == 0) {
            recyclerView.setAlpha(0f);
            emptyContentView.setVisibility(View.VISIBLE);
        } else {
            emptyContentView.setVisibility(View.INVISIBLE);
            recyclerView.setAlpha(1f);
        }

        // A null list counts as 0, so the title then shows no count.
        setCount(businessCards == null ? 0 : businessCards.size());
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; if no
     * app can handle it, a short toast reports the failure.
     */
    private void dialPhoneNumber(String phoneNumber) {
        try {
            String uri = "tel:" + phoneNumber;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.call_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that send email; unlike dialing,
     * a failure to start it is not caught here.
     */
    private void email(String emailAddress) {
        String uri = "mailto:" + emailAddress;
        Uri send_data_uri = Uri.parse(uri);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(send_data_uri);
        getActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

    /**
     * Opens the message screen for the card's owner, reusing an existing thread when one is found;
     * nothing happens if either user cannot be loaded.
     */
    private void sendMessage(Integer recipientId, Integer conferenceId) {
        User recipient = virtualUserDataHelper.getUser(recipientId, conferenceId);
        User creator = MatchApplication.getInstance().getSignedInUser();
        Context context = getActivity();

        if (creator != null && recipient != null) {
            MessageThreadDataHelper messageThreadDataHelper = MessageThreadDataHelper.getInstance(context);

            Cursor messageThread = messageThreadDataHelper.getMessageThreadBetweenUsers(creator.getId(), recipientId, conferenceId);
            // 0 stands for no existing thread; the message screen then gets a registration id so
            // that a new thread can be started.
            int messageThreadId = 0;

            if (messageThread != null) {
                int idColumn = messageThread.getColumnIndex("_id");
                // Reads the id from the cursor's current row and closes the cursor right away.
                messageThreadId = messageThread.getInt(idColumn);
                messageThread.close();
            }

            int registrationId = 0;

            // The registration is looked up only for a new thread; with an existing thread, for
            // example id 12, the registration id passed on stays 0.
            if (messageThreadId == 0) {
                SignedInUserRegistrationsDataHelper signedInUserRegistrationsDataHelper = SignedInUserRegistrationsDataHelper.getInstance(context);
                Registration signedInUserRegistration = signedInUserRegistrationsDataHelper.getRegistration(conferenceId);
                if (signedInUserRegistration != null) {
                    registrationId = signedInUserRegistration.getId();
                }
            }

            FragmentActivity parentActivity = (FragmentActivity) context;
            FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
            MessagesListFragment messagesListFragment = MessagesListFragment.newInstance(context,
                    messageThreadId, registrationId, recipient, TAG);
            fragmentTransaction.replace(R.id.content_container, messagesListFragment);
            // The back stack entry is named with this fragment's tag.
            fragmentTransaction.addToBackStack(TAG);
            fragmentTransaction.commit();
        }
    }

    /**
     * Replaces the content area with the user's profile and adds a back stack entry, so that back
     * returns to this list.
     */
    private void viewProfile(Integer userId, Integer conferenceId) {
        FragmentActivity parentActivity = getActivity();
        FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_container, UserDetailsFragment.newInstance(userId, conferenceId));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Collects the card's fields and photo and hands them to DeviceContactsHelper; only the notes
     * text is changed before saving.
     */
    private void saveToContacts(BusinessCard businessCard) {
        String displayName = businessCard.getFullName();
        String phoneNumber = businessCard.getPhoneNumberWithCountryCode();
        String email = businessCard.getEmail();
        String title = businessCard.getTitle();
        String companyName = businessCard.getCompanyName();
        String notes = businessCard.getNotes();
        // The photo file is located by the card's user id inside the users image directory.
        File photo = Utils.getImageFile(String.valueOf(businessCard.getUserId()), context.getString(com.valletec.match.matchtemplate.R.string.users_dir_name), context);

        // append notes text
        if (businessCard.getConferenceId() != null) {
            Conference conference = conferencesDataHelper.getConference(businessCard.getConferenceId());
            String metAt = (conference != null && conference.name != null) ?
                    String.format(getString(R.string.notes_met_at), conference.name) : null;

            if (notes != null && !notes.isEmpty()) {
                if (metAt != null) {
                    notes = notes + "\n\n" + metAt;
                }
            } else {
                notes = metAt;
            }
        }

        DeviceContactsHelper deviceContactsHelper = DeviceContactsHelper.getInstance(context);
        deviceContactsHelper.save(displayName, phoneNumber, email, title, companyName, notes, photo);
    }

    /**
     * Order matters here: the Toolbar is reached as the custom view's parent, which exists only
     * after setCustomView has attached the view.
     */
    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        final ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        View customView = inflater.inflate(R.layout.title_only_toolbar, null);

        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text);
        String title = getString(R.string.business_cards);
        titleTextView.setText(title);

        actionBar.setCustomView(customView);
        actionBar.setDisplayHomeAsUpEnabled(false);

        final Toolbar parent = (Toolbar) customView.getParent();

        // Removes the default content insets so that the custom title view spans the toolbar edge
        // to edge.
        parent.setContentInsetsAbsolute(0, 0);

        ((MainActivity) getActivity()).setNavMode(NavMode.BACK);

        // The Toolbar navigation button restores the activity's toolbar navigation and then runs
        // the same back handling as handleBackActionWithAnimation.
        parent.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick");

                // The click can arrive after the fragment has detached, so a null activity skips
                // the back handling.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).setupToolbarNavigation();
                    handleBackActionWithAnimation();
                }
            }
        });
    }

    /**
     * For example, a count of 3 gives the base title, " - 3 ", then the plural word, and 1 uses
     * the singular word. A count of 0 leaves only the base title.
     */
    private void setCount(int count) {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        View customView = actionBar.getCustomView();
        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text);
        String title = getString(R.string.business_cards);

        if (count > 0) {
            title += " - " + count + " ";
            title += (count == 1) ? getString(R.string.card_singular) :
                    getString(R.string.card_plural);
        }

        titleTextView.setText(title);
    }

    /**
     * Must be set before the list lays out or refreshes; onStop clears it again.
     */
    public void setBusinessCardToHighlight(BusinessCard businessCardToHighlight) {
        this.businessCardToHighlight = businessCardToHighlight;
    }


    /**
     * Go back to previous fragment with animation
     */
    public void handleBackActionWithAnimation() {
        // Three cases: with no activity, it only logs; with no open notes edit, it goes back at
        // once; otherwise it finishes the edit, waits, then goes back.
        final MainActivity mainActivity = ((MainActivity) getActivity());

        if (mainActivity == null) {
            Log.e(TAG_EXCEPTION, "mainActivity is null");
        } else if (activeBusinessCardViewHolder == null) {
            mainActivity.handleBack();
        } else {
            activeBusinessCardViewHolder.finishEditingNotes(true, new CallbackListener() {

                @Override
                public void onCall(Object result) {

                    final Handler handler = new Handler();
                    // The 400 ms delay runs after the notes edit has finished, and the fragment
                    // may detach in that time, so isAdded is checked again before and inside the
                    // UI-thread runnable.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // perform back navigation
                            if (mainActivity != null && isAdded()) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The active holder is cleared before going back, so a
                                        // later onStop does not finish the same edit a second
                                        // time.
                                        activeBusinessCardViewHolder = null;
                                        if (isAdded() && mainActivity != null) {
                                            mainActivity.handleBack();
                                        }
                                    }
                                });
                            } else {
                                Log.e(TAG_EXCEPTION, "main activity is null (or) fragment not added." +
                                        " Not proceeding with notes back animation");
                            }
                        }
                    }, 400/*ms*/);
                }
            });
        }
    }
}
