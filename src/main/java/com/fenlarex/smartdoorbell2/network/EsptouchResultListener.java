/*
 * Callback that EsptouchTask uses to report the first result of a run, or null when provisioning
 * did not succeed.
 */
package com.fenlarex.smartdoorbell2.network;

import com.espressif.iot.esptouch.IEsptouchResult;

public interface EsptouchResultListener {
    void onResult(IEsptouchResult result);
}
