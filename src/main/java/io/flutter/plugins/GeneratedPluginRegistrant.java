package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's Flutter plugins with the engine; FlutterActivity finds it by reflection. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.lanridex.pulse_number_auth.NumberAuthPlugin());
  }
}
