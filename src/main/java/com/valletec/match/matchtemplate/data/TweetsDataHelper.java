/*
 * Stores tweet rows in the tweets table through a single helper instance built from the
 * application context.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Data helper for tweets
 */
public class TweetsDataHelper extends DataHelper{

    private static TweetsDataHelper instance;
    private static final String TAG = "TweetsDataHelper";

    private TweetsDataHelper(Context context) {
        super(context);
    }

    public synchronized static TweetsDataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TweetsDataHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Saves a tweet to the database
     * @param  cv  ContentValues with all DB key/VAL sets
     */
    public long insert(ContentValues cv) throws SQLiteException, SQLiteConstraintException {
        long status;

        this.db = super.getWritableDatabase();
        // CONFLICT_REPLACE overwrites a tweet that clashes on a unique key instead of failing. The
        // call returns the new row id, or -1 if the insert fails.
        status = this.db.insertWithOnConflict("tweets", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }


}
