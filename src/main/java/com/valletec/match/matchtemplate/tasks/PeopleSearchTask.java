package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.data.VirtualUserDataHelper;
import com.valletec.match.matchtemplate.fragments.PeopleFragment;

/**
 * This task performs queries against Sqlite full text search tables.
 * Upon completion of the query, a cursor is returned and an onSearchComplete callback
 * is called on the PeopleFragment instance to display the results.
 */

public class PeopleSearchTask extends AsyncTask<Void, Void, Cursor> {

    /**
     * Results reach PeopleFragment through its static instance, not through a reference held by
     * this task.
     */
    private static final String TAG = "PeopleSearchTask";
    private static final String TAG_EXCEPTION = "PeopleSearchTaskException";
    private Context context;

    private String orderBy;
    private String limit;
    private String queryInput;
    private VirtualUserDataHelper virtualUserDataHelper;
    private Cursor cursor;
    private MatchApplication app;

    public PeopleSearchTask(Context context, String queryInput, String orderBy, String limit) {

        // initialize virtual table helper for people fts table
        virtualUserDataHelper = VirtualUserDataHelper.getInstance(context);
        this.context = context;
        this.queryInput = queryInput;
        this.orderBy = orderBy;
        this.limit = limit;
        this.app = MatchApplication.getInstance();
    }

    @Override
    protected Cursor doInBackground(Void... params) {

        // give the search priority over every other action the app is currently processing
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        try {
            // If this throws, the cursor field keeps its previous value, which is null on a first
            // run, so null can reach onSearchComplete.
            cursor = virtualUserDataHelper.getUsers(app.getCurrentEventId(), queryInput, null, null);

        } catch (SQLiteException exception) {
            Log.e(TAG_EXCEPTION, exception.getLocalizedMessage());
        }

        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        super.onPostExecute(cursor);
        // AsyncTask runs this on the main thread. It does not run after cancel(), so a cancelled
        // search never delivers a cursor.
        PeopleFragment.getInstance().onSearchComplete(cursor);
    }

    @Override
    protected void onCancelled() {

        // close any produced cursor and the database connection when task is cancelled
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        virtualUserDataHelper.closeConnection();
    }
}
