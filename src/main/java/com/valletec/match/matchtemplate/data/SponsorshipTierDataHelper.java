/*
 * Reads and writes the sponsorship_tiers table through one shared helper instance, and builds each
 * conference's tier list with its sponsors attached. Inserts replace any conflicting row. Deletes
 * remove rows either by _id or by a null _order. Reading a conference's tiers first queries its
 * tier rows in order, then asks SponsorDataHelper for a sponsor cursor per tier and copies each
 * sponsor row into a Sponsor holding a SponsorLogo.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.valletec.match.matchtemplate.models.Sponsor;
import com.valletec.match.matchtemplate.models.SponsorLogo;
import com.valletec.match.matchtemplate.models.SponsorshipTier;

import java.util.ArrayList;

public class SponsorshipTierDataHelper extends DataHelper {
    private static SponsorshipTierDataHelper instance;
    private static final String TAG = "SponsorshipTierDataHelper";

    private SponsorshipTierDataHelper(Context context) {
        super(context);
    }

    /**
     * Synchronized so that two threads cannot both see a null instance and build two helpers. The
     * application context is kept so the singleton never holds on to a short-lived caller context.
     */
    public synchronized static SponsorshipTierDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SponsorshipTierDataHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Inserts a new sponsorship_tier
     */
    public long insert(ContentValues values) throws SQLiteException {
        long status;

        this.db = super.getWritableDatabase();
        // CONFLICT_REPLACE deletes any row that clashes on a unique key before inserting. The
        // result is the new row id, or -1 on failure.
        status = this.db.insertWithOnConflict(
                "sponsorship_tiers",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Deletes sponsorship_tiers with the given _id
     */
    public boolean delete(Integer sponsorshipTierId) {
        this.db = this.getWritableDatabase();
        String[] whereArgs = {
            String.valueOf(sponsorshipTierId)
        };
        // A null id is turned into the text "null" by String.valueOf(Object), so no row matches
        // and the method returns false.
        return this.db.delete("sponsorship_tiers", "_id = ?", whereArgs) > 0;
    }

    // Deletes the sponsorship_tiers rows that have a null order.
    public boolean deleteNullOrder() {
        this.db = this.getWritableDatabase();
        return this.db.delete("sponsorship_tiers", "_order IS NULL", null) > 0;
    }

    /**
     * Retrieves sponsorship_tiers for the given conference
     * @param conferenceId the conference id
     * @return the tiers with their sponsors, ordered with null orders last
     */
    public ArrayList<SponsorshipTier> getSponsorshipTiers(Integer conferenceId) {
        // Stays null only when the query gives no cursor; otherwise the result is a list, which
        // may be empty.
        ArrayList<SponsorshipTier> sponsorshipTiers = null;
        this.db = this.getReadableDatabase();
        SponsorDataHelper sponsorDataHelper = SponsorDataHelper.getInstance(this.context);

        String whereClause = "conference_id = " + String.valueOf(conferenceId);
        // The CASE key puts rows with a null _order after all others, so orders 2, null, 1 come
        // back as 1, 2, null.
        String orderBy = "CASE WHEN _order IS NULL THEN 1 ELSE 0 END, _order";
        Cursor cursor = this.db.query("sponsorship_tiers",
                null, whereClause, null, null, null, orderBy);
        if (cursor != null) {
            sponsorshipTiers = new ArrayList<SponsorshipTier>();
            while (cursor.moveToNext()) {
                SponsorshipTier tier = new SponsorshipTier();
                tier.id = cursor.getInt(cursor.getColumnIndex("_id"));
                tier.order = cursor.getString(cursor.getColumnIndex("_order"));
                tier.name = cursor.getString(cursor.getColumnIndex("name"));

                // Add Sponsors
                ArrayList<Sponsor> sponsors = new ArrayList<Sponsor>();
                // One sponsor query is run per tier row, while the tier cursor is still open.
                Cursor cursorSponsors = sponsorDataHelper.getSponsors(tier.id);
                if (cursorSponsors != null) {
                    while(cursorSponsors.moveToNext()) {
                        Sponsor sponsor = new Sponsor();
                        sponsor.logo = new SponsorLogo();
                        sponsor.id = cursorSponsors.getInt(cursorSponsors.getColumnIndex("_id"));
                        sponsor.name = cursorSponsors.getString(cursorSponsors.getColumnIndex("name"));
                        sponsor.logo.url = cursorSponsors.getString(cursorSponsors.getColumnIndex("logo_url"));
                        sponsor.url = cursorSponsors.getString(cursorSponsors.getColumnIndex("url"));
                        sponsors.add(sponsor);
                    }

                    cursorSponsors.close();
                    tier.sponsors = sponsors;
                    // A tier is added only inside this null check. A tier whose sponsor cursor is
                    // null is dropped, while one with an empty cursor is kept with an empty
                    // sponsor list.
                    sponsorshipTiers.add(tier);
                }
            }

            // Closed only after every per-tier sponsor lookup has finished reading from it.
            cursor.close();
        }

        return sponsorshipTiers;
    }
}
