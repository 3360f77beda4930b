/*
 * Sets up the Parse client once when the process starts, with debug logging and a local datastore,
 * then saves this device's installation in the background. It also keeps the Application instance
 * in a static field, so code that has no Context can reach it through getAppContext.
 */
package com.fenlarex.smartdoorbell2;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;
import com.parse.ParseInstallation;

public class DoorBellApplication extends Application {

    private String serverUrl;
    private String applicationId;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else runs, so getAppContext returns this instance from here on.
        appContext= this;

        // The parse.server system property overrides the server address; without it the built-in
        // default is used.
        serverUrl=System.getProperty("parse.server", "https://smartgateway.app.vendor.example/parse");
        applicationId="YOUR_PARSE_APPLICATION_ID";

        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId(applicationId)
                .clientKey(null)
                .server(serverUrl)
                .enableLocalDataStore()
                .build());

        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
