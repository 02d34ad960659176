/*
 * Pairs a URL with an Apache HttpEntity in public fields set by the constructor.
 */
package com.valletec.match.matchtemplate.common;

import org.apache.http.HttpEntity;

public class PutParams {
    public String url;
    public HttpEntity entity;

    public PutParams(String url, HttpEntity entity) {
        this.url = url;
        this.entity = entity;
    }
}
