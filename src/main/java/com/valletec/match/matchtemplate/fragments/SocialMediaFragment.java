/*
 * Declares a retained fragment with a static factory and no view or behavior of its own, so the
 * base Fragment shows nothing.
 */
package com.valletec.match.matchtemplate.fragments;

import android.support.v4.app.Fragment;

public class SocialMediaFragment extends Fragment{

    public static SocialMediaFragment newInstance() {
        SocialMediaFragment fragment = new SocialMediaFragment();
        return fragment;
    }

    public SocialMediaFragment() {
        setRetainInstance(true);
    }
}
