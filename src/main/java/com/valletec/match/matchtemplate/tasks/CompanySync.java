/*
 * Saves a downloaded batch of companies into local stores on a background thread and broadcasts
 * NOTIFICATION when done. For each company, loadData builds a comma-joined badge string and queues
 * the company's picture for download. A company without a deleted_at value is then upserted into
 * both the company table and the virtual company table. A company with a deleted_at value has its
 * contacts and both rows deleted. Users attached to a live company go into CompanyUserSyncCache
 * for CompanyContactSync to store later, and the companies sync time is rewritten after every
 * company.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.common.CompanyUserSyncCache;
import com.valletec.match.matchtemplate.common.DownloadImageCache;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.CompanyDataHelper;
import com.valletec.match.matchtemplate.data.CompanyUsersDataHelper;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.data.VirtualCompanyDataHelper;
import com.valletec.match.matchtemplate.models.Companies;
import com.valletec.match.matchtemplate.models.Company;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;

import java.util.List;

public class CompanySync extends AsyncTask<Companies, Void, Void> {
    private static final String TAG = "CompanySync";
    private static final String TAG_EXCEPTION = "CompanyDataSyncManagerException";
    /**
     * Broadcast action sent after the whole batch has been processed.
     */
    public static final String NOTIFICATION = "com.valletec.match.tasks.CompanySync";
    private MatchApplication app;
    private Context context;
    private Integer conferenceId;

    public CompanySync(
            Context context,
            Integer conferenceId
    )
    {
        this.context = context;
        this.conferenceId = conferenceId;
        this.app = MatchApplication.getInstance();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Companies... params) {
        // Only the first Companies argument is read.
        Companies listOfCompanies = params[0];
        loadData(listOfCompanies.companyList);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Intent intent = new Intent(NOTIFICATION);
        // Companies that failed with SQLiteException are only logged, so this broadcast does not
        // mean every company was stored.
        context.sendBroadcast(intent);
    }

    private void loadData(List<Company> compList)
    {
        Gson gson = new Gson();

        CompanyDataHelper companyDataHelper = CompanyDataHelper.getInstance(context);
        CompanyUsersDataHelper companyUsersDataHelper = CompanyUsersDataHelper.getInstance(context);
        VirtualCompanyDataHelper virtualCompanyDataHelper = VirtualCompanyDataHelper.getInstance(context);
        // Each company has its own try, so a SQLiteException on one company is logged and the loop
        // moves on to the next.
        for (Company company : compList)
        {
            Log.d(TAG, "Company Name: " + company.getName());
            try {
                String deletedAt = company.getDeletedAt();

                //start building badges string
                StringBuilder stringBuilder = new StringBuilder();
                String badges = "";
                // badgeIndex only marks the first badge so that no leading comma is written. For example,
                // ["gold","new"] becomes "gold,new", and an empty list leaves "".
                int badgeIndex = 0;
                // A null badge list throws NullPointerException, which the SQLiteException handler
                // below does not catch.
                for(String iter : company.getBadges()) {
                    if (badgeIndex == 0)
                    {
                        stringBuilder.append(iter);
                    }
                    else
                    {
                        stringBuilder.append("," + iter);
                    }
                    badgeIndex++;
                }
                if (stringBuilder.length() > 0)
                    badges = stringBuilder.toString();
                //end builder badges string


                final int id = company.id;
                final String name = company.name;
                final String description = company.description;
                final String displayLocation = company.displayLocation;
                final String keywords = company.keywords;
                final int numLikes = company.numLikes;
                final String boothLocationUrl = company.boothLocationUrl;
                final String uid = company.uid;
                final String pictureUrl = company.pictureUrl;
                // This check runs before the deleted_at branch, so pictures are queued under the
                // companies key even for companies about to be deleted.
                if(pictureUrl != null && pictureUrl.length() > 0) {
                    Log.i(TAG, "companyId: " + id + " | pictureUrl: " + pictureUrl);
                    DownloadImageCache.cache("companies", id, pictureUrl);
                }

                // A null or empty deleted_at marks a live company to store. Any other value sends
                // the company to the delete branch.
                if (deletedAt == null || deletedAt.compareTo("") == 0) {
                    ContentValues contentValues = null;
                    try {
                        contentValues = new ContentValues();
                        if (company.getUsers() != null) {
                            // The users are only cached here. CompanyContactSync later writes them
                            // as contact rows and clears them from the cache.
                            CompanyUserSyncCache.cacheUsers(company.getId(), company.getUsers());
                        }

                        contentValues.put("_id", id);
                        contentValues.put("conference_id", conferenceId);
                        contentValues.put("name", name);
                        contentValues.put("description", description);
                        contentValues.put("display_location", displayLocation);
                        contentValues.put("keywords", keywords);
                        contentValues.put("num_likes", numLikes);
                        contentValues.put("deleted_at", deletedAt);
                        contentValues.put("booth_location_url", boothLocationUrl);
                        contentValues.put("badges", badges);
                        contentValues.put("uid", uid);
                        contentValues.put("picture_url", pictureUrl);

                        // The update path below relies on this insert throwing
                        // SQLiteConstraintException when the _id already exists.
                        companyDataHelper.insert(contentValues);
                    } catch (SQLiteConstraintException ex) {
                        Log.w(TAG_EXCEPTION, "Exception Message: " + ex.getLocalizedMessage());
                        // Only the exact duplicate-primary-key message leads to an update. Any
                        // other constraint failure is just logged and leaves the row unchanged.
                        if (ex.getLocalizedMessage().equals("PRIMARY KEY must be unique (code 19)")) {
                            Log.i(TAG_EXCEPTION, "Updating Company Record for ID " + company.getId());
                            // The key is removed so the update does not try to rewrite the row's
                            // _id.
                            contentValues.remove("_id");
                            // With a non-null uid the row is matched by uid, otherwise it is
                            // matched by id.
                            if (company.getUid() != null || (company.getUid() != null && company.getUid().compareTo("") == 0)) {
                                companyDataHelper.updateByUid(contentValues, company.getUid());
                            } else {
                                companyDataHelper.updateById(contentValues, company.getId());
                            }
                        }
                    }


                    try {
                        contentValues = new ContentValues();
                        // The whole Company object is kept as JSON in the virtual table, including
                        // fields that have no column of their own.
                        String json = gson.toJson(company);

                        contentValues.put("_id", id);
                        contentValues.put("conference_id", conferenceId);
                        contentValues.put("name", name);
                        contentValues.put("badges", badges);
                        contentValues.put("descriptions", description);
                        contentValues.put("keywords", keywords);
                        contentValues.put("num_likes", numLikes);
                        contentValues.put("json", json);

                        // This store is checked first and then either updated or inserted, so no
                        // constraint exception is needed for existing rows.
                        if (virtualCompanyDataHelper.getCompany(id) != null) {
                            virtualCompanyDataHelper.update(id, contentValues);
                        } else {
                            virtualCompanyDataHelper.insert(contentValues);
                        }
                    } catch (SQLiteException ex) {
                        Log.w(TAG_EXCEPTION, "Exception Message: " + ex.getLocalizedMessage());
                    }
                }
                else
                {
                    try {
                        // Contacts are deleted first, then the company row, then the virtual row.
                        // An exception at any step is logged and skips the remaining deletes.
                        companyUsersDataHelper.deleteContacts(id);
                        //delete from company table
                        companyDataHelper.deleteCompany(id);

                        //delete from virtual company table
                        virtualCompanyDataHelper.deleteCompany(id);
                    } catch (Exception ex) {
                        Log.e(TAG_EXCEPTION, ex.getStackTrace().toString());
                    }
                }
            } catch (SQLiteException ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
            finally {

                //set new last synced at time
                ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
                ResourceSyncTime resourceSyncTime = new ResourceSyncTime(
                        conferenceId,
                        ResourceType.COMPANIES,
                        Utils.getSystemTimeInSeconds()
                );

                // This runs in finally for every company, so the companies sync time is rewritten
                // once per company and advances even when that company failed. An empty list
                // leaves the sync time unchanged.
                resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
            }
        }
    }
}
