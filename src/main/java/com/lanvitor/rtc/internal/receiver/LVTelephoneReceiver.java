/*
 * Reports phone call state changes to a callback. On ACTION_PHONE_STATE_CHANGED it reads the
 * current state from a TelephonyManager fetched once at construction, not from the broadcast's
 * extras. If the constructor got a null context there is no TelephonyManager, and no state is
 * reported.
 */
package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * Description:电话状态广播接收者
 */
public class LVTelephoneReceiver extends BroadcastReceiver {

    private TelephonyManager mTelephonyManager;

    private TelephoneReceiverCallback mCallback;

    public LVTelephoneReceiver(Context context, TelephoneReceiverCallback callback) {
        mCallback = callback;
        if (context != null) {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this,context,intent);
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        String action = intent.getAction();
        Log.e("phone_test"," action: " + action);
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            if (mTelephonyManager != null) {
                // Gives one of TelephonyManager's CALL_STATE_IDLE, CALL_STATE_RINGING or
                // CALL_STATE_OFFHOOK values, passed on unchanged.
                int state = mTelephonyManager.getCallState();
                Log.e("phone_test", " phone state: " + state);
                if (mCallback != null) {
                    mCallback.onPhoneStateChange(state);
                }
            }
        }
    }

    /**
     * Receives the raw call state integer; this is its only notification.
     */
    public interface TelephoneReceiverCallback {
        void onPhoneStateChange(int state);
    }
}
