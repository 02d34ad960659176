// Stand-in for Twitter Kit's Callback: no Twitter server is reachable here; the in-process stand-ins
// answer through it on the main thread, as the real kit does.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
