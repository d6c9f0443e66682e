/*
 * Robolectric tests of the LVRTCEngine singleton, which each test instance gets from the
 * application context. The auth helper turns the engine's asynchronous callback into a return
 * value by sleeping and draining the main looper in turns. It also records whether the callback
 * ran on the main thread. The tests check that a refused licence blocks setup and licensed media
 * work, and that the version string is fixed. They also check that phone-state broadcasts reach a
 * receiver's callback through FlutterScript, and that headset plug broadcasts switch the
 * speakerphone.
 */
package com.lanvitor.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.video321.FlutterScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LVRTCEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LVRTCEngine engine = LVRTCEngine.getInstance(app);

    /**
     * Polls up to 500 rounds of a 10 ms sleep and a main looper drain, so a callback posted to the
     * main thread gets to run. It returns null if nothing arrived within about five seconds. It
     * returns the string "off main" if the code came on another thread, which then fails any
     * equals check against an error code.
     */
    private Object auth(String appId, String appSign) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        engine.auth(appId, appSign, "", code -> result.set(Looper.myLooper() == Looper.getMainLooper() ? code : "off main"));
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void setupIsRefusedByTheLicenceCheck() throws Exception {
        assertTrue(engine.initSDK());
        engine.setAVConfig(new LVAVConfig(LVAVConfig.PROFILE_720P));
        // A non-empty app id and sign pair is refused as an auth failure, while an empty sign is
        // rejected earlier as a parameter error.
        assertEquals(LVErrorCode.ERROR_AUTH_FAILED, auth("app", "sign"));
        assertEquals(LVErrorCode.ERROR_PARAMS, auth("app", ""));
        // A recorder config with 0 as its first argument is rejected as a parameter error.
        assertEquals(LVErrorCode.ERROR_PARAMS, engine.setRecorderAVConfig(0, 15, 1000));
    }

    @Test
    public void versionIsTheLibrarysOwn() {
        assertEquals("1.0.0-linkv-standin", LVRTCEngine.versionName());
    }

    /** The licence refuses, so the media work it guards answers ERROR_NOT_AUTH and nothing is left to stop. */
    @Test
    public void licensedWorkAnswersNotAuth() {
        engine.setRecordConfig("https://127.0.0.1/v1/utils/presign", "tok", new File(app.getFilesDir(), "record").getPath(), "s1", null);
        engine.setAVConfig(new LVAVConfig(LVAVConfig.PROFILE_720P));
        assertEquals(LVErrorCode.ERROR_NOT_AUTH, engine.startAudioRecording());
        assertEquals(LVErrorCode.ERROR_NOT_AUTH, engine.startRecorder("v1", "videos/", "images/", 1, LVConstants.LVRecordType.AUDIO_AND_VIDEO, true));
        // The buffer holds one 4:2:0 frame at 640x360: 640 * 360 * 3 / 2 = 345600 bytes.
        assertEquals(LVErrorCode.ERROR_NOT_AUTH, engine.mJNIBridge.onCaptureFrame(ByteBuffer.allocateDirect(640 * 360 * 3 / 2), 640, 360, 1L, 0, 0, null));
        // The stop calls answer ERROR_INVALID rather than ERROR_NOT_AUTH.
        assertEquals(LVErrorCode.ERROR_INVALID, engine.stopRecorder());
        assertEquals(LVErrorCode.ERROR_INVALID, engine.stopAudioRecording());
    }

    @Test
    public void phoneStateFromTelephonyManagerReachesTheCallersCallback() throws Exception {
        FlutterScript script = new FlutterScript();
        // Registers an LVTelephoneReceiver whose callback prints each state, then sets the shadow
        // call state and broadcasts PHONE_STATE twice.
        script.runAll(java.util.Arrays.asList("phone-receiver", "call-state 1", "call-state 0"));
        // Only the tail is compared, so each printed state must follow directly after the echo of
        // its own call-state action.
        assertTrue(String.join("\n", script.output).endsWith("$ call-state 1\nphone state 1\n$ call-state 0\nphone state 0"));
    }

    @Test
    public void headsetPlugRoutesAudio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Speakerphone starts on so that the plug-in broadcast has something to turn off.
        audio.setSpeakerphoneOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Draining the main looper lets the receiver handling the plug run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        // A state of 0 must turn the speaker back on.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());
    }
}
