/*
 * Connects the app to the native "linkv" RTC library, which the static initializer loads once per
 * class load. Public methods mostly forward straight to native methods. Native reports events back
 * through the private static callbacks, each of which gets a WeakReference to this bridge,
 * resolves it with getJNIBridgeObj and passes the event to mEventListener or mMixerCallback. For
 * texture capture, the first frame lazily creates a GL context thread and a YuvConverter under the
 * object lock, and stopPublishing and stop tear that thread down. Both capture paths drop frames
 * until setAVConfig has supplied an encode size, and a successful enterRoom registers a network
 * receiver that stop unregisters.
 */
package com.lanvitor.rtc.internal.jnibridge;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.util.Log;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.callback.LVResultCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVThumbnailImage;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.entity.LVEnterRoomParams;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.listener.LVRecordFinishCallback;
import com.lanvitor.rtc.internal.receiver.LVNetworkTypeChangeReceiver;
import com.lanvitor.rtc.internal.render.GlContextThread;
import com.lanvitor.rtc.internal.src.HardwareVideoEncoder;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.RendererCommon;
import com.lanvitor.rtc.internal.src.TextureBufferImpl;
import com.lanvitor.rtc.internal.src.VideoFrame;
import com.lanvitor.rtc.internal.src.YuvConverter;
import com.lanvitor.rtc.internal.utils.CpuMonitor;
import com.lanvitor.rtc.internal.utils.LVAudioManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class LVJNIBridge {

    private static final String TAG = "LVJNIBridge";
    /**
     * Written only by the static initializer and read by initSDK. If loading fails, NCMRtcInit is
     * skipped and the native methods have no implementation bound, so calling one throws
     * UnsatisfiedLinkError.
     */
    private static volatile boolean mLoadSuccess = false;

    static {
        try {
            System.loadLibrary("linkv");
            mLoadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            mLoadSuccess = false;
        }
        if (mLoadSuccess) {
            // Runs once per class load and only after the library loaded, before any instance can
            // call setup.
            NCMRtcInit();
        }
    }

    private LVEventListener mEventListener;
    private long mNativeContext; // accessed by native methods
    /**
     * Set by mixStream and read by onMixerResultMethodNative. Each mixStream call replaces the
     * previous callback, so only the latest caller gets results.
     */
    private LVResultCallback<Boolean> mMixerCallback = null;
    /**
     * Cleared by release, after which setSpeakerphoneOn does nothing and registerNetworkReceiver
     * passes null to the receiver.
     */
    private Context mContext;
    /**
     * Stays null unless CpuMonitor.isSupported() is true at construction. release checks the same
     * condition before calling reset.
     */
    private CpuMonitor cpuMonitor;
    /**
     * Holds the caller's own instance, not the clone sent to native. The capture paths read the
     * encode width and height from it, and while it is null they drop every frame.
     */
    private LVAVConfig avConfig;
    /**
     * Guarded by the object lock. It is created by the first OnTextureFrameCaptured call and set
     * back to null by stopPublishing and stop, so a later texture frame builds a new one.
     */
    private GlContextThread glContextThread;
    /**
     * Replaced each time the GL thread is recreated. No stop path clears it.
     */
    private YuvConverter yuvConverter;

    public LVJNIBridge(Context context, int logLevel, String logDir) {
        Log.i(TAG, "LVJNIBridge constructor, logLevel: " + logLevel + ", logDir: " + logDir);
        mContext = context;
        // Logging is configured only when both a non-empty directory and a valid level are given.
        // For example, an empty logDir skips it even with LS_VERBOSE.
        if (!TextUtils.isEmpty(logDir) && LVConstants.LogLevel.isRightLevel(logLevel)) {
            Logging.Severity severity;
            switch (logLevel) {
                case LVConstants.LogLevel.LS_VERBOSE:
                    severity = Logging.Severity.LS_VERBOSE;
                    break;
                case LVConstants.LogLevel.LS_INFO:
                    severity = Logging.Severity.LS_INFO;
                    break;
                case LVConstants.LogLevel.LS_ERROR:
                    severity = Logging.Severity.LS_ERROR;
                    break;
                case LVConstants.LogLevel.LS_NONE:
                    severity = Logging.Severity.LS_NONE;
                    break;
                // Any valid level not listed above maps to LS_WARNING for debug output.
                default:
                    severity = Logging.Severity.LS_WARNING;
                    break;
            }
            Log.i(TAG, "LVJNIBridge constructor, enableLogToDebugOutput logLevel: " + severity);
            Logging.enableLogToDebugOutput(severity);
            // Native receives the raw SDK level and the directory, not the mapped Java severity.
            NCMRtcSetCMRtcLogLevel(logLevel, logDir);
        }
        // Native keeps a WeakReference, so it does not keep this bridge alive. Every static
        // callback below gets that reference back as its first argument.
        NCMRtcSetup(new WeakReference<>(this), context);

        if (CpuMonitor.isSupported()) {
            cpuMonitor = new CpuMonitor(context);
        }
    }

    /**
     * These static forwarders need no instance. They rely only on the static initializer having
     * loaded the library.
     */
    public static void setDebugServerIp(final String ip) {
        NCMSetDebugServerIp(ip);
    }

    public native static void NCMSetDebugServerIp(String ip);

    public static String getLogUploadUrl() {
        return NCMLogUploadUrl();
    }

    public native static String NCMLogUploadUrl();

    public static String getBuildVersion() {
        return NCMRtcGetBuildVersion();
    }

    private native static String NCMRtcGetBuildVersion();

    public static void setUseTestEnv(boolean useTestEnv) {
        NCMRtcUseTestEnv(useTestEnv);
    }

    private native static void NCMRtcUseTestEnv(boolean useTestEnv);

    public static void setUseInternationalEnv(boolean useInternationalEnv) {
        NCMRtcUseInternationalEnv(useInternationalEnv);
    }

    private native static void NCMRtcUseInternationalEnv(boolean useInternationalEnv);

    /**
     * Center-crops the buffer to the target aspect ratio and then scales it to the target size.
     * When the size already matches, in either orientation, the input comes back unchanged and is
     * not released. Otherwise the input is released and a new buffer is returned. Either way, the
     * caller releases exactly the buffer it gets back.
     */
    private static VideoFrame.Buffer cropAndScale(int targetWidth, int targetHeight, VideoFrame.Buffer capturedBuffer) {
        final int width = capturedBuffer.getWidth();
        final int height = capturedBuffer.getHeight();

        if ((width == targetWidth && height == targetHeight) || (width == targetHeight && height == targetWidth)) {
            // No adaptation needed, also when the frame is already rotated.
            return capturedBuffer;
        }
        final float frameAspectRatio = width / (float) height;
        final float targetAspectRatio = targetWidth / (float) targetHeight;
        VideoFrame.Buffer scaledBuffer;
        if (frameAspectRatio > targetAspectRatio) {
            // Adapt horizontally.
            final int cropWidth = (int) (height / (float) targetHeight * targetWidth);
            // Example: a 1280x720 frame with a 640x480 target has ratio 1.78 > 1.33, so cropWidth
            // = 720/480*640 = 960. The crop starts at x = (1280-960)/2 = 160 and the 960x720
            // region is scaled to 640x480.
            scaledBuffer = capturedBuffer.cropAndScale((width - cropWidth) / 2, 0, cropWidth, height, targetWidth,
                    targetHeight);
        } else if (frameAspectRatio < targetAspectRatio) {
            // Adapt vertically.
            final int cropHeight = (int) (width / (float) targetWidth * targetHeight);
            // Example: a 640x480 frame with a 1280x720 target has ratio 1.33 < 1.78, so cropHeight
            // = 640/1280*720 = 360. The crop starts at y = (480-360)/2 = 60.
            scaledBuffer = capturedBuffer.cropAndScale(0, (height - cropHeight) / 2, width, cropHeight, targetWidth,
                    targetHeight);
        } else {
            // Equal aspect ratios need no crop, only scaling of the whole frame.
            scaledBuffer = capturedBuffer.cropAndScale(0, 0, width, height, targetWidth, targetHeight);
        }
        // The caller releases only the returned buffer, so the input is released here once the
        // scaled buffer has been created from it.
        capturedBuffer.release();
        return scaledBuffer;
    }

    /**
     * Must be called on a thread whose EGL context should be shared. The first call captures that
     * context and passes it to GlContextThread and HardwareVideoEncoder. If none is current, EGL14
     * returns EGL_NO_CONTEXT and that value is passed on. Returns the native result, or 0 when the
     * frame is dropped.
     */
    public int OnTextureFrameCaptured(int width, int height, int textureId, float[] transform, long timestampNs,
                                      String extraParams) {
        //create render thread
        GlContextThread contextThread;
        // The same lock guards teardown in stopPublishing and stop, so creation and teardown
        // cannot interleave.
        synchronized (this) {
            if (glContextThread == null) {
                Log.i(TAG, "OnTextureFrameCaptured, create handler in capture thread.");
                yuvConverter = new YuvConverter();
                EGLContext context = EGL14.eglGetCurrentContext();
                GlContextThread.setEGLContext(context);
                HardwareVideoEncoder.setEGLContext(context);
                glContextThread = new GlContextThread();
                // The thread starts with the first frame's size. Later frames of a different size
                // do not restart it.
                glContextThread.start(width, height);
            }
            // a stop on another thread may clear the fields once the lock is released
            contextThread = glContextThread;
        }

        if (contextThread == null) {
            return 0;
        }
        // The frame is dropped before the texture is wrapped, but the GL thread created above
        // stays alive.
        if (avConfig == null) {
            Log.i(TAG, "OnTextureFrameCaptured, avConfig is null.");
            return 0;
        }
        int result = 0;
        // The texture is wrapped with the GL thread's handler and the shared converter. A null
        // transform stays null instead of becoming an identity matrix.
        TextureBufferImpl textureBuffer =
                new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, textureId,
                        transform ==
                                null ? null : RendererCommon.convertMatrixToAndroidGraphicsMatrix(transform),
                        contextThread.getHandler(), yuvConverter, null);
        // Every texture frame is fitted to the current encode size before it reaches native.
        VideoFrame.Buffer buffer =
                cropAndScale(avConfig.getVideoEncodeWidth(), avConfig.getVideoEncodeHeight(), textureBuffer);
        // Rotation is passed as 0. The Java reference to the buffer is released as soon as the
        // native call returns.
        result = NCMRtcOnTextureFrameCaptured(0, timestampNs, buffer, extraParams);
        // Releases whichever buffer cropAndScale returned: the wrapped texture when sizes matched,
        // otherwise the scaled copy.
        buffer.release();
        return result;
    }

    private native int NCMRtcOnTextureFrameCaptured(int rotation, long timestamp_ns, Object buffer,
                                                    String extraParams);

    /**
     * Only I420 frames are accepted, and any other type throws IllegalArgumentException. Native
     * receives both the source size and the encode size from avConfig.
     */
    public int onCaptureFrame(ByteBuffer buf, int width, int height, long timestampNs, int rotation,
                              int deliverFrameType, String extraParams) {
        int result = 0;
        // This check comes before the type check, so while avConfig is null even an unsupported
        // frame type returns 0 instead of throwing.
        if (avConfig == null) {
            Log.i(TAG, "onCaptureFrame, avConfig is null.");
            return 0;
        }
        switch (deliverFrameType) {
            case LVConstants.VideoFrameType.VF_I420:
                result = NCMRtcOnI420FrameCaptured(rotation, timestampNs, width, height, avConfig.getVideoEncodeWidth(),
                        avConfig.getVideoEncodeHeight(), buf, extraParams);
                break;
            default:
                throw new IllegalArgumentException("Unsupport frame tpye: " + deliverFrameType);
        }
        return result;
    }

    private native int NCMRtcOnI420FrameCaptured(int rotate, long timestamp, int width, int height,
                                                 int encodeWidth, int encodeHeight, ByteBuffer origin, String extraParams);

    /**
     * Returns null when the argument is not a WeakReference, when the referent has been collected,
     * or when it holds something other than a bridge. Every callback then drops the event.
     */
    private static LVJNIBridge getJNIBridgeObj(Object weak_this) {
        if (weak_this instanceof WeakReference) {
            WeakReference reference = (WeakReference) weak_this;
            if (reference.get() instanceof LVJNIBridge) {
                return (LVJNIBridge) reference.get();
            }
        }
        return null;
    }

    //appId: 申请到的应用id
    //appKey: 对应appId的密钥
    public synchronized void auth(final String appId, final String appKey, JSONObject extra,
                                  final LVResultCallback<Integer> authCallback) {
        // The latch is counted down as soon as the worker thread starts, so auth returns before
        // NCMRtcAuth finishes. The result reaches authCallback on that worker thread. Because the
        // method is synchronized, the wait holds the object lock, and an interrupt ends the wait
        // early.
        final CountDownLatch latchDone = new CountDownLatch(1);
        new Thread(() -> {

            latchDone.countDown();
            // A null extra is sent to native as an empty string.
            String extraString = extra != null ? extra.toString() : "";

            int ret = NCMRtcAuth(appId, appKey, extraString);
            Log.i(TAG, "auth result: " + ret);
            // Without a callback, the result is only logged.
            if (authCallback != null) {
                authCallback.onResult(ret);
            }
        }).start();
        try {
            latchDone.await();
        } catch (InterruptedException e) {
            // don't care
        }
    }

    private native int NCMRtcAuth(String appId, String appKey, String extra);

    /**
     * A null params returns false without calling native. Native returns 0 on success, and only
     * then is the network receiver registered.
     */
    public boolean enterRoom(LVEnterRoomParams params) {
        if (params == null) {
            return false;
        }
        String userId = params.getUserId();
        boolean isHost = params.isHost();
        String roomId = params.getRoomId();
        boolean isAudioOnly = params.isAudioOnly();
        int encoderFlag = params.getEncoderFlag();
        int decoderFlag = params.getDecoderFlag();
        int signalTimeoutSec = params.getSignalTimeoutSec();
        int mediaTimeoutSec = params.getMediaTimeoutSec();
        Object audioConfig = params.getExternalAudioConfig();

        if (NCMRtcEnterRoom(userId, isHost, roomId, isAudioOnly, encoderFlag, decoderFlag, signalTimeoutSec,
                mediaTimeoutSec, audioConfig) == 0) {
            registerNetworkReceiver();
            return true;
        }
        return false;
    }

    private native int NCMRtcEnterRoom(String userId, boolean isHost, String roomId, boolean isAudioOnly,
                                       int encoderFlag, int decoderFlag, int signalTimeoutMs, int mediaTimeoutMs, Object audioConfig);

    public void setPublishQualityMonitorCycle(int cycleMs) {
        NCMRtcSetPublishQualityMonitorCycle(cycleMs);
    }

    private native void NCMRtcSetPublishQualityMonitorCycle(int cycleMs);

    public void setPlayQualityMonitorCycle(int cycleMs) {
        NCMRtcSetPlayQualityMonitorCycle(cycleMs);
    }

    private native void NCMRtcSetPlayQualityMonitorCycle(int cycleMs);

    /**
     * Read by every event callback below. While it is null, all events from native are dropped.
     */
    public void setListener(LVEventListener listener) {
        mEventListener = listener;
    }

    public void setAudioVolumeCallback(boolean enable, int intervalMs) {
        NCMRtcSetAudioVolumeCallback(enable, intervalMs);
    }

    private native void NCMRtcSetAudioVolumeCallback(boolean enable, int intervalMs);

    /**
     * A null config is ignored and leaves any earlier config in place. Native gets a clone, while
     * the field keeps the caller's instance for encode-size lookups. Call this before capturing
     * frames, because both capture paths return 0 until it is set.
     */
    public void setAVConfig(LVAVConfig config) {
        if (config == null) {
            return;
        }
        avConfig = config;
        config = config.clone();
        Log.i(TAG, "setAVConfig: " + config.toString());
        NCMRtcSetAVConfig(config);
    }

    private native void NCMRtcSetAVConfig(Object config);

    public void startPublishing() {
        NCMRtcStartPublishing();
    }

    private native void NCMRtcStartPublishing();

    /**
     * The GL thread and both shared EGL references are cleared before native publishing stops. The
     * next texture frame recreates them from whatever EGL context is current then.
     */
    public void stopPublishing() {
        synchronized (this) {
            if (glContextThread != null) {
                GlContextThread.setEGLContext(null);
                glContextThread.stop();
                glContextThread = null;
                HardwareVideoEncoder.setEGLContext(null);
            }
        }
        NCMRtcStopPublishing();
    }

    private native void NCMRtcStopPublishing();

    public void startPlayingStream(String stream) {
        NCMRtcStartPlayingStream(stream);
    }

    private native void NCMRtcStartPlayingStream(String stream);

    public void stopPlayingStream(String stream) {
        NCMRtcStopPlayingStream(stream);
    }

    private native void NCMRtcStopPlayingStream(String stream);

    /**
     * Unregisters the network receiver first, then exits the room, then does the same GL teardown
     * as stopPublishing. The teardown runs even when native exit fails, and the method returns
     * true only when native exit returned 0.
     */
    public boolean stop() {
        LVNetworkTypeChangeReceiver.getInstance().unregister();

        boolean bRet = NCMRtcExitRoom() == 0 ? true : false;
        synchronized (this) {
            if (glContextThread != null) {
                GlContextThread.setEGLContext(null);
                glContextThread.stop();
                glContextThread = null;
                HardwareVideoEncoder.setEGLContext(null);
            }
        }
        return bRet;
    }

    private native int NCMRtcExitRoom();

    /**
     * Clears the context before finalizing native, so later speakerphone calls do nothing.
     */
    public void release() {
        mContext = null;
        NCMRtcFinalize();
        if (CpuMonitor.isSupported()) {
            cpuMonitor.reset();
        }
    }

    private native void NCMRtcFinalize();

    public int pushExternalAudioBuffer(byte[] data) {
        return NCMRtcPushExternalAudioBuffer(data);
    }

    private native int NCMRtcPushExternalAudioBuffer(byte[] data);

    public void setSpeakerphoneOn(boolean on) {
        if (mContext != null) {
            LVAudioManager audioManager = LVAudioManager.getInstance(mContext);
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public void setOutPutMute(boolean mute) {
        NCMRtcSetAudioOutPutMute(mute);
    }

    private native void NCMRtcSetAudioOutPutMute(boolean mute);

    /**
     * The callback is stored before the native call, so a result reported during or after mixing
     * finds it.
     */
    public void mixStream(LVMixStreamConfig config, LVResultCallback<Boolean> callback) {
        mMixerCallback = callback;
        NCMRtcMixStream(config);
    }

    public void stopMixStream() {
        NCMStopMixStream();
    }

    private native void NCMStopMixStream();

    public void setAudioMixingMode(int mode) {
        NCMRtcSetAudioMixingMode(mode);
    }

    private native void NCMRtcSetAudioMixingMode(int mode);

    public void stopAudioMixing() {
        NCMRtcStopAudioMixing();
    }

    private native void NCMRtcStopAudioMixing();

    public void cacheAudioMixingData(ByteBuffer buffer, int length) {
        NCMRtcCacheAudioMixingData(buffer, length);
    }

    private native void NCMRtcCacheAudioMixingData(ByteBuffer buffer, int length);

    /**
     * Logs the calling thread's id, then passes the caller's object and audio format to native.
     * The native return value is returned unchanged.
     */
    public int initAudioMixingCache(Object thiz, int sampleRate, int channels, int audioFormat) {
        Log.i(TAG, "initAudioMixingCache: " + Thread.currentThread().getId());
        return NCMRtcInitAudioMixingCache(thiz, sampleRate, channels, audioFormat);
    }

    private native int NCMRtcInitAudioMixingCache(Object thiz, int sampleRate, int channels, int audioFormat);

    private static native void NCMRtcInit();

    private native void NCMRtcSetCMRtcLogLevel(int level, String path);

    private native void NCMRtcSetup(Object ref, Object context);

    public int getSoundLevelByUserId(String userId) {
        return NCMRtcGetSoundLevelByUserId(userId);
    }

    private native int NCMRtcGetSoundLevelByUserId(String userId);

    public int pushAppAudioBuffer(byte[] data, int bytesPerSample, int channelNumber, int sampleRate) {
        return NCMRtcPushAppAudioBuffer(data, bytesPerSample, channelNumber, sampleRate);
    }

    private native int NCMRtcPushAppAudioBuffer(byte[] data, int bytesPerSample, int channelNumber, int sampleRate);

    public void setAudioModel(int model) {
        NCMSetAudioModel(model);
    }

    public native void NCMSetAudioModel(int model);

    public void setPlayVolume(String stream, int volume) {
        NCMSetPlayVolume(stream, volume);
    }

    private native void NCMSetPlayVolume(String stream, int volume);

    /**
     * The enum ordinal is what native receives, so reordering the Audio3AMode constants changes
     * the values sent.
     */
    public void setAecMode(LVConstants.Audio3AMode mode) {
        NCMSetAecMode(mode.ordinal());
    }

    public native void NCMSetAecMode(int mode);

    /**
     * Sends the ordinal, like setAecMode, so it depends on the same enum order.
     */
    public void setNsMode(LVConstants.Audio3AMode mode) {
        NCMSetNsMode(mode.ordinal());
    }

    public native void NCMSetNsMode(int mode);

    /**
     * The wrapper gives native a non-null callback object even when callback is null, and it then
     * ignores every event.
     */
    public void setRecordConfig(String recordFilePath, String uploadUrl, String token, String streamId,
                                LVRecordFinishCallback callback) {
        NCMSetRecordConfig(recordFilePath, uploadUrl, token, streamId, new RecordFinishCallbackWrapper(callback));
    }

    private native static void NCMSetRecordConfig(String recordFilePath, String uploadUrl, String token,
                                                  String streamId, Object callback);

    private native static void NCMSendPictureInPictureClient(ByteBuffer byteBuffer);

    public void startPictureInPictureClient(String url) {
        NCMStartPictureInPictureClient(url);
    }

    private native static int NCMStartPictureInPictureClient(String url);

    public void stopPictureInPictureClient() {
        NCMStopPictureInPictureClient();
    }

    private native static void NCMStopPictureInPictureClient();

    public void sendPictureInPictureMessage(String sei, boolean isHighFrequency) {
        NCMSendPictureInPictureMessage(sei, isHighFrequency);
    }

    private native static void NCMSendPictureInPictureMessage(String sei, boolean isHighFrequency);

    public void removeTask(String fileName) {
        NCMRemoveTask(fileName);
    }

    private native static void NCMRemoveTask(String fileName);

    private native void NCMRtcMixStream(Object config);

    private native void NCMRtcSetAudioRecordEnable(int enable);

    public void getClipVideo(int start, int end, String fileName) {
        NCMGetClipVideo(start, end, fileName);
    }

    private native static void NCMGetClipVideo(int start, int end, String fileName);

    public int startAudioRecording() {
        return NCMStartAudioRecording();
    }

    private native static int NCMStartAudioRecording();

    public int stopAudioRecording() {
        return NCMStopAudioRecording();
    }

    private native static int NCMStopAudioRecording();

    private native static int NCMStartRecorder(String path, String name, int duration);

    private native static int NCMStartRecorder(String videoId, String videoPathPrefix, String imagePathPrefix,
                                               int screenshotInterval, int recordType, boolean isAndroidQ);

    private native static int NCMStopRecorder();

    private native static int NCMStopRecorder(String path);

    /**
     * ipInfo is serialized to a JSON string, and a null argument throws NullPointerException.
     */
    public void setIpInfo(JSONObject ipInfo) {
        NCMRtcSetIpInfo(ipInfo.toString());
    }

    private native void NCMRtcSetIpInfo(String host_ipport_info);

    public void linkRoom(String roomId, String linkedRoomId) {
        NCMRtcLinkRoom(roomId, linkedRoomId);
    }

    private native void NCMRtcLinkRoom(String roomId, String linkedRoomId);

    public void unLinkRoom(String roomId, String unlinkedRoomId) {
        NCMRtcUnLinkRoom(roomId, unlinkedRoomId);
    }

    private native void NCMRtcUnLinkRoom(String roomId, String unlinkedRoomId);

    private native void NCMRtcSetNetStateUpdate(boolean state);

    private native void NCMNetTypeChanged();

    public void reportAuthCostTime(int costMs) {
        NCMAuthCostMs(costMs);
    }

    private native void NCMAuthCostMs(int costMs);

    public int startRecorder(String path, String name, int duration) {
        return NCMStartRecorder(path, name, duration);
    }

    public int startRecorder(String videoId, String videoPathPrefix, String imagePathPrefix, int screenshotInterval,
                             int recordType, boolean isAndroidQ) {
        return NCMStartRecorder(videoId, videoPathPrefix, imagePathPrefix, screenshotInterval, recordType, isAndroidQ);
    }

    public int stopRecorder() {
        return NCMStopRecorder();
    }

    public int stopRecorder(String path) {
        return NCMStopRecorder(path);
    }

    /**
     * ORs every type's code into one flag word. For example, types with codes 1 and 4 send 5, and
     * no arguments send 0.
     */
    public void setAudioRecordEnable(LVConstants.AudioRecordType... types) {
        int enableFlags = 0;
        for (int i = 0; i < types.length; ++i) {
            enableFlags |= types[i].getCode();
        }
        NCMRtcSetAudioRecordEnable(enableFlags);
    }

    /**
     * Called from native with the WeakReference. If userList is not an ArrayList, including null,
     * the listener gets an empty list instead.
     */
    @SuppressWarnings("unused")
    private static void onEnterRoomCompleteNative(Object object, int error, Object userList) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        ArrayList<LVUser> users;
        if (jniBridge != null && jniBridge.mEventListener != null) {
            users = new ArrayList<>();
            if (userList instanceof ArrayList) {
                users = (ArrayList<LVUser>) userList;
            }
            jniBridge.mEventListener.onEnterRoomComplete(error, users);
        }
    }

    /**
     * Sends one onAddMember per user, in list order. A userList that is not an ArrayList produces
     * no events at all.
     */
    @SuppressWarnings("unused")
    private static void onAddRemoterMethodNative(Object object, Object userList) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            if (userList instanceof ArrayList) {
                ArrayList<LVUser> users = (ArrayList<LVUser>) userList;

                for (int index = 0; index < users.size(); ++index) {
                    jniBridge.mEventListener.onAddMember(users.get(index));
                }
            }
        }
    }

    /**
     * Forwards the departed user's id as given by native.
     */
    @SuppressWarnings("unused")
    private static void onRemoveRemoterMethodNative(Object object, String userId) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onRemoveMember(userId);
        }
    }

    /**
     * Converts the frame to I420 and copies the Y, U and V planes back to back into one direct
     * buffer. The size is the sum of the plane capacities: for a tightly packed 640x480 frame that
     * is 307200 + 76800 + 76800 = 460800 bytes. Only the Y stride is passed along. Returns the
     * listener's result, or 0 when there is no listener.
     */
    @Deprecated
    @SuppressWarnings("unused")
    private static long onDisplayFrameMethodFromNative(Object object, VideoFrame videoFrame, String uid,
                                                       String recordTaskId) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            VideoFrame.I420Buffer i420Buffer = videoFrame.getBuffer().toI420();
            int length =
                    i420Buffer.getDataY().capacity() + i420Buffer.getDataU().capacity() + i420Buffer.getDataV().capacity();
            ByteBuffer nativeByteBuffer = ByteBuffer.allocateDirect(length);
            nativeByteBuffer.put(i420Buffer.getDataY()).put(i420Buffer.getDataU()).put(i420Buffer.getDataV());
            // The puts left the position at the end, so it is rewound so that the listener reads
            // from byte 0.
            nativeByteBuffer.rewind();
            videoFrame.release();
            if (recordTaskId == null) {
                recordTaskId = "";
            }
            long result = jniBridge.mEventListener.onDisplayFrame(nativeByteBuffer, i420Buffer.getWidth(),
                    i420Buffer.getHeight(), i420Buffer.getStrideY(), uid, recordTaskId);
            // the planes were copied, so the buffer made by toI420 is released
            i420Buffer.release();
            return result;
        }
        return 0;
    }

    /**
     * Passes the native buffer and its geometry to the listener without copying. Returns 0 when
     * there is no listener.
     */
    @SuppressWarnings("unused")
    private static long onFrameFromNative(Object object, ByteBuffer byteBuffer, int width, int height, int strideY,
                                          String streamId, String recordTaskId) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            return jniBridge.mEventListener.onDisplayFrame(byteBuffer, width, height, strideY, streamId, recordTaskId);
        }
        return 0;
    }

    /**
     * Empty or non-list volume reports are dropped, so the listener never sees an empty list.
     */
    private static void onAudioVolumeNative(Object object, Object infosList) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            if (infosList instanceof ArrayList) {
                ArrayList infos = (ArrayList) infosList;
                if (infos.size() > 0) {
                    jniBridge.mEventListener.onAudioVolume(infos);
                }
            }
        }
    }

    /**
     * Receives per-stream audio data from native and does nothing with it.
     */
    @SuppressWarnings("unused")
    private static void onAudioDataMethodFromNative(Object object, String sid, String uid, ByteBuffer byteBuffer,
                                                    int bytesPerSample, int sampleRate, int numberOfChannels, int numberOfFrames) {
    }

    /**
     * Delivers the mixing result to the callback from the latest mixStream call.
     */
    @SuppressWarnings("unused")
    private static void onMixerResultMethodNative(Object object, boolean result) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mMixerCallback != null) {
            jniBridge.mMixerCallback.onResult(result);
        }
    }

    @SuppressWarnings("unused")
    private static void onAudioModeChangeNative(Object object, int model) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onAudioModeChange(model);
        }
    }

    /**
     * Forwards the kick-out reason and room id. At this layer it is reported as onKickOff.
     */
    @SuppressWarnings("unused")
    private static void onKickOutNative(Object object, int reason, String roomId) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onKickOff(reason, roomId);
        }
    }

    @SuppressWarnings("unused")
    private static void onPublishStateUpdateNative(Object object, String publishMode, int errorCode) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onPublishStateUpdate(publishMode, errorCode);
        }
    }

    /**
     * Statistics that are not LVVideoStatistic are dropped silently.
     */
    @SuppressWarnings("unused")
    private static void onPublishQualityUpdateNative(Object object, Object video) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null && video instanceof LVVideoStatistic) {
            jniBridge.mEventListener.onPublishQualityUpdate(((LVVideoStatistic) video));
        }
    }

    @SuppressWarnings("unused")
    private static void onPlayStateUpdateNative(Object object, String stream, String url, int code) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onPlayStateUpdate(stream, url, code);
        }
    }

    /**
     * Like the publish variant, it also passes the stream id along with the statistics.
     */
    @SuppressWarnings("unused")
    private static void onPlayQualityUpdateNative(Object object, Object video, String stream) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null && video instanceof LVVideoStatistic) {
            jniBridge.mEventListener.onPlayQualityUpdate(((LVVideoStatistic) video), stream);
        }
    }

    @SuppressWarnings("unused")
    private static void onReceivedFirstAudioFrameNative(Object object, String uid) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onReceivedFirstAudioFrame(uid);
        }
    }

    @SuppressWarnings("unused")
    private static void onRoomDisconnectNative(Object object, int errorcode) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onRoomDisconnect(errorcode);
        }
    }

    @SuppressWarnings("unused")
    private static void onExitRoomCompleteNative(Object object) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onExitRoomComplete();
        }
    }

    @SuppressWarnings("unused")
    private static void onRoomReconnectedNative(Object object) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onRoomReconnected();
        }
    }

    /**
     * The native record code is mapped back to an AudioRecordType with from before it reaches the
     * listener.
     */
    @SuppressWarnings("unused")
    private static void onAudioRecordMixStreamNative(Object object, ByteBuffer buffer, int length, int sampleRate,
                                                     int channels, int sampleBytes, int audioRecordCode) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);

        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onAudioRecordFrame(buffer, length, sampleRate, channels, sampleBytes,
                    LVConstants.AudioRecordType.from(audioRecordCode));
        }
    }

    @SuppressWarnings("unused")
    private static void onErrorNative(Object object, int reason) {
        LVJNIBridge jniBridge = getJNIBridgeObj(object);
        if (jniBridge != null && jniBridge.mEventListener != null) {
            jniBridge.mEventListener.onError(reason);
        }
    }

    public static String getVersionName() {
        return NCMRtcGetVersionName();
    }

    private native static String NCMRtcGetVersionName();

    public static int getVersionNumber() {
        return NCMRtcGetSDKVersion();
    }

    private native static int NCMRtcGetSDKVersion();

    /**
     * Reports only whether the library loaded. It says nothing about native auth or setup.
     */
    public boolean initSDK() {
        return mLoadSuccess;
    }

    /**
     * Forwards each record and picture-in-picture event to the wrapped callback and ignores them
     * when that callback is null.
     */
    public static class RecordFinishCallbackWrapper implements LVRecordFinishCallback {

        private LVRecordFinishCallback callback;

        public RecordFinishCallbackWrapper(LVRecordFinishCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onRecordFinish(int code, int recordTime, long size, String videoId, String fileUrl,
                                   LVThumbnailImage[] images) {
            if (callback != null) {
                callback.onRecordFinish(code, recordTime, size, videoId, fileUrl, images);
            }
        }

        @Override
        public void onUploadPersent(String filePath, final int progress) {
            if (callback != null) {
                callback.onUploadPersent(filePath, progress);
            }
        }

        @Override
        public void didReceivePictureInPictureException(int code) {
            if (callback != null) {
                callback.didReceivePictureInPictureException(code);
            }
        }

        @Override
        public void didReceivePictureInPictureMessage(String sei, boolean isHighFrequency) {
            if (callback != null) {
                callback.didReceivePictureInPictureMessage(sei, isHighFrequency);
            }
        }
    }

    /**
     * Uses the singleton receiver, so each successful enterRoom registers again through the same
     * instance. Connectivity changes go to NCMRtcSetNetStateUpdate and type changes to
     * NCMNetTypeChanged.
     */
    private void registerNetworkReceiver() {
        LVNetworkTypeChangeReceiver.getInstance().register(mContext,
                new LVNetworkTypeChangeReceiver.OnNetworkTypeChangeCallback() {
            @Override
            public void onNetworkStateUpdate(boolean state) {
                Logging.d(TAG, "onNetworkStateUpdate  connected: " + state);
                NCMRtcSetNetStateUpdate(state);
            }

            @Override
            public void onNetworkTypeChanged() {
                Logging.d(TAG, "onNetworkTypeChanged.");
                NCMNetTypeChanged();
            }
        });
    }

}
