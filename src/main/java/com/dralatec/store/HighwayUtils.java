/*
 * Helpers shared by Highway requests: running AsyncTasks, building the base JSON body, lenient
 * integer parsing, converting org.json containers into Java collections, and finding a country
 * code. generateDefaultHighwayJSON takes the master key from Dralatec and the country from
 * getCountry. getCountry picks the most recent last-known location across all providers,
 * reverse-geocodes it, and otherwise uses the device locale's country. Only a geocoded country
 * code is cached.
 */
package com.dralatec.store;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighwayUtils {
    private static final String TAG = "HighwayUtils";

    /**
     * Null means not resolved yet or geocoding found nothing; either way the next getCountry call
     * tries the location again.
     */
    private static String mCountryCode = null;


    /**
     * Executes the given {@link android.os.AsyncTask} without parameters,
     * on the thread pool executor where available.
     *
     * @param task the task to execute.
     */
    public static void asyncTaskExecute(AsyncTask task) {
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
        // is chosen to let tasks run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Executes the given {@link android.os.AsyncTask} with two String parameters,
     * on the thread pool executor where available.
     *
     * @param task the task to execute.
     * @param firstParam first parameter passed to the task.
     * @param secondParam second parameter passed to the task.
     */
    public static void asyncTaskExecute(
            AsyncTask task, String firstParam, String secondParam) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firstParam, secondParam);
        } else {
            task.execute(firstParam, secondParam);
        }
    }

    /**
     * Generates a basic JSON Object containing default data required by
     * some of Highway's API.
     *
     * The default JSON object containing: masterKey, platform, deviceId, countryCode and timeMillis.
     *
     * @return {@link org.json.JSONObject} with basic data, or null if there is no master key.
     * @throws JSONException in case there is a malformed JSON exception while building
     *                       the JSON object.
     */
    public static JSONObject generateDefaultHighwayJSON()
            throws JSONException {
        JSONObject jsonObj = new JSONObject();

        String deviceId = StoreUtils.deviceId();
        String masterKey = Dralatec.getMasterKey();

        // Returns null before any field is set, so callers must check for null before sending the
        // object.
        if (TextUtils.isEmpty(masterKey)) {
            Log.e(TAG, "Can't generate highway JSON without master key.");
            return null;
        }

        jsonObj.put("masterKey", masterKey);
        jsonObj.put("platform", "android");
        jsonObj.put("deviceId", deviceId);
        jsonObj.put("countryCode", getCountry());
        // Wall-clock time at the moment of building, in milliseconds since the epoch.
        jsonObj.put("timeMillis", Calendar.getInstance().getTimeInMillis());

        return jsonObj;
    }

    /**
     * Parses a {@link String} value to {@link Integer}, returns {@code defValue} if the parse failed.
     *
     * @param str String to be parsed.
     * @param defValue Default return value in case of failure.
     * @return Integer parsed or {@code defValue} in case of a failure.
     */
    public static int parseWithDefault(String str, int defValue) {
        int result = defValue;

        try {
            // "42" gives 42, while "4x", " 42" and null all throw NumberFormatException here and
            // give defValue.
            result = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }

        return result;
    }

    /**
     * Parses a {@link org.json.JSONObject} to a {@link java.util.HashMap}
     *
     * @param jsonObject JSON Object to be parsed.
     * @return Parsed HashMap.
     */
    public static HashMap<String, Object> JSONObjectToHashMap(JSONObject jsonObject){
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = jsonObject.get(key);
                // Every value is stored as text, so numbers become "3" and nested objects or
                // arrays become their JSON string; a key that fails is logged and left out.
                map.put(key, value.toString());
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't parse json Object for key: " + key);
            }
        }

        return map;
    }

    /**
     * Parses a {@link org.json.JSONArray} to a {@link java.util.List} of strings
     *
     * @param jsonArray JSON Array to be parsed.
     * @return Parsed List.
     */
    public static List<String> JSONArrayToStringList(JSONArray jsonArray){
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // getString turns numbers and other non-string elements into text; an index that
                // fails is skipped, so later items shift down in the list.
                String value = jsonArray.getString(i);
                list.add(value);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't parse json Array for index: " + i);
            }
        }

        return list;
    }

    public static String getCountry() {
        if (mCountryCode != null) {
            return mCountryCode;
        }

        Location location = getLastKnownLocation();
        mCountryCode = getCountryFromLocation(location);
        // Fall back to the phone locale's country if the location gave none
        if (TextUtils.isEmpty(mCountryCode)) {
            // The locale's country is returned without being cached, so each call with no geocoded
            // result repeats the location lookup.
            return DralatecHighway.getAppContext().getResources().getConfiguration().locale.getCountry();
        }
        return mCountryCode;
    }

    protected static String getCountryFromLocation(Location location) {
        if (location == null) return null;
        String countryCode = null;
        Geocoder geocoder = new Geocoder(DralatecHighway.getAppContext());

        try {
            // Asks for at most one address; an IOException, such as the geocoding service being
            // unreachable, is logged and the result stays null.
            List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list != null && list.size() > 0) {
                Address address = list.get(0);
                countryCode = address.getCountryCode();
            }
        } catch (IOException e) {
            StoreUtils.LogError(TAG, "Exception occurs when getting country from location: " + e.getMessage());
        }

        return countryCode;
    }

    private static Location getLastKnownLocation() {
        Location bestLocation = null;
        try {
            LocationManager locationManager = (LocationManager) DralatecHighway.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }

                // Keeps the newest fix: with one provider at time 100 and another at 250, the one
                // at 250 wins.
                if (bestLocation == null || bestLocation.getTime() < location.getTime()) {
                    bestLocation = location;
                }
            }
        } catch (Exception e) {
            bestLocation = null;
        }

        return bestLocation;
    }
}
