// Stand-in for the ESP-touch library's result. See README.md, "Stand-ins".
package com.b.a;

import java.net.InetAddress;

public class d_2 {

    private final boolean success;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress address;

    d_2(boolean success, boolean cancelled, String bssid, InetAddress address) {
        this.success = success;
        this.cancelled = cancelled;
        this.bssid = bssid;
        this.address = address;
    }

    public boolean a() {
        return success;
    }

    public String b() {
        return bssid;
    }

    public boolean c() {
        return cancelled;
    }

    public InetAddress d() {
        return address;
    }
}
