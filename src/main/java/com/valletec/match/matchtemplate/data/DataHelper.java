/*
 * Base for the table helpers: it keeps the given context, takes the shared DatabaseHelper instance
 * and lends subclasses readable or writable handles, which they store in the protected db field
 * before each query.
 */
package com.valletec.match.matchtemplate.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DataHelper {

    private static final String TAG = "DataHelper";
    protected Context context;
    protected SQLiteDatabase db;
    private DatabaseHelper databaseHelper;

    public DataHelper(Context mContext){
        context = mContext;
        databaseHelper = DatabaseHelper.getInstance(context);
    }

    public void close() {
    }

    protected SQLiteDatabase getReadableDatabase(){
        return databaseHelper.getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDatabase(){
        return databaseHelper.getWritableDatabase();
    }

    public void closeConnection() {
    }
}
