// Stand-in for the ESP-touch library's result. See README.md, "Stand-ins".
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {

    private final boolean success;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress address;

    EsptouchResult(boolean success, boolean cancelled, String bssid, InetAddress address) {
        this.success = success;
        this.cancelled = cancelled;
        this.bssid = bssid;
        this.address = address;
    }

    @Override
    public boolean isSuc() {
        return success;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public InetAddress getInetAddress() {
        return address;
    }
}
