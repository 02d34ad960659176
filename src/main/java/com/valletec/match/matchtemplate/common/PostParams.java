/*
 * Groups a URL, a JSONObject and an Apache HttpEntity into one object whose public, mutable fields
 * are filled by the constructor.
 */
package com.valletec.match.matchtemplate.common;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class PostParams {
    public String url;
    public JSONObject jsonObject;
    public HttpEntity entity;

    public PostParams(String url, JSONObject jsonObject, HttpEntity entity) {
        this.url = url;
        this.jsonObject = jsonObject;
        this.entity = entity;
    }
}
