package com.fenlelor.yuwan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Android (here Robolectric) starts MainActivity, then each line of the file named by
 * -Dcalls is handed to the engine's messenger as the Dart side would:
 * {@code <channel> <method> [<JSON object of arguments>]}. One line is printed a call.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    // The host's media framework: every sound it is given plays for a quarter of a second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
      String[] parts = line.trim().split("\\s+", 3);
      if (parts.length < 2) {
        continue;
      }
      Object args = parts.length == 3 ? toJava(new JSONObject(parts[2])) : new HashMap<>();
      RecordingResult result = new RecordingResult();
      activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
          .send(parts[0], new io.flutter.plugin.common.MethodCall(parts[1], args), result);
      result.await(3_000);
      String answer = result.kinds.isEmpty() ? "pending"
          : "success".equals(result.kinds.get(0)) ? "success " + result.value
          : "error".equals(result.kinds.get(0)) ? "error " + result.code + " " + result.message
          : "notImplemented";
      System.out.println(parts[0] + " " + parts[1] + " -> " + answer);
    }
  }

  private static Object toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Map<String, Object> map = new HashMap<>();
      for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(object.get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(toJava(array.get(i)));
      }
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }
}
