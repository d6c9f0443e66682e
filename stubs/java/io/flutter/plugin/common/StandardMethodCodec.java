// Stand-in for Flutter's StandardMethodCodec: a call is [method, arguments]; a reply envelope is
// [result] for success or [code, message, details] for an error; notImplemented is an empty reply.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StandardMethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
  private final StandardMessageCodec messageCodec = StandardMessageCodec.INSTANCE;

  public ByteBuffer encodeMethodCall(MethodCall call) {
    return messageCodec.encodeMessage(Arrays.asList(call.method, call.arguments));
  }

  public MethodCall decodeMethodCall(ByteBuffer message) {
    List<?> call = (List<?>) messageCodec.decodeMessage(message);
    return new MethodCall((String) call.get(0), call.get(1));
  }

  public ByteBuffer encodeSuccessEnvelope(Object result) {
    return messageCodec.encodeMessage(Collections.singletonList(result));
  }

  public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
    return messageCodec.encodeMessage(Arrays.asList(code, message, details));
  }

  /** Hands a reply to the result it belongs to. */
  public void decodeEnvelope(ByteBuffer reply, MethodChannel.Result result) {
    List<?> envelope = (List<?>) messageCodec.decodeMessage(reply);
    if (envelope == null) {
      result.notImplemented();
    } else if (envelope.size() == 1) {
      result.success(envelope.get(0));
    } else {
      result.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
    }
  }
}
