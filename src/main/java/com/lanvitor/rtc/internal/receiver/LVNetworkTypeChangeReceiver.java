/*
 * Lazily created singleton receiver that listens for connectivity changes and reports them to one
 * callback. register must come first, since it stores the application context and callback that
 * onReceive uses. A flag turns repeated register or unregister calls into no-ops. On each
 * broadcast every network is checked: one type-change call is made per connected network, then one
 * state update with whether any network was connected.
 */
package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class LVNetworkTypeChangeReceiver extends BroadcastReceiver {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile LVNetworkTypeChangeReceiver instance;

    private Context appContext;
    private OnNetworkTypeChangeCallback changeCallback;
    private boolean isReceiverRegisted = false;

    public static LVNetworkTypeChangeReceiver getInstance() {
        if (instance == null) {
            synchronized (LVNetworkTypeChangeReceiver.class) {
                if (instance == null) {
                    instance = new LVNetworkTypeChangeReceiver();
                }
            }
        }
        return instance;
    }

    private LVNetworkTypeChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this,context,intent);
        // After unregister, or before register, the callback is null and broadcasts are ignored.
        if (this.changeCallback == null) {
            return;
        }
        // Uses the context saved in register, not the broadcast's context.
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetworks = connectivityManager.getAllNetworks();
        boolean isHaveNetWorkConnected = false;
        // With Wi-Fi and cellular both connected, onNetworkTypeChanged fires twice and then
        // onNetworkStateUpdate(true) follows. With none connected, only
        // onNetworkStateUpdate(false) is sent.
        for (int i = 0; i < allNetworks.length; i++) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(allNetworks[i]);
            if (networkInfo != null && networkInfo.isConnected()) {
                isHaveNetWorkConnected = true;
                changeCallback.onNetworkTypeChanged();
            }
        }
        changeCallback.onNetworkStateUpdate(isHaveNetWorkConnected);
    }

    public void register(Context context, OnNetworkTypeChangeCallback callback) {
        // A second register, even with a different callback, is ignored until unregister runs.
        if (isReceiverRegisted) {
            return;
        }
        isReceiverRegisted = true;
        // The application context is kept so the long-lived singleton does not hold an Activity.
        this.appContext = context.getApplicationContext();
        this.changeCallback = callback;
        appContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        if (!isReceiverRegisted) {
            return;
        }
        isReceiverRegisted = false;
        appContext.unregisterReceiver(this);
        this.changeCallback = null;
    }

    public interface OnNetworkTypeChangeCallback {
        /**
         * 网络类型切换
         */
        void onNetworkTypeChanged();

        /**
         * 网络状态更新
         */
        void onNetworkStateUpdate(boolean hasNetwork);
    }
}
