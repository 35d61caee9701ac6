/*
 * Hosts the Flutter UI and answers its platform calls on seven method channels. The channels cover
 * device brand, app version and SDK level, settings screens, copying a video into the shared
 * gallery, saving a file through the system document picker, previewing bundled sounds, the
 * launcher badge, and video transcoding, which is handed to a separate handler. Channel handlers
 * are static methods that take the activity and call its instance methods, with string arguments
 * trimmed and null read as empty. Two pieces of instance state are shared: the single preview
 * MediaPlayer, and the pending picker save that saveFileToDevice sets and onActivityResult
 * consumes. File copies run on new threads and post their answers back with runOnUiThread.
 */
package com.fenlelor.yuwan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import transcode.VideoTranscodeHandler;

public final class MainActivity extends FlutterActivity {
    public final String systemSettingsChannel = "playmate/system_settings";
    public final String mediaSaveChannel = "playmate/media_save";
    public final String notificationSoundChannel = "playmate/notification_sound";
    public final String pushDeviceChannel = "playmate/push_device";
    public final String appBadgeChannel = "playmate/app_badge";
    public final String fileSaveChannel = "playmate/file_save";
    public final String videoTranscodeChannel = "playmate/video_transcode";
    /**
     * Tags the document picker launch so onActivityResult can tell its result apart from results
     * meant for the Flutter superclass.
     */
    public final int createDocumentRequestCode = 7301;
    /**
     * The only preview player; playRawSound releases it before creating a new one, so at most one
     * preview plays at a time.
     */
    public MediaPlayer mediaPlayer;
    /** Source path and pending Flutter result of a file save waiting for the document picker. */
    public Pair<String, MethodChannel.Result> pendingResult;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // All seven channels share the engine's binary messenger and differ only by name, so each
        // channel name must match the one used on the Dart side.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), systemSettingsChannel)
                .setMethodCallHandler((call, result) -> handleSystemSettingsCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), mediaSaveChannel)
                .setMethodCallHandler((call, result) -> handleMediaSaveCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), notificationSoundChannel)
                .setMethodCallHandler((call, result) -> handleNotificationSoundCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), pushDeviceChannel)
                .setMethodCallHandler((call, result) -> handlePushDeviceCall(this, call, result));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), fileSaveChannel)
                .setMethodCallHandler((call, result) -> handleFileSaveCall(this, call, result));
        // The transcode handler gets the application context rather than the activity, so it does
        // not hold this activity.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), videoTranscodeChannel)
                .setMethodCallHandler(new VideoTranscodeHandler(getApplicationContext()));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), appBadgeChannel)
                .setMethodCallHandler((call, result) -> handleBadgeCall(this, call, result));
    }

    /**
     * Dispatches by method name; a null name and any unknown name both fall through to
     * notImplemented.
     */
    public static final void handleSystemSettingsCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "getDeviceBrand":
                    result.success(activity.getDeviceBrand());
                    return;
                case "getAppInfo":
                    activity.sendAppInfo(result);
                    return;
                case "openApplicationSettings":
                    activity.openAppSettings(result);
                    return;
                case "getSdkInt":
                    result.success(Build.VERSION.SDK_INT);
                    return;
                case "openNotificationSettings": {
                    String channelId = call.argument("channelId");
                    // A missing channelId becomes an empty string, which openNotificationSettings
                    // reads as "no specific channel" and skips straight to the app-level screens.
                    activity.openNotificationSettings(channelId != null ? trimText(channelId) : "", result);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    /**
     * Both arguments are trimmed and null becomes empty; an empty fileName makes
     * saveVideoToGallery generate a name.
     */
    public static final void handleMediaSaveCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!"saveVideoToGallery".equals(call.method)) {
            result.notImplemented();
        } else {
            String filePath = call.argument("filePath");
            String path = trimText(filePath == null ? "" : filePath);
            String fileName = call.argument("fileName");
            String name = trimText(fileName != null ? fileName : "");
            // The copy runs on a new thread so a large video does not block the UI thread; the
            // answer is posted back to the platform (main) thread.
            new Thread(() -> {
                boolean saved = activity.saveVideoToGallery(path, name);
                activity.runOnUiThread(() -> result.success(saved));
            }).start();
        }
    }

    /**
     * stopPreviewSound always answers true, because releasePlayer swallows its own errors and also
     * works when nothing is playing.
     */
    public static final void handleNotificationSoundCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (!"playAndroidRawSound".equals(method)) {
            if ("stopPreviewSound".equals(method)) {
                activity.releasePlayer();
                result.success(Boolean.TRUE);
                return;
            }
            result.notImplemented();
        } else {
            String rawName = call.argument("rawName");
            result.success(activity.playRawSound(trimText(rawName == null ? "" : rawName)));
        }
    }

    public static final void handlePushDeviceCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!"getAndroidPushProvider".equals(call.method)) {
            result.notImplemented();
        } else {
            // Reuses the brand key from getDeviceBrand as the push provider name, so an unmatched
            // device answers an empty string.
            result.success(activity.getDeviceBrand());
        }
    }

    public static final void handleFileSaveCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!"saveFileToDevice".equals(call.method)) {
            result.notImplemented();
        } else {
            String path = call.argument("path");
            String fileName = call.argument("fileName");
            activity.saveFileToDevice(trimText(path == null ? "" : path), trimText(fileName != null ? fileName : ""), result);
        }
    }

    public static final void handleBadgeCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        if (!"setBadge".equals(call.method)) {
            result.notImplemented();
            return;
        }
        Number num = call.argument("count");
        // Clamps the count to 0..999 and treats a missing count as 0; for example 1500 becomes 999
        // and -3 becomes 0, which removes the badge.
        int count = Math.max(0, Math.min(num != null ? num.intValue() : 0, 999));
        try {
            if (count == 0) {
                // The OrThrow variants throw when the launcher is not supported, so an unsupported
                // launcher turns into a set_badge_failed error instead of a silent success.
                ShortcutBadger.removeCountOrThrow(activity.getApplicationContext());
            } else {
                ShortcutBadger.applyCountOrThrow(activity.getApplicationContext(), count);
            }
            // This extra provider update runs only for the one brand key that needs it, and only
            // after ShortcutBadger has succeeded; updateVivoBadge swallows its own failures, so it
            // cannot change the answer.
            if ("vivo".equals(activity.getDeviceBrand())) {
                activity.updateVivoBadge(count);
            }
            result.success(Boolean.TRUE);
        } catch (Exception e) {
            result.error("set_badge_failed", e.getMessage(), null);
        }
    }

    /** Copies the pending source file into the document the user picked; runs off the UI thread. */
    public static final void writeFileToUri(MainActivity activity, Uri uri, Pair<String, MethodChannel.Result> pending) {
        // Runs on the thread started by onActivityResult; ok becomes true only when the output
        // stream opened and the whole copy finished.
        boolean ok = false;
        try {
            // The "w" mode opens the picked document for writing; a null stream leaves ok false.
            OutputStream output = activity.getContentResolver().openOutputStream(uri, "w");
            if (output != null) {
                try (OutputStream out = output; FileInputStream input = new FileInputStream(pending.first)) {
                    copyStream(input, out);
                }
                ok = true;
            }
        } catch (Exception unused) {
        }
        if (!ok) {
            try {
                // On failure the document the picker just created is deleted so no empty or
                // partial file is left; a failing delete is ignored.
                DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
            } catch (Exception unused) {
            }
        }
        final boolean saved = ok;
        // The Flutter result is answered on the UI thread, because channel replies must be sent
        // from the platform thread.
        activity.runOnUiThread(() -> deliverFileSaveResult(saved, pending));
    }

    /**
     * Answers the Flutter call held in the pending pair: true on success, otherwise a save_failed
     * error with a fixed message.
     */
    public static final void deliverFileSaveResult(boolean ok, Pair<String, MethodChannel.Result> pending) {
        if (ok) {
            pending.second.success(Boolean.TRUE);
        } else {
            pending.second.error("save_failed", "文件写入失败", null);
        }
    }

    /**
     * Completion listener for previews: frees the player as soon as the sound ends.
     */
    public static final void onSoundCompleted(MainActivity activity, MediaPlayer mediaPlayer) {
        activity.releasePlayer();
    }

    /**
     * Returning false makes MediaPlayer also call the completion listener, and the second
     * releasePlayer call finds the field already null.
     */
    public static final boolean onSoundError(MainActivity activity, MediaPlayer mediaPlayer, int what, int extra) {
        activity.releasePlayer();
        return false;
    }

    /**
     * Lowercases and trims both the manufacturer and brand strings, then tests substrings in a
     * fixed order, so a device that matches two keys gets the one checked first; a device that
     * matches none gets an empty string.
     */
    public final String getDeviceBrand() {
        String manufacturer = trimText(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        String brand = trimText(Build.BRAND).toLowerCase(Locale.ROOT);
        if (manufacturer.contains("huawei") || brand.contains("huawei")) {
            return "huawei";
        }
        if (!manufacturer.contains("honor") && !brand.contains("honor")) {
            if (manufacturer.contains("xiaomi") || brand.contains("xiaomi") || brand.contains("redmi")) {
                return "xiaomi";
            }
            if (!manufacturer.contains("oppo") && !brand.contains("oppo") && !brand.contains("realme") && !brand.contains("oneplus")) {
                if (manufacturer.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo")) {
                    return "vivo";
                }
                return (manufacturer.contains("meizu") || brand.contains("meizu")) ? "meizu" : "";
            }
            return "oppo";
        }
        return "honor";
    }

    /**
     * Answers a map with "version" (the version name, or empty if null) and "build" (the version
     * code as a long); any lookup failure becomes a get_app_info_failed error.
     */
    public final void sendAppInfo(MethodChannel.Result result) {
        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later use the PackageInfoFlags overload; older levels use the
                // int-flags overload.
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0L));
            }
            else {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            // getLongVersionCode exists only from API 28, so older devices fall back to the int
            // versionCode widened to long.
            long longVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            // LinkedHashMap keeps the keys in insertion order when the map is sent to Dart.
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("version", versionName == null ? "" : versionName);
            info.put("build", longVersionCode);
            result.success(info);
        } catch (Exception e) {
            result.error("get_app_info_failed", e.getMessage(), null);
        }
    }

    /**
     * Opens this app's details screen, addressed by a package: URI; answers true once the activity
     * starts, or an open_settings_failed error.
     */
    public final void openAppSettings(MethodChannel.Result result) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
            result.success(Boolean.TRUE);
        } catch (Exception e) {
            result.error("open_settings_failed", e.getMessage(), null);
        }
    }

    /** Opens the settings of one notification channel, falling back to the app's notification or detail settings. */
    public final void openNotificationSettings(String channelId, MethodChannel.Result result) {
        // The fallback order is: the channel's own screen (API 26+, non-empty id, existing
        // channel), then the app notification screen (API 26+) or the app details screen (older),
        // then openAppSettings, which reports the error if that also fails.
        NotificationManager notificationManager;
        if (channelId.length() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object systemService = getSystemService("notification");
            if (systemService instanceof NotificationManager) {
                notificationManager = (NotificationManager) systemService;
            } else {
                notificationManager = null;
            }
            // The channel screen is tried only for a channel that already exists, so an unknown id
            // drops to the app-level screen instead of opening an invalid page.
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) != null) {
                try {
                    Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                    intent.putExtra("android.provider.extra.CHANNEL_ID", channelId);
                    startActivity(intent);
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception unused) {
                }
            }
        }
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            } else {
                intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
            }
            startActivity(intent);
            result.success(Boolean.TRUE);
        } catch (Exception unused2) {
            // On this last fallback, openAppSettings answers the result itself, either true or an
            // error.
            openAppSettings(result);
        }
    }

    /**
     * Returns false when the source file is missing or any step throws, and true once the copy is
     * in the gallery.
     */
    public final boolean saveVideoToGallery(String filePath, String fileName) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (fileName.length() == 0) {
            String extension = extensionOf(file);
            if (extension.length() == 0) {
                extension = "mp4";
            }
            // With no name given, the name is built from the current millis and the source
            // extension, e.g. playmate_video_<millis>.mp4 when the source has no extension.
            fileName = "playmate_video_" + currentTimeMillis + "." + extension;
        }
        // The MIME type comes from the source file's extension, lowercased, not from fileName; for
        // example clip.MOV is looked up as "mov", and an unknown extension becomes video/mp4.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(file).toLowerCase(Locale.ROOT));
        try {
            if (mimeType == null) {
                mimeType = "video/mp4";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Insert as pending so the gallery hides the entry until the copy is complete.
                ContentValues values = new ContentValues();
                values.put("_display_name", fileName);
                values.put("mime_type", mimeType);
                // Places the entry under the shared Movies folder through MediaStore, which from
                // API 29 is the way to write there without a file path.
                values.put("relative_path", Environment.DIRECTORY_MOVIES);
                values.put("is_pending", 1);
                ContentResolver resolver = getApplicationContext().getContentResolver();
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means no row was created, so there is nothing to clean up.
                if (uri == null) {
                    return false;
                }
                // If the stream cannot be opened, the row just inserted is deleted so it does not
                // stay pending.
                OutputStream stream = resolver.openOutputStream(uri);
                if (stream == null) {
                    resolver.delete(uri, null, null);
                    return false;
                }
                try (OutputStream output = stream; FileInputStream input = new FileInputStream(file)) {
                    copyStream(input, output);
                } catch (Exception e) {
                    // A failed copy deletes the pending row, so no hidden partial entry is left.
                    resolver.delete(uri, null, null);
                    return false;
                }
                // Clearing first makes the update write only is_pending.
                values.clear();
                values.put("is_pending", 0);
                // The entry becomes visible only after this update; if the update throws, the
                // outer catch returns false and the row stays pending.
                resolver.update(uri, values, null, null);
            }
            else {
                // Before API 29 the file is written directly into the public Movies directory; a
                // file with the same name there is overwritten.
                File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                moviesDir.mkdirs();
                File target = new File(moviesDir, fileName);
                try (FileInputStream input = new FileInputStream(file);
                     FileOutputStream output = new FileOutputStream(target)) {
                    copyStream(input, output);
                }
                // Scanning the new file adds it to the media store so gallery apps list it; the
                // scan is not awaited.
                MediaScannerConnection.scanFile(this, new String[] {target.getAbsolutePath()}, new String[] {mimeType}, null);
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /** Sets the launcher badge through the vivo launcher's content provider. */
    public final void updateVivoBadge(int count) {
        ContentProviderClient contentProviderClient = null;
        Bundle bundle = new Bundle();
        // The provider reads the package, the launcher activity class (the package name plus
        // ".LaunchActivity") and the badge number from this bundle.
        bundle.putString("package", getPackageName());
        bundle.putString("class", getPackageName() + ".LaunchActivity");
        // This provider gets a count clamped to 0..99, e.g. 150 becomes 99, tighter than the 999
        // cap in handleBadgeCall.
        bundle.putInt("badgenumber", Math.max(0, Math.min(count, 99)));
        try {
            // An unstable client is used, so a crash in the provider's process surfaces as an
            // exception, which is ignored here, rather than affecting this app.
            contentProviderClient = getContentResolver().acquireUnstableContentProviderClient(Uri.parse("content://com.vivo.abe.provider.launcher.notification.num"));
            if (contentProviderClient != null) {
                contentProviderClient.call("change_badge", null, bundle);
            }
        } catch (Exception unused) {
        } finally {
            // The client is closed in finally whether the call succeeded, threw, or was skipped.
            if (contentProviderClient != null) {
                try {
                    contentProviderClient.close();
                } catch (Exception unused2) {
                }
            }
        }
    }

    /** Asks the user where to save the file; the copy happens in onActivityResult. */
    public final void saveFileToDevice(String path, String fileName, MethodChannel.Result result) {
        // Rejects an empty path or a path that is not a regular file with file_missing before any
        // picker opens.
        File file = new File(path);
        if (path.length() == 0 || !file.isFile()) {
            result.error("file_missing", "待保存的文件不存在", null);
            return;
        }
        // Only one picker save may be open at a time; a second request while one is pending gets a
        // busy error.
        if (this.pendingResult != null) {
            result.error("busy", "正在保存其他文件", null);
            return;
        }
        // The suggested title is fileName, or the source file's own name when none was given; its
        // extension chooses the MIME type, falling back to application/octet-stream.
        String name = fileName.length() == 0 ? file.getName() : fileName;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(new File(name)).toLowerCase(Locale.ROOT));
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType(mimeType);
        intent.putExtra("android.intent.extra.TITLE", name);
        try {
            // pendingResult is set before the picker starts so onActivityResult can find it; if
            // the launch throws, it is cleared again and the error is answered here.
            this.pendingResult = new Pair<>(path, result);
            startActivityForResult(intent, this.createDocumentRequestCode);
        } catch (Exception e) {
            this.pendingResult = null;
            result.error("save_unavailable", e.getMessage(), null);
        }
    }

    /**
     * Only results carrying createDocumentRequestCode are handled here; every other result goes to
     * the Flutter superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final Uri data;
        if (requestCode != this.createDocumentRequestCode) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        Pair<String, MethodChannel.Result> pending = this.pendingResult;
        // With no pending save there is no Flutter call left to answer, so the result is dropped.
        if (pending == null) {
            return;
        }
        // The pending slot is cleared before the copy starts, so saveFileToDevice accepts a new
        // request from here on.
        this.pendingResult = null;
        data = intent != null ? intent.getData() : null;
        // A cancelled picker or a missing URI answers false rather than an error.
        if (resultCode != RESULT_OK || data == null) {
            pending.second.success(Boolean.FALSE);
        } else {
            // The copy runs on a new thread; writeFileToUri answers the held result once it
            // finishes.
            new Thread(() -> writeFileToUri(MainActivity.this, data, pending)).start();
        }
    }

    /**
     * Each step is guarded separately, so a failing stop() still leads to release(), and the field
     * is always cleared; calling this with no player does nothing.
     */
    public final void releasePlayer() {
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.stop();
            }
        } catch (Exception unused) {
        }

        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
            }
        } catch (Exception unused2) {
        }

        this.mediaPlayer = null;
    }

    /**
     * Returns true only if a player was created and started for the named raw resource.
     */
    public final boolean playRawSound(String rawName) {
        // Only plain resource names are accepted.
        if (!rawName.matches("^[a-z][a-z0-9_]*$")) {
            return false;
        }
        MediaPlayer player;
        try {
            this.releasePlayer();
            // getIdentifier returns 0 when no raw resource has this name, which answers false.
            int resId = this.getResources().getIdentifier(rawName, "raw", this.getPackageName());
            if (resId == 0) {
                return false;
            }
            // MediaPlayer.create returns an already prepared player, or null when it cannot, so
            // start can be called directly.
            player = MediaPlayer.create(this, resId);
            if (player != null) {
                player.setOnCompletionListener(it -> onSoundCompleted(this, it));
                player.setOnErrorListener((it, what, extra) -> onSoundError(this, it, what, extra));
                player.start();
            }
            // The field is set even when player is null, which leaves no player for releasePlayer
            // to handle.
            this.mediaPlayer = player;
        } catch (Exception e) {
            this.releasePlayer();
            return false;
        }
        return player != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent system bars, together with setDecorFitsSystemWindows(false) on API 30+, let
        // the Flutter content draw behind the status and navigation bars.
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);
        this.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.getWindow().setDecorFitsSystemWindows(false);
        }

        // Channels are created on every onCreate; re-creating an existing channel id only updates
        // its name and description, not its sound or vibration.
        this.createNotificationChannels();
    }

    /**
     * The preview player is released before the activity is destroyed so it does not keep playing
     * or holding resources.
     */
    @Override
    public void onDestroy() {
        this.releasePlayer();
        super.onDestroy();
    }

    /** Creates one notification channel per bundled message sound (msg_sound_1 .. msg_sound_8). */
    public final void createNotificationChannels() {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object systemService = this.getSystemService("notification");
            NotificationManager notificationManager;
            if (systemService instanceof NotificationManager) {
                notificationManager = (NotificationManager) systemService;
            } else {
                notificationManager = null;
            }

            if (notificationManager != null) {
                // Indexes 1 to 8; each channel id is also the name of the raw resource used as its
                // sound, so msg_sound_3 plays res/raw/msg_sound_3.
                for (int index = 1; index < 9; ++index) {
                    String id = "msg_sound_" + index;
                    Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/raw/" + id);
                    AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                    NotificationChannel channel = new NotificationChannel(id, "消息提示音 " + index, NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("御玩新消息通知");
                    channel.enableVibration(true);
                    // The pattern waits 0 ms, vibrates 180 ms, pauses 120 ms, then vibrates 180
                    // ms.
                    channel.setVibrationPattern(new long[]{0L, 180L, 120L, 180L});
                    channel.setSound(sound, attributes);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

    }

    /** Trims leading and trailing whitespace, including Unicode space characters. */
    public static String trimText(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isBlankChar(text.charAt(start))) {
            start++;
        }
        while (end > start && isBlankChar(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    /**
     * isWhitespace misses non-breaking spaces, which isSpaceChar catches, so either test counts a
     * character as blank.
     */
    private static boolean isBlankChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** Returns the part of the file name after the last dot, or an empty string. */
    private static String extensionOf(File file) {
        // Uses only the last dot, so "a.b.mp4" gives "mp4" and a name without a dot gives an empty
        // string.
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /**
     * Copies until read returns -1, in 8192-byte chunks; neither stream is closed here, which is
     * left to the caller's try-with-resources.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
        }
    }
}
