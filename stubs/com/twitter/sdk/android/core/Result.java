// Stand-in for Twitter Kit's Result: no Twitter server is reachable here; a result carries the data.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
