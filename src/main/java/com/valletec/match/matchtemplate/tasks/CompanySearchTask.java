/*
 * Runs a company search for one conference against the local company store on a background thread
 * and passes the cursor to the company list screen. The constructor captures the helper and the
 * query parameters, and doInBackground runs the query. onPostExecute hands the result to the
 * CompanyFragment instance on the main thread. If the task is cancelled, the helper's connection
 * is closed instead.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.fragments.CompanyFragment;

public class CompanySearchTask extends AsyncTask<Void, Void, Cursor> {

    private final static String TAG = "CompanySearchTask";
    private static final String TAG_EXCEPTION = "CompanySearchTaskTaskException";
    private Context context;
    private String queryInput;
    private VirtualCompanyDataHelper virtualCompanyDataHelper;
    private Cursor cursor;
    private String orderBy;
    private String limit;
    private Integer conferenceId;

    public CompanySearchTask(
            Context context,
            Integer conferenceId,
            String queryInput,
            String orderBy,
            String limit
    )
    {
        this.virtualCompanyDataHelper = VirtualCompanyDataHelper.getInstance(context);
        this.context = context;
        this.queryInput = queryInput;
        this.orderBy = orderBy;
        this.limit = limit;
        this.conferenceId = conferenceId;
    }

    @Override
    protected Cursor doInBackground(Void... voids) {
        try {
            // On SQLiteException the field keeps its previous value, which is null on a first run,
            // and that value is what onPostExecute receives.
            this.cursor = this.virtualCompanyDataHelper.getCompanies(conferenceId, queryInput, null, null);
        } catch (SQLiteException ex) {
            Log.e(TAG_EXCEPTION, ex.getLocalizedMessage());
        }
        return this.cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        super.onPostExecute(cursor);
        CompanyFragment companyFragment = CompanyFragment.getInstance();
        // The fragment receives the open cursor, possibly null, and this task does not close it.
        companyFragment.onSearchComplete(cursor);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask does not call onPostExecute after cancellation, so the connection is released
        // here instead.
        this.virtualCompanyDataHelper.closeConnection();
    }
}
