// Stand-in for Flutter's DartExecutor: the messenger between Java handlers and the Dart side.
// Messages sent to Dart before its side is attached wait until it is.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  /** What plays Dart's part: it receives every message the Java side sends. */
  public interface DartSide {
    void onMessage(String channel, ByteBuffer message, BinaryReply reply);
  }

  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private final List<Object[]> pending = new ArrayList<>();
  private DartSide dartSide;

  public void setDartSide(DartSide dartSide) {
    this.dartSide = dartSide;
    for (Object[] message : pending) {
      send((String) message[0], (ByteBuffer) message[1], (BinaryReply) message[2]);
    }
    pending.clear();
  }

  @Override
  public void send(String channel, ByteBuffer message, BinaryReply callback) {
    if (dartSide == null) {
      pending.add(new Object[] {channel, message, callback});
    } else {
      dartSide.onMessage(channel, message, callback == null ? reply -> { } : callback);
    }
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Dart's send: a channel with no Java handler answers with an empty reply. */
  public void dispatchMessage(String channel, ByteBuffer message, BinaryReply reply) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.reply(null);
    } else {
      handler.onMessage(message, reply);
    }
  }
}
