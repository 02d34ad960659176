/*
 * Holds the URL for a delete; serverId stays 0 unless it is assigned.
 */
package com.valletec.match.matchtemplate.common;

public class DeleteParams {
    public String url;
    public long serverId;

    public DeleteParams(String url) {
        this.url = url;
    }
}
