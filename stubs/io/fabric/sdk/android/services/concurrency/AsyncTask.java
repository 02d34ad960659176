// Stand-in for Fabric's AsyncTask: the library is not served; its callers use it exactly as
// android.os.AsyncTask (doInBackground off the main thread, onPostExecute on it).
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
