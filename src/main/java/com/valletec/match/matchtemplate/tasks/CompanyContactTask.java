/*
 * Loads the contact rows of one company from the local company store on a background thread and
 * hands the resulting cursor to the company details screen. The cursor is obtained in
 * doInBackground and passed on the main thread to the CompanyDetailsFragment instance. The
 * helper's connection is closed here only if the task is cancelled.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.fragments.CompanyDetailsFragment;

public class CompanyContactTask extends AsyncTask<Void, Void, Cursor> {
    private final static String TAG = "CompanyContactTask";
    private static final String TAG_EXCEPTION = "CompanyContactTaskManagerException";
    private Context context;
    private VirtualCompanyDataHelper virtualCompanyDataHelper;
    private int companyId;

    public CompanyContactTask(
            Context context,
            int companyId
    )
    {
        this.virtualCompanyDataHelper = VirtualCompanyDataHelper.getInstance(context);
        this.context = context;
        this.companyId = companyId;
    }

    @Override
    protected Cursor doInBackground(Void... voids) {
        // This stays null when the query throws SQLiteException, so the fragment can receive null.
        Cursor contacts = null;
        try {
            contacts = this.virtualCompanyDataHelper.getCompanyContactsCursor(companyId);
        } catch (SQLiteException ex) {
            Log.e(TAG_EXCEPTION, ex.getLocalizedMessage());
        }
        return contacts;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        super.onPostExecute(cursor);
        CompanyDetailsFragment companyDetailsFragment = CompanyDetailsFragment.getInstance();
        // The fragment takes the open cursor, and this task does not close it after a normal
        // finish.
        companyDetailsFragment.onRetrieveContactsComplete(cursor);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask does not call onPostExecute after cancellation, so closing here is the only
        // cleanup on that path.
        this.virtualCompanyDataHelper.closeConnection();
    }
}
