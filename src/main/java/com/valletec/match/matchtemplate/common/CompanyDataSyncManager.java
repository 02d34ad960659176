/*
 * Copies the mock company list into the local company table through the shared CompanyDataHelper,
 * one row per company keyed by its id. Constraint failures are logged, and a recognized
 * duplicate-key message removes the id column; other SQLite errors are logged and the loop goes
 * on.
 */
package com.valletec.match.matchtemplate.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.valletec.match.matchtemplate.data.CompanyDataHelper;
import com.valletec.match.matchtemplate.mocks.CompanyData;
import com.valletec.match.matchtemplate.models.CompanyOld;

public class CompanyDataSyncManager {
    public static void loadData(Context c) {
        SparseArray<CompanyOld> companies = CompanyData.getCompanies();

        // One ContentValues instance is reused for every row, so each put of _id overwrites the
        // previous company's id.
        ContentValues companyValues = new ContentValues();
        CompanyDataHelper companyDataHelper = CompanyDataHelper.getInstance(c);

        for(int i = 0, csize = companies.size(); i < csize; i++) {
            CompanyOld company = companies.valueAt(i);

            companyValues.put("_id", company.getId());

            try {
                companyDataHelper.insert(companyValues);
            } catch (SQLiteConstraintException ex) {
                Log.w("CompanyDataSyncManagerException", ex.getLocalizedMessage());

                // Only this exact message text counts as a duplicate primary key; any other
                // constraint message is just logged.
                if(ex.getLocalizedMessage().equals("PRIMARY KEY must be unique (code 19)")) {
                    Log.i("CompanyDataSyncManager", "Updating Company Record for ID " + company.getId());
                    companyValues.remove("_id");
                }

            } catch (SQLiteException e) {
                Log.e("CompanyDataSyncManagerException", e.getLocalizedMessage());
            }
        }
    }
}
