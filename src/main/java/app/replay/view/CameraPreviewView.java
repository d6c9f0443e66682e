/*
 * Flutter platform view that shows the RTC engine's local camera preview inside a full-size
 * FrameLayout. Views created with local preview enabled join the shared activeViews list when
 * attached to Flutter, and they leave it on detach or dispose. Capture starts and stops through
 * CaptureListener calls matched by view id. It also responds to CameraSwitchEvent and
 * CameraStopEvent posted on EventBus, which every live instance receives. captureStopped records
 * whether the engine capture was already stopped, so dispose does not stop it a second time.
 */
package app.replay.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.render.LVDisplayView;

import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CameraPreviewView implements PlatformView, CaptureListener {

    // Attached local-preview views; each reacts only to its own view id.
    public static ArrayList<CaptureListener> activeViews = new ArrayList<CaptureListener>();

    public FrameLayout container;

    public LVDisplayView displayView;

    public boolean recording;

    public String uid;

    public int viewId;

    public boolean localPreview;

    public LVRTCEngine engine;

    public boolean captureStopped = false;

    public Context context;

    public CameraPreviewView(Context context, Map params, int id) {
        // Registered before anything else and unregistered in dispose, so events reach this view
        // only between construction and dispose.
        EventBus.getDefault().register(this);
        viewId = id;
        this.context = context;
        uid = (String) params.get("uid");
        // The map must hold Boolean values for isLocalPreview and isRecording; a missing key makes
        // the unboxing cast throw.
        localPreview = (boolean)(params.get("isLocalPreview"));
        recording = (boolean)(params.get("isRecording"));
        engine = LVRTCEngine.getInstance(this.context);
        container = new FrameLayout(this.context);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

        // Each listener acts only when its own viewId equals this new view's id; position 1
        // selects the front camera.
        for (CaptureListener listener : activeViews) {
            listener.onCaptureStart(viewId, 1);
        }
    }

    @Override
    public void onCaptureStop(int id) {
        if (engine != null && localPreview && id == viewId) {

            Log.d("FlutterSurfaceView", "onStopCapture viewId = " + id);

            engine.stopCapture();
            engine.removeDisplayView(displayView);
            captureStopped = true;
        }
    }

    @Override
    public void onCaptureStart(int id, int cameraPosition) {
        if (engine != null && localPreview && id == viewId) {

            Log.d("FlutterSurfaceView", "onStartCapture viewId = " + id);

            // While recording, the engine keeps its current AV config; otherwise a 720p profile is
            // applied with the bitrate taken from the record manager.
            if (!recording) {
                LVAVConfig avConfig = new LVAVConfig(LVAVConfig.PROFILE_720P);

                avConfig.setVideoTargetBitrate(MediaProjectionRecordManager.getInstance().videoBitrate);
                engine.setAVConfig(avConfig);
            }
            displayView = new LVDisplayView()
                    .setUid(uid)
                    .isLocalPreviewView(true)
                    .drawCircle(false)
                    .setLayoutContainer(container)
                    .isZOrderMediaOverlay(true);

            // Position 0 selects the back camera and 1 the front; any other value leaves the
            // camera as it is.
            if (cameraPosition == 0) {
                engine.switchCamera(LVConstants.LVRTCCameraPosition.BACK);
            } else if (cameraPosition == 1) {
                engine.switchCamera(LVConstants.LVRTCCameraPosition.FRONT);
            }

            engine.setNeedOutput(true);
            engine.addDisplayView(context, displayView);
            engine.startCapture(true);
            captureStopped = false;
        }
    }

    @Override
    public void dispose() {
        // Unregistered first so no further switch or stop events reach this view while it tears
        // down.
        EventBus.getDefault().unregister(this);

        for (CaptureListener listener : activeViews) {
            listener.onCaptureStop(viewId);
        }

        if (localPreview) {
            activeViews.remove(this);

            // If a stop already ran, captureStopped is true and the engine is not stopped again.
            if (!captureStopped) {
                onCaptureStop(viewId);
            }
        }
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        Log.d("FlutterSurfaceView", "onFlutterViewAttached");

        if (localPreview) {
            activeViews.add(this);
        }
    }

    @Override
    public void onFlutterViewDetached() {
        Log.d("FlutterSurfaceView", "onFlutterViewDetached");

        // Removal does nothing for views never added, such as those without local preview.
        activeViews.remove(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartCameraCapture(CameraSwitchEvent event) {
        int cameraPosition = event.cameraPosition;
        // Passes this view's own id, so the id check always passes and every registered
        // local-preview view restarts capture at the event's camera position.
        onCaptureStart(viewId, cameraPosition);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopCameraCapture(CameraStopEvent event) {
        onCaptureStop(viewId);
    }
}
