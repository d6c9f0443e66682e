/*
 * Entry point of the SDK, one instance per application context. The constructor wires a native
 * bridge logging into the SDK's log folder, an event listener holding this engine, a
 * capture-and-render proxy sharing that bridge, and a headset receiver. Most methods delegate
 * straight to the bridge for native work or to the proxy for camera, display and beauty. The last
 * config passed to setAVConfig is kept so setRecorderAVConfig can scale from it, and native
 * callbacks are reposted to the main thread.
 */
package com.lanvitor.rtc;

import android.bluetooth.BluetoothHeadset;
import com.lanvitor.rtc.beauty.LVBeautyManager;
import com.lanvitor.rtc.internal.capture.CaptureRenderProxy;
import com.lanvitor.rtc.internal.filter.BeautyFilterManager;
import com.lanvitor.rtc.render.LVDisplayView;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.callback.LVResultCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVSDKBridge;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.listener.LVRecordFinishCallback;
import com.lanvitor.rtc.internal.receiver.LVHeadsetReceiver;
import com.lanvitor.rtc.internal.utils.LVFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.rtc.callback.AudioModeTask;
import app.rtc.callback.LiveRoomErrorTask;
import app.rtc.callback.ResultCodeTask;
import app.rtc.callback.SuccessCallbackTask;

/** The SDK's facade: one per application, doing its native work through one LVJNIBridge. */
public class LVRTCEngine {
    /**
     * Written only inside the synchronized getInstance.
     */
    private static LVRTCEngine sInstance;

    /**
     * Application context; getInstance compares it by identity to decide whether to rebuild.
     */
    public final Context mAppContext;
    public LVRTCCallback mLiveRoomCallback;
    final LVJNIBridge mJNIBridge;
    /**
     * Last config given to setAVConfig; null until then.
     */
    private LVAVConfig mAVConfig;
    final CaptureRenderProxy mCaptureProxy;
    private final BeautyFilterManager mBeautyFilterManager = new BeautyFilterManager();
    /**
     * Field initializers run in order, so the filter manager exists when the beauty manager wraps
     * it.
     */
    private final LVBeautyManager mBeautyManager = new LVBeautyManager(mBeautyFilterManager);

    private LVRTCEngine(Context appContext) {
        mAppContext = appContext;
        LVSDKBridge.setContext(appContext);
        mJNIBridge = new LVJNIBridge(appContext, LVConstants.LogLevel.LS_INFO,
                LVFileUtils.getLogFileDir(appContext).getAbsolutePath());
        mJNIBridge.setListener(new LVEventListenerImpl(this));
        mCaptureProxy = new CaptureRenderProxy(appContext);
        mCaptureProxy.setLiveClient(this);
        mCaptureProxy.setRtcContext(mJNIBridge);
        mCaptureProxy.setLiveRoomCallback(mLiveRoomCallback);
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered on the application context, so it is not tied to any activity's lifetime;
        // plug, Bluetooth headset and becoming-noisy broadcasts all reach one receiver.
        appContext.registerReceiver(new LVHeadsetReceiver(), filter);
    }

    /**
     * Any context is reduced to its application context: calls from two activities of one app
     * share an engine, and only a different application context object builds a new one in place
     * of the old.
     */
    public static synchronized LVRTCEngine getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new LVRTCEngine(appContext);
        }
        return sInstance;
    }

    /**
     * Static, so it goes to LVJNIBridge without building an engine.
     */
    public static void setUseTestEnv(boolean useTestEnv) {
        LVJNIBridge.setUseTestEnv(useTestEnv);
    }

    public static String versionName() {
        return LVJNIBridge.getVersionName();
    }

    public boolean initSDK() {
        return mJNIBridge.initSDK();
    }

    /**
     * The native side and the capture proxy get the same config; keeping it lets
     * setRecorderAVConfig derive from it.
     */
    public void setAVConfig(LVAVConfig config) {
        mAVConfig = config;
        mJNIBridge.setAVConfig(config);
        mCaptureProxy.setAVConfig(config);
    }

    public void addDisplayView(Context context, LVDisplayView view) {
        mCaptureProxy.addDisplayView(context, view);
    }

    public void removeDisplayView(LVDisplayView view) {
        mCaptureProxy.removeDisplayView(view);
    }

    /** needOutput: whether the camera's frames go on to the native side (recording), as setNeedOutput. */
    public boolean startCapture(boolean needOutput) {
        // Writes the proxy's flag directly before starting, the same field setNeedOutput sets.
        mCaptureProxy.mNeedOutput = needOutput;
        return mCaptureProxy.startCapture();
    }

    public boolean stopCapture() {
        return mCaptureProxy.stopCapture();
    }

    public boolean switchCamera(LVConstants.LVRTCCameraPosition position) {
        // The enum's value() is passed as the facing, and the proxy's answer is returned as is.
        return mCaptureProxy.switchCameraWithFacing(position.value());
    }

    public void setNeedOutput(boolean needOutput) {
        mCaptureProxy.mNeedOutput = needOutput;
    }

    public boolean isCameraRunning() {
        return mCaptureProxy.isWorking();
    }

    /** Beauty on: the filter renders the local camera with these levels; off: frames pass unfiltered. */
    public void SetBeautyParameter(boolean enable, float beauty, float bright, float tone) {
        // Disabling leaves the stored levels untouched and only removes the render callback;
        // enabling sets all three levels before attaching the filter manager.
        if (enable) {
            mBeautyManager.setBeautyLevel(beauty);
            mBeautyManager.setBrightLevel(bright);
            mBeautyManager.setToneLevel(tone);
        }
        mCaptureProxy.setLVLocalRenderCallback(enable ? mBeautyFilterManager : null);
    }

    /** A camera frame as a GL texture (on its GL thread) to the native side. */
    public int sendVideoFrame(int textureId, int width, int height, float[] matrix, long timestampNs, String extra) {
        // Arguments reordered to the bridge's order, with width and height before the texture id.
        return mJNIBridge.OnTextureFrameCaptured(width, height, textureId, matrix, timestampNs, extra);
    }

    /** A camera frame as an I420 buffer to the native side. */
    public int sendVideoFrame(ByteBuffer data, int width, int height, int rotation, int format, long timestampNs, String extra) {
        // The bridge takes the timestamp before rotation and format, so the order differs from
        // this method's.
        return mJNIBridge.onCaptureFrame(data, width, height, timestampNs, rotation, format, extra);
    }

    /** The result comes back on the main thread: 0 when authorised, else an LVErrorCode. */
    public void auth(String appId, String appSign, String extra, final LVResultCallback callback) {
        JSONObject extraJson = null;
        try {
            // An empty or unparsable extra is passed on as null rather than failing the call.
            extraJson = TextUtils.isEmpty(extra) ? null : new JSONObject(extra);
        } catch (JSONException e) {
            extraJson = null;
        }
        // Whatever thread the bridge answers on, the task is posted to the main looper: SUCCESS
        // goes to SuccessCallbackTask, any other code to ResultCodeTask with that code.
        mJNIBridge.auth(appId, appSign, extraJson, code -> new Handler(Looper.getMainLooper()).post(
                code == LVErrorCode.SUCCESS ? new SuccessCallbackTask(callback) : new ResultCodeTask(callback, code)));
    }

    public int startAudioRecording() {
        return mJNIBridge.startAudioRecording();
    }

    public int stopAudioRecording() {
        return mJNIBridge.stopAudioRecording();
    }

    public void setRecordConfig(String url, String token, String dir, String streamId, LVRecordFinishCallback callback) {
        // The bridge takes dir first, then url, token and streamId.
        mJNIBridge.setRecordConfig(dir, url, token, streamId, callback);
    }

    public int startRecorder(String videoId, String videoPathPrefix, String imagePathPrefix, int screenshotInterval,
                             LVConstants.LVRecordType recordType, boolean isAndroidQ) {
        // Only the enum's ordinal goes to native, so reordering LVRecordType's constants changes
        // what is sent.
        return mJNIBridge.startRecorder(videoId, videoPathPrefix, imagePathPrefix, screenshotInterval,
                recordType.ordinal(), isAndroidQ);
    }

    public int stopRecorder() {
        return mJNIBridge.stopRecorder();
    }

    public void removeTask(String taskId) {
        mJNIBridge.removeTask(taskId);
    }

    public void getClipVideo(int start, int end, String taskId) {
        mJNIBridge.getClipVideo(start, end, taskId);
    }

    public void startPictureInPictureClient(String path) {
        mJNIBridge.startPictureInPictureClient(path);
    }

    public void stopPictureInPictureClient() {
        mJNIBridge.stopPictureInPictureClient();
    }

    /** Recording size with the given short side, keeping the current config's shape (even sides). */
    public int setRecorderAVConfig(int shortSide, int frameRate, int bitrate) {
        // Any non-positive argument returns ERROR_PARAMS and leaves the config unchanged.
        if (shortSide <= 0 || frameRate <= 0 || bitrate <= 0) {
            return LVErrorCode.ERROR_PARAMS;
        }
        // Starts from mAVConfig.clone(), or a fresh LVAVConfig before any config was set.
        LVAVConfig config = mAVConfig != null ? mAVConfig.clone() : new LVAVConfig();
        int w = config.getVideoEncodeWidth(), h = config.getVideoEncodeHeight();
        int shortOld = Math.min(w, h);
        // Both sides scale by shortSide/shortOld, multiplying first, then round down to even:
        // 1280x720 with shortSide 540 gives 960x540; with 481, 855 becomes 854 and 481 becomes
        // 480, so an odd short side ends one less.
        config.setVideoEncodeWidth(w * shortSide / shortOld / 2 * 2).setVideoEncodeHeight(h * shortSide / shortOld / 2 * 2)
                .setVideoFrameRate(frameRate).setVideoTargetBitrate(bitrate);
        // Goes through setAVConfig, so native, the capture proxy and mAVConfig all take the new
        // config.
        setAVConfig(config);
        return LVErrorCode.SUCCESS;
    }

    /** Native events: audio mode changes and errors go to the main thread; room events are not used here. */
    public static class LVEventListenerImpl implements LVEventListener {
        /**
         * Back-reference to the engine that built this listener.
         */
        public final LVRTCEngine engine;

        LVEventListenerImpl(LVRTCEngine engine) {
            this.engine = engine;
        }

        @Override
        public void onAudioModeChange(int isSpeaker) {
            // Reposted to the main looper with the speaker flag as given; a new Handler is made
            // per event.
            new Handler(Looper.getMainLooper()).post(new AudioModeTask(this, isSpeaker));
        }

        @Override
        public void onError(int errorCode) {
            // The error code reaches the task on the main looper unchanged.
            new Handler(Looper.getMainLooper()).post(new LiveRoomErrorTask(this, errorCode));
        }

        @Override public void onEnterRoomComplete(int errorCode, ArrayList<LVUser> users) { }
        @Override public void onExitRoomComplete() { }
        @Override public void onAddMember(LVUser user) { }
        @Override public void onRemoveMember(String userId) { }
        @Override public void onRoomDisconnect(int action) { }
        @Override public void onKickOff(int action, String uid) { }
        @Override public void onRoomReconnected() { }
        @Override public void onPlayStateUpdate(String streamId, String userId, int errorCode) { }
        @Override public void onPlayQualityUpdate(LVVideoStatistic statistic, String userId) { }
        @Override public void onPublishStateUpdate(String streamId, int state) { }
        @Override public void onPublishQualityUpdate(LVVideoStatistic statistic) { }
        @Override public void onReceivedFirstAudioFrame(String userId) { }
        @Override public void onAudioVolume(ArrayList<LVAudioVolume> volumes) { }
        @Override public void onAudioRecordFrame(ByteBuffer buffer, int length, int sampleRates, int channels,
                                                 int bitPerSample, LVConstants.AudioRecordType type) { }
        /**
         * Answers 0 for every display frame.
         */
        @Override public long onDisplayFrame(ByteBuffer buffer, int length, int width, int height, String toUserId,
                                             String channelName) { return 0; }
    }
}
