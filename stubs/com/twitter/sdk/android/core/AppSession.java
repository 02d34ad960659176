// Stand-in for Twitter Kit's AppSession: no Twitter server is reachable here; a guest session holds
// nothing.
package com.twitter.sdk.android.core;

public class AppSession {
}
