// Stand-in for the ESP-touch library's task (not served by any registry reachable here).
// Instead of ESP-touch's encoded datagrams it sends one UDP datagram holding the Wi-Fi
// credentials ("ssid\nbssid\npassword\nhidden") to port 7001 of the provisioning address (setting
// gateway.broadcast, 255.255.255.255 by default) and takes each answer, the device's bssid, as a
// successful result. See README.md, "Stand-ins".
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {

    static final int PORT = 7001;

    private final byte[] credentials;
    private final InetAddress target;
    private final long timeoutMillis = Long.getLong("esptouch.timeout", 58000);
    private volatile boolean cancelled;
    private volatile DatagramSocket socket;
    private IEsptouchListener listener;

    /**
     * The context is ignored here; the library's task uses it to find the phone's local Wi-Fi
     * address.
     */
    public EsptouchTask(String ssid, String bssid, String password, boolean hidden, Context context) {
        credentials = (ssid + "\n" + bssid + "\n" + password + "\n" + hidden).getBytes(StandardCharsets.UTF_8);
        try {
            target = InetAddress.getByName(System.getProperty("gateway.broadcast", "255.255.255.255"));
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public void interrupt() {
        cancelled = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int n) {
        List<IEsptouchResult> results = new ArrayList<>();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.setBroadcast(true);
            s.setSoTimeout(1000);
            byte[] buffer = new byte[64];
            while (!cancelled && results.size() < n && System.currentTimeMillis() < deadline) {
                s.send(new DatagramPacket(credentials, credentials.length, target, PORT));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(reply);
                } catch (SocketTimeoutException ex) {
                    continue;
                }
                String bssid = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim();
                IEsptouchResult result = new EsptouchResult(true, false, bssid, reply.getAddress());
                results.add(result);
                if (listener != null) {
                    listener.onEsptouchResultAdded(result);
                }
            }
        } catch (IOException ex) {
            // closed by interrupt(): cancelled
        }
        if (cancelled) {
            results.clear();
            results.add(new EsptouchResult(false, true, null, null));
        } else if (results.isEmpty()) {
            results.add(new EsptouchResult(false, false, null, null));
        }
        return results;
    }
}
