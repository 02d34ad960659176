/*
 * Describes one navigation drawer entry by its type, an optional title and a public flag, and maps
 * the type to an icon id. Values are fixed at construction, since there are no setters.
 */
package com.valletec.match.matchtemplate.models;

import com.valletec.match.matchtemplate.R;
import com.valletec.match.matchtemplate.common.NavMenuItemType;

/**
 * Model class for items displayed in a navigation drawer
 */
public class NavMenuItem {

    private NavMenuItemType type;
    private String title;
    /**
     * Boxed, so the three-argument constructor can store null. getIsPublic then returns null, and
     * a caller that unboxes it throws.
     */
    private Boolean isPublic;

    /**
     * Leaves title null and marks the item public.
     */
    public NavMenuItem(NavMenuItemType type) {
        this.type = type;
        this.isPublic = true;
    }

    /**
     * Marks the item public.
     */
    public NavMenuItem(NavMenuItemType type, String title) {
        this.type = type;
        this.title = title;
        this.isPublic = true;
    }

    public NavMenuItem(NavMenuItemType type, String title, Boolean isPublic) {
        this.type = type;
        this.title = title;
        this.isPublic = isPublic;
    }

    public NavMenuItemType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    /**
     * Picks the icon id for the item's type with a switch. Types without a case fall to default
     * and yield 0, and a null type throws NullPointerException at the switch.
     */
    public int getIcon() {
        int resourceId = 0;
        switch (type) {
            case HOME:
                resourceId = R.drawable.ic_home;
                break;
            case SESSIONS:
                resourceId = R.drawable.ic_sessions;
                break;
            case PEOPLE:
                resourceId = R.drawable.ic_people;
                break;
            case COMPANIES:
                resourceId = R.drawable.ic_companies;
                break;
            case SPONSORS:
                resourceId = R.drawable.ic_sponsors;
                break;
            case FEED:
                resourceId = R.drawable.ic_feed;
                break;
            case MAPS:
                resourceId = R.drawable.ic_maps;
                break;
            case MESSAGES:
                resourceId = R.drawable.ic_messages;
                break;
            case ACTIVITIES:
                resourceId = R.drawable.ic_activities;
                break;
            case INFO:
                resourceId = R.drawable.ic_info;
                break;
            case REGISTER:
                resourceId = R.drawable.ic_register;
                break;
            case DEMO:
                resourceId = R.drawable.ic_demo;
                break;
            case BUSINESS_CARD_EXCHANGE:
                resourceId = R.drawable.ic_business_card_exchange;
                break;
            // Sign-in and sign-out entries share one icon.
            case SIGN_IN:
            case SIGN_OUT:
                resourceId = R.drawable.ic_sign_off;
                break;
            default:
                break;
        }
        return resourceId;
    }
}
