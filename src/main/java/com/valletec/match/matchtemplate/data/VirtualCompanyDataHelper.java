/*
 * Maintains and queries company data kept in two tables joined on _id: companies and the full-text
 * table companies_fts. Insert, update and delete write only companies_fts. The readers join
 * companies to get display_location and num_likes, and join company_users, user_likes and
 * user_badges to get contacts. getCompany and getCompanyContacts turn the stored json column into
 * Company and User models with one shared Gson. The other readers hand back raw cursors that the
 * caller must close.
 */
package com.valletec.match.matchtemplate.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.google.gson.Gson;
import com.valletec.match.matchtemplate.models.Company;
import com.valletec.match.matchtemplate.models.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Data helper for companies table
 */
public class VirtualCompanyDataHelper extends DataHelper {

    private static VirtualCompanyDataHelper instance = null;
    private static final String TAG = "VirtualCompanyDataHelper";
    private static final String TAG_EXCEPTION = "VirtualCompanyDataHelperException";
    /**
     * Created once in the constructor and reused for every json parse.
     */
    private Gson gson;

    private VirtualCompanyDataHelper(Context context) {
        super(context);
        this.gson = new Gson();
    }

    public synchronized static VirtualCompanyDataHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new VirtualCompanyDataHelper(ctx.getApplicationContext());
        }

        return instance;
    }

    /**
     * Saves a company to the database
     * @param  cv  ContentValues with all DB key/VAL sets
     */
    public long insert(ContentValues cv)
            throws SQLiteException, SQLiteConstraintException {
        long status;

        this.db = super.getWritableDatabase();
        // A company row with the same key is replaced in companies_fts, so re-saving a company
        // overwrites it. The return value is the row id, or -1 on failure.
        status = this.db.insertWithOnConflict(
                "companies_fts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return status;
    }

    /**
     * Deletes a company with the given id
     * @param  companyId the company id
     */
    public boolean deleteCompany(int companyId) {
        this.db = this.getWritableDatabase();
        String[]whereArgs = {
                new Integer(companyId).toString()
        };
        return this.db.delete("companies_fts", "_id = ?", whereArgs) > 0;
    }

    public Cursor getCompanies(Integer conferenceId, String query, String badgeName, ArrayList<Integer> ids) {

        // Passes a null location, so this overload never filters by display location.
        return getCompanies(conferenceId, query, badgeName, null, ids);
    }

    /**
     * Gets a cursor of and filters the list of companies
     * @param query a full text query by which to filter the list of companies
     * @param badgeName a badge name the companies' badges must contain
     * @param location a display location the companies must have
     * @param ids the company ids to restrict the list to
     * @return a Cursor of companies
     */
    public Cursor getCompanies(Integer conferenceId, String query, String badgeName, String location, ArrayList<Integer> ids) {
        Cursor cursor = null;
        this.db = this.getReadableDatabase();

        String[] columns = new String[] {
                "cfts._id",
                "cfts.conference_id",
                "cfts.name",
                "cfts.descriptions",
                "cfts.keywords",
                "c.display_location",
                "c.num_likes",
                "cfts.badges",
                "cfts.json",
                "cfts.photo_file"
        };

        // Every column is prefixed with a table alias because both tables hold _id and
        // conference_id.
        String sql = "SELECT " + StringUtils.join(columns, ", ") + " FROM companies AS c";

        sql += " JOIN companies_fts AS cfts ON c._id = cfts._id";

        // The conference id is written straight into the SQL. Badge, location and search text are
        // bound as ? arguments below.
        sql += " WHERE c.conference_id = " + conferenceId;

        String statement = "";
        ArrayList<String> queryArgs = new ArrayList<String>();

        if (badgeName != null) {
            statement += " AND cfts.badges LIKE (?)";
            // The badge name is wrapped in % on both sides, so it matches as a substring. For
            // example, "Gold" matches a badges value of "Platinum,Gold".
            queryArgs.add("%" + badgeName + "%");
        }

        if (location != null) {
            statement += " AND c.display_location = ?";
            queryArgs.add(location);
        }

        if (ids != null) {
            // The ids are joined with commas, so [3, 7] becomes "IN (3,7)". An empty list gives
            // "IN ()", which SQLite treats as matching no company.
            statement += " AND cfts._id IN (" + StringUtils.join(ids, ",") + ")";
        }

        if ((query != null) && (query.length() > 0)) {
            // MATCH against the table-named column searches every column of companies_fts. The
            // appended * makes it a prefix search, so "acm" becomes "acm*" and matches "acme".
            statement += " AND cfts.companies_fts MATCH ?";
            queryArgs.add(query + "*");
        }

        // The conditions are appended in the same order their arguments were added to queryArgs.
        // This matters because ? placeholders are bound by position.
        sql += statement;

        // The most-liked companies come first, and ties are broken alphabetically by name.
        sql += " ORDER BY c.num_likes desc, cfts.name asc";

        // Passes null rather than an empty array when there are no placeholders to bind.
        String[] queryArr = queryArgs.isEmpty() ? null : queryArgs.toArray(new String[0]);

        try {
            cursor = this.db.rawQuery(sql, queryArr);
        } catch (SQLiteException ex) {
            Log.e(TAG_EXCEPTION, "Unable to getCompanies() | SQLiteException - " + ex.getStackTrace());
        } catch (IllegalStateException ex) {
            Log.e(TAG_EXCEPTION, "Unable to getCompanies() | IllegalStateException - " + ex.getStackTrace());
        }

        // After a logged exception this returns null. A successful cursor is returned unmoved,
        // before its first row.
        return cursor;
    }

    /*
     * Returns a list of companies based on a query criteria
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        return query(selection, selectionArgs, columns, null, null);
    }

    /*
     * Returns a list of companies based on a query criteria
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns, String orderby, String limit) {
        Cursor cursor = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // DISTINCT drops duplicate rows from the result.
        builder.setDistinct(true);
        builder.setTables("companies_fts");

        this.db = this.getReadableDatabase();
        // A non-null result is already positioned on its first row. An empty result is closed and
        // returned as null.
        cursor = builder.query(this.db, columns, selection, selectionArgs, null, null, orderby, limit);
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        return cursor;
    }

    /*
     *    Returns a company for the given id
     *    @param the company id
     */
    public Company getCompany(int companyId) {
        Company company = null;
        this.db = this.getReadableDatabase();
        String[] whereArgs = {
                new Integer(companyId).toString()
        };
        String[] columns = {
                "json"
        };
        // The join pulls num_likes from companies, because the stored json alone is what gets
        // parsed.
        String sqlQuery = "" +
                "SELECT DISTINCT c.num_likes, cfts.json FROM companies_fts AS cfts " +
                "JOIN companies AS c ON cfts._id = c._id WHERE cfts._id = " + String.valueOf(companyId);

        Cursor cur = null;
        try {
            cur = db.rawQuery(sqlQuery, null);
        } catch (SQLiteException e) {
            Log.e(TAG_EXCEPTION, "Unable to getCompany() for " + companyId);
        }

        // Only the first row is read, even if more match.
        if(cur != null && cur.getCount() > 0) {
            cur.moveToFirst();
            int index = cur.getColumnIndex("json");
            String json = cur.getString(index);
            company = gson.fromJson(json, Company.class);
            // The num_likes value from the companies table overwrites whatever the parsed json
            // held.
            company.numLikes = cur.getInt(cur.getColumnIndex("num_likes"));
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        return company;
    }

    /**
     * Gets company contacts associated with a company
     * @param  companyId the company id
     * @return the contacts of the company
     */
    public List<User> getCompanyContacts(int companyId) {
        List<User> users = new ArrayList<User>();
        // The inner joins keep only users that are linked through company_users and that have a
        // user_likes row for the company's own conference. Results are ordered by likes (highest
        // first), then by last name.
        String sqlQuery = "SELECT DISTINCT(uf._id), uf.*, ul.value AS num_likes FROM " +
                "users_fts AS uf, company_users as cu JOIN " +
                "user_likes AS ul ON ul.user_id" +
                " = uf._id JOIN companies AS c ON c._id = cu.company_id WHERE uf._id = cu.user_id and cu.company_id = " + companyId +
                " AND ul.conference_id = c.conference_id ORDER by num_likes DESC, uf.last_name ASC";

        Cursor cursor = this.db.rawQuery(sqlQuery, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                try {
                    int index = cursor.getColumnIndex("json");
                    String json = cursor.getString(index);
                    User user = this.gson.fromJson(json, User.class);

                    // Gson returns null for a null json string, so rows without json are skipped
                    // here.
                    if (user != null) {
                        if (user.profile != null) {
                            // Skip contacts whose first name is "nill"
                            if (user.profile.firstName.compareToIgnoreCase("nill") != 0) {
                                Log.d(TAG, "Company Contact: " + user.profile.firstName + " " + user.profile.lastName);
                                users.add(user);
                            }
                        }
                    }
                } catch (CursorIndexOutOfBoundsException ce) {
                    Log.w(TAG, ce.getLocalizedMessage());
                }

            }
        }

        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return users;
    }

    /**
     * Gets company contacts cursor using a join.
     * @param  companyId the company id
     * @return a cursor of the company contacts, or null if there are none
     */
    public Cursor getCompanyContactsCursor(int companyId) {
        List<User> users = new ArrayList<User>();
        // Same join as getCompanyContacts, plus user_badges. Users lacking a badges row for the
        // conference are left out.
        String sqlQuery = "SELECT DISTINCT(uf._id), uf.*, ul.value AS num_likes, b.badges FROM " +
                "users_fts AS uf, company_users as cu JOIN " +
                "user_likes AS ul ON ul.user_id" +
                " = uf._id JOIN user_badges AS b ON b.user_id =  uf._id JOIN companies AS c ON c._id = cu.company_id"  +
                " WHERE uf._id = cu.user_id and cu.company_id = " + companyId + " AND ul.conference_id = c.conference_id AND" +
                " b.conference_id = c.conference_id ORDER by num_likes DESC, uf.last_name ASC";
        Cursor cursor = this.db.rawQuery(sqlQuery, null);
        // Returns null when nothing matches. Otherwise the cursor sits on its first row, and the
        // caller owns it and must close it.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        return cursor;
    }

    public Cursor getCompaniesCursorForUser(int conferenceId, int userId) {
        Cursor cursor = null;
        this.db = this.getReadableDatabase();

        String[] columns = new String[] {
                "cfts._id",
                "cfts.conference_id",
                "cfts.name",
                "cfts.descriptions",
                "cfts.keywords",
                "c.display_location",
                "c.num_likes",
                "cfts.badges",
                "cfts.json",
                "cfts.photo_file"
        };

        String sql = "SELECT " + StringUtils.join(columns, ", ") + " FROM companies AS c";
        sql += " JOIN companies_fts AS cfts ON c._id = cfts._id";
        // The join with company_users limits the results to companies linked to the given user id.
        sql += " JOIN company_users AS cu ON cu.company_id = c._id";
        sql += " WHERE c.conference_id = " + conferenceId;
        sql += " AND cu.user_id = " + userId;

        sql += " ORDER BY c.num_likes desc, cfts.name asc";

        try {
            cursor = this.db.rawQuery(sql, null);
        } catch (SQLiteException ex) {
            Log.e(TAG_EXCEPTION, "Unable to getCompaniesCursorForUser() | SQLiteException - " + ex.getStackTrace());
        } catch (IllegalStateException ex) {
            Log.e(TAG_EXCEPTION, "Unable to getCompaniesCursorForUser() | IllegalStateException - " + ex.getStackTrace());
        }

        return cursor;
    }

    /**
     * Updates a company with the given company id
     * @param companyId the company id
     * @param cv  ContentValues with all DB key/VAL sets
     * @return the number of rows updated
     */
    public long update(int companyId, ContentValues cv){
        this.db = this.getWritableDatabase();
        // Only companies_fts is changed; the companies table, including its num_likes, is left as
        // it was. The result is the number of rows updated.
        long status = this.db.update("companies_fts", cv, "_id = " + companyId, null);
        return status;
    }
}
