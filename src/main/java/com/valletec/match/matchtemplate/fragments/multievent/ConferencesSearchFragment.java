/*
 * Runs a live conference search from a text field that the fragment puts in the activity's action
 * bar, and shows the results in a list. Each keystroke stores the text in searchQuery and restarts
 * a short countdown. Only when typing pauses does onFinish send one GET request through the shared
 * Volley queue. The response is parsed with Gson and passed to refresh, which fills or updates the
 * list adapter. Any earlier request is cancelled before a new one is queued, and onDestroy cancels
 * both the timer and the pending request.
 */
package com.valletec.match.matchtemplate.fragments.multievent;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.adapters.ConferencesSearchRecyclerAdapter;
import com.valletec.match.matchtemplate.common.CustomRequest;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.models.Conference;
import com.valletec.match.matchtemplate.models.Conferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConferencesSearchFragment extends Fragment {

    private static final String TAG = "ConferencesSearchFragment";
    private static final String TAG_EXCEPTION = "ConferencesSearchFragmentException";

    private ProgressBar progressBar;

    /**
     * Set by each newInstance call, so getInstance returns the most recently created fragment, or
     * null if none has been created yet.
     */
    private static ConferencesSearchFragment instance;
    private View rootView;
    private View emptyContentView;

    private RecyclerView recyclerView;
    private ConferencesSearchRecyclerAdapter conferenceSearchRecyclerAdapter;

    /**
     * Debounce timer, 250 ms long with 50 ms ticks; cancelling and restarting it on every text
     * change delays the search until typing stops.
     */
    private CountDownTimer countDownTimer;
    private String searchQuery;

    /**
     * The request currently in flight, kept so it can be cancelled when a newer search starts or
     * the fragment is destroyed.
     */
    private CustomRequest customRequest;
    private RequestQueue requestQueue;
    private Map<String, String> headers;
    private String apiVersion;
    private Gson gson;

    public static ConferencesSearchFragment newInstance() {
        instance = new ConferencesSearchFragment();
        return instance;
    }

    public static ConferencesSearchFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gson = new Gson();
        // Headers are built once: JSON Accept plus the session cookie from the application, and
        // every search request reuses them.
        requestQueue = MatchApplication.getInstance().getRequestQueue();

        headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers = MatchApplication.getInstance().addSessionCookie(headers);


        // Some magic for creating delayed search start events
        countDownTimer = new CountDownTimer(250, 50) {

            public void onTick(long millisUntilFinished) {
                Log.d(TAG, "onTick | " + String.valueOf(millisUntilFinished));
            }

            public void onFinish() {
                Log.d(TAG, "onFinish");
                // An empty query sends nothing, so clearing the field leaves the list as it was.
                if (searchQuery != null && searchQuery.length() > 0) {
                    performSearchRequest(searchQuery);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Custom action bar
        createCustomActionBar(container, inflater);

        rootView = inflater.inflate(R.layout.fragment_events_search, container, false);

        emptyContentView = rootView.findViewById(R.id.empty_content);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The screen starts with the progress bar hidden and the empty-content view showing blank
        // text over a transparent list.
        progressBar.setVisibility(View.GONE);
        setEmptyContentText("");

        return rootView;
    }

    /**
     * Replaces the action bar contents with the search toolbar, disables the drawer and nav menu,
     * and wires the back, clear and text-change handlers; it relies on the host activity being a
     * MainActivity.
     */
    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ((MainActivity) getActivity()).getNavigationDrawerFragment().setDrawerState(false);
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        View customView = inflater.inflate(R.layout.events_search_toolbar, null);
        final View backBtn = customView.findViewById(R.id.backspace);
        final EditText searchText = (EditText) customView.findViewById(R.id.search_text);
        final View clearBtn = customView.findViewById(R.id.clear_btn);

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);
        actionBar.show();

        // The custom view's parent is the Toolbar once setCustomView has run; zero insets let the
        // search bar span the full width.
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        // Remove nav drawer menu
        ((MainActivity) getActivity()).setNavMode(NavMode.NONE);

        // Hides the keyboard first, then pops this screen off the back stack 250 ms later.
        View.OnClickListener backspaceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity parentActivity = getActivity();

                if (parentActivity != null) {
                    Utils.hideSoftKeyboard(parentActivity);
                }

                // Delay closing until soft keyboard has fully closed
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (parentActivity != null) {
                            FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);

                            fragmentManager.popBackStackImmediate();
                            fragmentTransaction.commit();
                        }
                    }
                }, 250);
            }
        };
        backBtn.setOnClickListener(backspaceClickListener);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged | " + s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged | " + s.toString());

                // Cache actual search query in local data member
                searchQuery = s.toString();

                // Restart timer if set
                if (countDownTimer != null) {
                    Log.d(TAG, "Restarting timer");

                    // Example: typing "abc" with keys 100 ms apart restarts the timer three times,
                    // so onFinish fires once, 250 ms after "c", and searches "abc".
                    countDownTimer.cancel();
                    countDownTimer.start();
                }

                // Set visibility of clear text shortcut button helper
                if (searchQuery != null && searchQuery.length() > 0) {
                    clearBtn.setVisibility(View.VISIBLE);
                }
            }
        };

        searchText.addTextChangedListener(textWatcher);

        View.OnClickListener clearBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which restarts the timer with an
                // empty query, so no request follows.
                searchText.setText("");
                clearBtn.setVisibility(View.INVISIBLE);
            }
        };

        clearBtn.setOnClickListener(clearBtnClickListener);

        // Toggling soft keyboard visibility
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Posted with a 250 ms delay and guarded on getActivity so it does nothing if
                    // the fragment has already been detached.
                    inputMethodManager.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
                }
            }
        }, 250);
    }

    /**
     * Builds the search URL from string resources and queues a GET; responses go to
     * ResponseListener and failures go to ErrorListener.
     */
    private void performSearchRequest(String searchQuery) {
        if (customRequest != null) {
            // A cancelled Volley request delivers no callback, so a slow older response cannot
            // overwrite newer results.
            customRequest.cancel();
        }

        apiVersion = getString(R.string.api_version);

        String escapedSearchString;

        try {
            // Example: "tech conf" becomes "tech+conf".
            escapedSearchString = URLEncoder.encode(searchQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG_EXCEPTION, "UnsupportedEncodingException for search query: " + searchQuery);
            return;
        }

        String apiUrl;
        String excludeConferenceId = "";
        Integer demoConferenceId = getResources().getInteger(R.integer.demo_conference_id);

        // A positive demo conference id is sent as exclude_id; otherwise the parameter is sent
        // with an empty value.
        if (demoConferenceId != null && demoConferenceId > 0) {
            excludeConferenceId = String.valueOf(demoConferenceId);
        }

        apiUrl = getString(R.string.base_url) + String.format(getString(R.string.get_conferences), apiVersion) + "?search=" + escapedSearchString + "&exclude_id=" + excludeConferenceId;

        Integer timeout = getResources().getInteger(R.integer.default_long_sync_timeout);

        customRequest = new CustomRequest(Request.Method.GET, apiUrl, null, new ResponseListener(), new ErrorListener(), Request.Priority.NORMAL, headers);
        // The timeout is in milliseconds, with one retry and a backoff multiplier of 1, so the
        // retry uses the same timeout.
        customRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1f));
        // Caching is off, so repeating the same query always goes to the server.
        customRequest.setShouldCache(false);

        requestQueue.add(customRequest);
    }

    /**
     * Shows the empty-content view with the given text and hides the list by making it fully
     * transparent rather than removing it.
     */
    private void setEmptyContentText(String text) {
        recyclerView.setAlpha(0);
        emptyContentView.setVisibility(View.VISIBLE);

        TextView textView  = (TextView) emptyContentView.findViewById(R.id.textView);

        textView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);

        textView.setText(text);
    }

    /**
     * Null or empty results show the empty-content view; otherwise the list is filled and shown,
     * with searchQuery passed along to the adapter.
     */
    private void refresh(List<Conference> conferences) {
        if (conferences == null || conferences.size() == 0) {
            recyclerView.setAlpha(0);
            emptyContentView.setVisibility(View.VISIBLE);
        }
        else {
            // The adapter is created on the first non-empty result and then reused through
            // setData.
            conferenceSearchRecyclerAdapter = (ConferencesSearchRecyclerAdapter) recyclerView.getAdapter();

            if (conferenceSearchRecyclerAdapter == null) {
                conferenceSearchRecyclerAdapter = new ConferencesSearchRecyclerAdapter(conferences, searchQuery, getActivity());
                recyclerView.setAdapter(conferenceSearchRecyclerAdapter);
            } else {
                conferenceSearchRecyclerAdapter.setData(conferences, searchQuery);
            }

            // Toggle visibility of content view
            emptyContentView.setVisibility(View.INVISIBLE);
            recyclerView.setAlpha(1);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the timer and the request keeps a late onFinish or response from touching this
        // fragment after it is destroyed; the null timer also makes afterTextChanged skip the
        // restart.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (customRequest != null) {
            customRequest.cancel();
            customRequest = null;
        }

        super.onDestroy();
    }

    /**
     * Callback listener for response of search web service request
     */
    protected class ResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            Log.d(TAG, "Search success");

            // The JSON object is turned back into a string and mapped onto the Conferences model;
            // a null result leaves the list unchanged.
            Conferences conferencesCollection = gson.fromJson(response.toString(), Conferences.class);

            if (conferencesCollection != null) {
                refresh(conferencesCollection.conferences);
            }
        }
    }

    /**
     * Callback listener if there is an error for the search response
     */
    protected class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Failures are only logged, so the list keeps whatever it last showed.
            Log.d(TAG_EXCEPTION, "Search failure");
        }
    }
}
