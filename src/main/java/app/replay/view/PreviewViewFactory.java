/*
 * Builds a CameraPreviewView for each platform view Flutter requests, using the Flutter platform
 * view id as the view id. Creation arguments are decoded with StandardMessageCodec.
 */
package app.replay.view;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class PreviewViewFactory extends PlatformViewFactory {

  public final BinaryMessenger messenger;

  public PreviewViewFactory(BinaryMessenger messenger) {
    super(StandardMessageCodec.INSTANCE);
    this.messenger = messenger;
  }

  @Override
  public PlatformView create(Context context, int id, Object args) {
    // CameraPreviewView reads the uid, isLocalPreview and isRecording keys, so arguments must be a
    // map; anything else, including null, is rejected.
    if (!(args instanceof Map)) {
      throw new IllegalArgumentException("creationPrarams must be map");
    }
    Map params = (Map)args;
    return new CameraPreviewView(context, params, id);
  }

}
