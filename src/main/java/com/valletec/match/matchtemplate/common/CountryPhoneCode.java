/*
 * Translates between two-letter ISO country codes and phone country codes using a JSON resource
 * that maps each ISO code to its phone code. The resource is parsed with Gson into a static map
 * that both lookups share. If the resource cannot be read, the map stays null and loading is tried
 * again on the next call.
 */
package com.valletec.match.matchtemplate.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valletec.match.matchtemplate.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CountryPhoneCode {
    private static Map<String, String> map;

    /**
     *
     * @param context Context
     * @param countryISO 2-Letter ISO Country Code
     * @return phone country code based on given iso country
     */
    public static String get(Context context, String countryISO) throws IllegalArgumentException {
        String phoneCode = null;

        // When the resource could not be loaded, the method returns null instead of throwing.
        map = getMap(context);

        if(map != null) {
            phoneCode = map.get(countryISO);

            if(phoneCode == null)
                throw new IllegalArgumentException("Unknown country code " + countryISO);
        }

        return phoneCode;
    }

    /**
     *
     * @param context Context
     * @param countryPhoneCode phone country code based on country
     * @return 2-Letter ISO Country Code
     */
    public static String getCountryCode(Context context, String countryPhoneCode) throws IllegalArgumentException {
        String countryCode = null;

        map = getMap(context);

        if(map != null && countryPhoneCode != null) {
            // Every plus sign is stripped before comparing, so "+1" is matched against a stored
            // value of "1".
            countryPhoneCode = countryPhoneCode.replace("+", "");
            // Linear scan over the map; if several ISO codes share a phone code, which one is
            // returned depends on HashMap iteration order.
            for(String iso : map.keySet()) {
                if(map.get(iso).equals(countryPhoneCode)) {
                    countryCode = iso;
                    break;
                }
            }
        }

        return countryCode;
    }

    private static Map<String, String> getMap(Context context) {
        if(map != null)
            return map;

        JSONObject json = Utils.getJSONResource(context, R.raw.country_code);

        Map<String, String> countryPhoneCodeMap;
        if(json == null)
            countryPhoneCodeMap = null;
        else {
            Gson gson = new Gson();
            Type stringStringMap = new TypeToken<HashMap<String, String>>() {}.getType();
            countryPhoneCodeMap = gson.fromJson(json.toString(), stringStringMap);
        }

        return countryPhoneCodeMap;
    }
}
