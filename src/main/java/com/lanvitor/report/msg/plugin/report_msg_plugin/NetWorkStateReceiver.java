/*
 * On each broadcast it classifies the current connection as cellular (2), Wi-Fi (1) or other (-1).
 * It sends the result as {"method": "network_observer", "arguments": {"netType": n}} through
 * messageChannel. That field is public and is used unguarded, so it must be set before the
 * receiver gets its first broadcast.
 */
package com.lanvitor.report.msg.plugin.report_msg_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.HashMap;
import java.util.Map;

public class NetWorkStateReceiver extends BroadcastReceiver {

    /**
     * This channel is assigned from outside. onReceive sends on it every time without checking it.
     */
    public BasicMessageChannel messageChannel;

    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // The value stays -1 when there is no active network or the active network is not
        // connected.
        int netType = -1;// 2 移动网络，1 Wifi网络，-1 其他
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6 on, every network is scanned, not only the active one, and later
                // matches overwrite earlier ones. For example, networks listed as Wi-Fi then
                // cellular give 2, while the reverse order gives 1. Within one network that has
                // both transports, the Wi-Fi check runs last and wins.
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    try {
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            netType = 2;
                        }
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            netType = 1;
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // Before Android 6, only the type of the active network decides the value.
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    netType = 2;
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = 1;
                }
            }
        }

        Map<String, Object> args = new HashMap<>();
        args.put("netType", netType);

        Map<String, Object> message = new HashMap<>();
        message.put("method", "network_observer");
        message.put("arguments", args);

        messageChannel.send(message);
    }
}
