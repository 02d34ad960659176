// Stand-in for Twitter Kit's TwitterException: no Twitter server is reachable here; the in-process
// stand-ins do not fail, so it is never raised.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
}
