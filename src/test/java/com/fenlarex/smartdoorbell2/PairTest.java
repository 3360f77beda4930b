package com.fenlarex.smartdoorbell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.fenlarex.smartdoorbell2.ui.MainFragment;
import com.fenlarex.smartdoorbell2.ui.PairFragment;
import com.fenlarex.smartdoorbell2.ui.SetupFragment;
import com.fenlarex.smartdoorbell2.ui.WifiFragment;
import com.parse.ParseInstallation;

import java.net.DatagramSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PairTest extends AppTest {

    @After
    public void restoreGatewayAddress() {
        System.setProperty("gateway.broadcast", "127.0.0.1");
        System.clearProperty("esptouch.timeout");
    }

    // the phone on a Wi-Fi network, with the location permission the SSID needs
    private static void onHomeWifi() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        connectWifi("HomeNet", "11:22:33:44:55:66");
    }

    /**
     * Saves a verified user with no deviceID so the app opens pairing, then moves on to the Wi-Fi
     * screen. It checks the SSID is shown without the quotes connectWifi added and types the Wi-Fi
     * password. Tapping set_wifi is left to the caller.
     */
    private String openWifiScreen() throws Exception {
        String email = newEmail();
        createUser(email, "pw1", true, new JSONObject());
        savedUser(email, "pw1");
        onHomeWifi();
        start();
        awaitScreen(PairFragment.class);
        tap(R.id.pair);
        awaitScreen(WifiFragment.class);
        assertEquals("HomeNet", ((TextView) view(R.id.ssid)).getText().toString());
        type(R.id.wifi_password, "wifi secret");
        return email;
    }

    @Test
    public void newGatewayIsRegisteredAndLinkedThenMainScreen() throws Exception {
        String deviceId = gatewayId();
        // Unregistering first makes the gateway new to the server.
        unregister(deviceId);
        String email = openWifiScreen();
        tap(R.id.set_wifi);
        awaitScreen(MainFragment.class);
        // Exactly one Thing; the user holds the deviceID and this installationId, and the
        // _Installation row's user pointer leads back to the same user.
        assertEquals(1, things(deviceId).length());
        JSONObject user = findUser(email);
        assertEquals(deviceId, user.getString("deviceID"));
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        assertEquals(installationId, user.getString("installationId"));
        JSONObject installation = query("_Installation", new JSONObject().put("installationId", installationId)).getJSONObject(0);
        assertEquals(user.getString("objectId"), installation.getJSONObject("user").getString("objectId"));
    }

    @Test
    public void gatewayThatTheServerRefusesIsReportedAndNotLinked() throws Exception {
        String deviceId = gatewayId();
        unregister(deviceId);
        String email = openWifiScreen();
        // Every operation on Thing is open to everyone except create, which gets an empty object,
        // so the app's attempt to register the gateway is refused with Permission denied.
        JSONObject all = new JSONObject().put("*", true);
        JSONObject permissions = new JSONObject().put("find", all).put("get", all).put("count", all)
                .put("update", all).put("delete", all).put("addField", all);
        // The POST makes sure the Thing class exists before its permissions are changed.
        rest("POST", "schemas/Thing", new JSONObject());
        rest("PUT", "schemas/Thing", new JSONObject().put("classLevelPermissions", permissions.put("create", new JSONObject())));
        try {
            tap(R.id.set_wifi);
            awaitDialog("Permission denied");
        } finally {
            // Create is restored for everyone even when the wait fails, so later tests can still
            // register gateways.
            rest("PUT", "schemas/Thing", new JSONObject().put("classLevelPermissions", permissions.put("create", all)));
        }
        // The refusal keeps the Wi-Fi screen and leaves the user without a deviceID.
        assertTrue(top() instanceof WifiFragment);
        assertFalse(findUser(email).has("deviceID"));
    }

    @Test
    public void registeredGatewayIsRefused() throws Exception {
        // pairedOwner registers the gateway for one user; openWifiScreen then saves a second user
        // who tries to pair the same gateway.
        pairedOwner();
        openWifiScreen();
        tap(R.id.set_wifi);
        await("already registered toast", () -> string(R.string.thing_exist).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wifiAgainFromSettingsReturnsToSettings() throws Exception {
        pairedOwner();
        onHomeWifi();
        start();
        awaitScreen(MainFragment.class);
        tap(R.id.main_cog);
        awaitScreen(SetupFragment.class);
        tap(R.id.setup_reset_wifi);
        awaitScreen(WifiFragment.class);
        tap(R.id.set_wifi);
        // Started from settings, set_wifi returns to settings instead of the main screen.
        awaitScreen(SetupFragment.class);
    }

    @Test
    public void emptySsidAlertsAndUnansweredProvisioningFailsAndStopsSearch() throws Exception {
        openWifiScreen();
        // An empty SSID is rejected with no_wifi before any search.
        type(R.id.ssid, "");
        tap(R.id.set_wifi);
        awaitDialog(string(R.string.no_wifi)).dismiss();

        // Nothing answers at this address, and the shorter timeout lets set_fail appear well
        // within await's limit.
        System.setProperty("gateway.broadcast", "127.0.0.2");
        System.setProperty("esptouch.timeout", "1500");
        type(R.id.ssid, "HomeNet");
        tap(R.id.set_wifi);
        awaitDialog(string(R.string.set_fail));
        awaitSearchStopped();
    }

    @Test
    public void closingTheAppWhileProvisioningStopsTheSearch() throws Exception {
        openWifiScreen();
        System.setProperty("gateway.broadcast", "127.0.0.2");
        tap(R.id.set_wifi);
        // Pausing, stopping and destroying the activity mid-search must also end the search and
        // free the port.
        controller.pause().stop().destroy();
        awaitSearchStopped();
    }

    private static void awaitSearchStopped() {
        await("search stopped", () -> {
            // Binding succeeds only when no other socket holds port 5001, and try-with-resources
            // closes this one at once so the port is free again.
            try (DatagramSocket searchPort = new DatagramSocket(5001)) {
                return true;
            } catch (java.net.SocketException e) {
                return false;
            }
        });
    }
}
