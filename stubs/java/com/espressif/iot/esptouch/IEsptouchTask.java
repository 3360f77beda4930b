// Stand-in for the ESP-touch provisioning library's task interface (not served by any registry
// reachable here). See README.md, "Stand-ins".
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {

    // stops the task; what executeForResults(n) then returns reads as cancelled
    void interrupt();

    // sets the listener told of each result
    void setEsptouchListener(IEsptouchListener listener);

    // sends the Wi-Fi credentials and returns up to n results
    List<IEsptouchResult> executeForResults(int n);
}
