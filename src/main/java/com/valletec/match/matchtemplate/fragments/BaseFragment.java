package com.valletec.match.matchtemplate.fragments;

import android.support.v4.app.Fragment;

import com.valletec.match.matchtemplate.common.NavMenuItemType;

/**
 * Base of the screens that belong to one event and one drawer item. Subclasses set both fields.
 */
public class BaseFragment extends Fragment {

    protected Integer conferenceId;
    protected NavMenuItemType navMenuItemType;
}
