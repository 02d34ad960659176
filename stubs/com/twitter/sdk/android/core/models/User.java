// Stand-in for Twitter Kit's User model: no Twitter server is reachable here; the fields a tweet view
// shows, with Twitter's JSON names.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("name")
    public final String name;
    @SerializedName("screen_name")
    public final String screenName;

    public User(String name, String screenName) {
        this.name = name;
        this.screenName = screenName;
    }
}
