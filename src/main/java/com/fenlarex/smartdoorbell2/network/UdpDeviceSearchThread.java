/*
 * Repeatedly broadcasts the Wi-Fi SSID and key over UDP and waits for a JSON reply that carries a
 * device id. Each pass sends the same datagram to port 5000 from local port 5001, then waits up to
 * three seconds for a reply; on a timeout it simply sends again. The loop ends when a reply with
 * cmd get_device_id arrives, whose device_id goes to the DeviceIdListener on this thread. It also
 * ends when stopSearch clears the flag.
 */
package com.fenlarex.smartdoorbell2.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpDeviceSearchThread extends Thread {

    private String ssid;
    private String password;
    private DeviceIdListener listener;
    /**
     * Volatile so that a stopSearch call from another thread is seen by the loop; the flag is
     * checked only between sends, so stopping can take up to one receive timeout.
     */
    private volatile boolean running = true;
    private final int targetPort = 5000;
    /**
     * The gateway.broadcast system property overrides this target address.
     */
    private final String broadcastAddress = System.getProperty("gateway.broadcast", "255.255.255.255");

    public UdpDeviceSearchThread(String ssid, String password, DeviceIdListener listener) {
        this.ssid = ssid;
        this.password = password;
        this.listener = listener;
    }


    @Override
    public void run() {
        super.run();
        // The payload is line-based text: a wfe-gateway header, then ssid: and key: lines, each
        // ending in CR LF; getBytes uses the platform default charset.
        byte[] newLine = {0x0D, 0x0A};
        ByteArrayOutputStream ss = new ByteArrayOutputStream();
        DatagramSocket socket = null;
        try {
            ss.write("wfe-gateway".getBytes());
            ss.write(newLine);
            ss.write("ssid:".getBytes());
            ss.write(ssid.getBytes());
            ss.write(newLine);
            ss.write("key:".getBytes());
            ss.write(password.getBytes());
            ss.write(newLine);
            byte[] buf = ss.toByteArray();
            ss.close();
            // Binds the fixed port 5001; if that fails, the IOException handler ends the thread
            // without calling the listener.
            socket = new DatagramSocket(5001);
            socket.setSoTimeout(3000);
            String deviceId = null;
            InetAddress receiverAddress = InetAddress.getByName(broadcastAddress);
            DatagramPacket packet = new DatagramPacket(buf, buf.length, receiverAddress, targetPort);
            // Replies are read into this 100-byte buffer, so longer datagrams are cut off and then
            // fail to parse as JSON.
            byte[] msg = new byte[100];
            DatagramPacket reply;
            while (running) {
                socket.send(packet);
                reply = new DatagramPacket(msg, msg.length);
                try {
                    socket.receive(reply);
                    String msgRecv = new String(reply.getData(), 0, reply.getLength());
                    try {
                        // Replies that are not JSON or lack cmd are logged and skipped, and
                        // replies with any other cmd are ignored; in both cases the broadcast
                        // repeats.
                        JSONObject jsonObject = new JSONObject(msgRecv);
                        String cmd = jsonObject.getString("cmd");
                        if (cmd.equals("get_device_id")) {
                            deviceId = jsonObject.getString("device_id");
                            listener.onDeviceIdFound(deviceId);
                            running = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }catch (SocketTimeoutException e){
                    // no reply yet, broadcast again
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) socket.close();
        }
    }

    public void stopSearch() {
        running = false;
    }
}
