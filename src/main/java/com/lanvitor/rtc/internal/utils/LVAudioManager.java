package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the SDK's audio on the system AudioManager: speaker, wired headset or bluetooth. The
 * speakerphone state found when first used is what dispose() goes back to. One per application.
 */
public class LVAudioManager {
    private static LVAudioManager sInstance;
    private final Context appContext;
    private final AudioManager audioManager;
    private final boolean initialSpeakerOn;

    private LVAudioManager(Context context) {
        appContext = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initialSpeakerOn = audioManager.isSpeakerphoneOn();
    }

    public static synchronized LVAudioManager getInstance(Context context) {
        if (sInstance == null || sInstance.appContext != context.getApplicationContext()) {
            sInstance = new LVAudioManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Native's audio mode (1 = play on the speaker); a plugged headset or bluetooth keeps the route. */
    public void changeAudioMode(int isSpeaker) {
        if (audioManager.isWiredHeadsetOn()) {
            changeToWiredHeadSet();
        } else if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
            changeToBluetoothA2DP();
        } else {
            setSpeakerphoneOn(isSpeaker == 1);
        }
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void changeToWiredHeadSet() {
        stopBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
    }

    public void changeToBluetoothA2DP() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothA2dpOn(true);
    }

    public void stopBluetoothSco() {
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    public void dispose() {
        audioManager.setBluetoothA2dpOn(false);
        audioManager.setSpeakerphoneOn(initialSpeakerOn);
    }
}
