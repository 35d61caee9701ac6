// Stand-in for the Flutter engine's messenger: one handler per channel name, and send(), the
// entry through which the Dart side's part (a test or the start example) calls a channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Delivers a call as the Dart side would; a channel nobody bound answers notImplemented. */
  public void send(String channel, MethodCall call, MethodChannel.Result callback) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      callback.notImplemented();
    } else {
      handler.onMethodCall(call, callback);
    }
  }
}
