package com.lanvitor.video321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** replay_kit_launcher's engine calls: setup, info, record config, mic, camera, uploads, picture client. */
@RunWith(RobolectricTestRunner.class)
public class ReplayEngineCallsTest {
  private final FlutterScript s = new FlutterScript();
  private final Application app = RuntimeEnvironment.getApplication();

  private String call(String method, String args) throws Exception {
    s.run("call replay_kit_launcher " + method + " " + args);
    return s.lastOutput();
  }

  private boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      s.run("wait 50");
    }
    return done.getAsBoolean();
  }

  private String record() throws Exception {
    s.run("launch {}");
    call("setRtcToken", "{\"token\":\"tok9\",\"baseUrl\":\"https://localhost/\",\"userId\":\"u1\"}");
    call("startCamareRecord", "{\"jsonData\":{\"data\":{\"video_path_pfx\":\"v/\",\"image_path_pfx\":\"i/\","
        + "\"screenshot_interval\":1,\"video_id\":\"vid1\"}}}");
    s.run("wait 1100");
    return call("stopCamareRecord", "{}");
  }

  @Test
  public void setupEngineAnswersTheLicenceRefusal() throws Exception {
    s.run("launch {}");
    call("setupEngine", "{\"appID\":\"app\",\"appSign\":\"sign\",\"bitrate\":2000000}");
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

  @Test
  public void rtcTokenConfiguresTheRecorderAndCamareRecordEndsInUpload() throws Exception {
    String out = record();
    File dir = new File(app.getExternalFilesDir("Movies"), "LPScreenshots");
    File file = new File(dir, "vid1.lvr");
    assertTrue(out, out.contains("upload_video") && out.contains("\"video_id\":\"vid1\"")
        && out.contains(file.getPath().replace("/", "\\/")) && out.contains("\"point\":1"));
    assertTrue(Files.readAllLines(file.toPath()).get(0).contains("stream=u1"));
    String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "linkv_log").listFiles()[0].toPath()));
    assertTrue(log.contains("record config: dir " + dir + ", presign https://localhost/v1/utils/presign, stream u1, token 4 chars"));
  }

  @Test
  public void clipOfAHeldTaskThenCancelRemovesIt() throws Exception {
    record();
    String clip = call("getClipVideo", "{\"start\":0,\"end\":1,\"clipTaskId\":\"vid1\"}");
    assertTrue(clip, clip.contains("\"duration\":1000") && clip.contains("\"video_id\":\"vid1_0_1\""));
    call("cancelUploadTask", "{\"videoID\":\"vid1\"}");
    assertFalse(new File(new File(app.getExternalFilesDir("Movies"), "LPScreenshots"), "vid1.lvr").exists());
    assertTrue(call("getClipVideo", "{\"start\":0,\"end\":1,\"clipTaskId\":\"vid1\"}")
        .contains("{\"code\":1000,\"video_id\":\"vid1\"}"));
  }

  @Test
  public void recorderAVConfigAnswersTheEnginesReply() throws Exception {
    s.run("launch {}");
    assertTrue(call("RecorderAVConfig", "{\"short_side\":720,\"framerate\":15,\"bitrate\":1000000}").contains("success: 0"));
    assertTrue(call("RecorderAVConfig", "{\"short_side\":0,\"framerate\":15,\"bitrate\":1000000}").contains("success: 1000"));
  }

  @Test
  public void setMicOpenAnswersTheCodeSetsTheFlagAndBroadcasts() throws Exception {
    s.run("launch {}");
    assertTrue(call("setMicOpen", "{\"isMicOpen\":true}").contains("success: 0"));
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    assertEquals(104, sent.get(sent.size() - 1).getIntExtra("INTENT_BUTTONID_TAG", 0));
    assertTrue(call("isMicOpen", "{}").contains("success: true"));
    assertTrue(call("setMicOpen", "{\"isMicOpen\":false}").contains("success: 0"));
    assertTrue(call("isMicOpen", "{}").contains("success: false"));
    int count = shadowOf(app).getBroadcastIntents().size();
    assertTrue(call("setMicOpen", "{\"isMicOpen\":false}").contains("success: -1"));
    assertEquals(count, shadowOf(app).getBroadcastIntents().size());
    assertTrue(call("isMicOpen", "{}").contains("success: false"));
    assertTrue(call("setMicOpen", "{\"isMicOpen\":true}").contains("success: 0")); // the manager's flag outlives the test
  }

  @Test
  public void cameraCallsOnASurfaceView() throws Exception {
    s.run("cameras");
    s.run("launch {}");
    s.run("view surface 7 {\"uid\":\"u1\",\"isLocalPreview\":true,\"isRecording\":false}");
    call("startCameraCapture", "{\"curCameraPosition\":1}");
    assertTrue(waitFor(() -> opened().endsWith("camera opened: 1")));
    assertTrue(call("getCamareState", "{}").contains("success: \"1\""));
    call("switchCamare", "{\"position\":0}");
    assertTrue(waitFor(() -> opened().endsWith("camera opened: 0")));
    call("stopCameraCapture", "{}");
    assertTrue(call("getCamareState", "{}").contains("success: \"0\""));
  }

  private static String opened() {
    StringBuilder out = new StringBuilder();
    ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("camera opened")).forEach(l -> out.append('\n').append(l.msg));
    return out.toString();
  }

  @Test
  public void pictureClientCodesGoToFlutterButStopped() throws Exception {
    Path sock = Files.createTempDirectory(Path.of("/tmp"), "pip").resolve("s");
    try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
      server.bind(UnixDomainSocketAddress.of(sock));
      s.run("launch {}");
      call("setRtcToken", "{\"token\":\"t\",\"baseUrl\":\"https://localhost/\",\"userId\":\"u1\"}");
      assertTrue(call("connectPictureServer", "{\"serverURL\":\"rtmp://x/LVRecord/a/LVRecord" + sock + "\"}")
          .contains("didReceivePictureCode\",\"arguments\":{\"code\":0}"));
      assertFalse(call("stopPictureClient", "{}").contains("didReceivePictureCode"));
      assertTrue(call("connectPictureServer", "{\"serverURL\":\"rtmp://x/LVRecord" + sock + "x\"}")
          .contains("didReceivePictureCode\",\"arguments\":{\"code\":1}"));
    }
  }

  @Test
  public void unknownMethodIsNotImplemented() throws Exception {
    s.run("launch {}");
    assertTrue(call("noSuchMethod", "{}").contains("noSuchMethod notImplemented"));
  }
}
