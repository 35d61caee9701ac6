/*
 * Robolectric tests that send transcodeVideo over the playmate/video_transcode channel of a
 * MainActivity. ShadowMediaExtractor supplies the tracks and ShadowMediaCodec supplies the codecs,
 * whose byte transforms let the test compute the output exactly. One test expects the cache output
 * to hold the transformed video followed by the unchanged audio. The other expects error codes for
 * a path with no file and for a source with no video track, and expects no .mp4 to be left behind.
 */
package transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.media.MediaFormat;

import com.fenlelor.yuwan.MainActivity;
import com.fenlelor.yuwan.RecordingResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTranscodeHandlerTest {
  /**
   * JUnit 4 builds a new test instance for each test method, so each test gets its own freshly
   * set-up activity.
   */
  private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  @Test
  public void transcodesVideoAndCopiesAudio() throws Exception {
    byte[] video = new byte[150];
    for (int i = 0; i < video.length; i++) {
      // The cast wraps values above 127, so bytes 128 to 149 are negative. The final comparison
      // stays exact because byte arithmetic wraps the same way in the codecs and in the expected
      // array.
      video[i] = (byte) i;
    }
    byte[] audio = {9, 8, 7};
    File source = source(MediaFormat.createVideoFormat("video/hevc", 32, 16), video);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()),
        MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio);
    // Decoding adds 1 to each byte and encoding doubles it; 64-byte buffers split the video into samples.
    ShadowMediaCodec.addDecoder("video/hevc", new CodecConfig(64, 64, (in, out) -> {
      while (in.hasRemaining()) out.put((byte) (in.get() + 1));
    }));
    ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(64, 64, (in, out) -> {
      while (in.hasRemaining()) out.put((byte) (in.get() * 2));
    }));

    // Success here means the handler accepted the path despite its leading space and trailing
    // newline.
    RecordingResult result = transcode(" " + source.getPath() + "\n");

    assertEquals("success", result.kind());
    File output = new File((String) result.value);
    assertEquals(activity.getCacheDir(), output.getParentFile());
    byte[] expected = new byte[video.length + audio.length];
    for (int i = 0; i < video.length; i++) {
      // This mirrors the decoder and then the encoder. For i = 149 the byte -107 becomes -106,
      // then -212, which wraps to 44.
      expected[i] = (byte) ((video[i] + 1) * 2);
    }
    System.arraycopy(audio, 0, expected, video.length, audio.length);
    assertArrayEquals(expected, Files.readAllBytes(output.toPath()));
  }

  @Test
  public void reportsMissingFileAndSourceWithoutVideo() throws Exception {
    // Nothing writes none.mp4 under the files directory, so this path names no file.
    RecordingResult missing = transcode(new File(activity.getFilesDir(), "none.mp4").getPath());
    assertEquals("error", missing.kind());
    assertEquals("file_missing", missing.code);

    // The file exists, but its only registered track is audio, so there is no video to transcode.
    File audioOnly = source(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[] {1});
    RecordingResult failed = transcode(audioOnly.getPath());
    assertEquals("error", failed.kind());
    assertEquals("transcode_failed", failed.code);
    assertFalse(Arrays.stream(activity.getCacheDir().list()).anyMatch(name -> name.endsWith(".mp4")));
  }

  private File source(MediaFormat format, byte[] samples) throws Exception {
    File file = new File(activity.getFilesDir(), "source.mov");
    Files.write(file.toPath(), samples);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, samples);
    return file;
  }

  /** Sends the call, then lets the worker finish and the main looper deliver its answer. */
  private RecordingResult transcode(String path) throws Exception {
    return RecordingResult.send(activity, "playmate/video_transcode", "transcodeVideo", "filePath", path).await();
  }
}
