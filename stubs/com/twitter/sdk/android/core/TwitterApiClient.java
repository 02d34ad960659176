// Stand-in for Twitter Kit's TwitterApiClient: no Twitter server is reachable here; search answers
// from the in-process TweetStore on the main thread.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.services.SearchService;

public class TwitterApiClient {

    private final SearchService searchService = new SearchService() {
        @Override
        public void tweets(String query, Object geocode, String lang, String locale, String resultType,
                           Integer count, String until, Long sinceId, Long maxId, Boolean includeEntities,
                           final Callback<Search> cb) {
            // This stub ignores geocode, lang, locale, result type, until and include entities,
            // unlike Twitter Kit, which sends them with the request.
            final Search search = new Search(TweetStore.search(query, count, sinceId, maxId));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.success(new Result<Search>(search));
                }
            });
        }
    };

    public SearchService getSearchService() {
        return searchService;
    }
}
