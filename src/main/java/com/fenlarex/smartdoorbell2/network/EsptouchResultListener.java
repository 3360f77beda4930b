package com.fenlarex.smartdoorbell2.network;

import com.b.a.d_2;

public interface EsptouchResultListener {
    void onResult(d_2 result);
}
