// Stand-in for the ESP-touch library's result listener. See README.md, "Stand-ins".
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
