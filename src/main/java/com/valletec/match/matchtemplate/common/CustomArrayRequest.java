package com.valletec.match.matchtemplate.common;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GET request whose response body is a top-level JSON array. The caller supplies the headers
 * (Accept and the session cookie) through setHeaders.
 */
public class CustomArrayRequest extends Request<JSONArray> {

    private static String TAG = "CustomArrayRequest";

    private Map<String, String> headers;
    private Response.Listener<JSONArray> listener;

    public CustomArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response result;

        try {
            // The charset comes from Content-Type, as in CustomRequest.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // The body must be a JSON array. An object or an empty body ends in JSONException.
            result = Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            Log.e(TAG, "Status Code: " + response.statusCode);
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
