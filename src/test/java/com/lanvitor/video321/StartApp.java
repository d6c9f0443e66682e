package com.lanvitor.video321;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs the script named by -Dscript (examples/start.txt by default) on the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    String script = System.getProperty("script", "");
    new FlutterScript().runAll(Files.readAllLines(Paths.get(script.isEmpty() ? "examples/start.txt" : script)));
  }
}
