/*
 * Answers the "transcodeVideo" channel call by re-encoding a local video to H.264 in a new MP4 in
 * the cache folder and replying with the new file's path. onMethodCall checks the path and answers
 * at once when it is bad; otherwise a new thread runs transcodeInBackground, which creates the
 * output file, calls transcode and posts exactly one success or error to the main thread.
 * transcode pumps the first video track through extractor, decoder, encoder and muxer in one loop.
 * After that loop it copies the first audio track unchanged, because the muxer only starts once
 * the encoder reports its output format.
 */
package transcode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.fenlelor.yuwan.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Re-encodes a video to H.264 MP4 in the cache folder; bound to playmate/video_transcode. */
public final class VideoTranscodeHandler implements MethodChannel.MethodCallHandler {
    /**
     * Each dequeue call below waits at most this long (10,000 µs = 10 ms), so one pass of the loop
     * can block for up to four such waits.
     */
    private static final String VIDEO_MIME = "video/avc";
    private static final long TIMEOUT_US = 10000L;
    private final Context context;
    /**
     * Both answers from the worker thread are posted through this handler, because Flutter expects
     * channel results on the platform (main) thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoTranscodeHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any other method name on this channel gets notImplemented.
        if (!"transcodeVideo".equals(call.method)) {
            result.notImplemented();
            return;
        }
        String str = call.argument("filePath");
        // A missing argument becomes an empty string, so it takes the same path as a blank one and
        // is rejected just below.
        String path = MainActivity.trimText(str == null ? "" : str);
        // isFile is false for a directory as well as for a missing path; both cases are answered
        // at once on the calling thread with file_missing.
        if (path.length() == 0 || !new File(path).isFile()) {
            result.error("file_missing", "待转码的视频不存在", null);
            return;
        }
        // Transcoding is slow, so it runs on a new thread.
        new Thread(() -> transcodeInBackground(path, result)).start();
    }

    /** Runs on the worker thread; the one answer is posted to the main thread. */
    private void transcodeInBackground(String path, MethodChannel.Result result) {
        // Stays null until createTempFile succeeds, so the catch deletes only a file this call
        // actually created.
        File output = null;
        try {
            // createTempFile gives a unique name of the form transcode_<random>.mp4, so calls that
            // run at once never share an output file; on success the file is kept for the caller.
            output = File.createTempFile("transcode_", ".mp4", context.getCacheDir());
            transcode(path, output.getAbsolutePath());
            String outputPath = output.getAbsolutePath();
            // The path is copied into an effectively final local so the lambda can capture it.
            mainHandler.post(() -> result.success(outputPath));
        } catch (Throwable e) {
            // No partial file is left behind.
            if (output != null) {
                output.delete();
            }
            // Exceptions without a message get a fixed fallback text, so the error message sent
            // back is never null.
            String message = e.getMessage() != null ? e.getMessage() : "视频转码失败";
            mainHandler.post(() -> result.error("transcode_failed", message, null));
        }
    }

    /** Decodes the video and encodes it as H.264 buffer to buffer; audio is copied unchanged. */
    private static void transcode(String source, String output) throws IOException {
        // Two extractors are opened on the same file: this one is consumed by the video loop, and
        // audioExtractor keeps its own read position so it can read the audio from the start
        // afterwards.
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(source);
            audioExtractor.setDataSource(source);
            // findTrack returns the first track whose MIME type has the prefix, or -1.
            int videoIndex = findTrack(videoExtractor, "video/");
            int audioIndex = findTrack(audioExtractor, "audio/");
            // With no video track the IOException reaches transcodeInBackground, which deletes the
            // output file and answers transcode_failed with this message.
            if (videoIndex < 0) {
                throw new IOException("视频文件没有视频轨道");
            }
            videoExtractor.selectTrack(videoIndex);
            MediaFormat sourceFormat = videoExtractor.getTrackFormat(videoIndex);
            // Null when the file has no audio; then no audio track is added to the muxer and the
            // copy step after the loop is skipped.
            MediaFormat audioFormat = audioIndex >= 0 ? audioExtractor.getTrackFormat(audioIndex) : null;
            // The output keeps the source's width and height; only the codec changes.
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME,
                    sourceFormat.getInteger(MediaFormat.KEY_WIDTH), sourceFormat.getInteger(MediaFormat.KEY_HEIGHT));
            // The decoder's raw output bytes are fed to the encoder as flexible YUV 4:2:0 input.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // The source's bit rate and frame rate when it gives them; a key frame every second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, sourceFormat.containsKey(MediaFormat.KEY_BIT_RATE)
                    ? sourceFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 2000000);
            // The fallback is 30 frames per second when the source gives no frame rate, just as
            // 2,000,000 bit/s is the fallback bit rate.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, sourceFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? sourceFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // The decoder is picked by the source track's own MIME type; with a null surface it
            // returns frames in ByteBuffers, which the loop copies into the encoder.
            decoder = MediaCodec.createDecoderByType(sourceFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(sourceFormat, null, null, 0);
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The muxer opens the temp file for writing but cannot take samples until tracks are
            // added and start() is called.
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            decoder.start();
            encoder.start();

            // decoded describes the frame in `pending` and must stay unchanged until that frame is
            // queued to the encoder; info is reused for encoder output and later for audio
            // samples.
            MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // One flag per stage: inputDone once the extractor's end is queued to the decoder,
            // decodeDone once the decoder's end-of-stream reaches the encoder, encodeDone once the
            // encoder emits end-of-stream, which ends the loop.
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            // A decoded frame waiting for a free encoder input buffer, or a negative value.
            int pending = -1;
            int videoTrack = -1;
            int audioTrack = -1;
            // Each pass advances every stage by at most one buffer, so a stage that is waiting for
            // a buffer does not stop the others.
            while (!encodeDone) {
                if (!inputDone) {
                    // A negative index means no input buffer came free within the timeout; the
                    // next pass tries again.
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        // readSampleData returns a negative size once the video track has no more
                        // samples.
                        int size = videoExtractor.readSampleData(decoder.getInputBuffer(index), 0);
                        if (size < 0) {
                            // End of input is sent as an empty buffer that carries only the
                            // end-of-stream flag.
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, videoExtractor.getSampleTime(), 0);
                            videoExtractor.advance();
                        }
                    }
                }
                // A new decoder output is requested only when no frame is waiting, so a frame that
                // could not get an encoder buffer is not lost.
                if (!decodeDone && pending < 0) {
                    // Negative notices (format changed, try again) leave nothing pending.
                    pending = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
                }
                if (pending >= 0) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        // put copies the decoder buffer's remaining bytes; if they do not fit the
                        // encoder's input buffer, put throws, and the call ends as
                        // transcode_failed.
                        encoder.getInputBuffer(index).put(decoder.getOutputBuffer(pending));
                        // Only the end-of-stream bit is passed on; other decoder output flags are
                        // dropped.
                        int flags = decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        encoder.queueInputBuffer(index, 0, decoded.size, decoded.presentationTimeUs, flags);
                        decoder.releaseOutputBuffer(pending, false);
                        // Once the end flag has been forwarded, the decoder is not asked for more
                        // output.
                        decodeDone = flags != 0;
                        pending = -1;
                    }
                }
                // The encoder is drained once per pass; negative results other than a format
                // change, such as "try again later", are ignored.
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The format change comes before the first encoded buffer, so both tracks exist
                // and the muxer is started before any sample is written.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer starts once the video and audio tracks are added.
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (audioFormat != null) {
                        audioTrack = muxer.addTrack(audioFormat);
                    }
                    muxer.start();
                } else if (index >= 0) {
                    // Codec config data is already part of the output format.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(index), info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // The loop ends when the encoder emits the buffer that carries end-of-stream;
                    // that buffer is still written if it holds data.
                    encodeDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }

            // Audio is written in one pass after all video samples, each sample with its own
            // timestamp from the extractor.
            if (audioFormat != null) {
                // The track is selected only now, so the second extractor reads the audio from its
                // first sample.
                audioExtractor.selectTrack(audioIndex);
                // One direct buffer of 1 << 20 = 1,048,576 bytes is reused for every audio sample.
                ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 20);
                int size;
                while ((size = audioExtractor.readSampleData(buffer, 0)) >= 0) {
                    // Limit and position mark exactly the sample's bytes for writeSampleData.
                    buffer.limit(size);
                    buffer.position(0);
                    // Offset 0, the sample size, and the extractor's time and flags (such as sync
                    // frames) describe each copied sample.
                    info.set(0, size, audioExtractor.getSampleTime(), audioExtractor.getSampleFlags());
                    muxer.writeSampleData(audioTrack, buffer, info);
                    // clear() resets position and limit so the next read starts at offset 0 again.
                    buffer.clear();
                    audioExtractor.advance();
                }
            }
            // stop() finishes the MP4; if it throws, the finally still frees everything and the
            // output file is deleted by the caller.
            muxer.stop();
        } finally {
            // Runs on success and on failure; the null checks cover a failure that happens before
            // a codec or the muxer was created.
            videoExtractor.release();
            audioExtractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException e) {
                    // A failed stop inside release leaves the muxer stopped; releasing again frees it.
                    muxer.release();
                }
            }
        }
    }

    /** Returns the index of the first track whose MIME type starts with the prefix, or -1. */
    private static int findTrack(MediaExtractor extractor, String prefix) {
        // The tracks are scanned in order, so the first match wins; for tracks [audio/mp4a-latm,
        // video/avc] and prefix "video/" the result is 1.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // A track without a MIME type is skipped instead of failing the scan.
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }
}
