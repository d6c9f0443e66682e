package com.lanvitor.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVThumbnailImage;
import com.lanvitor.rtc.internal.listener.LVRecordFinishCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LVRTCEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LVRTCEngine engine = LVRTCEngine.getInstance(app);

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
        assertEquals(LVErrorCode.ERROR_AUTH_FAILED, auth("app", "sign"));
        assertEquals(LVErrorCode.ERROR_PARAMS, auth("app", ""));
        assertEquals(LVErrorCode.ERROR_PARAMS, engine.setRecorderAVConfig(0, 15, 1000));
    }

    @Test
    public void versionIsTheLibrarysOwn() {
        assertEquals("1.0.0-linkv-standin", LVRTCEngine.versionName());
    }

    @Test
    public void audioStartAndStopAnswerFromState() {
        assertEquals(0, engine.startAudioRecording());
        assertEquals(LVErrorCode.ERROR_INVALID, engine.startAudioRecording());
        assertEquals(0, engine.stopAudioRecording());
        assertEquals(LVErrorCode.ERROR_INVALID, engine.stopAudioRecording());
    }

    @Test
    public void recorderStopEndsInOnRecordFinish() throws Exception {
        File dir = new File(app.getFilesDir(), "record");
        Object[] got = new Object[6];
        engine.setRecordConfig("https://127.0.0.1/v1/utils/presign", "tok", dir.getPath(), "s1", new LVRecordFinishCallback() {
            public void onRecordFinish(int code, int ms, long size, String id, String file, LVThumbnailImage[] images) {
                System.arraycopy(new Object[] {code, ms, size, id, file, images}, 0, got, 0, 6);
            }
            public void onUploadPersent(String file, int progress) { }
            public void didReceivePictureInPictureMessage(String message, boolean ok) { }
            public void didReceivePictureInPictureException(int code) { }
        });
        engine.setAVConfig(new LVAVConfig(LVAVConfig.PROFILE_720P));
        assertEquals(0, engine.setRecorderAVConfig(180, 15, 300000));
        assertEquals(0, engine.startRecorder("v1", "videos/", "images/", 1, LVConstants.LVRecordType.AUDIO_AND_VIDEO, true));
        assertEquals(1, engine.mJNIBridge.onCaptureFrame(ByteBuffer.allocateDirect(640 * 360 * 3 / 2), 640, 360, 1L, 0, 0, null));
        Thread.sleep(1100);
        assertEquals(0, engine.stopRecorder());

        File file = new File(dir, "v1.lvr");
        String header = new String(Files.readAllBytes(file.toPath())).split("\n")[0];
        assertTrue(header, header.contains("width=320 height=180 fps=15 bitrate=300000"));
        assertEquals(0, got[0]);
        assertTrue((int) got[1] >= 1100);
        assertEquals(file.length(), got[2]);
        assertEquals(header.length() + 1 + 29 + 320 * 180 * 3 / 2, file.length());
        assertEquals("v1", got[3]);
        assertEquals(file.getPath(), got[4]);
        LVThumbnailImage[] images = (LVThumbnailImage[]) got[5];
        assertEquals((int) got[1] / 1000, images.length);
        assertEquals(1, images[0].time);
        assertTrue(new File(images[0].url).isFile());
    }

    @Test
    public void headsetPlugRoutesAudio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());
    }
}
