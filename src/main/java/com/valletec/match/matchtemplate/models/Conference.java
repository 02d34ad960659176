package com.valletec.match.matchtemplate.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class Conference {

    public int id;

    public String name;

    public String url;

    // A primary language that users can expect to see speaker presentations in.
    public String primaryLanguage;

    // datetime for the start of the conference
    @SerializedName("start_time")
    public Date startTime;

    // datetime for the end of the conference
    @SerializedName("end_time")
    public Date endTime;

    // local datetime for the start of the conference
    @SerializedName("event_local_start_time")
    public Date eventLocalStartTime;

    // local datetime for the end of the conference
    @SerializedName("event_local_end_time")
    public Date eventLocalEndTime;

    // Whether this conference represents a Community conference.
    @SerializedName("is_community")
    public boolean isCommunity;

    // URL to register for this conference.
    @SerializedName("register_url")
    public String registrationUrl;

    @SerializedName("conference_logo")
    public ConferenceLogo logo;

    // Array<String> of the user badges for a conference
    @SerializedName("user_badges")
    public List<String> userBadges;

    // Array<String> of the user badges pluralized for a conference
    @SerializedName("user_badges_pluralized")
    public List<String> userBadgesPluralized;

    // Array<String> of the company badges for a conference
    @SerializedName("company_badges")
    public List<String> companyBadges;

    // Array<String> of the company badges pluralized for a conference
    @SerializedName("company_badges_pluralized")
    public List<String> companyBadgesPluralized;

    // A name for a Twitter hashtag to encourage attendees to use at the event.
    @SerializedName("twitter_hashtag")
    public String twitterHashtag;

    /**
     * Integer rather than int, so an absent value stays null instead of reading as 0.
     */
    @SerializedName("meeting_duration")
    public Integer meetingDuration;

    @SerializedName("time_zone")
    public String timeZone;

    @SerializedName("conference_splashes")
    public List<Splash> splashes;

    // Hash<String, ResponseMenuItemDetails> of the visibility and associated content available for
    // menu items for a conference, keyed by the machine name of the menu item.
    @SerializedName("menu_items")
    public Map<String, ResponseMenuItemDetails> menuItems;

    public List<NavMenuItem> navMenuItems;

    /**
     * No-arg constructor used when Gson builds the object.
     */
    public Conference () {}

    public int getId(){
        return this.id;
    }

    public class ResponseMenuItemDetails {
        // A Boolean of whether a menu item is public or not
        @SerializedName("public")
        public Boolean isPublic;

        // A Boolean of whether this menu item has relevant content.
        @SerializedName("has_content")
        public Boolean hasContent;

        public ResponseMenuItemDetails() {}
    }

    // Image URL of the first splash with a two_by_three aspect ratio, or null if there is none
    public String getSplashUrl(){
        String url = null;
        // Returns null when no splashes were sent.
        if(splashes != null){
            for(Splash splash : splashes){
                // The match is exact and case-sensitive, and the first matching splash wins.
                if(splash.aspectRatio.equals("two_by_three")){
                    url = splash.imageUrl;
                    break;
                }
            }
        }
        return url;
    }

    public class Splash {
        @SerializedName("aspect_ratio")
        public String aspectRatio;

        //image url
        @SerializedName("image_url")
        public String imageUrl;

        public Splash() {}
    }

    public class ConferenceLogo{
        /**
         * The JSON key is logo_high_res_url, stored here as url.
         */
        @SerializedName("logo_high_res_url")
        public String url;

        public ConferenceLogo() {}
    }

}
