/*
 * Base class for the app tests: it runs MainActivity under Robolectric and reaches the local Parse
 * server over its REST API with the master key. It also reads the files the local setup leaves
 * under .run. start sets controller, and top, view, tap and awaitScreen all go through it, so
 * start must come first in a test. await polls a condition while idling the main looper, which
 * lets replies the app posts to the UI thread run between checks. The REST helpers build server
 * state such as users, Thing and Log rows before start, and resetParse tears Parse down after each
 * test so that the next start initialises it again.
 */
package com.fenlarex.smartdoorbell2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.fenlarex.smartdoorbell2.ui.MainFragment;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

// Runs the app from MainActivity against the local server (scripts/setup.sh).
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Base URL from the parse.server system property; paths are appended directly, so it must end
     * with a slash, and when the property is unset every REST call fails.
     */
    protected static final String SERVER = System.getProperty("parse.server");
    /**
     * Set by start and null until then.
     */
    protected ActivityController<MainActivity> controller;

    @After
    public void resetParse() throws Exception {
        // Parse keeps static state, so destroy is looked up by reflection and made accessible to
        // clear it before the next test's start.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        // Both MainActivity static flags are put back to true so a test that changed them cannot
        // affect the next one.
        MainActivity.isActive = true;
        MainActivity.isReady = true;
    }

    protected MainActivity start() {
        // setup() runs create, start and resume and makes the activity visible, so the first
        // screen can be awaited at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    protected Fragment top() {
        // The fragment in R.id.container is how the tests tell which screen is showing; it is null
        // until one is added.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Unlike a plain boolean supplier, a check may throw checked exceptions, so REST queries can
     * be used inside await.
     */
    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Waits up to 40 seconds. Each round checks first, fails once the deadline has passed, then
     * runs the tasks queued on the main looper and sleeps 20 ms. A condition that becomes true in
     * the last round still passes.
     */
    protected static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Wraps any exception from the check in a RuntimeException, so an error ends the wait at once
     * instead of counting as false until the timeout.
     */
    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires the fragment to be resumed as well as of the right class, so its view exists when
     * the test uses it; on timeout the message also names the fragment that was showing.
     */
    protected <T extends Fragment> T awaitScreen(Class<T> screen) {
        try {
            await(screen.getSimpleName(), () -> screen.isInstance(top()) && top().isResumed());
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", on " + top(), e);
        }
        return screen.cast(top());
    }

    /**
     * Only the latest alert dialog is checked, and it must be showing with exactly this message;
     * String.valueOf turns a null message into text, so the comparison never throws.
     */
    protected AlertDialog awaitDialog(String message) {
        await("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected View view(int id) {
        // Ids are looked up in the current top fragment's view, so they resolve on the screen
        // showing now rather than anywhere in the activity.
        return top().getView().findViewById(id);
    }

    protected void tap(int id) {
        // Fails when the view has no click listener, because performClick then returns false;
        // idling afterwards completes the click's immediate effects before the test goes on.
        assertTrue(view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected String string(int id) {
        // Resolves strings as the app shows them, so assertions never hard-code user-visible text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
    }

    // logs in as the user that the app finds saved when it starts
    protected static void savedUser(String username, String password) throws Exception {
        ParseUser.logIn(username, password);
    }

    protected static SharedPreferences preferences() {
        // Default preferences of the app, where the tests look for the username and the volume and
        // check that no password is kept.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // a user made on the server; verified and with the given fields set by the master key
    protected static JSONObject createUser(String email, String password, boolean verified, JSONObject fields) throws Exception {
        // The sign-up POST must come first, because only the objectId it returns lets the PUT set
        // the extra fields and emailVerified, which follows the flag given. The put writes into
        // the caller's fields object, and the method returns the POST's answer, not the updated
        // user.
        JSONObject user = rest("POST", "users", new JSONObject().put("username", email).put("email", email)
                .put("password", password).put("push", true));
        rest("PUT", "users/" + user.getString("objectId"), fields.put("emailVerified", verified));
        return user;
    }

    /**
     * Sends the body as UTF-8 JSON only when it is not null.
     */
    protected static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Master-Key", "local-master-key");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // From status 400 upward the error stream is read instead, so a refused call returns the
        // server's error object rather than throwing. The \A delimiter reads the whole reply as
        // one token; an empty reply makes next throw.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    protected static JSONObject findUser(String email) throws Exception {
        // optJSONObject(0) gives null when the results array is empty, so a missing user comes
        // back as null rather than throwing.
        return query("_User", new JSONObject().put("email", email)).optJSONObject(0);
    }

    // the last link in the mail file that was sent to this address and holds the given path
    protected static String mailedLink(String email, String path) throws Exception {
        // The mail file must exist, or readAllBytes throws.
        String mails = new String(Files.readAllBytes(Paths.get(".run/mail.txt")), StandardCharsets.UTF_8);
        String link = null;
        // Mails are split on the ----- separator line; only mails with a To line naming exactly
        // this address are searched. Every later matching word overwrites the link, so the newest
        // mail wins, and null means nothing matched.
        for (String mail : mails.split("-----\n")) {
            if (mail.contains("To: " + email + "\n")) {
                for (String word : mail.split("\\s+")) {
                    if (word.startsWith("http") && word.contains(path)) {
                        link = word;
                    }
                }
            }
        }
        return link;
    }

    // the gateway stand-in's device id, as on its label
    protected static String gatewayId() throws Exception {
        // trim drops the trailing newline that the file may carry.
        return new String(Files.readAllBytes(Paths.get(".run/gateway-id")), StandardCharsets.UTF_8).trim();
    }

    protected static JSONArray things(String deviceId) throws Exception {
        // Thing rows whose deviceID equals the given id; the array is empty when there are none.
        return query("Thing", new JSONObject().put("deviceID", deviceId));
    }

    // a gateway that no one has registered yet
    protected static void unregister(String deviceId) throws Exception {
        // Every matching Thing is deleted, so a later pairing sees the gateway as new.
        JSONArray registered = things(deviceId);
        for (int i = 0; i < registered.length(); i++) {
            rest("DELETE", "classes/Thing/" + registered.getJSONObject(i).getString("objectId"), null);
        }
    }

    // an owner of the gateway stand-in, with the fields that pairing writes, as the saved user
    protected static String pairedOwner() throws Exception {
        // A Thing for the gateway is created only when none exists, so repeated calls share one
        // row.
        if (things(gatewayId()).length() == 0) {
            rest("POST", "classes/Thing", new JSONObject().put("deviceID", gatewayId()));
        }
        String email = newEmail();
        // The installationId is this phone's own, which keeps the app from treating the account as
        // logged in elsewhere, as loginElsewhereLogsOut shows happens with another value.
        createUser(email, "pw1", true, new JSONObject().put("deviceID", gatewayId())
                .put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId()));
        savedUser(email, "pw1");
        return email;
    }

    // the app started for a paired owner, on the main screen with the gateway answering
    protected String ownerOnMainScreen() throws Exception {
        String email = pairedOwner();
        start();
        awaitScreen(MainFragment.class);
        // main_open becoming enabled is what the tests take as the gateway having answered.
        await("gateway online", () -> view(R.id.main_open).isEnabled());
        return email;
    }

    protected static JSONArray query(String className, JSONObject where) throws Exception {
        String encoded = java.net.URLEncoder.encode(where.toString(), "UTF-8");
        return rest("GET", "classes/" + className + "?where=" + encoded, null).getJSONArray("results");
    }

    // the phone's Wi-Fi connection, which Robolectric lacks
    public static void connectWifi(String ssid, String bssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Sets the SSID in double quotes, the form WifiInfo reports for a named network; the Wi-Fi
        // screen is expected to show it without them.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered both for TYPE_WIFI and as the active network, so the Wi-Fi connection is
        // found whichever way the app looks it up.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(wifi);
    }

    protected static int open(String link) throws Exception {
        // Only the response code is read; the request itself is what makes the server act on a
        // mailed link.
        return ((HttpURLConnection) new URL(link).openConnection()).getResponseCode();
    }
}
