/*
 * Records, for one conference and resource type, the time of the last sync as a Long. All three
 * values are boxed and fixed at construction, so any of them is null when the caller passes null.
 */
package com.valletec.match.matchtemplate.models;

import com.valletec.match.matchtemplate.common.ResourceType;

/**
 * Holds information about the most recent time when a resource was synced
 */
public class ResourceSyncTime {

    private Integer conferenceId;
    private ResourceType resourceType;
    private Long syncTime;

    public ResourceSyncTime(Integer conferenceId, ResourceType resourceType, Long syncTime) {
        this.conferenceId = conferenceId;
        this.resourceType = resourceType;
        this.syncTime = syncTime;
    }

    public Integer getConferenceId() {
        return conferenceId;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public Long getSyncTime() {
        return syncTime;
    }
}
