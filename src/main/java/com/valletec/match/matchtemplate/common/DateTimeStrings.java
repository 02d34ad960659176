/*
 * Mutable pair of separately formatted date and time strings.
 */
package com.valletec.match.matchtemplate.common;

public class DateTimeStrings {
    public String date;
    public String time;

    public DateTimeStrings(String date, String time) {
        this.date = date;
        this.time = time;
    }
}
