/*
 * Turns headset broadcasts into audio routing calls on the LVAudioManager singleton for the
 * receiving context. A Bluetooth headset reaching connected switches to A2DP. Reaching
 * disconnected stops SCO and then disposes. A wired headset plugged in switches to wired.
 * Unplugging it, or an audio-becoming-noisy broadcast, disposes. Intermediate Bluetooth states and
 * other actions change nothing.
 */
package com.lanvitor.rtc.internal.receiver;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVAudioManager;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class LVHeadsetReceiver extends BroadcastReceiver {
    private static final String TAG = "LVHeadsetReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The analytics hook sees every broadcast, including ones dropped by the checks that
        // follow.
        PushAutoTrackHelper.onBroadcastReceiver(this,context,intent);
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        String action = intent.getAction();
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing state extra defaults to disconnected, so such a broadcast takes the
            // teardown branch.
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            Logging.d(TAG, "Bluetooth state changed. state: " + state);
            if (BluetoothHeadset.STATE_CONNECTED == state) {
                LVAudioManager.getInstance(context).changeToBluetoothA2DP();
            } else if (BluetoothHeadset.STATE_DISCONNECTED == state) {
                LVAudioManager.getInstance(context).stopBluetoothSco();
                LVAudioManager.getInstance(context).dispose();
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // 耳机变化
            int state = intent.getIntExtra("state", 0);
            Logging.d(TAG, "HeadSet state changed. state: " + state);
            // A missing "state" extra reads as 0 and is handled as an unplug. Values other than 0
            // and 1 are ignored.
            if (state == 1) {
                // 插上耳机
                LVAudioManager.getInstance(context).changeToWiredHeadSet();
            } else if (state == 0) {//代表是拔掉耳机
                LVAudioManager.getInstance(context).dispose();
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // 当拔出耳机，蓝牙耳机设备离开信息区域时
            Logging.d(TAG, " ACTION_AUDIO_BECOMING_NOISY ");
            LVAudioManager.getInstance(context).dispose();
        }
    }
}
