/*
 * Pairs a resource type with a public flag. Both are fixed at construction, and the boxed flag can
 * be null if null is passed in.
 */
package com.valletec.match.matchtemplate.models;

import com.valletec.match.matchtemplate.common.ResourceType;

/**
 * Data class for local and remote resources
 */
public class Resource {
    private ResourceType resourceType;
    private Boolean isPublic;

    public Resource(ResourceType resourceType, Boolean isPublic) {
        this.resourceType = resourceType;
        this.isPublic = isPublic;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }
}
