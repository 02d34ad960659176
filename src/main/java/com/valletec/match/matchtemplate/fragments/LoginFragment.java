/*
 * A login screen that blanks the action bar title, switches the activity to menu navigation and
 * shows the current conference's image when a local file for it exists. It works only inside
 * MainActivity, because createCustomActionBar casts the host activity to that class.
 */
package com.valletec.match.matchtemplate.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.activities.MainActivity;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.NavMode;
import com.valletec.match.matchtemplate.common.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class LoginFragment extends Fragment {
    private static final String TAG = "LoginFragment";
    private static final String TAG_EXCEPTION = "LoginFragmentException";


    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    public LoginFragment() {
        super();
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login, container, false);

        createCustomActionBar(rootView, inflater);

        int conferenceId = MatchApplication.getInstance().getCurrentEventId();

        // Looks up the image named by the conference id in the conferences directory; with no
        // file, the layout's own image stays.
        File file = Utils.getImageFile(String.valueOf(conferenceId), getContext().getString(R.string.conferences_dir_name), getContext());

        if (file != null) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
            Picasso.with(getContext()).load(file).into(imageView);
        }


        return rootView;
    }

    private void createCustomActionBar(View rootView, LayoutInflater inflater) {
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();

        // Inflated without a parent so that setCustomView can attach it to the action bar.
        View v = inflater.inflate(R.layout.title_only_toolbar, null);

        ((TextView) v.findViewById(R.id.title_text)).setText("");

        actionBar.setCustomView(v);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Relies on setCustomView having placed v inside the Toolbar; zero insets remove the
        // default start margin.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((MainActivity) getActivity()).setNavMode(NavMode.MENU);
    }
}
