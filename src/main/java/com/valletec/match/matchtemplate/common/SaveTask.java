/*
 * Built from a ResourceType, an int local id and a PostParams.
 */
package com.valletec.match.matchtemplate.common;

public class SaveTask {
    public SaveTask(ResourceType resourceType, int localId, PostParams postParams) {
    }

}
