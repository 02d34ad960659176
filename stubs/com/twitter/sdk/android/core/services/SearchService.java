// Stand-in for Twitter Kit's SearchService (callback form): no Twitter server is reachable here; the
// stand-in TwitterApiClient answers from the in-process TweetStore.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Search;

public interface SearchService {

    void tweets(String query, Object geocode, String lang, String locale, String resultType, Integer count,
                String until, Long sinceId, Long maxId, Boolean includeEntities, Callback<Search> cb);
}
