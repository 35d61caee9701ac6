/*
 * Robolectric tests that start MainActivity and drive its method channels through RecordingResult,
 * as the Dart side would, then check both the answers and the side effects. Covered are the
 * notification sound channels created at start, the brand and push provider answers, app info and
 * settings intents, saving a video into the media store, raw sound preview, saving a file through
 * the document picker and launcher badge broadcasts. FakeStore is registered as the content
 * provider for the "media" or "docs" authority; it keeps inserted values in a map and the written
 * bytes in cache files. Answers that come from a worker thread appear only after await() has run
 * the main looper.
 */
package com.fenlelor.yuwan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Channel name used by the settings, app info, brand and unknown-method checks.
   */
  private static final String SETTINGS = "playmate/system_settings";

  private MainActivity activity;

  @Before
  public void start() {
    // setup() takes the activity through create, start and resume, so the channels bound during
    // start exist before each test.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Writes the text as UTF-8 into the activity's cache folder, replacing any earlier file of that
   * name, and returns it for use as a source path.
   */
  private File source(String name, String text) throws Exception {
    File file = new File(activity.getCacheDir(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private Intent nextStarted() {
    // Each call removes one intent from the shadow's queue of started activities, so tests call
    // this once per expected start, in order.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void startCreatesSoundChannelsAndBindsTheChannels() {
    // Both bar colours are expected to be 0, which is fully transparent.
    assertEquals(0, activity.getWindow().getStatusBarColor());
    assertEquals(0, activity.getWindow().getNavigationBarColor());
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // Eight channels, msg_sound_1 to msg_sound_8, are checked.
    for (int i = 1; i <= 8; i++) {
      NotificationChannel channel = manager.getNotificationChannel("msg_sound_" + i);
      // Each channel's sound is the raw resource of the same name inside the app package.
      assertEquals(Uri.parse("android.resource://com.fenlelor.yuwan/raw/msg_sound_" + i), channel.getSound());
      assertTrue(channel.shouldVibrate());
      // The pattern is off 0 ms, vibrate 180 ms, pause 120 ms, vibrate 180 ms.
      assertArrayEquals(new long[] {0L, 180L, 120L, 180L}, channel.getVibrationPattern());
      // A non-zero identifier proves that the raw resource the sound URI names really exists.
      assertNotEquals(0, activity.getResources().getIdentifier("msg_sound_" + i, "raw", activity.getPackageName()));
    }
    assertEquals(35, RecordingResult.send(activity, SETTINGS, "getSdkInt").value);
    // The number login plugin is registered through GeneratedPluginRegistrant.
    assertEquals("success", RecordingResult.send(activity, "pulse_x/number_auth", "prepare", "secret", " ").kind());
    // A method the settings channel does not know is answered with notImplemented.
    assertEquals("notImplemented", RecordingResult.send(activity, SETTINGS, "unknown").kind());
  }

  @Test
  public void brandRulesAnswerDeviceBrandAndPushProvider() {
    // Each row holds manufacturer, brand and expected answer. The first row shows that the
    // manufacturer decides when the brand differs, several rows show different manufacturers
    // mapping to one provider, and the last row expects an empty string for a maker with no
    // mapping.
    String[][] cases = {
        {"HUAWEI", "HONOR", "huawei"}, {"HONOR", "HONOR", "honor"}, {"Xiaomi", "Redmi", "xiaomi"},
        {"OnePlus", "OnePlus", "oppo"}, {"realme", "realme", "oppo"}, {"vivo", "iQOO", "vivo"},
        {"Meizu", "meizu", "meizu"}, {"Google", "google", ""}};
    for (String[] c : cases) {
      ShadowBuild.setManufacturer(c[0]);
      ShadowBuild.setBrand(c[1]);
      // Both channels must give the same answer for every row.
      assertEquals(c[2], RecordingResult.send(activity, SETTINGS, "getDeviceBrand").value);
      assertEquals(c[2], RecordingResult.send(activity, "playmate/push_device", "getAndroidPushProvider").value);
    }
  }

  @Test
  public void appInfoAndSettingsPages() {
    // getAppInfo answers a map; the build number arrives as a Long, so 12L is compared, since an
    // Integer 12 would not be equal.
    Map<?, ?> info = (Map<?, ?>) RecordingResult.send(activity, SETTINGS, "getAppInfo").value;
    assertEquals("1.2.0", info.get("version"));
    assertEquals(12L, info.get("build"));

    assertEquals(true, RecordingResult.send(activity, SETTINGS, "openApplicationSettings").value);
    Intent details = nextStarted();
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
    // The details page is opened for the app through a package: URI.
    assertEquals("package:com.fenlelor.yuwan", details.getDataString());

    // The padded id is expected to be trimmed before it is placed in the intent.
    RecordingResult.send(activity, SETTINGS, "openNotificationSettings", "channelId", " msg_sound_3 ");
    Intent channelPage = nextStarted();
    assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channelPage.getAction());
    assertEquals("msg_sound_3", channelPage.getStringExtra("android.provider.extra.CHANNEL_ID"));
    // An unknown id and an empty id both fall back to the app-level notification page.
    for (String id : new String[] {"no_such_channel", ""}) {
      RecordingResult.send(activity, SETTINGS, "openNotificationSettings", "channelId", id);
      Intent appPage = nextStarted();
      assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", appPage.getAction());
      assertEquals("com.fenlelor.yuwan", appPage.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
  }

  @Test
  public void saveVideoToGalleryCopiesIntoMovies() throws Exception {
    // Registering under the "media" authority routes MediaStore URIs, and so the insert, update
    // and file writes, to FakeStore.
    FakeStore store = Robolectric.setupContentProvider(FakeStore.class, "media");
    File video = source("clip.mov", "video bytes");
    // An empty fileName makes the handler generate a name; the check below expects
    // playmate_video_<digits> with the source's .mov extension and the matching MIME type.
    RecordingResult saved = RecordingResult.send(activity, "playmate/media_save", "saveVideoToGallery",
        "filePath", video.getPath(), "fileName", "");
    // The copy runs off the main thread, so nothing is answered before the main looper runs.
    assertTrue(saved.kinds.isEmpty());
    // await() runs the main looper until the worker's answer has been posted, for at most 10
    // seconds.
    assertEquals(true, saved.await().value);
    // The first insert into FakeStore always gets id 1 (rows.size() + 1).
    Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
    ContentValues values = store.rows.get(row);
    assertTrue(values.getAsString("_display_name").matches("playmate_video_\\d+\\.mov"));
    assertEquals("video/quicktime", values.getAsString("mime_type"));
    assertEquals("Movies", values.getAsString("relative_path"));
    // is_pending is 0 only after the update has been merged into the inserted row, so this shows
    // the row was finished after the copy.
    assertEquals(0, (int) values.getAsInteger("is_pending"));
    assertEquals("video bytes", store.text(row));

    // A missing source is answered with success(false), not with an error.
    assertEquals(false, RecordingResult.send(activity, "playmate/media_save", "saveVideoToGallery",
        "filePath", "/no/such/file.mp4", "fileName", "x.mp4").await().value);
  }

  @Test
  public void rawSoundPlaysAndStops() {
    // Every media source the player opens reports 250 ms of playback and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
    String channel = "playmate/notification_sound";
    // The padded name is expected to be trimmed before the raw resource is looked up.
    assertEquals(true, RecordingResult.send(activity, channel, "playAndroidRawSound", "rawName", " msg_sound_2 ").value);
    assertTrue(activity.mediaPlayer.isPlaying());
    assertEquals(true, RecordingResult.send(activity, channel, "stopPreviewSound").value);
    // Stopping releases the player and clears the activity's field.
    assertNull(activity.mediaPlayer);
    // A name with uppercase letters and a hyphen, and a name with no raw resource, are both
    // answered false.
    for (String bad : new String[] {"Bad-Name", "no_such_sound"}) {
      assertEquals(false, RecordingResult.send(activity, channel, "playAndroidRawSound", "rawName", bad).value);
    }
  }

  @Test
  public void saveFileToDeviceWritesThePickedDocument() throws Exception {
    FakeStore store = Robolectric.setupContentProvider(FakeStore.class, "docs");
    String channel = "playmate/file_save";
    File report = source("report.pdf", "pdf bytes");
    // With an empty fileName the picker's title and MIME type are expected to come from the source
    // file's own name.
    RecordingResult saved = RecordingResult.send(activity, channel, "saveFileToDevice", "path", report.getPath(), "fileName", "");
    Intent picker = nextStarted();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("application/pdf", picker.getType());
    assertEquals("report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    // A second save while the picker is still open is refused with a busy error, and the first
    // call stays pending.
    assertEquals("busy", RecordingResult.send(activity, channel, "saveFileToDevice", "path", report.getPath(), "fileName", "b").code);

    Uri picked = Uri.parse("content://docs/document/1");
    // Delivering RESULT_OK with the picked URI lets the copy run; await() then waits for its
    // answer.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(true, saved.await().value);
    assertEquals("pdf bytes", store.text(picked));

    // The fileName's .txt extension is expected to set the picker type to text/plain.
    RecordingResult cancelled = RecordingResult.send(activity, channel, "saveFileToDevice", "path", report.getPath(), "fileName", "a.txt");
    assertEquals("text/plain", nextStarted().getType());
    // Cancelling is answered with false at once, with no need to wait.
    activity.onActivityResult(activity.createDocumentRequestCode, Activity.RESULT_CANCELED, null);
    assertEquals(false, cancelled.value);

    // A missing source path is rejected with file_missing before any picker starts.
    assertEquals("file_missing", RecordingResult.send(activity, channel, "saveFileToDevice", "path", "/no/such", "fileName", "").code);
  }

  @Test
  public void setBadgeNeedsASupportedLauncherAndClampsTheCount() {
    String channel = "playmate/app_badge";
    // With no receiver for the badge broadcast, setBadge answers the set_badge_failed error.
    assertEquals("set_badge_failed", RecordingResult.send(activity, channel, "setBadge", "count", 5).code);

    // A launcher that takes the default badge broadcast.
    ComponentName launcher = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeReceiver");
    // The receiver and its filter are both registered so the package manager can resolve the badge
    // action to it.
    shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(launcher);
    shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    // 1500 is clamped to 999, and further down -3 is clamped to 0; each check reads the last
    // broadcast sent.
    assertEquals(true, RecordingResult.send(activity, channel, "setBadge", "count", 1500).value);
    assertEquals(999, lastBadgeCount());
    assertEquals(true, RecordingResult.send(activity, channel, "setBadge", "count", -3).value);
    assertEquals(0, lastBadgeCount());
  }

  private int lastBadgeCount() {
    // Reads badge_count from the newest broadcast, or -1 when that extra is absent.
    java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
  }

  /** The host's content provider: rows of values, each with a file for its bytes. */
  public static class FakeStore extends ContentProvider {
    /**
     * Keyed by the full row URI returned from insert.
     */
    final Map<Uri, ContentValues> rows = new HashMap<>();

    String text(Uri uri) throws Exception {
      return new String(Files.readAllBytes(fileOf(uri).toPath()), StandardCharsets.UTF_8);
    }

    File fileOf(Uri uri) {
      // The URI path with each / turned into _ gives the file name, for example /document/1
      // becomes store__document_1 in the provider's cache folder.
      return new File(getContext().getCacheDir(), "store_" + uri.getPath().replace('/', '_'));
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Ids follow the row count, so the first insert gets 1 and the second gets 2.
      Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
      // A copy is stored, so later changes to the caller's ContentValues do not reach the row.
      rows.put(row, new ContentValues(values));
      return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      // Merges into an existing row; a URI that was never inserted throws NullPointerException
      // here.
      rows.get(uri).putAll(values);
      return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // parseMode turns the mode string such as "w" or "r" into open flags; write modes create the
      // backing file.
      return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
