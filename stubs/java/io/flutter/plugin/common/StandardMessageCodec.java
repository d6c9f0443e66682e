// Stand-in for Flutter's StandardMessageCodec: a tagged binary form of null, booleans, numbers,
// strings, byte arrays, lists and maps (this stand-in's own layout).
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  @Override
  public ByteBuffer encodeMessage(Object message) {
    if (message == null) {
      return null;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      write(new DataOutputStream(bytes), message);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return ByteBuffer.wrap(bytes.toByteArray());
  }

  @Override
  public Object decodeMessage(ByteBuffer message) {
    return message == null ? null : read(message.duplicate());
  }

  static void write(DataOutputStream out, Object value) throws IOException {
    if (value == null || value == org.json.JSONObject.NULL) {
      out.writeByte(0);
    } else if (value instanceof Boolean) {
      out.writeByte((Boolean) value ? 1 : 2);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      out.writeByte(3);
      out.writeInt(((Number) value).intValue());
    } else if (value instanceof Long) {
      out.writeByte(4);
      out.writeLong((Long) value);
    } else if (value instanceof Number) {
      out.writeByte(6);
      out.writeDouble(((Number) value).doubleValue());
    } else if (value instanceof CharSequence) {
      byte[] utf8 = value.toString().getBytes(StandardCharsets.UTF_8);
      out.writeByte(7);
      out.writeInt(utf8.length);
      out.write(utf8);
    } else if (value instanceof byte[]) {
      out.writeByte(8);
      out.writeInt(((byte[]) value).length);
      out.write((byte[]) value);
    } else if (value instanceof List) {
      out.writeByte(12);
      out.writeInt(((List<?>) value).size());
      for (Object item : (List<?>) value) {
        write(out, item);
      }
    } else if (value instanceof Map) {
      out.writeByte(13);
      out.writeInt(((Map<?, ?>) value).size());
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        write(out, entry.getKey());
        write(out, entry.getValue());
      }
    } else {
      throw new IllegalArgumentException("Unsupported value: " + value.getClass());
    }
  }

  static Object read(ByteBuffer in) {
    byte type = in.get();
    switch (type) {
      case 0: return null;
      case 1: return true;
      case 2: return false;
      case 3: return in.getInt();
      case 4: return in.getLong();
      case 6: return in.getDouble();
      case 7: case 8: {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return type == 7 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
      }
      case 12: {
        int size = in.getInt();
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
          list.add(read(in));
        }
        return list;
      }
      case 13: {
        int size = in.getInt();
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
          map.put(read(in), read(in));
        }
        return map;
      }
      default: throw new IllegalArgumentException("Message corrupted: type " + type);
    }
  }
}
