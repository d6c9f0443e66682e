/*
 * Runs replay_kit_launcher's permission and navigation calls through a FlutterScript and checks
 * both the replies and the intents the app starts. ask launches the app, sends one call with a
 * type and steps into the activity that call started. It then plays scripted answers such as
 * permission grants, dialog clicks and activity results. The whole script output is returned, so
 * one string holds both the reply and the started intents' descriptions. Script set commands that
 * fix overlay, rationale or notification state run either before ask or among its lines.
 */
package com.lanvitor.video321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import tortenia.ui.ConfirmDialog;

/** replay_kit_launcher's permission jobs: RequestPermissionActivity, ConfirmDialog, DialogActivity, home. */
@RunWith(RobolectricTestRunner.class)
public class ReplayPermissionsTest {
  private final FlutterScript s = new FlutterScript();

  private String ask(String method, String type, String... lines) throws Exception {
    s.run("launch {}");
    s.run("call replay_kit_launcher " + method + " {\"type\":\"" + type + "\"}");
    // Moves into the activity the call started before any answers are played, since grants and
    // clicks go to that activity.
    s.run("next-activity");
    for (String line : lines) {
      s.run(line);
    }
    // Returns every line, not just the last, because the reply can come several steps after the
    // call.
    return String.join("\n", s.output);
  }

  @Test
  public void allGrantedAnswersZero() throws Exception {
    // Two permissions are asked for and both are granted, which answers 0.
    assertTrue(ask("checkPermission", "1", "permissions 2 grant").contains("checkPermission success: 0"));
  }

  @Test
  public void anyDeniedAnswersMinusOne() throws Exception {
    // One grant and one deny among the two permissions answer -1.
    assertTrue(ask("startFloating", "1", "permissions 2 grant,deny").contains("startFloating success: -1"));
  }

  @Test
  public void type2OpensOverlaySettingsThenConsentAnswersZero() throws Exception {
    // Overlays are off, so after the grants the overlay settings screen opens; its result on
    // request code 11 returns once overlays are on, and the consent activity's RESULT_OK (-1) on
    // code 10 answers 0.
    String out = ask("checkPermission", "2", "set overlays false", "permissions 2 grant", "next-activity",
        "set overlays true", "activity-result 11 0", "next-activity", "activity-result 10 -1 {}");
    assertTrue(out.contains("act=android.settings.action.MANAGE_OVERLAY_PERMISSION"));
    assertTrue(out.contains("checkPermission success: 0"));
    // The consent is also reported by a broadcast with action request_permission_result_succeeded,
    // and the first one sent is checked.
    Intent consent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .filter(sent -> "request_permission_result_succeeded".equals(sent.getAction())).findFirst().get();
    assertEquals("com.lanvitor.video321", consent.getPackage()); // the consent goes to this app alone
  }

  @Test
  public void type2ConsentRefusedAnswersOne() throws Exception {
    // Overlays are already allowed, so no settings screen opens, and a consent result of 0
    // (RESULT_CANCELED) answers 1.
    String out = ask("checkPermission", "2", "set overlays true", "permissions 2 grant", "activity-result 10 0");
    assertTrue(out.contains("checkPermission success: 1"));
  }

  @Test
  public void rationaleYesOpensAppSettings() throws Exception {
    // A camera rationale makes the request show the ConfirmDialog; clicking yes answers -1 and
    // opens the app details settings.
    s.run("set rationale android.permission.CAMERA");
    String out = ask("checkPermission", "1", "click yes", "next-activity");
    assertTrue(out.contains("checkPermission success: -1"));
    assertTrue(out.contains("act=android.settings.APPLICATION_DETAILS_SETTINGS"));
  }

  @Test
  public void rationaleNoCloses() throws Exception {
    s.run("set rationale android.permission.CAMERA");
    String out = ask("checkPermission", "1", "click no", "next-activity");
    // After no, the latest dialog still carries the message Confirm and nothing is started, so
    // MainActivity stays in front.
    assertEquals("Confirm", ((ConfirmDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
    assertTrue(out.contains("checkPermission success: 1")); // cancelled, which the confirm path's -1 is not
    assertTrue(s.lastOutput().contains("no activity started") && s.foreground() instanceof MainActivity);
  }

  @Test
  public void notificationDialogConfirmOpensSettings() throws Exception {
    // With notifications off, requestNotification shows a dialog; yes opens the app notification
    // settings while MainActivity remains the foreground activity.
    s.run("set notifications false");
    String out = ask("requestNotification", "", "click yes", "next-activity");
    assertTrue(out.contains("act=android.settings.APP_NOTIFICATION_SETTINGS"));
    assertTrue(s.foreground() instanceof MainActivity);
  }

  @Test
  public void notificationDialogCloseCloses() throws Exception {
    s.run("set notifications false");
    // Clicking no closes the dialog without starting any activity.
    ask("requestNotification", "", "click no", "next-activity");
    assertTrue(s.lastOutput().contains("no activity started") && s.foreground() instanceof MainActivity);
  }

  @Test
  public void navigateToSystemHome() throws Exception {
    // The call needs no type; the printed intent must carry the HOME category.
    assertTrue(ask("navigateToSystemHome", "").contains("cat=[android.intent.category.HOME]"));
  }
}
