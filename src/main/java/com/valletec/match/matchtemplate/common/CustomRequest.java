package com.valletec.match.matchtemplate.common;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extended Request object that handles response data cleanly and
 * can store session cookies.
 */
public class CustomRequest extends Request<JSONObject> {

    private static String TAG = "CustomRequest";

    /**
     * Defaults to false. Only when set does a response get checked for a session cookie.
     */
    private boolean shouldStoreMatchCookie;

    private Map<String, String> headers;
    private Priority priority;
    private Map<String, String> params;
    private Response.Listener<JSONObject> listener;

	/**
     * Creates a new GET request.
     * @param url URL to fetch the JSON at
     * @param jsonRequest Parameters to send with the request
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener
     * @param priority Priority of the request
     */
	public CustomRequest(String url, Map<String, String> jsonRequest,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Priority priority) {
		// This constructor starts with an empty header map.
		super(Method.GET, url, errorListener);
		this.listener = listener;
        this.params = jsonRequest;
        this.priority = priority;
        this.headers = new HashMap<String, String>();
	}

    public CustomRequest(int method, String url, Map<String, String> jsonRequest,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Priority priority, Map<String, String> headers) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = jsonRequest;
        this.priority = priority;
        this.headers = headers;
    }
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley sends these as the body only for POST and PUT. They are ignored for GET.
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result;

		try {
            if(shouldStoreMatchCookie) {
                String sessionId = MatchApplication.getInstance().getSessionId();
                // The cookie is read only while no session id exists, so an existing session is
                // never replaced by a later response.
                if(sessionId == null || sessionId.isEmpty()) {
                    // Check headers for session id
                    MatchApplication.getInstance().checkSessionCookie(response.headers);
                }
            }

            // The charset comes from Content-Type. Volley falls back to ISO-8859-1 when none is
            // given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // The body must be a JSON object. A top-level array or an empty body ends in
            // JSONException.
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
            Log.e(TAG, "Status Code: " + response.statusCode);
            Log.e(TAG, "Data: " + response.data);
            Iterator<String> keyIterator = response.headers.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                // Session cookies are not written to the log
                String value = "Set-Cookie".equalsIgnoreCase(key) ? "<hidden>" : response.headers.get(key);
                Log.e(TAG, "Header: " + key + " => " + value);
            }

            result = Response.error(new ParseError(je));
        } catch(Exception ex) {
            // Any other failure, including one from the cookie check, still reaches the error
            // listener as a ParseError.
            result = Response.error(new ParseError(ex));
        }

        return result;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// Volley calls this on the main thread by default.
		listener.onResponse(response);
	}
	
	@Override
	public Priority getPriority() {
		return priority;
	}

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the map given to the constructor, or an empty map for the GET constructor.
        return headers;
    }

    /**
     * Returns whether or not this request should store a session cookie.
     * @return  true if a cookie should be stored. false if it should not.
     */
    public boolean isShouldStoreMatchCookie() {
        return shouldStoreMatchCookie;
    }

    /**
     * Sets whether or not this request should store a session cookie.
     * @param shouldStoreMatchCookie    true if you wish to store a cookie
     */
    public void setShouldStoreMatchCookie(boolean shouldStoreMatchCookie) {
        this.shouldStoreMatchCookie = shouldStoreMatchCookie;
    }
}
