/*
 * Receives Parse push broadcasts and hands each one unchanged to the Parse base receiver, with no
 * handling of its own.
 */
package com.fenlarex.smartdoorbell2;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class Gcm extends ParsePushBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
