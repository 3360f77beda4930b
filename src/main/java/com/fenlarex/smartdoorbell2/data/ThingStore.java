/*
 * Reads and stores "Thing" records through the Parse SDK. Both methods return at once, and their
 * results reach the caller's callback when the background work finishes.
 */
package com.fenlarex.smartdoorbell2.data;

import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

public class ThingStore {

    public void findByDeviceId(String deviceId, FindCallback<ParseObject> callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Thing");
        // Matches only records whose "deviceID" field equals the given value exactly.
        query.whereEqualTo("deviceID", deviceId);
        query.findInBackground(callback);
    }

    // keeps the registered Thing in the local datastore
    public void saveThing(ParseObject thing, SaveCallback callback) {
        thing.pinInBackground(callback);
    }
}
