/*
 * Adapter keys taken from the adapters' simple class names, so renaming either class changes its
 * key.
 */
package com.valletec.match.matchtemplate.common;

import com.valletec.match.matchtemplate.adapters.ConferenceSessionInfoPagerAdapter;
import com.valletec.match.matchtemplate.adapters.ConferenceSessionListPagerAdapter;

public class AdapterConstants {
    public final static String CONFERENCE_SESSION_LIST_PAGER_ADAPTER = ConferenceSessionListPagerAdapter.class.getSimpleName();
    public final static String CONFERENCE_SESSION_INFO_PAGER_ADAPTER = ConferenceSessionInfoPagerAdapter.class.getSimpleName();
}
