/*
 * Writes one downloaded batch of sponsorship tiers and their sponsors into local storage for a
 * single conference, then announces that the work is done. doInBackground hands the first
 * argument's tier list to loadData off the main thread. For each tier, loadData deletes it or
 * inserts it, and for a kept tier it inserts or deletes each sponsor, linking sponsors to the id
 * returned by the tier insert and queuing logo downloads. It then records the sponsors sync time,
 * and onPostExecute broadcasts NOTIFICATION afterwards.
 */
package com.valletec.match.matchtemplate.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;

import com.valletec.match.matchtemplate.common.DownloadImageCache;
import com.valletec.match.matchtemplate.common.MatchApplication;
import com.valletec.match.matchtemplate.common.ResourceType;
import com.valletec.match.matchtemplate.common.Utils;
import com.valletec.match.matchtemplate.data.ResourceSyncTimeDataHelper;
import com.valletec.match.matchtemplate.data.SponsorDataHelper;
import com.valletec.match.matchtemplate.data.SponsorshipTierDataHelper;
import com.valletec.match.matchtemplate.models.ResourceSyncTime;
import com.valletec.match.matchtemplate.models.Sponsor;
import com.valletec.match.matchtemplate.models.SponsorshipTier;
import com.valletec.match.matchtemplate.models.SponsorshipTiers;

import java.util.List;

public class SponsorshipTierSync extends AsyncTask<SponsorshipTiers, Void, Void> {

    /**
     * Action of the intent broadcast in onPostExecute; receivers register for this string to learn
     * that a sync run has finished.
     */
    public static final String NOTIFICATION = "com.valletec.match.tasks.SponsorshipTierSync";

    private Context context;
    /**
     * Written into every stored tier row and into the sync time record; sponsor rows do not
     * receive it directly.
     */
    private Integer conferenceId;

    private static final String TAG = "SponsorshipTierSync";
    private static final String TAG_EXCEPTION = "SponsorshipTierSyncException";

    private MatchApplication app = MatchApplication.getInstance();

    public SponsorshipTierSync(Context context, Integer conferenceId) {
        this.context = context;
        this.conferenceId = conferenceId;
    }


    @Override
    public Void doInBackground(SponsorshipTiers... sponsorshipTiersCollection) {
        // execute must be given at least one argument; only the first is read and any others are
        // ignored.
        SponsorshipTiers listOfsponsorshipTiers = sponsorshipTiersCollection[0];
        loadData(listOfsponsorshipTiers.sponsorshipTiers);
        return null;
    }

    private void loadData(List<SponsorshipTier> sponsorshipTiers) {
        SponsorshipTierDataHelper sponsorshipTierDataHelper = SponsorshipTierDataHelper.getInstance(context);
        SponsorDataHelper sponsorDataHelper = SponsorDataHelper.getInstance(context);
        try {
            // Local to each call, so every new sync run clears null-order rows again.
            boolean nullOrderDeleted = false;
            for (SponsorshipTier sponsorshipTier : sponsorshipTiers) {
                // This runs once per sync, for the first tier with a null order, before the
                // deleted check, so a deleted tier can also trigger it.
                if(sponsorshipTier.order == null && !nullOrderDeleted) {
                    sponsorshipTierDataHelper.deleteNullOrder();
                    nullOrderDeleted = true;
                }

                if(sponsorshipTier.deletedAt != null) {
                    // Only the tier row is removed by id; the sponsors list of a deleted tier is
                    // not visited by this loop.
                    sponsorshipTierDataHelper.delete(sponsorshipTier.id);
                } else {
                    ContentValues sponsorshipTierContentValues = new ContentValues();
                    // Stays -1 when the insert below throws.
                    long sponsorshipTierInsertId = -1;

                    // The server id becomes the row id, so later syncs address the same row.
                    sponsorshipTierContentValues.put(BaseColumns._ID, sponsorshipTier.id);
                    sponsorshipTierContentValues.put("conference_id", conferenceId);
                    sponsorshipTierContentValues.put("name", sponsorshipTier.name);
                    sponsorshipTierContentValues.put("_order", sponsorshipTier.order);
                    sponsorshipTierContentValues.put("created_at", sponsorshipTier.createdAt);
                    sponsorshipTierContentValues.put("updated_at", sponsorshipTier.updatedAt);

                    try {
                        // A failed tier insert is only logged; its sponsors are still processed.
                        sponsorshipTierInsertId = sponsorshipTierDataHelper.insert(sponsorshipTierContentValues);
                    } catch (SQLiteException sqe) {
                        Log.e(TAG_EXCEPTION, "Unable to insert sponsorship tier: " + sponsorshipTier.id + " - " + sponsorshipTier.name);
                    }

                    // The sponsors list must not be null; a null list throws here, the outer catch
                    // ends the whole run, and the sync time is not stored.
                    for(Sponsor sponsor : sponsorshipTier.sponsors) {
                        if(sponsor.deletedAt != null) {
                            sponsorDataHelper.delete(sponsor.id);
                        } else {
                            ContentValues sponsorContentValues = new ContentValues();

                            sponsorContentValues.put(BaseColumns._ID, sponsor.id);
                            sponsorContentValues.put("name", sponsor.name);
                            sponsorContentValues.put("url", sponsor.url);
                            // A null logo stores a null logo_url.
                            sponsorContentValues.put("logo_url", sponsor.logo != null ? sponsor.logo.url : null);
                            // Uses the id returned by the tier insert rather than
                            // sponsorshipTier.id; if that insert threw, every sponsor of the tier
                            // is stored with -1.
                            sponsorContentValues.put("sponsorship_tier_id", sponsorshipTierInsertId);
                            sponsorContentValues.put("created_at", sponsor.createdAt);
                            sponsorContentValues.put("updated_at", sponsor.updatedAt);

                            /* Inserts a sponsor into the database */
                            try {
                                sponsorDataHelper.insert(sponsorContentValues);
                                Log.d(TAG, "Inserted: " + sponsor.name);
                            } catch (SQLiteException sqe) {
                                Log.e(TAG_EXCEPTION, "Unable to insert sponsor: " + sponsor.id + " - " + sponsor.name);
                            }

                            // A download is queued only for a non-empty logo URL, keyed by the
                            // "sponsors" group and the sponsor id.
                            if (sponsor.logo != null && sponsor.logo.url != null && sponsor.logo.url.length() > 0) {
                                DownloadImageCache.cache("sponsors", sponsor.id, sponsor.logo.url);
                            }
                        }
                    }
                }
            }

            /* Store when sponsor data was last Synced */
            ResourceSyncTimeDataHelper resourceSyncTimeDataHelper = ResourceSyncTimeDataHelper.getInstance(context);
            // Reached only when every tier was processed without an uncaught exception, and
            // stamped in seconds.
            ResourceSyncTime resourceSyncTime = new ResourceSyncTime(conferenceId, ResourceType.SPONSORS,
                    Utils.getSystemTimeInSeconds());
            resourceSyncTimeDataHelper.putSyncedAtTime(resourceSyncTime);
        }
        catch (Exception e) {
            // Any exception abandons the remaining tiers; rows already written stay, and no sync
            // time is recorded.
            Log.e(TAG_EXCEPTION, "Unable to parse/store sponsorship info");
        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Sent whether or not loadData succeeded, because its failures are caught, so receivers
        // cannot tell a full sync from a partial one.
        Intent intent = new Intent(NOTIFICATION);
        context.sendBroadcast(intent);
    }
}
