package com.fenlelor.yuwan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the Dart side: sends one call on a channel and records every answer it gets. */
public final class RecordingResult implements MethodChannel.Result {
  /** One entry per answer: "success", "error" or "notImplemented". */
  public final List<String> kinds = new ArrayList<>();
  public Object value;
  public String code;
  public String message;

  public static RecordingResult send(Activity activity, String channel, String method, Object... keyValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      args.put((String) keyValues[i], keyValues[i + 1]);
    }
    RecordingResult result = new RecordingResult();
    ((FlutterActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .send(channel, new MethodCall(method, args), result);
    return result;
  }

  /** Lets the main looper run until an answer came from a worker thread (10 s at most). */
  public RecordingResult await() throws InterruptedException {
    return await(10_000);
  }

  public RecordingResult await(long millis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + millis;
    while (kinds.isEmpty() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    return this;
  }

  /** The single answer's kind; fails when there were none or several. */
  public String kind() {
    if (kinds.size() != 1) {
      throw new AssertionError("expected exactly one answer, got " + kinds);
    }
    return kinds.get(0);
  }

  @Override
  public void success(Object result) {
    kinds.add("success");
    value = result;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    kinds.add("error");
    code = errorCode;
    message = errorMessage;
  }

  @Override
  public void notImplemented() {
    kinds.add("notImplemented");
  }
}
