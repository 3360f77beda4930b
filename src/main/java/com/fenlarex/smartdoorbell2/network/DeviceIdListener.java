/*
 * Callback through which UdpDeviceSearchThread returns the device id taken from a gateway reply.
 */
package com.fenlarex.smartdoorbell2.network;

public interface DeviceIdListener {
    void onDeviceIdFound(String deviceId);
}
