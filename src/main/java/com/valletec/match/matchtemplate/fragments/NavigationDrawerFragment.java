/*
 * Builds the drawer as a plain ListView in onCreateView; the activity then calls setUp to attach
 * the adapter, the DrawerLayout and the toolbar toggle. Every other public method depends on setUp
 * having run after the view was created. A tapped row goes through selectItem, which closes the
 * drawer and then forwards the item to the listener taken from the attaching context.
 * selectedItemType is remembered so that refresh can restore the highlight after the rows are
 * rebuilt.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.adapters.NavigationDrawerListAdapter;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.data.NavigationDataHelper;
import com.valletec.match.matchtemplate.models.NavMenuItem;

import java.util.ArrayList;

/**
 * The navigation drawer pane. A tapped row closes the drawer and is handed to the hosting
 * activity's onFragmentInteraction.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String TAG = "NavigationDrawerFragment";

    /**
     * Set in onAttach and cleared in onDetach, so a tap that arrives after detachment is dropped
     * rather than forwarded.
     */
    private OnFragmentInteractionListener listener;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;
    private NavigationDrawerListAdapter navigationDrawerListAdapter;
    /**
     * The last type passed to setSelection, kept even when it had no row; null until setSelection
     * is first called.
     */
    private NavMenuItemType selectedItemType;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(NavMenuItem navMenuItem);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException when the hosting activity does not implement
        // OnFragmentInteractionListener, so attaching stops right away.
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code with no layout inflated. setUp attaches its adapter later, so
        // setUp must come after onCreateView.
        drawerListView = new ListView(getActivity());
        drawerListView.setBackgroundColor(Color.WHITE);
        // Single choice mode makes setItemChecked leave at most one row highlighted.
        drawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return drawerListView;
    }

    /**
     * Called once by the activity after its layout is set: fragmentId is this pane's id in the
     * DrawerLayout, items the rows to show.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, ArrayList<NavMenuItem> items) {
        // This view is what open, close and openIfNecessary hand to the DrawerLayout, so
        // fragmentId must name a drawer child of that layout.
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        navigationDrawerListAdapter = new NavigationDrawerListAdapter(getActivity(), items);
        drawerListView.setAdapter(navigationDrawerListAdapter);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle lets it follow drawer slides and keep the toolbar indicator in
        // step.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    private void selectItem(int position) {
        NavMenuItem navMenuItem = (NavMenuItem) navigationDrawerListAdapter.getItem(position);
        // The drawer starts closing before the listener runs, so whatever the activity shows next
        // appears with the drawer already going away.
        close();
        if (listener != null) {
            listener.onFragmentInteraction(navMenuItem);
        }
    }

    /**
     * Reloads the rows (signed-in state, current event, unread counts) and keeps the highlight.
     */
    public void refresh() {
        // New items replace the rows, which can move the highlighted row or remove it. Re-applying
        // the saved type looks up its current position.
        navigationDrawerListAdapter.updateNavMenuItems(NavigationDataHelper.getInstance(getActivity()).getItems());
        if (selectedItemType != null) {
            setSelection(selectedItemType);
        }
    }

    /**
     * Highlights the row of the given type; with no such row nothing is highlighted.
     */
    public void setSelection(NavMenuItemType itemType) {
        // Stored even when no row matches. For example, a type that is absent gives a negative
        // position and the highlight is cleared; after a refresh that adds that row, the same type
        // finds the row and highlights it.
        selectedItemType = itemType;
        int position = navigationDrawerListAdapter.getItemPosition(itemType);
        if (position >= 0) {
            drawerListView.setItemChecked(position, true);
        } else {
            // After clearing the choices, requestLayout asks the list to lay out again so the
            // visible rows lose their checked look.
            drawerListView.clearChoices();
            drawerListView.requestLayout();
        }
    }

    public void lock() {
        // Locked closed, the drawer cannot be swiped open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlock() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void open() {
        // Needs setUp to have run first.
        drawerLayout.openDrawer(fragmentContainerView);
    }

    private void close() {
        drawerLayout.closeDrawer(fragmentContainerView);
    }

    /**
     * Opens the drawer unless it is already open.
     */
    public void openIfNecessary() {
        if (!drawerLayout.isDrawerOpen(fragmentContainerView)) {
            open();
        }
    }

    /**
     * true unlocks the drawer and shows the toggle's indicator; false locks it closed and hides it.
     */
    public void setDrawerState(boolean drawerState) {
        if (drawerState) {
            unlock();
        } else {
            lock();
        }
        // The indicator follows the state, and syncState then redraws it to match whether the
        // drawer is open or closed.
        drawerToggle.setDrawerIndicatorEnabled(drawerState);
        drawerToggle.syncState();
    }

    public void syncState() {
        // Re-syncs the toolbar indicator with the drawer; needs setUp first.
        drawerToggle.syncState();
    }
}
