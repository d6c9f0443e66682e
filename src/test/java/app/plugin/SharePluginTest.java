/*
 * Drives the app through FlutterScript commands to check the share plugin's method calls and the
 * push alert path. Tests install packages, launch with extras, call plugin methods, and inspect
 * the next started activity and the script's last output.
 */
package app.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvitor.video321.FlutterScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
  private final FlutterScript s = new FlutterScript();
  /**
   * Launch extras carrying an alert whose custom_content is itself a JSON string; that inner
   * string is what must reach Dart.
   */
  private static final String ALERT = "{\"extras\": {\"alert\": \"hi\", \"custom_content\": \"{\\\"id\\\":7}\"}}";

  @Before
  public void setUp() {
    // Logs are cleared so each test sees only its own ShareCallback lines.
    ShadowLog.clear();
  }

  @After
  public void tearDown() {
    // finish tears the script down after every test, pass or fail.
    s.finish();
  }

  private boolean resultReachedCallback() {
    // Looks for the exact line the ShareCallback tag logs once the activity result for request
    // 64207 has come back.
    return ShadowLog.getLogsForTag("ShareCallback").stream().anyMatch(l -> l.msg.equals("shared, request 64207"));
  }

  @Test
  public void facebookShareNativeWithTheApp() throws Exception {
    s.run("install com.facebook.katana");
    s.run("launch {}");
    s.run("call flutter_third_share_plugin facebook_share {\"url\":\"https://video321.app/v/1\",\"msg\":\"look\"}");
    assertTrue(s.lastOutput().contains("facebook_share success: \"success\""));
    s.run("next-activity");
    // Passing the output as the message shows which activity was started when the assertion fails.
    assertTrue(s.lastOutput(), s.lastOutput().contains("action.SEND typ=text/plain pkg=com.facebook.katana"));
    s.run("activity-result 64207 -1");
    assertTrue(resultReachedCallback());
  }

  @Test
  public void facebookShareAutomaticOpensTheWebPage() throws Exception {
    // With no app installed here, the share is expected to open a VIEW intent on a web page
    // instead.
    s.run("launch {}");
    s.run("call flutter_third_share_plugin facebook_share {\"url\":\"https://video321.app/v/1\"}");
    s.run("next-activity");
    assertTrue(s.lastOutput(), s.lastOutput().contains(
        "act=android.intent.action.VIEW dat=https://www.facebook.com/..."));
    s.run("activity-result 64207 -1");
    assertTrue(resultReachedCallback());
  }

  @Test
  public void twitterAndEmailShareGoToTheirApps() throws Exception {
    s.run("install com.google.android.gm");
    s.run("launch {}");
    s.run("call flutter_third_share_plugin email_share {\"url\":\"u\",\"msg\":\"m\"}");
    assertTrue(s.lastOutput().contains("email_share success: \"success\""));
    s.run("next-activity");
    assertTrue(s.lastOutput().contains("pkg=com.google.android.gm"));
    s.run("call flutter_third_share_plugin twitter_share {\"url\":\"u\",\"msg\":\"m\"}");
    // twitter_share, whose app is not installed in this test, is expected to answer with an error.
    assertTrue(s.lastOutput().contains("twitter_share error: FacebookException"));
  }

  @Test
  public void installedApps() throws Exception {
    s.run("install com.twitter.android");
    s.run("launch {}");
    for (String app : new String[] {"facebook", "twitter", "gmail", "outlook"}) {
      s.run("call flutter_third_share_plugin is_" + app + "_installed {}");
      // Only the twitter package is installed, so that check must print true and the other three
      // false.
      assertTrue(s.lastOutput().contains("success: " + app.equals("twitter")));
    }
  }

  @Test
  public void pushAlertOnColdLaunchAfterTwoAndAHalfSeconds() throws Exception {
    s.run("launch " + ALERT);
    // At 2000 ms the alert has not reached Dart, and by 3000 ms it has, which brackets the delay
    // in the test's name.
    s.run("wait 2000");
    assertFalse(s.lastOutput().contains("apns_notification_plugin"));
    s.run("wait 1000");
    assertTrue(s.lastOutput(), s.lastOutput().contains("<- apns_notification_plugin onMessage \"{\\\"id\\\":7}\""));
  }

  @Test
  public void pushAlertOnWarmIntentAtOnce() throws Exception {
    s.run("launch {}");
    // An alert delivered to the already running app reaches Dart without any wait.
    s.run("intent " + ALERT);
    assertTrue(s.lastOutput(), s.lastOutput().contains("<- apns_notification_plugin onMessage \"{\\\"id\\\":7}\""));
  }
}
