// Stand-in for Flutter's FlutterActivity: creates the engine, registers the generated plugins and
// hands activity results to ActivityAware plugins. Its view hosts the platform views.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout host = new FrameLayout(this);
    setContentView(host);
    flutterEngine = new FlutterEngine(this);
    flutterEngine.getPlatformViewsController().attachToView(host);
    configureFlutterEngine(flutterEngine);
    flutterEngine.getPlugins().attachToActivity(this);
  }

  /** Registers the plugins that the Flutter tool lists in GeneratedPluginRegistrant. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("GeneratedPluginRegistrant failed", e);
    }
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    flutterEngine.getPlugins().removeAll();
    super.onDestroy();
  }
}
