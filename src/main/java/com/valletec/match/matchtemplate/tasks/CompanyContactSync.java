/*
 * Replaces the stored company contact rows with the users held in CompanyUserSyncCache, which
 * CompanySync fills while saving companies. For each company id in the cache, it first deletes
 * that company's existing contacts. It then inserts one company_id and user_id row per cached user
 * and finally drops that company from the cache. Nothing is broadcast when it finishes.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.valletec.match.matchtemplate.common.CompanyUserSyncCache;
import com.valletec.match.matchtemplate.data.CompanyUsersDataHelper;
import com.valletec.match.matchtemplate.models.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompanyContactSync extends AsyncTask<Void, Void, Void>{
    private static final String TAG = "CompanyContactSync";
    private static final String TAG_EXCEPTION = "CompanyUsersDataSyncManagerException";
    private Context context;

    public CompanyContactSync(
            Context context
    )
    {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        loadData();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    private void loadData()
    {
        CompanyUsersDataHelper companyUsersDataHelper = CompanyUsersDataHelper.getInstance(context);
        // The map values are raw Lists, and each element is cast to User below, so the cache must
        // hold User objects.
        Map<Integer, List> companyUserMap = CompanyUserSyncCache.fetchAll();

        Set keySet = companyUserMap.keySet();
        for(Object iter: keySet) {
            Integer companyId = (Integer)iter;
            try {
                // Deleting first makes the insert loop a full replacement, so users removed from a
                // company disappear from the local table.
                companyUsersDataHelper.deleteContacts(companyId);
            } catch (Exception ex) {
                Log.w(TAG_EXCEPTION, ex.getStackTrace().toString());
            } finally {
                companyUsersDataHelper.closeConnection();
            }

            // Only SQLiteException is caught here, so one failed insert ends this company's loop
            // while the finally block still runs.
            try {
                List<User> users = companyUserMap.get(companyId);
                for(Object iterUser: users) {
                    ContentValues contentValues = new ContentValues();
                    User user = (User) iterUser;
                    int userId = user.getId();
                    contentValues.put("company_id", companyId);
                    contentValues.put("user_id", userId);

                    Log.d(TAG, "Company Id - User Id : " + companyId + " - " + userId);

                    companyUsersDataHelper.insert(contentValues);
                }
            } catch (SQLiteException ex) {
                Log.e(TAG_EXCEPTION, ex.getLocalizedMessage());
            } finally {
                companyUsersDataHelper.close();
                // Flushing in finally removes the company from the cache even when its inserts
                // failed, so a later run will not retry it.
                CompanyUserSyncCache.flushByCompanyId(companyId);
            }
        }
    }
}
