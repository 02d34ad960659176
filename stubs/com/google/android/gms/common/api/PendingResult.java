// Stand-in for Google Play services' PendingResult: no Play services app exists here; the stand-in
// calls hand their outcome to the callback on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
