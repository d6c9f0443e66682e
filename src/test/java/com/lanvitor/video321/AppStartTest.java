/*
 * Drives MainActivity through FlutterScript, which plays Dart's side of the channels, and checks
 * what the app's plugins answer and send. Each test launches the activity, issues calls or Android
 * events, and searches the output of the last action. tearDown destroys the activities and
 * services so the plugins detach between tests. The tests cover plugin attachment, deep-link video
 * ids on cold and warm start, device facts from report_msg_plugin, the network observer message,
 * and orientation reports with the life of their sensor listener.
 */
package com.lanvitor.video321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import app.plugin.OrientationEvent;
import java.util.TimeZone;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * A fresh script per test, whose output list collects every printed line.
   */
  private final FlutterScript app = new FlutterScript();

  @After
  public void tearDown() {
    app.finish();
  }

  @Test
  public void launchAttachesThePlugins() throws Exception {
    app.run("launch {}");
    app.run("call flutter_drag_scale getPlatformVersion {}");
    // The platform version is answered, while getVersion on the same channel is not implemented.
    assertTrue(app.lastOutput().contains("getPlatformVersion success: \"Android "));
    app.run("call flutter_drag_scale getVersion {}");
    assertTrue(app.lastOutput().contains("getVersion notImplemented"));
    app.run("call report_msg_plugin getMCC {}");
    assertTrue(app.lastOutput().contains("getMCC success: 0"));
  }

  @Test
  public void deepLinkVideoIdReachesFlutterOnColdAndWarmStart() throws Exception {
    // Cold start: a VIEW intent with s_videoid reaches Flutter as onVideoId during launch.
    app.run("launch {\"action\": \"android.intent.action.VIEW\", \"data\": \"https://video321.app/open?s_videoid=v42\"}");
    assertTrue(app.lastOutput().contains("<- video_plugin onVideoId \"v42\""));
    // Warm start: a new intent to the running activity sends the id again, and the extra from
    // parameter does not change it.
    app.run("intent {\"data\": \"https://video321.app/open?s_videoid=v43&from=share\"}");
    assertTrue(app.lastOutput().contains("<- video_plugin onVideoId \"v43\""));
    // A link without s_videoid sends nothing to Flutter: no line of that action is an incoming
    // "<-" message.
    app.run("intent {\"data\": \"https://video321.app/open\"}");
    assertFalse(app.lastOutput().contains("<-"));
  }

  @Test
  public void reportMsgPluginAnswersFromTheDevice() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    try {
      app.run("launch {}");
      app.run("call report_msg_plugin getNetStatus {}");
      assertTrue(app.lastOutput().contains("getNetStatus success: 1"));
      app.run("call report_msg_plugin getLanguage {}");
      assertTrue(app.lastOutput().contains("getLanguage success: \"en\""));
      // Offsets are reported in whole hours, cut toward zero: +05:30 gives "5" and -03:30 gives
      // "-3".
      TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
      app.run("call report_msg_plugin getTmzone {}");
      assertTrue(app.lastOutput().contains("getTmzone success: \"5\""));
      TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
      app.run("call report_msg_plugin getTmzone {}");
      assertTrue(app.lastOutput().contains("getTmzone success: \"-3\""));
      app.run("call report_msg_plugin getSystemPushStatus {}");
      assertTrue(app.lastOutput().contains("getSystemPushStatus success: 1"));
      NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
      // Turning notifications off in the shadow NotificationManager flips the push status answer
      // from 1 to 0.
      shadowOf(notifications).setNotificationsEnabled(false);
      app.run("call report_msg_plugin getSystemPushStatus {}");
      assertTrue(app.lastOutput().contains("getSystemPushStatus success: 0"));
      app.run("call report_msg_plugin getDeviceIsIpad {}");
      assertTrue(app.lastOutput().contains("getDeviceIsIpad success: false"));
      // The xlarge screen qualifier is what makes getDeviceIsIpad answer true.
      RuntimeEnvironment.setQualifiers("+xlarge");
      app.run("call report_msg_plugin getDeviceIsIpad {}");
      assertTrue(app.lastOutput().contains("getDeviceIsIpad success: true"));
      app.run("call report_msg_plugin openSystemPushSwitch {}");
      assertTrue(app.lastOutput().contains("openSystemPushSwitch success: null"));
      // openSystemPushSwitch starts an activity, and next-activity shows it is the app
      // notification settings screen.
      app.run("next-activity");
      assertTrue(app.lastOutput().contains("android.settings.APP_NOTIFICATION_SETTINGS"));
    } finally {
      // The default time zone is process-wide, so it is restored even when an assertion fails.
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void connectivityChangeSendsNetworkObserver() throws Exception {
    app.run("launch {}");
    app.run("broadcast " + ConnectivityManager.CONNECTIVITY_ACTION + " {}");
    assertTrue(app.lastOutput().contains("<- replay_kit_message {\"method\":\"network_observer\",\"arguments\":{\"netType\":1}}"));
  }

  @Test
  public void orientationIsReportedOnRequestAndOnEvent() throws Exception {
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    // Gives the plugin an accelerometer to listen to; the test then expects exactly one registered
    // listener.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    app.run("launch {}");
    app.run("call io.flutter.plugins.flutter_orientation_device change_screen_orientation {}");
    // One request both pushes an onOrientChangeEvent to Flutter and answers success.
    assertTrue(app.lastOutput().contains("<- io.flutter.plugins.flutter_orientation_device onOrientChangeEvent {\"orient\":1,\"desc\":\"\"}"));
    assertTrue(app.lastOutput().contains("change_screen_orientation success: null"));
    assertEquals(1, shadowOf(sensors).getListeners().size());
    // An OrientationEvent posted on the default EventBus must be forwarded as a second
    // onOrientChangeEvent. wait 0 only drains the main looper so the delivery runs.
    EventBus.getDefault().post(new OrientationEvent(0));
    app.run("wait 0");
    assertEquals(2, app.output.stream().filter(line -> line.contains("onOrientChangeEvent")).count());
    app.finish(); // the engine detaches
    // Detaching from the engine must unregister the sensor listener.
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
  }
}
