/*
 * A plain holder built only through its constructor; shortName is stored but has no getter, so
 * only id and name can be read.
 */
package com.valletec.match.matchtemplate.models;

/**
 * Mock company used by the mock data sets.
 */
public class CompanyOld {
    private int id;
    private String shortName;
    private String name;

    public CompanyOld(int id, String shortName, String name) {
        this.id = id;
        this.shortName = shortName;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
