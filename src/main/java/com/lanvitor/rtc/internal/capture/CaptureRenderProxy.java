/*
 * Connects camera capture, local preview rendering, remote display views and delivery of frames to
 * the engine. addDisplayView stores a view info per uid in a concurrent map and creates or reuses
 * an LVVideoRenderer. For the local preview view, checkAndSetRenderOutputSurface then attaches an
 * output surface: an I420Reader2 for byte frames or a TextureTransporter for texture input.
 * startCapture sets up the shared CaptureClient, whose params callback drives
 * setUpLocalRenderAndDisplaySurface. That method records the real capture size, writes it into the
 * config and posts creation of the local surface view to the main thread. Frames from the reader
 * come back through onNewFrame and go to the engine via sendVideoFrame, while remote frames arrive
 * in onDisplayFrame and are copied into one shared I420Frame.
 */
package com.lanvitor.rtc.internal.capture;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.lanvitor.rtc.LVConstants.LVRTCCameraPosition;
import com.lanvitor.rtc.LVConstants.LVVideoRotation;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.callback.LVRenderCallback;
import com.lanvitor.rtc.callback.LVSnapshotCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.internal.base.Frame;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.base.I420Reader2;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.listener.LVVideoFrameCaptureCallback;
import com.lanvitor.rtc.internal.render.LVDisplaySurfaceView;
import com.lanvitor.rtc.internal.render.LVDisplayViewInfo;
import com.lanvitor.rtc.internal.render.LVVideoRenderer;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;
import com.lanvitor.rtc.internal.utils.LVDirectionUtils;
import com.lanvitor.rtc.render.LVDisplayView;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each I420Reader2 created here gets this proxy as its frame listener, so the reader's frames
 * reach onNewFrame.
 */
public class CaptureRenderProxy implements Frame.Listener {
    private static final String TAG = "CaptureRenderProxy";

    /**
     * A value of -1 means no explicit camera id. When an id is set, setCameraCapture applies it
     * after the facing, so the id wins; resetConfig restores -1.
     */
    private int                    mCameraId     = -1;
    /**
     * Remembered even while capture is stopped, so the next startCapture opens this facing.
     * Renderers are also told whether it equals the front position.
     */
    private int                    mCameraFacing = LVRTCCameraPosition.FRONT.value();
    /**
     * Keyed by display view uid; a view with an empty uid is rendered but never stored here. The
     * map is concurrent so onDisplayFrame can read it without mMapLock, while multi-step edits
     * take the lock.
     */
    private Map<String, LVDisplayViewInfo> mDisplayViewMap;

    // 界面view相关 START ----------
    private Context mContext;
    /**
     * Last capture size reported by the camera. It is -1 until the first report and again after
     * stopCapture, so the next report always counts as a change; volatile because the capture
     * callback writes it.
     */
    private volatile int mCaptureRealWidth   = -1;
    private volatile int mCaptureRealHeight  = -1;
    /**
     * Stored as 360 minus the requested degree and cached, so it can be pushed to the local
     * renderer when that renderer is set up or its surface changes.
     */
    private          int mOutputVideoRotation = LVVideoRotation.ROTATION_0.rotation();
    private          int mLocalVideoRotation = LVVideoRotation.ROTATION_0.rotation();
    // 界面view相关 END -----------

    private Handler              mHandler;
    private boolean              mVideoEnable          = true;
    /**
     * Chooses the output path in checkAndSetRenderOutputSurface: false sends I420 frames through
     * I420Reader2, true sends textures through TextureTransporter. It is read only when a local
     * view is set up, so it must be set before addDisplayView.
     */
    private boolean              mIsTextureInput       = false;
    private boolean              mAutoRotateEnable     = true;
    private LVRTCEngine            mLiveClient;
    private LVRTCCallback          mLiveRoomCallback;
    private LVJNIBridge            mRtcContext;
    /**
     * When false, no output surface is attached, onNewFrame sends nothing and capture size changes
     * are not pushed to the native context.
     */
    public boolean               mNeedOutput           = true;
    private CaptureClient          mCameraCapture;
    private I420Reader2            mI420Reader;
    private TextureTransporter   mTextureTransporter;
    private LVAVConfig             mAVConfig;
    private LVVideoFrameCaptureCallback mCaptureCallback;
    private LVRenderCallback            mLVRenderCallback;

    /**
     * Renderer of the local preview view. Another local add reuses it, and removing the local view
     * clears it.
     */
    private LVVideoRenderer mLocalPreviewRenderer;
    /**
     * Guards multi-step reads and edits of mDisplayViewMap, such as the duplicate-container scan
     * in addDisplayView and the removals.
     */
    private final Object mMapLock = new Object();

    //Render底层主动push模式所需
    private final I420Frame remoteI420Frame;

    public CaptureRenderProxy(Context context) {
        // 界面view相关 START ----------
        this.mDisplayViewMap = new ConcurrentHashMap<>();
        // 界面view相关 END -----------
        mContext = context;
        // Main-looper handler, used to create display surface views and to deliver snapshot
        // results on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        // One frame buffer shared by every remote render id; onDisplayFrame refills it on each
        // call.
        remoteI420Frame = new I420Frame();
    }

    // 设置本地视频的输出视频画面的分辨率
    private void checkAndSetRenderOutputSurface() {
        // Needs the local renderer, the engine client and a config. Until all three exist, the
        // cached settings stay in this proxy and are pushed on a later call.
        if (mLocalPreviewRenderer == null || mLiveClient == null || mAVConfig == null) {
            return;
        }
        final int outWidth = mAVConfig.getVideoEncodeWidth();
        final int outHeight = mAVConfig.getVideoEncodeHeight();

        log("checkAndSetRenderOutputSurface  w: " + outWidth + ", h: " + outHeight);

        // Every cached setting is pushed here, so values set before the local view was added still
        // reach its renderer.
        mLocalPreviewRenderer.setOutputFps(mAVConfig.getVideoFrameRate());
        mLocalPreviewRenderer.sendEnableAutoRotate(mAutoRotateEnable);
        mLocalPreviewRenderer.sendOutputVideoRotate(mOutputVideoRotation);
        mLocalPreviewRenderer.sendCameraFacing(mCameraFacing == LVRTCCameraPosition.FRONT.value());
        mLocalPreviewRenderer.sendRenderCallback(mLVRenderCallback);
        mLocalPreviewRenderer.sendFrameCaptureCallback(mCaptureCallback);

        if (mNeedOutput) {
            if (!mIsTextureInput) {
                // Each call builds a fresh reader at the encode size, replacing any previous one.
                setUpI420Reader(outWidth, outHeight);
                mLocalPreviewRenderer.setOutputSurface(mI420Reader);
            } else {
                // Unlike the I420 reader, the transporter is created once and kept, so its size is
                // the encode size from the first call.
                if (mTextureTransporter == null) {
                    mTextureTransporter = new TextureTransporter(mLiveClient, outWidth,
                            outHeight);
                    if (mLiveRoomCallback != null) {
                        mTextureTransporter.setLiveRoomCallback(mLiveRoomCallback);
                    }
                }
                mLocalPreviewRenderer.setOutputSurface(mTextureTransporter);
                if (!mTextureTransporter.isWorking()) {
                    mTextureTransporter.start();
                }
            }
        }
        mLocalPreviewRenderer.setOutputInitResolution( outWidth,outHeight);
    }

    // 获取窗口的方向
    private int getWindowRotation() {
        return LVDirectionUtils.getRotation();
    }

    /**
     * Copies the view's settings and the display context into a new LVDisplayViewInfo; returns
     * null when either argument is null.
     */
    private LVDisplayViewInfo handleDisplayViewInfo(Context displayContext, LVDisplayView displayView) {
        if (displayContext != null && displayView != null) {
            LVDisplayViewInfo viewInfo = new LVDisplayViewInfo();
            viewInfo.setUid(displayView.getUid());
            viewInfo.isLocalPreviewView(displayView.isLocalPreviewView());
            viewInfo.setDisplaySurfaceView(displayView.getDisplaySurfaceView());
            viewInfo.setLayoutContainer(displayView.getLayoutContainer());
            viewInfo.isFlippedHorizontally(displayView.isFlippedHorizontally());
            viewInfo.isZOrderMediaOverlay(displayView.isZOrderMediaOverlay());
            viewInfo.drawCircle(displayView.isCircleDraw());
            viewInfo.setDisplayContext(displayContext);
            return viewInfo;
        }
        return null;
    }

    // 初始化窗口的方向
    private void initWindowRotation(Context context) {
        // Initialised with the application context rather than the passed display context.
        LVDirectionUtils.init(context.getApplicationContext());
    }

    private static void log(String msg) {
        LMEngineLogger.log("CaptureRenderProxy", msg);
    }

    private void releaseCameraCapture() {
        if (mCameraCapture != null) {
            mCameraCapture.release();
        }
    }

    /**
     * Restores camera id, config, video flag and facing to their defaults; rotations, callbacks
     * and texture mode are kept.
     */
    private void resetConfig() {
        mCameraId = -1;
        mAVConfig = null;
        mVideoEnable = true;
        mCameraFacing = LVRTCCameraPosition.FRONT.value();

    }

    private void setCameraCapture() {
        // Obtains the shared CaptureClient instance and configures it before startCapture opens
        // the camera.
        mCameraCapture = CaptureClient.getInstance(mContext);

        if (mAVConfig != null) {
            // Whenever a config exists, the requested capture size is fixed at 1280x720 and the
            // config's capture size is not used. The real size comes back through the params
            // callback below.
            mCameraCapture.setCaptureResolution(1280,720);
            mCameraCapture.isCaptureAdapter(false);
        }

        // Facing is applied first and camera id second, so an explicit id overrides the facing.
        if (mCameraFacing != -1) {
            mCameraCapture.switchCameraWithFacing(mCameraFacing, false);
        }
        if (mCameraId != -1) {
            mCameraCapture.switchCameraWithId(mCameraId, false);
        }
        // Each capture params report runs setUpLocalRenderAndDisplaySurface with the reported size
        // and orientation, including the report that follows a camera switch.
        mCameraCapture.setOnCaptureParamsUpdateCallback((change, captureWidth, captureHeight, orientation) -> {
            log("OnCaptureSizeChange  start. change: " + change + ", mCaptureRealWidth:" + mCaptureRealWidth + ", mCaptureRealHeight: " + mCaptureRealHeight + ", new captureWidth: " + captureWidth + ", new captureHeight:" + captureHeight + ", orientation: " + orientation);
            setUpLocalRenderAndDisplaySurface(captureWidth, captureHeight, orientation);

            log("OnCaptureSizeChange  end.  mCaptureRealWidth:" + captureWidth + ", mCaptureRealHeight:" + captureHeight);
        });

        mCameraCapture.setCaptureErrorCallback(errorCode -> log("onCaptureError  errorCode: " + errorCode));
    }

    /**
     * Creates the SurfaceView that shows a renderer, hooks it to a DisplaySurfaceHolderCallback
     * and adds it to fill the container; returns early without a container or context.
     */
    private void setDisplaySurfaceView(Context displayContext, LVDisplayViewInfo viewInfo) {
        log("setDisplaySurfaceView  displayContext: " + displayContext + ", displayViewInfo: " + viewInfo);
        if (viewInfo == null || viewInfo.getLayoutContainer() == null || displayContext == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LVDisplaySurfaceView surfaceView = new LVDisplaySurfaceView(displayContext);
        surfaceView.drawCircle(viewInfo.isCircleDraw());
        // The holder callback captures getDisplayRender() at this point, so setDisplayRender must
        // already have run on viewInfo.
        surfaceView.getHolder().addCallback(new DisplaySurfaceHolderCallback(viewInfo.getDisplayRender(), surfaceView));

        viewInfo.setDisplaySurfaceView(surfaceView);
        viewInfo.getLayoutContainer().addView(surfaceView, layoutParams);

        surfaceView.setZOrderMediaOverlay(viewInfo.isZOrderMediaOverlay());
        log("setDisplaySurfaceView  ok.  isLocal: " + viewInfo.isLocalPreviewView());
    }

    // 初始化 mI420Reader
    private void setUpI420Reader(int width, int height) {
        // Without an engine client no reader is made, and any existing reader is left as it is.
        if (mLiveClient == null) {
            return;
        }
        stopI420Reader();
        mI420Reader = new I420Reader2(width, height);
        // Because this proxy listens to the reader, each frame the reader produces reaches
        // onNewFrame and is sent to the engine.
        mI420Reader.addFrameListener(this);
        if (!mI420Reader.isWorking()) {
            mI420Reader.start();
        }
    }

    // 设置本地渲染view 和 DisplaySurfaceView。
    private void setUpLocalRenderAndDisplaySurface(int captureWidth, int captureHeight, int orientation) {
        // 设置 local Renderer
        if (mLocalPreviewRenderer != null) {
            // Renderer state is refreshed on every report, even when the size is unchanged.
            // setCameraSwitching(false) ends the switch begun in switchCameraWithFacing.
            mLocalPreviewRenderer.sendEnableAutoRotate(mAutoRotateEnable);
            mLocalPreviewRenderer.sendCameraFacing((mCameraFacing == LVRTCCameraPosition.FRONT.value()));
            mLocalPreviewRenderer.setCameraSwitching(false);
            mLocalPreviewRenderer.setCameraOrientation(orientation);
            mLocalPreviewRenderer.updateCaptureResolution(captureWidth, captureHeight);
        }

        // Example: a first report of 1280x720 passes here because the stored size is -1. A second
        // 1280x720 report returns now, after only the renderer refresh above.
        if (mCaptureRealWidth == captureWidth && mCaptureRealHeight == captureHeight) {
            return;
        }

        mCaptureRealWidth = captureWidth;
        mCaptureRealHeight = captureHeight;
        // Config values are written back when the width or the height differs. When the output is
        // needed, the updated config is then pushed to the native context.
        if (mAVConfig != null && (mAVConfig.getVideoCaptureWidth() != captureWidth || mAVConfig.getVideoCaptureHeight() != captureHeight)) {
            mAVConfig.setVideoCaptureWidth(captureWidth);
            mAVConfig.setVideoCaptureHeight(captureHeight);
            if (mRtcContext != null && mNeedOutput) {
                mRtcContext.setAVConfig(mAVConfig);
            }
        }

        /* 设置DisplayView的surfaceView */
        if (mLocalPreviewRenderer != null) {
            // startWorking runs on each size change, not only the first.
            mLocalPreviewRenderer.startWorking();
            LVDisplayViewInfo displayViewInfo =mDisplayViewMap.get(mLocalPreviewRenderer.getRenderId());
            // Local views get their surface view here rather than in addDisplayView; an entry that
            // already has a surface view is left alone.
            if (displayViewInfo != null && displayViewInfo.getDisplaySurfaceView() == null) {
                // Posted to the main looper because adding a view to its container has to happen
                // on the UI thread.
                mHandler.post(() -> {
                    setDisplaySurfaceView(displayViewInfo.getDisplayContext(), displayViewInfo);
                });
            }
        }
    }

    /**
     * 停止I420Reader
     */
    private void stopI420Reader() {
        // Stops the reader and detaches this proxy as its listener before dropping the reference.
        if (mI420Reader != null) {
            mI420Reader.stop();
            mI420Reader.removeFrameListener(this);
            mI420Reader = null;
        }
    }
    private void stopTextureTransporter() {
        if (mTextureTransporter != null) {
            mTextureTransporter.stop();
            mTextureTransporter = null;
        }
    }

    /**
     * 添加画面
     * 外部调用接口
     * @param displayContext
     * @param displayView
     */
    public void addDisplayView(Context displayContext, LVDisplayView displayView) {
        log("addDisplayView  displayContext: " + displayContext + ", displayView: " + displayView);
        if (displayView == null || displayContext == null) {
            return;
        }
        initWindowRotation(displayContext);

        LVDisplayViewInfo viewInfo = null;
        synchronized (mMapLock) {
            // If the same container is already in the map, the add is ignored. Matching is by
            // container identity, not by uid.
            if(!mDisplayViewMap.isEmpty()) {
                for (LVDisplayViewInfo displayViewInfo : mDisplayViewMap.values()) {
                    if (displayViewInfo != null && displayViewInfo.getLayoutContainer() == displayView.getLayoutContainer()) {
                        log("addDisplayView   already has the same layout. don't need set anymore.");
                        return;
                    }
                }
            }
            // Never null here, since both arguments were checked above.
            viewInfo = handleDisplayViewInfo(displayContext, displayView);

            // An empty uid skips the map. The view is still rendered, but onDisplayFrame, the
            // removals and the duplicate scan cannot find it.
            if (!TextUtils.isEmpty(displayView.getUid())) {
                //将surfaceView 和 viewContainer 绑定
                mDisplayViewMap.put(displayView.getUid(), viewInfo);
            }
        }


        LVVideoRenderer videoRenderer;
        // A second local view reuses the existing local renderer and renames it to the new uid, so
        // both views' infos then point at one renderer.
        if (viewInfo.isLocalPreviewView() && mLocalPreviewRenderer != null) {
            videoRenderer = mLocalPreviewRenderer;
            videoRenderer.setRenderId(displayView.getUid());
        } else {
            // Remote views, and the first local view, get a new renderer whose delegate holds the
            // view info; it starts at once.
            videoRenderer = new LVVideoRenderer(viewInfo.getUid(),
                    new RenderDelegate(viewInfo));
            videoRenderer.startWorking();
        }
        //对于本地渲染直接使用local renderer
        if (viewInfo.isLocalPreviewView()) {
            if (mLocalPreviewRenderer == null) {
                //赋值localRender
                mLocalPreviewRenderer = videoRenderer;
            }
            // Runs on every local add, so the I420 path builds a new reader each time.
            checkAndSetRenderOutputSurface();
            //设置本地渲染方向
            mLocalPreviewRenderer.sendLocalVideoRotate(mLocalVideoRotation);
        }
        //设置水平翻转
        videoRenderer.sendIsHorizontalFlip(displayView.isFlippedHorizontally());
        // Must come before setDisplaySurfaceView, whose holder callback reads this renderer.
        viewInfo.setDisplayRender(videoRenderer);
        // 添加 android view
        if (viewInfo.getDisplaySurfaceView() == null && !viewInfo.isLocalPreviewView()) {
            setDisplaySurfaceView(displayContext, viewInfo);
        }
        videoRenderer.drawCircle(displayView.isCircleDraw());
        log("addDisplayView  end. mDisplayViewMap.size: " + mDisplayViewMap.size());
    }

    public void enableVideo(boolean enable) {
        log("enableVideo  enable: " + enable);
        this.mVideoEnable = enable;
    }

    public void enableVideoRotationAdaptation(boolean enable) {
        mAutoRotateEnable = enable;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendEnableAutoRotate(enable);
        }
    }

    /**
     * Read only when the local output surface is set up, so a change after addDisplayView does not
     * switch the current path.
     */
    public void isTextureInput(boolean enable) {
        mIsTextureInput = enable;
    }

    public boolean isWorking() {
        // True from startCapture until stopCapture clears the client.
        return mCameraCapture != null;
    }

    /**
     * on Display Frame
     */
    public void onDisplayFrame(ByteBuffer buffer, int width, int height, int strideY, String renderId, String attachInfo) {
        // Frames are dropped if their id is not in the map or the view lacks a surface or
        // renderer.
        if (buffer != null && buffer.capacity() > 0 && !mDisplayViewMap.isEmpty() && mDisplayViewMap.containsKey(renderId)) {
            LVDisplayViewInfo displayViewInfo = mDisplayViewMap.get(renderId);
            if (displayViewInfo == null || displayViewInfo.getDisplaySurfaceView() == null || displayViewInfo.getDisplayRender() == null) {
                return;
            }
            LVVideoRenderer renderer = displayViewInfo.getDisplayRender();
            // Rewound so the put below copies from the start; put then moves the source position
            // to its limit.
            buffer.rewind();

            // Make sure the I420frame is already resize to match the need for this buffer;
            if (remoteI420Frame.size() != buffer.capacity()) {
                Log.i(TAG, "onDisplayFrame, resize i420Frame.");
                remoteI420Frame.resize(width, height, strideY);
            }

            // Each remote frame is tagged with its render id, a fixed 180-degree rotation and the
            // current time.
            remoteI420Frame.id(renderId)
                    .rotationDegrees(180)
                    .timeStamp(Frame.currentTimeStampNanos());
            // I420Frame是基于byteBuffer创建
            remoteI420Frame.data().rewind();
            // ByteBuffer.put copies all remaining bytes of buffer and throws
            // BufferOverflowException if the frame's data has less room.
            remoteI420Frame.data().put(buffer).rewind();

            // Example: 640x480 with strideY 640 gives 640*480*3/2 = 460800 for both limits. A
            // 460800-byte buffer reaches renderer.onNewFrame; a larger one is only copied, not
            // rendered here.
            if (buffer.capacity() > width * height * 3 / 2 && buffer.capacity() > strideY * height * 3 / 2) {
                // 这里不需要调用onI420Frame,交给底层处理，节省数据处理所需时间
            } else {
                renderer.onNewFrame(remoteI420Frame);
            }
        }

    }

    /** 获取I420data */
    @Override
    public void onNewFrame(Frame frame) {
        // Only I420 frames are forwarded; other frame types and frames without data are ignored.
        if (frame instanceof I420Frame) {
            if (mLiveClient == null) {
                return;
            }
            I420Frame i420Frame = (I420Frame) frame;
            if (i420Frame.data() == null) {
                return;
            }
            if (mNeedOutput) {
                // Side info is requested from the room callback for each frame, and null is sent
                // when no callback is set.
                mLiveClient.sendVideoFrame(i420Frame.data(), i420Frame.width(),
                        i420Frame.height(), i420Frame.rotationDegrees(), i420Frame.format(),
                        i420Frame.timeStamp(), mLiveRoomCallback != null ? mLiveRoomCallback.onMediaSideInfoInPublishVideoFrame() : null);
            }
        }
    }

    public void release() {
        log("release start.");
        // Drops pending surface-view creations and snapshot deliveries so none of them run after
        // teardown.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Output paths stop before the camera is released.
        stopI420Reader();
        stopTextureTransporter();
        releaseCameraCapture();

        resetConfig();

        // With the client cleared, onNewFrame and checkAndSetRenderOutputSurface do nothing until
        // setLiveClient is called again.
        mLiveClient = null;

        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.release();
            mLocalPreviewRenderer = null;
        }

        synchronized (mMapLock) {
            if (mDisplayViewMap != null) {
                // Remote views' renderers and surfaces go with them; the local renderer was released
                // above.
                for (LVDisplayViewInfo info : mDisplayViewMap.values()) {
                    // Local entries keep their surface view in the container; only their map entry
                    // is cleared.
                    if (info.isLocalPreviewView()) {
                        continue;
                    }
                    if (info.getDisplaySurfaceView() != null && info.getLayoutContainer() != null) {
                        info.getLayoutContainer().removeView(info.getDisplaySurfaceView());
                    }
                    if (info.getDisplayRender() != null) {
                        info.getDisplayRender().release();
                    }
                }
                mDisplayViewMap.clear();
            }
        }
    }

    /**
     * Finds the entry by layout container identity rather than uid, and removes only the first
     * match.
     */
    public void removeDisplayView(LVDisplayView view) {
        if (view == null) {
            return;
        }
        synchronized (mMapLock) {
            if (mDisplayViewMap == null || mDisplayViewMap.isEmpty() ) {
                return;
            }

            Iterator<LVDisplayViewInfo> displayViewInfoIterator = mDisplayViewMap.values().iterator();
            LVDisplayViewInfo info;
            while (displayViewInfoIterator.hasNext()) {
                info = displayViewInfoIterator.next();
                if (info == null || info.getLayoutContainer() != view.getLayoutContainer()) {
                    continue;
                }

                LVDisplaySurfaceView displaySurfaceView = info.getDisplaySurfaceView();
                ViewGroup layoutContainer = info.getLayoutContainer();
                LVVideoRenderer displayRenderer = info.getDisplayRender();

                if (displaySurfaceView != null && layoutContainer != null) {
                    layoutContainer.removeView(displaySurfaceView);
                }

                if (displayRenderer != null) {
                    displayRenderer.release();
                }

                // Removing the local view also forgets the local renderer, so the next local add
                // creates a new one.
                if (info.isLocalPreviewView()) {
                    mLocalPreviewRenderer = null;
                }

                // Removing through the values iterator deletes the mapping from the concurrent
                // map.
                displayViewInfoIterator.remove();
                break;
            }
        }
    }


    /**
     * 设置 AVConfig
     *
     * @param config {@link LVAVConfig}
     */
    public void setAVConfig(LVAVConfig config) {
        log("setAVConfig  config: " + (config == null ? "null" : config.toString()));
        if (config == null) {
            return;
        }
        // The config object itself is kept. setUpLocalRenderAndDisplaySurface later writes the
        // real capture size into it.
        mAVConfig = config;

        if(mLocalPreviewRenderer != null) {
            int outWidth = config.getVideoEncodeWidth();
            int outHeight = config.getVideoEncodeHeight();
            if (mLocalPreviewRenderer != null) {
                // An existing local renderer gets the new encode size and frame rate at once.
                // Otherwise they are applied in checkAndSetRenderOutputSurface.
                mLocalPreviewRenderer.sendOutputResolutionChange(outWidth, outHeight, false);
                mLocalPreviewRenderer.setOutputFps(config.getVideoFrameRate());
            }
        }
    }

    /**
     * Cached for a local renderer set up later and forwarded to the current one.
     */
    public void setLVLocalRenderCallback(LVRenderCallback lvLocalRenderCallback) {
        mLVRenderCallback = lvLocalRenderCallback;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendRenderCallback(lvLocalRenderCallback);
        }
    }

    public void setLiveClient(LVRTCEngine liveClient) {
        this.mLiveClient = liveClient;
    }

    /**
     * Also forwarded to an existing texture transporter; a transporter created later receives it
     * on creation.
     */
    public void setLiveRoomCallback(LVRTCCallback liveRoomCallback) {
        this.mLiveRoomCallback = liveRoomCallback;
        if (mTextureTransporter != null) {
            mTextureTransporter.setLiveRoomCallback(liveRoomCallback);
        }
    }

    /**
     * Example: 270 is stored as 90 and 180 stays 180. The value is kept for local views added
     * later.
     */
    public void setLocalVideoRotation(int degree) {
        // 90 ==> 270   0 ==> 360
        mLocalVideoRotation = 360 - degree;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendLocalVideoRotate(mLocalVideoRotation);
        }
    }

    /**
     * Kept for the local renderer and resent on each surface change and configuration change of
     * the local view.
     */
    public void setOutputVideoRotation(int degree) {
        // 90 ==> 270   0 ==> 360
        mOutputVideoRotation = 360 - degree;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendOutputVideoRotate(mOutputVideoRotation);
        }
    }

    public void setRtcContext(LVJNIBridge rtcContext) {
        mRtcContext = rtcContext;
    }

    /**
     * Cached for a local renderer set up later and forwarded to the current one.
     */
    public void setVideoFrameCaptureCallback(LVVideoFrameCaptureCallback captureCallback) {
        this.mCaptureCallback = captureCallback;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendFrameCaptureCallback(captureCallback);
        }
    }

    /**
     * 启动视频捕获
     * 外部调用接口
     */
    public boolean startCapture() {
        log("startCapture call.");
        // Each call sets up the capture client again, applying the remembered facing, camera id
        // and params callback.
        setCameraCapture();
        mCameraCapture.startCapture();
        // A reader built when the local view was added before capture is started here if it is not
        // running.
        if (mI420Reader != null && !mI420Reader.isWorking()) {
            mI420Reader.start();
        }
        return true;
    }

    /**
     * 停止视频捕获
     * 外部调用接口
     */
    public boolean stopCapture() {
        log("stopCapture  start.");

        if (mCameraCapture == null) {
            return false;
        }

        // Clearing the params callback first stops size reports from re-running setup during
        // teardown.
        mCameraCapture.setOnCaptureParamsUpdateCallback(null);

        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.stopWorking();
            // A local view added with an empty uid was never stored in the map.
            String renderId = mLocalPreviewRenderer.getRenderId();
            LVDisplayViewInfo displayViewInfo = TextUtils.isEmpty(renderId) ? null : mDisplayViewMap.get(renderId);
            if (displayViewInfo != null) {
                // Goes through removeDisplayView(String), which releases the local renderer and
                // clears mLocalPreviewRenderer, so the next local add builds a new one.
                removeDisplayView(displayViewInfo.getUid());
            }
        }
        stopI420Reader();
        stopTextureTransporter();
        mCameraCapture.stopCapture();

        mCameraCapture = null;

        // Reset to -1 so the first size report after the next start counts as a change.
        mCaptureRealWidth = -1;
        mCaptureRealHeight = -1;
        log("stopCapture  end.");
        return true;
    }

    /**
     * 切换摄像头，前/后
     * 外部调用接口
     *
     * @param cameraFacing
     * @return
     */
    public boolean switchCameraWithFacing(final int cameraFacing) {
        log("switchCameraWithFacing  cameraFacing: " + cameraFacing);
        // While capture is off, the facing is only remembered for the next startCapture and false
        // is returned. This path stores it before the range check below.
        if (mCameraCapture == null || !mCameraCapture.isWorking()) {
            mCameraFacing = cameraFacing;
            log("camera not working");
            return false;
        }
        // The same facing, or one outside BACK, FRONT and EXTERNAL, does nothing and returns
        // false.
        if (mCameraFacing == cameraFacing) {
            return false;
        }
        if (cameraFacing != LVRTCCameraPosition.BACK.value()
                && cameraFacing != LVRTCCameraPosition.FRONT.value()
                && cameraFacing != LVRTCCameraPosition.EXTERNAL.value()) {
            return false;
        }

        if (mLocalPreviewRenderer != null) {
            // Marks the renderer as switching until the next capture params report clears it.
            mLocalPreviewRenderer.setCameraSwitching(true);
            mLocalPreviewRenderer.sendCameraFacing(cameraFacing == LVRTCCameraPosition.FRONT.value());
        }

        if (mCameraCapture != null) {
            mCameraCapture.switchCameraWithFacing(cameraFacing, true);
        }

        mCameraFacing = cameraFacing;
        return true;
    }

    public void takeCameraSnapshot(int width, int height, LVSnapshotCallback callback) {
        log("takeCameraSnapshot  width: " + width + ", height: " + height + ", callback: " + callback);
        // Fails with status -1 and a null bitmap when there is no local renderer or the camera is
        // not running.
        if (mLocalPreviewRenderer == null || mCameraCapture == null || !mCameraCapture.isWorking()) {
            if (callback != null) {
                callback.onCameraSnapshotComplete(-1, null);
            }
            return;
        }
        // 端上直接截屏
        mLocalPreviewRenderer.sendTakeCameraSnapshot(width, height, (status, bitmap) -> {
            if (callback != null && mHandler != null) {
                // The result is posted to the main looper, so the callback runs on the UI thread.
                mHandler.post(() -> callback.onCameraSnapshotComplete(status, bitmap));
            }
        });
    }

    /**
     * Removes by uid and releases that view's renderer; for the local entry this is the shared
     * local renderer.
     */
    public void removeDisplayView(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        synchronized (mMapLock) {
            if (mDisplayViewMap == null || !mDisplayViewMap.containsKey(uid)) {
                return;
            }

            // An entry whose surface view was not created yet is released and removed as well.
            LVDisplayViewInfo info = mDisplayViewMap.get(uid);
            if (info == null) {
                return;
            }
            LVDisplaySurfaceView displaySurfaceView = info.getDisplaySurfaceView();
            ViewGroup layoutContainer = info.getLayoutContainer();

            if (displaySurfaceView != null && layoutContainer != null) {
                layoutContainer.removeView(displaySurfaceView);
            }

            LVVideoRenderer displayRenderer = info.getDisplayRender();
            if (displaySurfaceView != null && layoutContainer != null) {
                layoutContainer.removeView(displaySurfaceView);
            }
            if (displayRenderer != null) {
                displayRenderer.release();
            }

            if (info.isLocalPreviewView()) {
                mLocalPreviewRenderer = null;
            }
            mDisplayViewMap.remove(uid);
        }
    }

    /**
     * Follows one surface view's lifecycle for its renderer. The first surfaceChanged after
     * creation binds the surface, later size changes resize it, and layout or configuration
     * changes resend the window rotation.
     */
    public class DisplaySurfaceHolderCallback implements SurfaceHolder.Callback, View.OnLayoutChangeListener, ComponentCallbacks {
        //记录上次surface size
        private int oldWidth = -1;
        /**
         * When oldWidth and oldHeight are -1, the current surface is not bound yet; surfaceCreated
         * resets them to that state.
         */
        private int oldHeight = -1;
        private LVVideoRenderer mVideoRenderer;
        private Context  mContext;

        public DisplaySurfaceHolderCallback(LVVideoRenderer renderer, LVDisplaySurfaceView surfaceView) {
            mVideoRenderer = renderer;
            surfaceView.addOnLayoutChangeListener(this);
            // The view's context is kept so component callbacks can be registered on it when it is
            // an Activity.
            mContext = surfaceView.getContext();
        }

        private boolean isLocalPreviewRender() {
            // Identity check: true only while this callback's renderer is still the proxy's local
            // renderer, so it turns false once the local view is removed.
            return (mLocalPreviewRenderer == mVideoRenderer && mVideoRenderer != null);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                log("DisplaySurfaceHolderCallback  onConfigurationChanged  landScape");
            } else {
                log("DisplaySurfaceHolderCallback  onConfigurationChanged  portrait");
            }
            // A configuration change resends the window rotation, and for the local renderer also
            // the output rotation.
            final int windowRotation = getWindowRotation();
            mVideoRenderer.sendDisplaySurfaceRotate(windowRotation);
            if (isLocalPreviewRender()) {
                mVideoRenderer.sendOutputVideoRotate(mOutputVideoRotation);
            }
        }

        @Override
        public void onLowMemory() {

        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mVideoRenderer != null) {
                log("DisplaySurfaceHolderCallback  onLayoutChange start.");
                // Every layout pass resends the current window rotation.
                final int windowRotation = getWindowRotation();
                mVideoRenderer.sendDisplaySurfaceRotate(windowRotation);
                log("DisplaySurfaceHolderCallback  onLayoutChange  rotation: " + getWindowRotation());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mVideoRenderer != null && holder != null && holder.getSurface() != null) {
                log("surfaceChanged surface: " + holder.getSurface() + ", width: " + width + ", height: " + height + ", rotation: " + getWindowRotation());

                if (isLocalPreviewRender()) {
                    mVideoRenderer.sendOutputVideoRotate(mOutputVideoRotation);
                }

                // Example: a surface first bound at 1080x1920 that changes to 1920x1080 resends
                // rotation and the new size. A repeat at the same size sends nothing.
                if (oldWidth != -1 && oldHeight != -1) {
                    //动态调整预览窗口大小
                    if (width != oldWidth || height != oldHeight) {
                        mVideoRenderer.sendDisplaySurfaceRotate(getWindowRotation());
                        mVideoRenderer.sendUpdateDisplaySurfaceSize(width,  height);
                    }
                }

                //设置new PreviewWindow Surface
                if (oldWidth == -1 && oldHeight == -1) {
                    if(mCameraCapture != null ) {
                        if (isLocalPreviewRender()) {
                            mCameraCapture.stopCameraPreview();
                        }
                    }
                    mVideoRenderer.initPreviewWindowSurface(holder.getSurface());
                    mVideoRenderer.setHasSetPreview(false);
                    mVideoRenderer.preparePreviewWindowSurfaceGL(isLocalPreviewRender());
                }

                this.oldWidth = width;
                this.oldHeight = height;
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Registered only while the surface exists and the context is an Activity, so
            // onConfigurationChanged fires only between surfaceCreated and surfaceDestroyed.
            if (mContext instanceof Activity) {
                ((Activity)mContext).registerComponentCallbacks(this);
            }
            if (mVideoRenderer != null && holder != null && holder.getSurface() != null) {
                log("surfaceCreated  surface: " + holder.getSurface());
                // Reset so the next surfaceChanged takes the first-bind path.
                oldWidth = -1;
                oldHeight = -1;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mContext instanceof Activity) {
                ((Activity)mContext).unregisterComponentCallbacks(this);
            }
            if (mVideoRenderer != null && holder != null && holder.getSurface() != null) {
                mVideoRenderer.destroyPreviewWindowSurface();
            }
        }
    }

    /**
     * Delegate given to renderers created in addDisplayView; it holds the view info so it can tell
     * whether its renderer serves the local preview.
     */
    public class RenderDelegate implements LVVideoRenderer.Delegate {
        public LVDisplayViewInfo displayViewInfo;

        public RenderDelegate(LVDisplayViewInfo info) {
            displayViewInfo = info;
        }

        @Override
        public void onFirstCaptureFrameDisplay(int captureWidth, int captureHeight) {
            log("onFirstCaptureFrameDisplay  width: " + captureWidth + ", height: " + captureHeight);
        }

        @Override
        public boolean setPreviewTexture(SurfaceTexture surfaceTexture) {
            log("RenderDelegate  setPreviewTexture  surfaceTexture: " + surfaceTexture);
            // Only a local preview view with a capture client binds the camera to the renderer's
            // texture; other views return false.
            if (mCameraCapture != null && displayViewInfo != null && displayViewInfo.isLocalPreviewView()) {
               return mCameraCapture.setPreviewTexture(false,surfaceTexture);
            }
            return false;
        }

        @Override
        public void updateOutputResolution(int encodeVideoWidth, int encodeVideoHeight, int realVideoWidth, int realVideoHeight) {
            log("updateOutputResolution  encodeVideoWidth: " + encodeVideoWidth + ", encodeVideoHeight: " + encodeVideoHeight + ", realVideoWidth: " + realVideoWidth + ", realVideoHeight: " + realVideoHeight);
        }
    }

}
