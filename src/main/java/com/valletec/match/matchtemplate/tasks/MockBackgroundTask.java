package com.valletec.match.matchtemplate.tasks;

import android.os.AsyncTask;

import com.valletec.match.matchtemplate.mocks.UserData;

import java.util.List;

/**
 * Sleeps three seconds off the main thread, then returns UserData.randomList(17).
 */
public class MockBackgroundTask extends AsyncTask<Void, Void, List<String>> {

    final static int TASK_DURATION = 3 * 1000; // 3 seconds

    @Override
    protected List<String> doInBackground(Void... params) {
        // We can pretend we're doing a background task here by sleeping for 3 seconds
        try {
            Thread.sleep(TASK_DURATION);
        } catch (InterruptedException e) {
            // An interrupt only prints the stack trace, and the list is still returned.
            e.printStackTrace();
        }

        return UserData.randomList(17);
    }

    @Override
    protected void onPostExecute(List<String> strings) {
        super.onPostExecute(strings);
    }
}
