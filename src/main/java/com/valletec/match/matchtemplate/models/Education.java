/*
 * A holder filled only through its constructor, with no setters. location is stored but has no
 * getter, so it cannot be read back.
 */
package com.valletec.match.matchtemplate.models;

/**
 * One education entry of a profile. A year of 0 means none was given.
 */
public class Education {
    private int id;
    private String name;
    private String location;
    private String degree;
    private int year;

    public Education(int id, String name, String location, String degree, int year) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.degree = degree;
        this.year = year;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDegree() {
        return degree;
    }

    public int getYear() {
        return year;
    }
}
