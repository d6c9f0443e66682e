/*
 * Adds each app plugin to the engine's plugin registry in a fixed order. Every add has its own
 * try, so a plugin that fails to construct or attach is logged and the rest are still registered.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The plugin list that the Flutter tool generates for this app; FlutterActivity registers it.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    // Plugins are attached in the order they are added, and a failure here skips only this one.
    try {
      flutterEngine.getPlugins().add(new app.plugin.DeviceOrientationPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_orientation_device", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.dragscale.DragScalePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_drag_scale", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.report.network.FlutterNetworkPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin report_msg_plugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.plugin.SharePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_third_share_plugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new tortenia.ui.TorteNiaPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin replay_kit_launcher", e);
    }
  }
}
