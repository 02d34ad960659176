/*
 * A dialog that lists the filters for one conference, marks the chosen one with a checkmark and
 * reports the choice through the FilterSelection listener. The caller builds it with newInstance
 * and may call setListener, setSelectedFilter and setColors before it is shown; onCreateView wires
 * the list and buttons from that state. Tapping a public filter, or any filter once the signed-in
 * user is registered to the event, selects it, notifies the listener and dismisses the dialog at
 * once. Tapping a non-public filter otherwise starts an auth check, and AuthObserver completes the
 * same selection when the check reports a user id.
 */
package com.valletec.match.matchtemplate.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.models.Filter;
import com.valletec.match.matchtemplate.models.SignedInUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class FiltersDialogFragment extends DialogFragment {
    public static final String TAG = "FiltersDialogFragment";
    private static final String TAG_EXCEPTION = "FiltersDialogFragmentException";
    /**
     * Conference whose registration gates the non-public filters; it is also passed to the auth
     * check.
     */
    private Integer conferenceId;

    private ArrayList<Filter> filters;
    private View rootView;
    private ListView listView;
    private FiltersArrayAdapter filtersArrayAdapter;
    private Button okButton;
    private Button cancelButton;
    private Filter selectedFilter;
    private FilterSelection listener;
    /**
     * Maps a filter label to a color string that Color.parseColor accepts; labels missing from the
     * map keep the row's default background.
     */
    private HashMap<String,String> colors;

    private MatchApplication app = MatchApplication.getInstance();
    /**
     * Read once at construction; the field is not reassigned anywhere in this class.
     */
    private SignedInUser signedInUser = app.getSignedInUser();
    /**
     * A single shared observer whose position field carries the tapped row into the auth callback,
     * so a second tap before the callback overwrites it.
     */
    private AuthObserver authObserver = new AuthObserver();

    public FiltersDialogFragment() {
    }

    /**
     * The values are kept in fields, not in the arguments Bundle.
     */
    public static FiltersDialogFragment newInstance(Integer conferenceId, ArrayList<Filter> filters) {
        FiltersDialogFragment fragment = new FiltersDialogFragment();
        fragment.conferenceId = conferenceId;
        fragment.filters = filters;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.filters));
        rootView = inflater.inflate(R.layout.filters_layout, container);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        okButton = (Button) rootView.findViewById(R.id.ok_button);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirms only when a filter is selected; OK with no selection just closes the
                // dialog.
                if (listener != null && selectedFilter != null)
                    listener.onFilterSelectionConfirmed(selectedFilter);
                // The state-loss variant avoids the exception a plain dismiss throws after the
                // host's state has been saved.
                dismissAllowingStateLoss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // With null filters the list gets no adapter and stays empty; the list is copied into an
        // array because the adapter is built on one.
        if (filters != null) {
            Filter[] f = new Filter[filters.size()];
            filters.toArray(f);
            filtersArrayAdapter = new FiltersArrayAdapter(getActivity(), f);

            listView.setAdapter(filtersArrayAdapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Filter filter = filters.get(i);
                // Example: a non-public filter tapped by a user not registered to conferenceId
                // goes to the auth check, while the same tap by a registered user falls to the
                // else branch.
                if (!filter.getIsPublic() && (signedInUser == null || !signedInUser.isRegisteredToEvent(conferenceId))) {
                    authObserver.position = i;
                    app.authCheck(getActivity(), authObserver, conferenceId);
                } else { // clicked item is public OR user is already registered to the event
                    setSelectedItem(i);
                    Utils.enableView(okButton);
                }
            }
        });

        // Reflects a selection preset through setSelectedFilter before the view was created.
        if (selectedFilter != null) {
            Utils.enableView(okButton);
        } else {
            Utils.disableView(okButton);
        }

        return rootView;
    }

    public interface FilterSelection {
        public void onFilterSelectionConfirmed(Filter filter);
    }

    public void setListener(FilterSelection listener) {
        this.listener = listener;
    }

    public void setSelectedFilter(Filter selectedFilter) {
        this.selectedFilter = selectedFilter;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener and the selection on detach means that if this instance is
        // attached again it starts with neither, so callers must set them again.
        listener = null;
        selectedFilter = null;
    }

    /**
     * Hides the checkmark on the current selection's row when Utils returns a view for it, then
     * forgets the selection.
     */
    private void clearSelection() {
        if (selectedFilter != null) {
            int i = getIndexOfFilter(selectedFilter);
            View v = Utils.getListItemByPosition(i, listView);
            if (v != null) {
                FrameLayout checkmark = (FrameLayout) v.findViewById(R.id.checkmark);
                checkmark.setVisibility(View.INVISIBLE);
            }
            selectedFilter = null;
        }
    }

    /**
     * Replaces any previous selection, shows the new row's checkmark, then notifies the listener
     * and closes the dialog, so one tap both selects and confirms.
     */
    private void setSelectedItem(int index) {
        clearSelection();
        selectedFilter = filters.get(index);

        View v = Utils.getListItemByPosition(index, listView);
        if (v != null) {
            FrameLayout checkmark = (FrameLayout) v.findViewById(R.id.checkmark);
            checkmark.setVisibility(View.VISIBLE);
        }

        if (listener != null && selectedFilter != null)
            listener.onFilterSelectionConfirmed(selectedFilter);

        dismissAllowingStateLoss();
    }

    /**
     * Linear search using Filter.equals; returns -1 when the list or the filter is null or when no
     * element matches.
     */
    private Integer getIndexOfFilter(Filter filter) {
        if (filters != null && filter != null) {
            int len = filters.size();
            for (int i = 0; i < len; i++) {
                Filter f = filters.get(i);
                if (f.equals(filter))
                    return i;
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Adapter over the array copy made in onCreateView; each getView call inflates a new row and
     * sets its label, color block and checkmark.
     */
    private class FiltersArrayAdapter extends ArrayAdapter<Filter> {
        private final Context context;
        private final Filter[] values;

        public FiltersArrayAdapter(Context context, Filter[] values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.filter_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.filter_text);
            FrameLayout checkMark = (FrameLayout) rowView.findViewById(R.id.checkmark);
            FrameLayout colorBlock = (FrameLayout) rowView.findViewById(R.id.color_block);

            Filter filter = null;
            try {
                filter = values[position]; // an exception thrown here is handled below
                textView.setText(filter.getLabel());
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            if (filter != null && filter.getLabel() != null) {

                String colorString = colors != null ? colors.get(filter.getLabel()) : null;
                // -1 stands for no color here, and in that case the color block keeps its layout
                // background.
                int color = colorString != null ? Color.parseColor(colorString) : -1;
                if (color != -1)
                    colorBlock.setBackgroundColor(color);
            }

            // The checkmark is recomputed on every bind, so a row drawn again after scrolling
            // shows the current selection.
            if (selectedFilter != null && filter != null && selectedFilter.equals(filter)) {
                checkMark.setVisibility(View.VISIBLE);
            } else {
                checkMark.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }
    }

    private class AuthObserver implements Observer {
        private int position;

        @Override
        public void update(Observable observable, Object data) {
            // Only an Integer payload, logged as the user id, counts as success; any other update
            // is ignored and nothing is selected.
            if (data instanceof Integer) {
                Integer userId = (Integer) data;
                Log.d(TAG, "Sign in success! userID: " + userId.toString());

                setSelectedItem(position);
                Utils.enableView(okButton);
            }
        }
    }

    /**
     * Read by the adapter inside getView, so colors set after rows are drawn appear only on rows
     * bound later.
     */
    public void setColors(HashMap<String,String> colors) {
        this.colors = colors;
    }
}
