/*
 * Reads the SSID and BSSID of the current Wi-Fi connection through the system services of the
 * given Context. getSsid picks its source by API level, strips quotes, and returns null when
 * nothing is found. getBssid returns a BSSID only while the Wi-Fi network is reported as
 * connected.
 */
package com.fenlarex.smartdoorbell2.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class WifiInfoProvider {

    private final Context context;

    public WifiInfoProvider(Context context) {
        this.context = context;
    }

    public String getSsid() {

        // every API level except 27 reads the SSID from WifiManager
        if (Build.VERSION.SDK_INT <= 26 || Build.VERSION.SDK_INT >= 28) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            assert wifi != null;

            WifiInfo info = wifi.getConnectionInfo();
            // below API 19 the SSID is returned without stripping quotes
            if (Build.VERSION.SDK_INT < 19) {
                return info.getSSID();
            }
            // Every double quote is removed, including any inside the name; for example,
            // "\"HomeNet\"" becomes HomeNet.
            return info.getSSID().replace("\"", "");
        }else if(Build.VERSION.SDK_INT == 27){
            // On API 27 the SSID comes from the active network's extra info, and only while that
            // network is connected; otherwise the method falls through to null.
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            assert manager != null;
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                String ssid = networkInfo.getExtraInfo();
                if(ssid != null){
                    return ssid.replace("\"", "");
                }
            }
        }
        return null;
    }
    public String getBssid(){
        WifiInfo wifiInfo = getWifiInfo();
        // Needs both a WifiInfo and a connected Wi-Fi network; if either check fails it returns
        // null.
        return wifiInfo != null && isWifiConnected() ? wifiInfo.getBSSID() : null;
    }

    private WifiInfo getWifiInfo() {
        // Uses the passed Context directly, while getSsid goes through the application context.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    private boolean isWifiConnected() {
        NetworkInfo networkInfo = getWifiNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private NetworkInfo getWifiNetworkInfo() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }
}
