// Stand-in for the ESP-touch provisioning library's task interface (not served by any registry
// reachable here), under the name the app calls. See README.md, "Stand-ins".
package com.b.a;

import java.util.List;

public interface e {

    // stops the task; what a(n) then returns reads as cancelled
    void a();

    // sets the listener told of each result
    void a(c_2 listener);

    // sends the Wi-Fi credentials and returns up to n results
    List<d_2> a(int n);
}
