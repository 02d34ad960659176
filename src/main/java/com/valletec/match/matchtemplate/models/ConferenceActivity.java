/*
 * Plain holder for one activity: resource id, activity type, start and end times kept as strings,
 * title and location.
 */
package com.valletec.match.matchtemplate.models;

import com.valletec.match.matchtemplate.common.ActivityType;

public class ConferenceActivity {

    public int resourceId;

    public ActivityType type;

    public String startTime;

    public String endTime;

    public String title;

    public String location;

}
