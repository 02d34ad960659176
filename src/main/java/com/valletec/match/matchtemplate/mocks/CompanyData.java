/*
 * Fixed in-memory table of fourteen sample company records, built once at class load. It is keyed
 * by ids 1 to 14, and each key equals the id given to its record.
 */
package com.valletec.match.matchtemplate.mocks;

import android.util.SparseArray;

import com.valletec.match.matchtemplate.models.CompanyOld;

public class CompanyData {
    private static SparseArray<CompanyOld> companies = new SparseArray<CompanyOld>();
    /**
     * Runs once when the class is first used, so the table is full before either getter can
     * return.
     */
    static
    {
        companies.put(1, new CompanyOld(1, "PRSD", "Valletec"));
        companies.put(2, new CompanyOld(2, "FB", "Facebook"));
        companies.put(3, new CompanyOld(3, "TWTR", "Twitter"));
        companies.put(4, new CompanyOld(4, "CRM", "Salesforce"));
        companies.put(5, new CompanyOld(5, "AAPL", "Apple"));
        companies.put(6, new CompanyOld(6, "TSLA", "Tesla"));
        companies.put(7, new CompanyOld(7, "LNKD", "LinkedIn"));
        companies.put(8, new CompanyOld(8, "CSCO", "Cisco"));
        companies.put(9, new CompanyOld(9, "V", "Visa"));
        companies.put(10, new CompanyOld(10,"MA", "Mastecard"));
        companies.put(11, new CompanyOld(11,"AXP", "American Express"));
        companies.put(12, new CompanyOld(12,"AMZN", "Amazon"));
        companies.put(13, new CompanyOld(13,"GOOG", "Google"));
        companies.put(14, new CompanyOld(14,"HPQ", "Hewlett Packard"));
    }

    /**
     * SparseArray.get returns null for an id outside 1 to 14.
     */
    public static CompanyOld getCompany(int id) { return companies.get(id); }
    /**
     * Returns the stored array itself, so changes made by a caller are seen by every later lookup.
     */
    public static SparseArray<CompanyOld> getCompanies() { return companies; }
}
