// Stand-in for the ESP-touch library's result listener. See README.md, "Stand-ins".
package com.b.a;

public interface c_2 {
    void a(d_2 result);
}
