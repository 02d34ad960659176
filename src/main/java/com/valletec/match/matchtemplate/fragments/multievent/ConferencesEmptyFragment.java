/*
 * Shows a landing screen with a sign-in button under a blank, title-only action bar, with the
 * navigation drawer disabled. A click starts an authentication check that reports back
 * asynchronously through a private Observer. When that observer receives the Integer 1, it counts
 * the stored favorite conference ids and picks the next screen. With none it signs out and shows a
 * failure toast, with one it opens that event directly, and with more it goes to the home view.
 */
package com.valletec.match.matchtemplate.fragments.multievent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMenuItemType;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.data.FavoritesDataHelper;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ConferencesEmptyFragment extends Fragment {
    private static final String TAG = "ConferencesEmptyFragment";
    private static final String TAG_EXCEPTION = "ConferencesEmptyFragmentException";

    /**
     * The shared instance is created on the first getInstance call and returned by every later
     * call.
     */
    private static ConferencesEmptyFragment instance;

    private FavoritesDataHelper favoritesDataHelper;
    private MatchApplication app = MatchApplication.getInstance();
    /**
     * One observer instance is reused for every sign-in click, so each authCheck result lands in
     * the same update method.
     */
    private AuthObserver observer = new AuthObserver();

    public static ConferencesEmptyFragment getInstance() {
        if(instance == null) {
            instance = new ConferencesEmptyFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createCustomActionBar(container, inflater);
        favoritesDataHelper = FavoritesDataHelper.getInstance(getContext());

        View rootView =  inflater.inflate(R.layout.admin_landing_layout, container, false);

        Button adminSignInButton = (Button)rootView.findViewById(R.id.sign_in_button);
        adminSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome is not returned here. It arrives later through observer.update.
                app.authCheck(getContext(), observer);
            }
        });

        return rootView;
    }

    /**
     * Set up UI
     **/
    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ((MainActivity) getActivity()).getNavigationDrawerFragment().setDrawerState(false);

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        View customView = inflater.inflate(R.layout.title_only_toolbar, null);

        TextView titleCenteredText = (TextView)customView.findViewById(R.id.title_text);
        // An empty string leaves the toolbar with no title text.
        titleCenteredText.setText("");

        actionBar.setCustomView(customView);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // The custom view's parent is the Toolbar only after setCustomView has run, so this lookup
        // must follow it. Zero insets let the custom view span the whole bar.
        final Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((MainActivity) getActivity()).setNavMode(NavMode.NONE);
    }

    private class AuthObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Anything that is not the Integer 1, including null or other result codes, is
            // ignored.
            if(data != null && data instanceof Integer) {
                if (data.equals(1)) {
                    List<Integer> conferenceIds = favoritesDataHelper.getConferenceIds();

                    long conferencesCount = 0;
                    // A null id list counts as zero conferences and takes the sign-out path.
                    if(conferenceIds != null) {
                        conferencesCount = conferenceIds.size();
                    }

                    // Worked cases: no ids signs the user out and refreshes the drawer. The list
                    // [42] calls startDefaultFragmentForEvent(42, true, true). Two or more ids
                    // open the HOME view.
                    if(conferencesCount == 0) {
                        app.signOut();
                        ((MainActivity) getActivity()).getNavigationDrawerFragment().refresh();

                        Toast toast = Toast.makeText(getContext(),
                                R.string.admin_sign_in_failure,
                                Toast.LENGTH_SHORT);
                        // The toast sits 80 px above the bottom edge.
                        toast.setGravity(Gravity.BOTTOM, 0, 80);
                        // Centering the message text is best effort. If the toast's view or
                        // message cannot be reached, the exception is swallowed and the toast
                        // still shows with default gravity.
                        try {
                            TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                            textView.setGravity(Gravity.CENTER);
                        } catch (Exception exception) {
                        }
                        toast.show();
                    } else if(conferencesCount == 1) {
                        ((MainActivity) getActivity()).startDefaultFragmentForEvent(conferenceIds.get(0), true, true);
                    } else {
                        ((MainActivity) getActivity()).displayView(NavMenuItemType.HOME, true);
                    }
                }
            }
        }
    }
}
