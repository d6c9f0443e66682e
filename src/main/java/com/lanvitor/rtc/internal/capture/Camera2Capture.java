/*
 * Drives a camera through camera2 for the capture client. startCapture makes the work thread and
 * posts openCamera, which picks a device, fixes the real capture size and opens it; onOpened
 * stores the device, reports the size and tries startCameraPreview. setPreviewTexture posts the
 * texture and tries the same, so whichever of the two arrives second builds the capture session.
 * Stop, switch and release also post to that thread, where mCamera, mSession and the real size are
 * written.
 */
package com.lanvitor.rtc.internal.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.util.Collections;

/**
 * camera2 back end. Like Camera1Capture, every camera call runs on one work thread, and facings use
 * Camera.CameraInfo's values (0 back, 1 front). Preview starts once both the camera and a texture are there.
 */
public class Camera2Capture extends CaptureClient {
    private static final String TAG = "Camera2Capture";

    private final CameraManager mManager;
    /**
     * Volatile because isWorking reads it from callers' threads while the work thread sets it.
     */
    private volatile CameraDevice mCamera;
    /**
     * Non-null while a preview session runs; startCameraPreview refuses to build a second one.
     */
    private CameraCaptureSession mSession;
    /**
     * Position in getCameraIdList, not the id string; -1 means pick by facing.
     */
    private int mCameraIndex = -1;

    public Camera2Capture(Context context) {
        super(context);
        mManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private void initHandler() {
        if (mWorkHandler == null) {
            mWorkThread = new HandlerThread("Camera2.WorkThread");
            mWorkThread.start();
            mWorkHandler = new Handler(mWorkThread.getLooper());
        }
    }

    private void error(int code) {
        if (mCaptureErrorCallback != null) {
            mCaptureErrorCallback.onCaptureError(code);
        }
    }

    /** The camera at mCameraIndex if one was chosen by id, else the first with mCameraFacing (front when unset). */
    private void openCamera() {
        // Already open: a repeated startCapture leaves the device as is.
        if (mCamera != null) {
            return;
        }
        try {
            String[] ids = mManager.getCameraIdList();
            if (mCameraFacing == -1 && mCameraIndex == -1) {
                mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            // Any facing other than back maps to front.
            int lensFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
            for (int i = 0; i < ids.length; i++) {
                CameraCharacteristics chars = mManager.getCameraCharacteristics(ids[i]);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                // By index, the i-th id is taken whatever its facing; by facing, the first
                // matching id wins, so with id 0 back and id 1 front, front facing picks 1.
                if (mCameraIndex == -1 ? facing != null && facing == lensFacing : i == mCameraIndex) {
                    Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    mCameraOrientation = orientation == null ? 0 : orientation;
                    StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Without a stream map the requested size is used as the real size.
                    Size size = map == null ? null
                            : CameraPreviewHelper.getOptimalCamera2Size(map.getOutputSizes(SurfaceTexture.class), mCaptureWidth, mCaptureHeight);
                    mCaptureRealWidth = size == null ? mCaptureWidth : size.getWidth();
                    mCaptureRealHeight = size == null ? mCaptureHeight : size.getHeight();
                    log("openCamera  id: " + ids[i] + ", size: " + mCaptureRealWidth + "x" + mCaptureRealHeight
                            + ", orientation: " + mCameraOrientation);
                    // Opened asynchronously; callbacks run on mWorkHandler, keeping camera state
                    // on the work thread.
                    mManager.openCamera(ids[i], new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            mCamera = camera;
                            log("camera opened: " + camera.getId());
                            if (mOnCaptureSizeChangeCallback != null) {
                                // The flag is true only when both sides differ from the request:
                                // asking for 1280x720 and getting 1280x960 reports false.
                                mOnCaptureSizeChangeCallback.onSizeChange(mCaptureWidth != mCaptureRealWidth && mCaptureHeight != mCaptureRealHeight,
                                        mCaptureRealWidth, mCaptureRealHeight, mCameraOrientation);
                            }
                            // Starts the preview only if a texture is already set; otherwise
                            // setPreviewTexture does it later.
                            startCameraPreview();
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            closeCamera(camera);
                        }

                        @Override
                        public void onError(CameraDevice camera, int code) {
                            closeCamera(camera);
                            error(code);
                        }
                    }, mWorkHandler);
                    return;
                }
            }
            log("openCamera  no camera for facing " + mCameraFacing + " / index " + mCameraIndex);
            error(ERROR_OPEN_CAMERA);
        } catch (CameraAccessException | RuntimeException e) {
            log("openCamera error: " + e);
            error(ERROR_OPEN_CAMERA);
        }
    }

    /**
     * A stale device, such as one disconnected after a switch, is just closed; the session and
     * mCamera are cleared only for the current device.
     */
    private void closeCamera(CameraDevice camera) {
        if (camera == mCamera) {
            closeSession();
            mCamera = null;
        }
        camera.close();
        log("camera closed: " + camera.getId());
    }

    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    private void startCameraPreview() {
        // Camera and texture are captured here so the configured callback can tell whether either
        // changed meanwhile.
        final CameraDevice camera = mCamera;
        final SurfaceTexture texture = mPreviewSurfaceTexture;
        if (camera == null || texture == null || mSession != null) {
            return;
        }
        try {
            // The texture's buffer takes the camera's real size before the Surface wraps it.
            texture.setDefaultBufferSize(mCaptureRealWidth, mCaptureRealHeight);
            final Surface surface = new Surface(texture);
            camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A session configured for an old camera or texture is closed and dropped.
                    if (camera != mCamera || texture != mPreviewSurfaceTexture) {
                        session.close();
                        return;
                    }
                    try {
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        session.setRepeatingRequest(builder.build(), null, mWorkHandler);
                        // Recorded only after the repeating request starts, so a failure leaves
                        // mSession null and a later call can retry.
                        mSession = session;
                        log("preview started on camera " + camera.getId());
                    } catch (CameraAccessException | RuntimeException e) {
                        log("startCameraPreview error: " + e);
                        error(ERROR_START_PREVIEW);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    error(ERROR_START_PREVIEW);
                }
            }, mWorkHandler);
        } catch (CameraAccessException | RuntimeException e) {
            log("createCaptureSession error: " + e);
            error(ERROR_START_PREVIEW);
        }
    }

    /**
     * Posted so it runs after tasks already queued, such as a pending open. clearSurface false
     * keeps the texture for a restart. Real size and orientation reset to 0, which the getters
     * then return.
     */
    private void stopCapture(boolean clearSurface) {
        if (mWorkHandler == null) {
            return;
        }
        mWorkHandler.post(() -> {
            if (mCamera != null) {
                closeCamera(mCamera);
            }
            if (clearSurface) {
                mPreviewSurfaceTexture = null;
            }
            mCameraOrientation = 0;
            mCaptureRealWidth = 0;
            mCaptureRealHeight = 0;
        });
    }

    /**
     * Queued in order: close with the texture kept, open, then set the saved texture. That last
     * task finds no device yet, since onOpened is queued behind it, so onOpened starts the preview
     * on the kept texture.
     */
    private void restartCapture() {
        SurfaceTexture texture = mPreviewSurfaceTexture;
        stopCapture(false);
        startCapture();
        setPreviewTexture(false, texture);
    }

    @Override
    public void startCapture() {
        log("startCapture.");
        initHandler();
        mWorkHandler.post(this::openCamera);
    }

    @Override
    public void stopCapture() {
        log("stopCapture.");
        stopCapture(true);
    }

    @Override
    public void release() {
        if (mWorkHandler != null) {
            // Pending tasks such as a queued open are dropped before the stop is posted.
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        stopCapture();
        // Cleared at once, so errors from the posted stop or a device still closing are not
        // reported.
        mCaptureErrorCallback = null;
    }

    @Override
    public void switchCameraWithId(int cameraId, boolean isNeedRestart) {
        log("switchCameraWithId  cameraId: " + cameraId);
        try {
            // cameraId is a position in the id list; out of range or unchanged is ignored. Facing
            // -1 makes openCamera select by index.
            if (cameraId >= 0 && cameraId < mManager.getCameraIdList().length && cameraId != mCameraIndex) {
                mCameraIndex = cameraId;
                mCameraFacing = -1;
                if (isNeedRestart) {
                    restartCapture();
                }
            }
        } catch (CameraAccessException e) {
            log("switchCameraWithId error: " + e);
        }
    }

    @Override
    public void switchCameraWithFacing(int facing, boolean isNeedRestart) {
        log("switchCameraWithFacing  facing: " + facing + ", restart: " + isNeedRestart);
        // Only back or front, and only a change, is taken; clearing mCameraIndex makes openCamera
        // select by facing.
        if ((facing == Camera.CameraInfo.CAMERA_FACING_BACK || facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                && facing != mCameraFacing) {
            mCameraFacing = facing;
            mCameraIndex = -1;
            if (isNeedRestart) {
                restartCapture();
            }
        }
    }

    /** A null texture only clears it; a new one (re)starts the preview on it. */
    @Override
    public boolean setPreviewTexture(boolean sync, SurfaceTexture st) {
        // No work thread before the first startCapture, so nothing is queued and false is
        // returned.
        if (mWorkHandler == null) {
            return false;
        }
        mWorkHandler.post(() -> {
            // The same texture keeps its session, and startCameraPreview then returns early.
            if (st != mPreviewSurfaceTexture) {
                closeSession();
            }
            mPreviewSurfaceTexture = st;
            startCameraPreview();
        });
        return true;
    }

    @Override
    public void stopCameraPreview() {
        if (mWorkHandler != null) {
            // Closes only the session; the device stays open and a later setPreviewTexture builds
            // a new session.
            mWorkHandler.post(this::closeSession);
        }
    }

    @Override
    public int getCaptureWidth() {
        // Real size chosen in openCamera; 0 after a stop.
        return mCaptureRealWidth;
    }

    @Override
    public int getCaptureHeight() {
        return mCaptureRealHeight;
    }

    @Override
    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    @Override
    public boolean isWorking() {
        // True from onOpened until the device is closed, whether or not a preview runs.
        return mCamera != null;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }
}
