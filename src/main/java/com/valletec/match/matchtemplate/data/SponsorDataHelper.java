/*
 * Stores and reads rows of the sponsors table. insert replaces on conflict, delete removes one row
 * by id, and getSponsors returns one sponsorship tier's sponsors as an open Cursor.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class SponsorDataHelper extends DataHelper {
   private static final String TAG = "SponsorsDataHelper";

   private static SponsorDataHelper instance;

   private
   SponsorDataHelper(Context context) {
      super(context);
   }

   public static synchronized SponsorDataHelper getInstance(Context context) {
      if (instance == null) {
         instance = new SponsorDataHelper(context.getApplicationContext());
      }

      return instance;
   }

    /**
     * CONFLICT_REPLACE swaps out a row that clashes on a unique key. The result is the new row id,
     * or -1 on failure.
     */
    public long insert(ContentValues contentValues) throws SQLiteException {

        db = this.getWritableDatabase();

        long status = db.insertWithOnConflict(
                "sponsors",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_REPLACE
        );

        return status;
    }

    /**
     * The id is passed as a bound argument. Returns true only when at least one row was removed.
     */
    public boolean delete(Integer sponsorId) {

        db = getWritableDatabase();

        String selection = "_id = ?";
        String whereArgs[] = { String.valueOf(sponsorId) };

        int result = db.delete("sponsors", selection, whereArgs);

        return (result > 0);
    }


   /**
    * The cursor comes back open and before its first row; the caller must iterate it and close it.
    */
   public Cursor getSponsors(Integer sponsorshipTierId) {

       db = getReadableDatabase();

       String selection;
       // A null tier selects sponsors with no tier, because an SQL comparison = NULL never
       // matches.
       if (sponsorshipTierId == null) {

           selection = "sponsorship_tier_id IS NULL ";

       } else {
           selection = "sponsorship_tier_id = " + sponsorshipTierId;
       }

       Cursor cursor = db.query(
               "sponsors",
               null, // All Columns
               selection,
               null,
               null,
               null,
               null
       );

       cursor = cursor != null ? cursor : null;

      return cursor;
   }
}
