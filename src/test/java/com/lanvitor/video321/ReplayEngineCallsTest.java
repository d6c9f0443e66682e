/*
 * Drives replay_kit_launcher method calls through a FlutterScript and checks three things: the
 * replies the script prints, the lines the recorder writes under the files directory, and state
 * read back from MediaProjectionRecordManager. Each call is a script line of the form "call
 * replay_kit_launcher <method> <json>", and call returns the script's last output line, so a test
 * reads the reply to the call it just made. Replies that arrive later are awaited by polling the
 * whole output or the Android log between short script waits. Tests that need recorder settings
 * first send setRtcToken through launchWithToken.
 */
package com.lanvitor.video321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.lanvitor.rtc.entity.LVThumbnailImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** replay_kit_launcher's engine calls: setup, info, record config, mic, camera, uploads, picture client. */
@RunWith(RobolectricTestRunner.class)
public class ReplayEngineCallsTest {
  /**
   * Each test gets its own script, whose output list grows with every line run; waitFor and the
   * setup test search that whole list.
   */
  private final FlutterScript s = new FlutterScript();
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Returns only the last output line, so a reply that comes after the script line has finished is
   * not seen here; such cases use waitFor instead.
   */
  private String call(String method, String args) throws Exception {
    s.run("call replay_kit_launcher " + method + " " + args);
    return s.lastOutput();
  }

  private boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
    // Checks before each of at most 100 waits of 50, and checks once more after the loop, so a
    // condition met during the last wait still counts.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      s.run("wait 50");
    }
    return done.getAsBoolean();
  }

  /** Launches the app and gives the recorder its config, as setRtcToken does. */
  private void launchWithToken() throws Exception {
    s.run("launch {}");
    call("setRtcToken", "{\"token\":\"tok9\",\"baseUrl\":\"https://localhost/\",\"userId\":\"u1\"}");
  }

  private String record() throws Exception {
    launchWithToken();
    // The reply to startCamareRecord is dropped; the test reads what stopCamareRecord answers and
    // what the recorder logged.
    call("startCamareRecord", "{\"jsonData\":{\"data\":{\"video_path_pfx\":\"v/\",\"image_path_pfx\":\"i/\","
        + "\"screenshot_interval\":1,\"video_id\":\"vid1\"}}}");
    return call("stopCamareRecord", "{}");
  }

  @Test
  public void setupEngineAnswersTheLicenceRefusal() throws Exception {
    s.run("launch {}");
    call("setupEngine", "{\"appID\":\"app\",\"appSign\":\"sign\",\"bitrate\":2000000}");
    // The first reply comes asynchronously, so the whole output is polled for it; the second call
    // lacks appSign and its -1 is already in the last line.
    assertTrue(waitFor(() -> String.join("\n", s.output).contains("setupEngine success: 2000")));
    assertTrue(call("setupEngine", "{\"appID\":\"app\",\"bitrate\":2000000}").contains("setupEngine success: -1"));
  }

  @Test
  @Config(qualifiers = "w360dp-h780dp-xxhdpi")
  public void versionAndResolution() throws Exception {
    s.run("launch {}");
    assertTrue(call("getSDKVersion", "{}").contains("success: \"1.0.0-linkv-standin\""));
    assertTrue(call("getResolution", "{}").contains("success: \"584x1280\""));
  }

  private String log() throws Exception {
    // Reads the first file listed under filesDir/linkv_log, which is where the tests expect the
    // recorder's record config and start lines.
    return new String(Files.readAllBytes(new File(app.getFilesDir(), "linkv_log").listFiles()[0].toPath()));
  }

  @Test
  public void rtcTokenConfiguresTheRecorderButCamareRecordIsRefused() throws Exception {
    String out = record();
    File dir = new File(app.getExternalFilesDir("Movies"), "LPScreenshots");
    assertFalse(out, out.contains("upload_video"));
    assertTrue(log().contains("record config: dir " + dir + ", presign https://localhost/v1/utils/presign, stream u1, token 4 chars"));
    assertTrue(log().contains("start recorder vid1: 1002"));
  }

  @Test
  public void clipIsRefusedAndCancelFindsNoTask() throws Exception {
    launchWithToken();
    assertTrue(call("getClipVideo", "{\"start\":0,\"end\":1,\"clipTaskId\":\"vid1\"}")
        .contains("{\"method\":\"upload_video\",\"arguments\":{\"code\":1002,\"video_id\":\"vid1\"}}"));
    call("cancelUploadTask", "{\"videoID\":\"vid1\"}");
    assertTrue(log().contains("remove task vid1: no such task"));
    // a failure the library reports with no file url reaches Flutter as well
    MediaProjectionRecordManager.getInstance().onRecordFinish(1002, 0, 0, "vid2", null, new LVThumbnailImage[0]);
    // A zero wait gives the script a turn to collect what the callback sent before lastOutput is
    // read.
    s.run("wait 0");
    assertTrue(s.lastOutput().contains("{\"method\":\"upload_video\",\"arguments\":{\"code\":1002,\"video_id\":\"vid2\"}}"));
  }

  @Test
  public void recorderAVConfigAnswersTheEnginesReply() throws Exception {
    s.run("launch {}");
    // A short side of 720 answers 0 and a short side of 0 answers 1000, the engine's reply passed
    // through as the success value.
    assertTrue(call("RecorderAVConfig", "{\"short_side\":720,\"framerate\":15,\"bitrate\":1000000}").contains("success: 0"));
    assertTrue(call("RecorderAVConfig", "{\"short_side\":0,\"framerate\":15,\"bitrate\":1000000}").contains("success: 1000"));
  }

  @Test
  public void setMicOpenAnswersTheRefusalAndKeepsTheFlag() throws Exception {
    s.run("launch {}");
    // The flag and the broadcast count are taken before the calls, so the test can show that
    // neither answer (1002 for true, -1 for false) sends a broadcast or changes isMicOpen.
    boolean open = MediaProjectionRecordManager.getInstance().isMicOpen;
    int count = shadowOf(app).getBroadcastIntents().size();
    assertTrue(call("setMicOpen", "{\"isMicOpen\":true}").contains("success: 1002"));
    assertTrue(call("setMicOpen", "{\"isMicOpen\":false}").contains("success: -1"));
    assertEquals(count, shadowOf(app).getBroadcastIntents().size());
    assertTrue(call("isMicOpen", "{}").contains("success: " + open));
  }

  @Test
  public void cameraCallsOnASurfaceView() throws Exception {
    // The script's cameras command runs before launch, and a local-preview surface view with id 7
    // is created before any capture call.
    s.run("cameras");
    s.run("launch {}");
    s.run("view surface 7 {\"uid\":\"u1\",\"isLocalPreview\":true,\"isRecording\":false}");
    call("startCameraCapture", "{\"curCameraPosition\":1}");
    // started(1) stays empty until the proxy has logged one finished capture size change; after
    // that, its last line must be the open for position 1.
    assertTrue(waitFor(() -> started(1).endsWith("camera opened: 1")));
    assertTrue(call("getCamareState", "{}").contains("success: \"1\""));
    call("switchCamare", "{\"position\":0}");
    // After the switch, two size changes must have ended and the latest open line must be for
    // position 0.
    assertTrue(waitFor(() -> started(2).endsWith("camera opened: 0")));
    call("stopCameraCapture", "{}");
    assertTrue(call("getCamareState", "{}").contains("success: \"0\""));
  }

  /** The cameras opened, once the proxy has handled the capture size of the given number of opens (their start is done). */
  private static String started(int opens) {
    StringBuilder out = new StringBuilder();
    ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("camera opened")).forEach(l -> out.append('\n').append(l.msg));
    // Size-change ends are counted under the CaptureRenderProxy tag only, while open lines are
    // taken from every tag; with fewer ends than opens the result is empty, so endsWith fails and
    // waitFor keeps polling.
    boolean done = ShadowLog.getLogsForTag("CaptureRenderProxy").stream().filter(l -> l.msg.startsWith("OnCaptureSizeChange  end.")).count() >= opens;
    return done ? out.toString() : "";
  }

  @Test
  public void pictureClientIsRefused() throws Exception {
    launchWithToken();
    // connectPictureServer answers with a didReceivePictureCode message carrying code 1002, and
    // stopPictureClient afterwards sends no such message.
    assertTrue(call("connectPictureServer", "{\"serverURL\":\"rtmp://x/LVRecord/a/LVRecord/tmp/pip\"}")
        .contains("didReceivePictureCode\",\"arguments\":{\"code\":1002}"));
    assertFalse(call("stopPictureClient", "{}").contains("didReceivePictureCode"));
  }

  @Test
  public void unknownMethodIsNotImplemented() throws Exception {
    s.run("launch {}");
    // A method the handler does not know gets the notImplemented reply, which the script prints
    // after the method name.
    assertTrue(call("noSuchMethod", "{}").contains("noSuchMethod notImplemented"));
  }
}
