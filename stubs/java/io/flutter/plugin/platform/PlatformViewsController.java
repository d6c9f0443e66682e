// Stand-in for Flutter's PlatformViewsController: Dart creates and disposes platform views with
// calls on the "flutter/platform_views" channel; each view is added to the activity's view host.
package io.flutter.plugin.platform;

import android.view.ViewGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry, MethodChannel.MethodCallHandler {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private final Map<Integer, PlatformView> views = new HashMap<>();
  private ViewGroup host;

  public void attach(BinaryMessenger messenger) {
    new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler(this);
  }

  public void attachToView(ViewGroup host) {
    this.host = host;
  }

  @Override
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    int id = call.<Integer>argument("id");
    if (call.method.equals("create")) {
      PlatformViewFactory factory = factories.get(call.<String>argument("viewType"));
      if (factory == null || host == null || views.containsKey(id)) {
        result.error("error", "cannot create view " + id, null);
        return;
      }
      byte[] params = call.argument("params");
      Object args = params == null ? null : factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(params));
      PlatformView view = factory.create(host.getContext(), id, args);
      views.put(id, view);
      host.addView(view.getView());
      view.onFlutterViewAttached(host);
      result.success(id);
    } else if (call.method.equals("dispose")) {
      PlatformView view = views.remove(id);
      if (view == null) {
        result.error("error", "no view " + id, null);
        return;
      }
      host.removeView(view.getView());
      view.dispose();
      result.success(null);
    } else {
      result.notImplemented();
    }
  }
}
