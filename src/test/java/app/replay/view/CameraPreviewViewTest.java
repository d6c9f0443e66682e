/*
 * Checks that the surface platform view starts, switches and stops the camera through LVRTCEngine
 * in response to EventBus events and view disposal. Each step is confirmed by waiting on log lines
 * from the capture and render classes. Each test begins with view 7 created as a local preview,
 * and teardown disposes it if still active before finishing the script.
 */
package app.replay.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.video321.FlutterScript;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The `surface` platform view drives the camera (Robolectric's camera2: back "0", front "1") through LVRTCEngine. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CameraPreviewViewTest {
    private final FlutterScript s = new FlutterScript();
    private LVRTCEngine engine;

    @Before
    public void setUp() throws Exception {
        s.run("cameras");
        s.run("launch {}");
        s.run("view surface 7 {\"uid\":\"u1\",\"isLocalPreview\":true,\"isRecording\":false}");
        engine = LVRTCEngine.getInstance(RuntimeEnvironment.getApplication());
        // Setup logs are dropped so every await matches only lines written during the test.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        // A test that already disposed its view leaves no active view, so view 7 is disposed again
        // only while some view is still active.
        if (!CameraPreviewView.activeViews.isEmpty()) {
            s.run("dispose 7");
        }
        s.finish();
    }

    /** Waits (up to 10 s) until the given tag logged a line that starts with the given text. */
    private void await(String tag, String line) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, idling the main looper each time so posted
        // callbacks run. After a match it idles once more so work queued by that step also runs.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(line))) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("no " + tag + " log: " + line);
    }

    /** Waits until the camera opened and the proxy has handled its capture size: only then is its start done. */
    private void opened(int position) throws InterruptedException {
        // Both lines are awaited because the camera can report opened before the proxy has
        // finished handling the capture size.
        await("Camera2Capture", "camera opened: " + position);
        await("CaptureRenderProxy", "OnCaptureSizeChange  end.");
    }

    private void start(int position) throws InterruptedException {
        // The camera starts on a switch event. Creating the view alone leaves it stopped, as the
        // first test checks before calling this.
        EventBus.getDefault().post(new CameraSwitchEvent(position));
        opened(position);
    }

    @Test
    public void startsOnceAttachedAndASwitchEventArrives() throws Exception {
        assertFalse(engine.isCameraRunning());
        assertEquals(1, CameraPreviewView.activeViews.size());
        start(1);
        assertTrue(engine.isCameraRunning());
        CameraPreviewView view = (CameraPreviewView) CameraPreviewView.activeViews.get(0);
        // Once started, the preview has added exactly one child to the view's container.
        assertEquals(1, view.container.getChildCount());
    }

    @Test
    public void switchesCameraByPosition() throws Exception {
        start(1);
        // Clearing logs before switching makes the closed and opened lines awaited next come from
        // the switch, not from the first start.
        ShadowLog.clear();
        EventBus.getDefault().post(new CameraSwitchEvent(0));
        await("Camera2Capture", "camera closed: 1");
        opened(0);
        assertTrue(engine.isCameraRunning());
    }

    @Test
    public void stopsOnStopEventAndOnDispose() throws Exception {
        start(1);
        EventBus.getDefault().post(new CameraStopEvent());
        await("Camera2Capture", "camera closed: 1");
        assertFalse(engine.isCameraRunning());
        // Cleared again so the second start is recognised by fresh lines rather than the first
        // start's.
        ShadowLog.clear();
        start(1);
        s.run("dispose 7");
        await("Camera2Capture", "camera closed: 1");
        assertFalse(engine.isCameraRunning());
        assertTrue(CameraPreviewView.activeViews.isEmpty());
    }

    @Test
    public void stopsAPreviewWithNoUid() throws Exception {
        // View 7 is disposed first so that only view 8, with an empty uid, is active.
        s.run("dispose 7");
        s.run("view surface 8 {\"uid\":\"\",\"isLocalPreview\":true,\"isRecording\":false}");
        start(1);
        EventBus.getDefault().post(new CameraStopEvent());
        await("Camera2Capture", "camera closed: 1");
        assertFalse(engine.isCameraRunning());
        s.run("dispose 8");
    }

    @Test
    public void beautyOnAndOffIsApplied() throws Exception {
        start(1);
        // Enabling beauty installs a render callback and disabling it with -1 values removes it;
        // the renderer's log confirms each change.
        engine.SetBeautyParameter(true, 0.75f, 0.45f, 0.0f);
        await("LVVideoRenderer", "render callback on: BeautyFilterManager");
        engine.SetBeautyParameter(false, -1.0f, -1.0f, -1.0f);
        await("LVVideoRenderer", "render callback off");
    }
}
