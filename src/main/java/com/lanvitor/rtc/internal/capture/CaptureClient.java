/*
 * Abstract base for camera capture backends, plus a process-wide factory: getInstance creates a
 * Camera2Capture when every camera reports a non-legacy camera2 hardware level and SurfaceTexture
 * output is supported, and a Camera1Capture otherwise. The public fields hold the requested
 * resolution, facing, orientation, work thread and callbacks for subclasses to use, and the
 * setters here only store values and log them. Failures are reported through CaptureErrorCallback
 * with the negative codes below.
 */
package com.lanvitor.rtc.internal.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AndroidException;

import com.lanvitor.rtc.internal.utils.LMEngineLogger;

public abstract class CaptureClient {

    public interface CaptureParamsUpdateCallback {
        void onSizeChange(boolean sizeChanged, int previewWidth, int previewHeight, int cameraOrientation);
    }

    public interface CaptureErrorCallback {
        /**
         *
         * 采集错误时回调，详见以下错误码定义
         * @see #ERROR_OPEN_CAMERA #ERROR_START_PREVIEW #ERROR_STOP_PREVIEW #ERROR_STOP_CAMERA
         * @param error_code 错误码
         */
        void onCaptureError(int error_code);
    }

    //打开相机失败
    public static final int ERROR_OPEN_CAMERA = -1;
    //开始预览失败
    public static final int ERROR_START_PREVIEW = -2;
    //停止预览失败
    public static final int ERROR_STOP_PREVIEW = -3;
    //关闭相机失败
    public static final int ERROR_STOP_CAMERA = -4;

    public CaptureErrorCallback mCaptureErrorCallback;
    public CaptureParamsUpdateCallback mOnCaptureSizeChangeCallback;
    public Context mContext = null;
    public SurfaceTexture mPreviewSurfaceTexture = null;
    public boolean mIsCaptureAdapter;
    /**
     * -1 until a facing is chosen.
     */
    public int mCameraFacing = -1;
    public int mCaptureHeight;
    public int mCaptureWidth;
    public int mCaptureRealWidth;
    public int mCaptureRealHeight;
    public int mCameraOrientation;
    public HandlerThread mWorkThread;
    public Handler mWorkHandler;

    /**
     * volatile so the double-checked locking in getInstance hands a fully built instance to other
     * threads.
     */
    private static volatile CaptureClient mInstance;
    public static boolean isSupportCamera2(Context context) {
        boolean supported = false;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return supported;
        }
        // CameraAccessException extends AndroidException, so an access error during the scan
        // returns false and selects Camera1Capture.
        try {
            String[] cameraIdList = manager.getCameraIdList();
            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // A single legacy or unreported camera is enough to fall back to the Camera API
                // for every camera.
                if (hardwareLevel == null || hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
        } catch (AndroidException e) {
            LMEngineLogger.log("CaptureClient", "Camera access exception: " + e);
            return supported;
        }
        // Reached when no camera is legacy, including when the id list is empty.
        boolean surfaceTextureSupported = StreamConfigurationMap.isOutputSupportedFor(SurfaceTexture.class);
        LMEngineLogger.log("CaptureClient", "surfaceTextureSupported: " + surfaceTextureSupported);
        return surfaceTextureSupported;
    }

    /**
     * Only the first call uses the context; later calls return the same instance whatever context
     * they pass.
     */
    public static CaptureClient getInstance(Context context) {
        if (mInstance == null) {
            synchronized (CaptureClient.class) {
                if (mInstance == null) {
                    if (isSupportCamera2(context)) {
                        mInstance = new Camera2Capture(context);
                    } else {
                        mInstance = new Camera1Capture(context);
                    }
                }
            }
        }

        return mInstance;
    }

    public CaptureClient(Context context) {
        mContext = context;
    }

    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract void release();

    public abstract void switchCameraWithId(int cameraId, boolean isNeedRestart);

    public abstract void switchCameraWithFacing(int facing, boolean isNeedRestart);

    public abstract boolean setPreviewTexture(boolean sync, SurfaceTexture st);

    public abstract void stopCameraPreview();

    public abstract int getCaptureWidth();

    public abstract int getCaptureHeight();

    public abstract int getCameraOrientation();

    public abstract boolean isWorking();

    public abstract String getLogTag();

    public void log(String str) {
        LMEngineLogger.log(getLogTag(), str);
    }

    /**
     * Only records the requested size; nothing here restarts a running capture with it.
     */
    public void setCaptureResolution(int width, int height) {
        log("setCaptureResolution  width: " + width + ", height: " + height);
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    public void isCaptureAdapter(boolean isCaptureAdapter) {
        log("isCaptureAdapter: " + isCaptureAdapter);
        mIsCaptureAdapter = isCaptureAdapter;
    }

    public void setOnCaptureParamsUpdateCallback(CaptureParamsUpdateCallback callback) {
        mOnCaptureSizeChangeCallback = callback;
    }

    public void setCaptureErrorCallback(CaptureErrorCallback callback) {
        mCaptureErrorCallback = callback;
    }
}
