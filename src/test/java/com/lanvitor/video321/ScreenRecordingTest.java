/*
 * Records the screen through replay_kit_launcher and checks the MediaProjectionService the calls
 * start: its recording display, foreground type, notification timer and buttons, receivers, and
 * floating camera window. Each test begins after setup has granted permissions, given projection
 * consent and sent setRtcToken, and each ends with FlutterScript.finish. The tests follow every
 * call that starts the service with a next-service line. Helpers read the service, the shown
 * windows, its receivers and whether a display named ScreenRecorder exists from Robolectric's
 * shadows. run returns only the output of its own lines, so replies from setup or earlier steps
 * never satisfy a later assertion.
 */
package com.lanvitor.video321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;
import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.lanvitor.replay_kit.internal.MediaProjectionService;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** replay_kit_launcher's screen recording: MediaProjectionService, its notification and buttons, the floating camera. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {
  /**
   * Starts a recording with a task, a user, a bitrate and upload prefixes, with the camera closed
   * but shown; a launch that sends only taskId answers -1 instead.
   */
  private static final String LAUNCH = "call replay_kit_launcher launchTorteNiaBroadcast {\"taskId\":\"t1\",\"userId\":\"u1\","
      + "\"bitrate\":2000000,\"jsonData\":{\"data\":{\"video_path_pfx\":\"v/\",\"image_path_pfx\":\"i/\",\"screenshot_interval\":1}},"
      + "\"isOpenCam\":false,\"isShowCam\":true}";
  private final FlutterScript s = new FlutterScript();

  @Before
  public void consent() throws Exception {
    // The manager is a static singleton, and clearing it keeps state from an earlier test in the
    // same JVM out of the next one.
    MediaProjectionRecordManager.instance = null;
    // The order is: overlays allowed, checkPermission type 2 and its activity, two grants,
    // projection consent on request code 10, then the token with a base URL on port 1 of the local
    // host.
    s.runAll(Arrays.asList("launch {}", "set overlays true", "call replay_kit_launcher checkPermission {\"type\":\"2\"}", "next-activity",
        "permissions 2 grant", "consent 10", "call replay_kit_launcher setRtcToken {\"token\":\"tok\",\"baseUrl\":\"http://127.0.0.1:1/\",\"userId\":\"u1\"}"));
  }

  @After
  public void finish() {
    // Lets the script release what it started after every test, including ones that fail.
    s.finish();
  }

  private String run(String... lines) throws Exception {
    // Marks where this run's output begins, so earlier replies cannot match.
    int from = s.output.size();
    s.runAll(Arrays.asList(lines));
    return String.join("\n", s.output.subList(from, s.output.size()));
  }

  private MediaProjectionService service() {
    // The first service the script started; in the floating-camera tests that is the service the
    // floating capture started.
    return (MediaProjectionService) s.services.get(0).get();
  }

  private int windows() {
    return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews().size();
  }

  /** Receivers the service registered: its buttons' one, and the stop one while recording. */
  private long serviceReceivers() {
    return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
        .filter(r -> r.getBroadcastReceiver().getClass().getName().startsWith(MediaProjectionService.class.getName())).count();
  }

  private boolean capturing() {
    for (Display display : RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplays()) {
      // The recording display is found by its name, so capturing is true while any display called
      // ScreenRecorder exists.
      if (display.getName().equals("ScreenRecorder")) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void launchRecordsInTheForegroundUntilFinish() throws Exception {
    assertTrue(run("call replay_kit_launcher launchTorteNiaBroadcast {\"taskId\":\"t1\"}").contains("success: -1"));
    // Orientation 8 is sent before the launch, and the wait of 2100 lets the timer reach a value
    // from 1 to 9 seconds.
    String out = run("call replay_kit_launcher setTorteniaOrientation {\"orientationValue\":8}", LAUNCH, "next-service", "wait 2100", "notification");
    assertTrue(out.contains("projection start") && out.contains("launchTorteNiaBroadcast success: 0"));
    assertTrue(capturing());
    // The orientation value 8 sent before the launch leads to mFirstRotate 3.
    assertEquals(3, service().mFirstRotate);
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service().getForegroundServiceType());
    assertTrue(out.matches("(?s).*notification 00:00:0[1-9] \\| Delete \\| Mic \\| Camera \\| Stop.*"));
    out = run("call replay_kit_launcher finishTorteNiaBroadcast {}");
    assertTrue(out.contains("projection stop") && out.contains("destroyed com.lanvitor.replay_kit.internal.MediaProjectionService") && !capturing());
  }

  @Test
  public void stopBroadcastEndsTheCount() throws Exception {
    run(LAUNCH, "next-service", "wait 1100", "broadcast " + MediaProjectionService.ACTION_STOP);
    // Keeps only the notification text after its last prefix; after the stop it ends with a Start
    // button, and it stays the same after another wait of 1100, so the count has stopped.
    String stopped = run("notification").replaceAll("(?s).*notification ", "");
    assertTrue(stopped.endsWith("| Start"));
    assertTrue(run("wait 1100", "notification").endsWith("notification " + stopped));
    run("call replay_kit_launcher finishTorteNiaBroadcast {}");
  }

  @Test
  public void serviceReleasesWhatItHoldsOnDestroy() throws Exception {
    run("call replay_kit_launcher setStartFloatingCapture {}", "next-service", LAUNCH, "next-service");
    // Floating capture and recording both run, so two receivers are registered: the buttons' one
    // and the stop one.
    assertEquals(2, serviceReceivers());
    service().onTaskRemoved(null); // swiped away while recording: the service stops itself, and Android destroys it
    assertTrue(shadowOf(service()).isStoppedBySelf());
    // Destroys the service the script holds, as Android would after stopSelf; the projection must
    // stop, the display go, and every receiver be unregistered.
    s.services.remove(0).destroy();
    assertTrue(String.join("\n", s.output).contains("projection stop"));
    assertFalse(capturing());
    assertEquals(0, serviceReceivers());
    // A fresh service given a null intent and then destroyed must not throw.
    MediaProjectionService restarted = Robolectric.buildService(MediaProjectionService.class).create().get();
    restarted.onStartCommand(null, 0, 1); // the system restarts a killed service with no intent
    restarted.onDestroy();
  }

  @Test
  public void finishStopMediaserviceStops() throws Exception {
    // finishStopMediaservice, sent 100 after the launch, must end with the service destroyed.
    String out = run(LAUNCH, "next-service", "wait 100", "call replay_kit_launcher finishStopMediaservice {}");
    assertTrue(out.contains("destroyed com.lanvitor.replay_kit.internal.MediaProjectionService"));
  }

  @Test
  public void maxDurationStopsTheCountWithEvent3() throws Exception {
    // A max_duration of "0" ends the recording within the 1500 wait with finishRecord type 3, and
    // the timer then stays frozen.
    String out = run("call replay_kit_launcher SET_SCREEN_DURATION_MAX_TIME {\"max_duration\":\"0\"}", LAUNCH, "next-service", "wait 1500");
    assertTrue(out.contains("\"method\":\"finishRecord\",\"arguments\":{\"type\":3"));
    String stopped = run("notification").replaceAll("(?s).*notification ", "");
    assertTrue(run("wait 1100", "notification").endsWith("notification " + stopped));
    run("call replay_kit_launcher finishTorteNiaBroadcast {}");
  }

  @Test
  public void notificationButtons() throws Exception {
    run(LAUNCH, "next-service");
    // The mic starts open, so the first press reports false.
    assertTrue(run("notification ll_mic_off_on").contains("\"method\":\"mic_open_change\",\"arguments\":{\"isMicOpen\":false}"));
    // The camera button alternates: the first press gives type 10 and the second gives 11.
    assertTrue(run("notification ll_cam_off_on").contains("\"type\":10"));
    assertTrue(run("notification ll_cam_off_on").contains("\"type\":11"));
    // Stop pressed twice gives two different events, finishRecord type 1 first and then
    // android_screen_camera_recording type 4; delete then gives finishRecord type 0.
    assertTrue(run("notification ll_stop").contains("\"method\":\"finishRecord\",\"arguments\":{\"type\":1"));
    assertTrue(run("notification ll_stop").contains("\"method\":\"android_screen_camera_recording\",\"arguments\":{\"type\":4"));
    assertTrue(run("notification img_delete").contains("\"method\":\"finishRecord\",\"arguments\":{\"type\":0"));
    run("call replay_kit_launcher finishTorteNiaBroadcast {}");
  }

  @Test
  public void floatingCameraOpensAndClosesInTheService() throws Exception {
    int shown = windows();
    String out = run("call replay_kit_launcher setStartFloatingCapture {}", "next-service");
    // Floating capture alone adds one window and no recording display; floating_stats 0 then gives
    // type 11, and 1 gives type 10.
    assertTrue(out.contains("\"type\":10") && !capturing());
    assertEquals(shown + 1, windows());
    assertTrue(run("call replay_kit_launcher setFloatingWidowsStats {\"floating_stats\":0}").contains("\"type\":11"));
    assertTrue(run("call replay_kit_launcher setFloatingWidowsStats {\"floating_stats\":1}").contains("\"type\":10"));
    assertTrue(run("call replay_kit_launcher setStopFloatingCapture {}").contains("\"type\":11"));
    // Stopping the floating capture removes its window, bringing the count back to what it was
    // before.
    assertEquals(shown, windows());
    run("call replay_kit_launcher finishTorteNiaBroadcast {}");
  }
}
