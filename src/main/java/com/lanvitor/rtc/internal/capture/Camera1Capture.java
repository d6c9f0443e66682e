/*
 * Drives a legacy android.hardware.Camera preview for CaptureClient. startCapture creates the
 * worker if needed, then queues camera setup and preview start; stopCapture queues preview stop
 * and camera release. Setup picks a camera by facing or by id, applies the preview size chosen by
 * CameraHelper, continuous-picture focus when offered and NV21 format, then reports the real size
 * and sensor orientation. Preview starts only when an open camera and a preview SurfaceTexture are
 * both present, so passing a non-null texture after setup is what starts it.
 */
package com.lanvitor.rtc.internal.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Every camera call is posted to one HandlerThread, so setup, preview start/stop and release run
 * in posting order. Error codes passed to onCaptureError are: -1 when no camera opened or its setup
 * failed, -2 when startPreview failed, -3 when stopPreview failed. Other values come from
 * Camera.ErrorCallback.
 */
public class Camera1Capture extends CaptureClient implements Camera.ErrorCallback {

    private static final String TAG = "Camera1Capture";
    /**
     * Used when neither a facing nor a camera id has been chosen.
     */
    private static final int CAMERA_FACING_DEFAULT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private Camera mCamera;
    /**
     * -1 means no id was chosen; setUpCamera sets it to the camera it opened, and
     * switchCameraWithId to the requested one.
     */
    private int mCameraId = -1;

    /**
     * Stops preview from being started or stopped twice.
     */
    private volatile boolean mIsPreviewing = false;

    public Camera1Capture(Context context) {
        super(context);
    }

    /**
     * Returns the facing constant for a valid id, or -1 when the id is out of range or there are
     * no cameras.
     */
    public static int getCameraFacingByCameraId(int cameraId) {
        int numberOfCameras = CameraHelper.getNumberOfCameras();
        if (numberOfCameras > 0) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                if (i == cameraId) {
                    Camera.getCameraInfo(i, cameraInfo);
                    return cameraInfo.facing;
                }
            }
        }
        return -1;
    }

    /**
     * Creates the worker only once; later calls reuse it.
     */
    private void initHandler() {
        if (null == mWorkHandler) {
            mWorkThread = new HandlerThread("Camera1.WorkThread");
            mWorkThread.start();
            mWorkHandler = new Handler(mWorkThread.getLooper());
        }
    }

    /**
     * Returns null without opening anything when there is no worker. A negative id uses
     * Camera.open(), which opens the first back-facing camera; open failures are thrown to the
     * catch in setUpCamera.
     */
    private Camera openCamera(int cameraId) {
        log("openCamera  start. cameraId: " + cameraId);
        Camera result = null;
        if (mWorkThread == null || mWorkHandler == null) {
            return result;
        }
        if (cameraId < 0) {
            result = Camera.open();
        } else {
            result = Camera.open(cameraId);
        }
        log("openCamera  end. camera: " + result);
        return result;
    }

    /**
     * Queued after any pending preview stop, so preview is stopped before release; clearSurface
     * false keeps the texture so restartCapture can reattach it.
     */
    private void releaseCamera(final boolean clearSurface) {
        log("releaseCamera  start.");
        if (mWorkHandler == null) {
            return;
        }
        mWorkHandler.post(() -> {
            if (mCamera != null) {
                log("releaseCamera");
                // Unhooked before release so errors from this camera are no longer forwarded.
                mCamera.setErrorCallback(null);
                mCamera.release();
                if (clearSurface) {
                    mPreviewSurfaceTexture = null;
                }
                // Until the next setup, getCaptureWidth, getCaptureHeight and getCameraOrientation
                // return 0.
                mCameraOrientation = 0;
                mCaptureRealWidth = 0;
                mCaptureRealHeight = 0;
                mCamera = null;
            }
        });
    }

    /**
     * The texture argument is read now, before the queued setup sets the field to null, so the
     * posted reattach restores the old texture and, being non-null, starts preview on the new
     * camera.
     */
    private void restartCapture() {
        log("restartCapture  mPreviewSurfaceTexture: " + mPreviewSurfaceTexture);
        stopCapture(false);
        startCapture();
        setPreviewTexture(false, mPreviewSurfaceTexture);
    }

    /**
     * Does nothing if a camera is already open. The camera is chosen by mCameraFacing, using the
     * first camera with that facing. A facing of -1 opens the camera mCameraId that
     * switchCameraWithId chose, or falls back to front when there is none.
     */
    private void setUpCamera() {
        log("setUpCamera.  start");
        if (mWorkHandler == null) {
            return;
        }

        mWorkHandler.post(() -> {
            if (mCamera == null) {
                try {
                    int numberOfCameras = CameraHelper.getNumberOfCameras();
                    if (numberOfCameras > 0) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        // 未指定camera facing时使用默认值.
                        if (mCameraFacing == -1 && mCameraId < 0) {
                            mCameraFacing = CAMERA_FACING_DEFAULT;
                        }

                        for (int camIdx = 0; camIdx < numberOfCameras; camIdx++) {
                            Camera.getCameraInfo(camIdx, cameraInfo);
                            // A facing of -1 matches by index; otherwise the first camera with
                            // that facing wins. If nothing matches, mCamera stays null and the
                            // error path below runs.
                            if (mCameraFacing == -1 ? camIdx == mCameraId : cameraInfo.facing == mCameraFacing) {
                                mCamera = openCamera(camIdx);
                                // Recording the real id lets switchCameraWithId tell whether a
                                // switch changes anything.
                                mCameraId = camIdx;
                                mCameraOrientation = cameraInfo.orientation;
                                log("setUpCamera orientation:" + mCameraOrientation);
                                break;
                            }
                        }
                    }
                    if (mCamera == null) {
                        log("setUpCamera.  mCamera is null. can't do anything.");
                        if (mCaptureErrorCallback != null) {
                            mCaptureErrorCallback.onCaptureError(ERROR_OPEN_CAMERA);
                        }
                        return;
                    }
                    mCamera.setErrorCallback(this);
                    Camera.Parameters cameraParams = mCamera.getParameters();

                    // The returned size may differ from the requested one; the real size is what
                    // getCaptureWidth and getCaptureHeight report.
                    Camera.Size optimalSize = CameraHelper.setupPreviewParams(cameraParams, mCaptureWidth, mCaptureHeight, mIsCaptureAdapter);

                    // Compares against the requested size: asking for 1280x720 and getting
                    // 1280x960 gives true.
                    boolean sizeChanged = mCaptureWidth != optimalSize.width || mCaptureHeight != optimalSize.height;

                    mCaptureRealWidth = optimalSize.width;
                    mCaptureRealHeight = optimalSize.height;

                    log("setUpCamera  optimalSize.width: " + optimalSize.width
                            + ", optimalSize.height: " + optimalSize.height
                            + ", mCaptureRealWidth: " + mCaptureRealWidth
                            + ", mCaptureRealHeight: " + mCaptureRealHeight
                            + ", mCameraOrientation: " + mCameraOrientation
                    );

                    List<String> focusModes = cameraParams.getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                    cameraParams.setPreviewFormat(ImageFormat.NV21);

                    mCamera.setParameters(cameraParams);

                    // Runs directly because this is already the worker thread; afterwards the
                    // stored texture is null, so the queued startCameraPreview does nothing and
                    // preview begins only when a texture is set later.
                    setPreviewTexture(true, null);

                    // Called on the worker thread.
                    if (mOnCaptureSizeChangeCallback != null) {
                        mOnCaptureSizeChangeCallback.onSizeChange(sizeChanged, mCaptureRealWidth, mCaptureRealHeight, mCameraOrientation);
                    }

                    log("setUpCamera.  end");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A camera that failed to open or to take its parameters is released, and the
                    // caller is told as when no camera opened.
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                    }
                    if (mCaptureErrorCallback != null) {
                        mCaptureErrorCallback.onCaptureError(ERROR_OPEN_CAMERA);
                    }
                }
            }
        });
    }

    /**
     * Does nothing until a camera and a texture both exist, and does nothing while already
     * previewing, so repeated calls have no further effect.
     */
    private void startCameraPreview() {
        if (mWorkHandler == null) {
            return;
        }
        mWorkHandler.post(() -> {
            try {
                log("startCameraPreview mCamera: " + mCamera + ", mPreviewSurfaceTexture: " + mPreviewSurfaceTexture + ", mIsPreviewing: " + mIsPreviewing);

                if (mCamera != null && mPreviewSurfaceTexture != null && !mIsPreviewing) {
                    log("startCameraPreview  Camera.startPreview  start.");
                    mCamera.startPreview();
                    log("startCameraPreview  Camera.startPreview  success.");

                    mIsPreviewing = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                log("startCameraPreview  mCamera.startPreview error!  e: " + e.getMessage());
                if (mCaptureErrorCallback != null) {
                    mCaptureErrorCallback.onCaptureError(ERROR_START_PREVIEW);
                }
            }
        });
    }


    @Override
    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    @Override
    public int getCaptureHeight() {
        return mCaptureRealHeight;
    }

    @Override
    public int getCaptureWidth() {
        return mCaptureRealWidth;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isWorking() {
        // True from setup until the queued release runs, whether or not preview has started.
        return mCamera != null;
    }

    @Override
    public void onError(int error, Camera camera) {
        log("Camera  onError  error: " + error + ", camera: " + camera);
        // Errors from any camera other than the current one are dropped.
        if (camera == mCamera && mCamera != null) {
            if (mCaptureErrorCallback != null) {
                mCaptureErrorCallback.onCaptureError(error);
            }
        }
    }

    @Override
    public void release() {
        if (mWorkHandler != null) {
            // Dropping pending tasks first means a setup that has not run yet will not open a
            // camera; the stop queued next still stops and releases a camera that is already open.
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        // stop
        stopCapture();
        // The queued tasks read this field when they run, so failures during the stop above are
        // not reported.
        mCaptureErrorCallback = null;
        if (mWorkThread != null) {
            // The stop and release posted above still run before the thread ends; the next
            // startCapture makes a new one.
            mWorkThread.quitSafely();
            mWorkThread = null;
            mWorkHandler = null;
        }
    }

    @Override
    public void setCaptureResolution(int width, int height) {
        log("setCaptureResolution  width: " + width + ", height: " + height);
        // Takes effect at the next setUpCamera; an open camera is not reconfigured.
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    @Override
    public boolean setPreviewTexture(boolean sync, final SurfaceTexture surfaceTexture) {
        log("setPreviewTexture: sync: " + sync + ", surfaceTexture: " + surfaceTexture + ", StackTrace:\n" + Log.getStackTraceString(new Exception()));
        // Returns true only for a null texture; a non-null texture, or no worker at all, gives
        // false.
        boolean failed = false;
        if (mWorkHandler == null) {
            return failed;
        }
        // Sync runs the texture change on the calling thread; the worker uses this path for
        // itself.
        if (sync) {
            setPreviewTexture(surfaceTexture);
        } else {
            mWorkHandler.post(() -> {
                setPreviewTexture(surfaceTexture);
            });
        }
        return surfaceTexture == null ? true : failed;
    }

    @Override
    public void startCapture() {
        log("startCapture.");
        // Setup and preview start are queued in that order, so preview start sees the camera setup
        // left.
        initHandler();
        setUpCamera();
        startCameraPreview();
    }

    @Override
    public void stopCameraPreview() {
        if (mWorkHandler == null) {
            return;
        }
        mWorkHandler.post(() -> {
            log("stopCameraPreview  mCamera: " + mCamera + ", mIsPreviewing: " + mIsPreviewing);
            if (mCamera != null) {
                try {
                    if (mIsPreviewing) {
                        // set null
                        setPreviewTexture(true, null);
                        log("stopCameraPreview  mCamera.stopPreview  start.");
                        mCamera.stopPreview();
                        log("stopCameraPreview  mCamera.stopPreview  success.");
                        mIsPreviewing = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log("stopCameraPreview  mCamera.stopPreview error!  e: " + e.getMessage());
                    if (mCaptureErrorCallback != null) {
                        mCaptureErrorCallback.onCaptureError(ERROR_STOP_PREVIEW);
                    }
                }
            }
        });
    }

    @Override
    public void stopCapture() {
        log("stopCapture.");
        stopCapture(true);
    }

    /**
     * Only back or front is accepted; other values are ignored.
     */
    @Override
    public void switchCameraWithFacing(int cameraFacing, boolean restartCapture) {
        log("switchCameraWithFacing  cameraFacing: " + cameraFacing + ", restartCapture: " + restartCapture);
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK || cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (cameraFacing == mCameraFacing) {
                return;
            }
            mCameraFacing = cameraFacing;
            // Clearing the id makes setUpCamera match by facing. Without restartCapture the change
            // applies at the next startCapture, because setUpCamera does nothing while a camera is
            // open.
            mCameraId = -1;
            if (restartCapture) {
                restartCapture();
            }
        }
    }

    @Override
    public void switchCameraWithId(int cameraId, boolean restartCapture) {
        log("switchCameraWithId  cameraId: " + cameraId);
        // Ids outside 0 to count-1, or equal to the current id, are ignored; facing -1 makes
        // setUpCamera match by index.
        if (Camera.getNumberOfCameras() > cameraId && cameraId >= 0 && mCameraId != cameraId) {
            mCameraId = cameraId;
            mCameraFacing = -1;
            if (restartCapture)
                restartCapture();
        }
    }

    /**
     * Both steps are queued, so preview stops before the camera is released.
     */
    private void stopCapture(boolean clearSurface) {
        stopCameraPreview();
        // release camera
        releaseCamera(clearSurface);
    }

    private void setPreviewTexture(SurfaceTexture surfaceTexture) {
        // With no open camera nothing happens, and the field is not updated either.
        if (mCamera != null) {
            try {
                // A null texture is not passed to the camera while one is already set.
                boolean needSet = !(mPreviewSurfaceTexture != null && surfaceTexture == null);
                log("Camera.setPreviewTexture  surfaceTexture: " + surfaceTexture + ", mPreviewSurfaceTexture: " + mPreviewSurfaceTexture + ", needSet: " + needSet);
                if (needSet) {
                    mCamera.setPreviewTexture(surfaceTexture);
                }
                // The field follows the argument even when the camera call was skipped, so passing
                // null forgets the stored texture.
                mPreviewSurfaceTexture = surfaceTexture;
                if (surfaceTexture != null) {
                    // A new texture starts preview if it is not already running.
                    startCameraPreview();
                }
            } catch (IOException e) {
                log("Camera.setPreviewTexture error!!!  e: " + e.toString());
            }
        }
    }
}
