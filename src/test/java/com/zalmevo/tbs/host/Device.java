package com.zalmevo.tbs.host;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.media.MediaCrypto;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;

// downloads, video view
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's hardware under Robolectric, shared by the tests and the start command, one part per
 * device piece. Robolectric's own stand-ins are set up so that the app's code runs on them
 * unchanged: for ExoPlayer, decoders for the streams' formats (ShadowMediaCodecList /
 * ShadowMediaCodec), a speaker that takes audio as fast as it plays (ShadowAudioTrack) and a clock
 * that runs; the audio-ad SDK's MediaPlayer; the download service.
 */
public final class Device {

    private Device() {}

    /** What ExoPlayer needs to play on this device: decoders, speaker and the running clock. */
    public static void media() {
        decoders();
        speaker();
        clock();
    }

    // ------------------------------------------------------------------------------ decoders

    /**
     * Decoders for the formats the streams carry: AAC (HLS radio and TV sound), MP3 (replays and
     * podcasts) and H.264 (TV picture). Audio decodes to silent 16-bit PCM, one frame's samples
     * per access unit; video frames come out empty and are counted in the player's decoder
     * counters (a SurfaceView's holder under Robolectric gives no surface to draw them on).
     */
    public static void decoders() {
        // The last argument is the samples per channel in one coded frame: 1024 for an AAC frame
        // and 1152 for an MPEG-1 layer III frame. It sets how much silent PCM each access unit
        // produces.
        audioDecoder("c2.device.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, 1024);
        audioDecoder("c2.device.mp3.decoder", MediaFormat.MIMETYPE_AUDIO_MPEG, 1152);
        // Capabilities go up to 1920x1080, so ExoPlayer's capability checks accept video formats
        // up to that size.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        // Every profile is listed at level 5.1, so a stream that declares baseline, main or high
        // profile is matched by this decoder.
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel51;
        }
        addCodec("c2.device.avc.decoder", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(avc).setProfileLevels(levels)
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build());
        // 512 KiB input buffers hold a whole coded picture. The no-op codec writes nothing, so
        // every output buffer is empty and only the player's frame counters move.
        ShadowMediaCodec.addDecoder("c2.device.avc.decoder", new ShadowMediaCodec.CodecConfig(512 * 1024, 64, (in, out) -> { }));
    }

    private static void audioDecoder(String name, String mime, int samplesPerFrame) {
        // The advertised format allows 48 kHz and up to 8 channels, so ExoPlayer's support checks
        // pass for mono, stereo or multichannel audio at or below that rate.
        addCodec(name, MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(mime, 48000, 8)).build());
        // Output buffers hold samplesPerFrame * 8 channels * 2 bytes, the most that process can
        // write. For AAC that is 1024 * 8 * 2 = 16384 bytes, while stereo uses 4096 of them.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, samplesPerFrame * 8 * 2,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    // The channel count of the configured stream; it stays at stereo until
                    // onConfigured reads KEY_CHANNEL_COUNT.
                    private int channels = 2;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // An empty input buffer, as at end of stream, yields no output. Otherwise
                        // one frame of zeroed 16-bit samples is written: AAC stereo gives 1024 * 2
                        // * 2 = 4096 bytes.
                        if (in.hasRemaining()) out.put(new byte[samplesPerFrame * channels * 2]);
                        // Marks the whole access unit as consumed, so the codec treats the input
                        // as fully decoded.
                        in.position(in.limit());
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
                    }
                }));
    }

    private static void addCodec(String name, CodecCapabilities capabilities) {
        // Listed as software-only decoders in Robolectric's codec list, where ExoPlayer's decoder
        // selection finds them by MIME type.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsSoftwareOnly(true).setCapabilities(capabilities).build());
    }

    // ------------------------------------------------------------------------------ speaker

    /** Audio written ahead of what has played, in ms, that the speaker's buffer holds. */
    private static final long SPEAKER_BUFFER_MS = 200;

    /**
     * The speaker: an AudioTrack plays what it is given in real time, so a write waits while the
     * track holds more than its buffer of unplayed sound (Robolectric's AudioTrack alone takes any
     * amount at once, which would run the player's audio clock ahead of time).
     */
    public static void speaker() {
        // Per track, [0] holds the nanoseconds of written audio not yet played and [1] the time
        // that value was last updated. Weak keys let released tracks be collected.
        Map<AudioTrack, long[]> queued = new WeakHashMap<>();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            // Bytes per frame across all channels: stereo 16-bit gives 2 * 2 = 4. A zero channel
            // count is treated as one, so the division below never divides by zero.
            int frame = Math.max(1, format.getChannelCount()) * bytesPerSample(format.getEncoding());
            long[] state;
            // WeakHashMap is not thread-safe, so finding or creating a track's entry is done under
            // the map's lock.
            synchronized (queued) {
                state = queued.computeIfAbsent(track, t -> new long[] {0, System.nanoTime()});
            }
            long now = System.nanoTime();
            // Drains the backlog by the real time since the last write, never below zero, then
            // adds this write's duration. At 48 kHz stereo 16-bit, 19200 bytes = 4800 frames = 100
            // ms. With 150 ms still queued and no time passed, the backlog becomes 250 ms.
            state[0] = Math.max(0, state[0] - (now - state[1])) + bytes.length / frame * 1_000_000_000L / format.getSampleRate();
            state[1] = now;
            // Anything over the 200 ms buffer blocks the writing thread: 50 ms in the example
            // above. The backlog keeps the full 250 ms, and the time slept counts as played time
            // at the next write.
            long excess = state[0] - SPEAKER_BUFFER_MS * 1_000_000L;
            if (excess > 0) {
                try {
                    // Splits the nanoseconds into the millisecond and nanosecond arguments that
                    // Thread.sleep takes.
                    Thread.sleep(excess / 1_000_000L, (int) (excess % 1_000_000L));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the writing thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /**
     * Bytes per sample for each PCM encoding; any other encoding, including 16-bit PCM, counts as
     * 2.
     */
    private static int bytesPerSample(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT: return 1;
            case AudioFormat.ENCODING_PCM_FLOAT:
            case AudioFormat.ENCODING_PCM_32BIT: return 4;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED: return 3;
            default: return 2;
        }
    }

    // ------------------------------------------------------------------------------ media player

    /**
     * Android's MediaPlayer (the audio-ad SDK's player): like the device's, it reads the media at
     * the address it is given and learns its length from the MP3 frame header (constant bit rate:
     * bytes * 8 / bit rate), then prepares in a moment; an address that gives no media plays
     * nothing and reports MEDIA_ERROR_UNKNOWN / MEDIA_ERROR_IO as soon as it starts.
     */
    public static void mediaPlayer() {
        // Robolectric asks this provider about each data source set on a MediaPlayer. The answer
        // fixes the reported duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A failed or non-200 fetch gives an empty array, which falls through to the error
            // case below.
            byte[] media = fetch(dataSourceAddress(source));
            if (hlsDuration(media) > 0) return new ShadowMediaPlayer.MediaInfo(hlsDuration(media), 10);
            // Fewer than four bytes cannot hold a frame header, so mp3BitRate is only called on
            // longer media.
            int bitRate = media.length < 4 ? 0 : mp3BitRate(media);
            if (bitRate <= 0) {
                ShadowMediaPlayer.MediaInfo none = new ShadowMediaPlayer.MediaInfo(1000, 10);
                // Robolectric fires only the events after the position that playback starts from
                none.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return none;
            }
            // Example: 1,600,000 bytes at 128 kbit/s gives 1,600,000 * 8 / 128 = 100,000 ms. The
            // long multiply keeps large files from overflowing int.
            return new ShadowMediaPlayer.MediaInfo((int) (media.length * 8L / bitRate), 10);
        });
    }

    /**
     * Robolectric's DataSource keeps its address in a private field named dataSource, which is
     * read here by reflection. A missing field becomes an IllegalStateException.
     */
    private static String dataSourceAddress(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the whole body with a GET. Any status other than 200, or any I/O error, yields an
     * empty array instead of an exception, so the caller treats it as media that gives nothing.
     */
    private static byte[] fetch(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : null) {
                return in == null ? new byte[0] : in.readAllBytes();
            }
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Bit rate in bits per ms (= kbit/s) from an MPEG-1 layer III frame header, or 0. */
    private static int mp3BitRate(byte[] media) {
        // MPEG-1 layer III bit rates in kbit/s, indexed by the 4-bit bit-rate field. Index 0 (free
        // format) and index 15 map to 0.
        int[] kbits = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        // Byte 0 must be all ones and byte 1 must be 1111101x: the rest of the frame sync, MPEG-1
        // and layer III. The mask ignores the CRC bit.
        boolean layer3 = (media[0] & 0xff) == 0xff && (media[1] & 0xfe) == 0xfa;
        // The index is the high nibble of byte 2; masking after the shift drops the sign-extended
        // bits of a negative byte. A byte of 0x90 gives index 9, which is 128 kbit/s.
        return layer3 ? kbits[(media[2] >> 4) & 0x0f] : 0;
    }

    // ------------------------------------------------------------------------------ clock

    /**
     * The device's clock runs in step with real time (Robolectric's stays still until a test moves
     * it), so that the app's timed work (ExoPlayer's playback thread, handlers) goes on while the
     * main looper runs, whichever way a test waits. When something else moves the clock on (a
     * test's idleFor, Host.live), it goes on from there without counting that time twice. It
     * stops when Robolectric resets the clock at the end of a test, and the device is off: the
     * players' threads of that test (which the app never releases) end with it.
     */
    public static void clock() {
        // Thread state: line is where uptime should be by real time, seen is the uptime after the
        // last adjustment, and real is the nanoTime already accounted for.
        Thread ticker = new Thread(() -> {
            long line = SystemClock.uptimeMillis();
            long seen = line;
            long real = System.nanoTime();
            while (true) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                long now = SystemClock.uptimeMillis();
                // Uptime going backwards means Robolectric has reset the clock. ExoPlayer's
                // playback loopers are quit so that their threads end, and the ticker stops.
                if (now < seen) {
                    for (Looper looper : ShadowLooper.getAllLoopers()) {
                        if (looper.getThread().getName().startsWith("ExoPlayer:")) looper.quit();
                    }
                    return;
                }
                // Only whole milliseconds move from real to line; the leftover fraction stays in
                // real and is counted on a later tick.
                long passed = (System.nanoTime() - real) / 1_000_000L;
                real += passed * 1_000_000L;
                line += passed;
                // If something else moved the clock over a second past line, that time is adopted
                // instead of added again. For example, idleFor(3000) takes uptime from 5000 to
                // 8000 while line is 5010, so line becomes 8000. Smaller leads are absorbed as
                // line catches up. When uptime is behind line, it is advanced to it.
                if (now > line + 1000) line = now;
                else if (now < line) ShadowSystemClock.advanceBy(Duration.ofMillis(line - now));
                // Read after the advance, so the next tick compares against the clock as this
                // thread left it.
                seen = SystemClock.uptimeMillis();
            }
        }, "device-clock");
        // A daemon thread never keeps the JVM alive.
        ticker.setDaemon(true);
        ticker.start();
    }

    // ------------------------------------------------------------------------------ downloads

    /**
     * The device's download service (DownloadManager), registered for every run in
     * robolectric.properties. Robolectric's shadow only records a request; this one also carries
     * it out as the system would: it fetches the URL into the requested destination at a phone
     * network's pace, reports status and bytes through query (columns read with getInt as well,
     * as on the device), deletes the file of a removed download, and at the end, done, failed or
     * removed, broadcasts ACTION_DOWNLOAD_COMPLETE to the app.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {

        /** Bytes a second that the phone's network brings in. */
        private static final int BYTES_PER_SECOND = 16 * 1024;
        /**
         * Requests removed while their fetch thread runs. The thread checks this set between
         * chunks and takes the request out again when it ends.
         */
        private static final Set<ShadowRequest> removed = ConcurrentHashMap.newKeySet();

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Robolectric records the request and assigns its id; the request's shadow then
            // carries the status that query reports.
            long id = super.enqueue(request);
            ShadowRequest shadow = Shadow.extract(request);
            // A total of -1 stands for an unknown size until the connection reports one.
            report(shadow, DownloadManager.STATUS_PENDING, -1, 0);
            // Each download runs on its own daemon thread, so enqueue returns at once.
            Thread thread = new Thread(() -> fetch(id, shadow), "device-download-" + id);
            thread.setDaemon(true);
            thread.start();
            return id;
        }

        @Implementation
        protected int remove(long... ids) {
            // Uses the same lock as report and query, so a request is marked removed before
            // Robolectric drops it, and query never sees a half-removed row. Unknown ids are
            // skipped.
            synchronized (ShadowDownloadManager.class) {
                for (long id : ids) {
                    if (getRequest(id) != null) removed.add(Shadow.extract(getRequest(id)));
                }
                return super.remove(ids);
            }
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI});
            synchronized (ShadowDownloadManager.class) {
                // Robolectric's own cursor decides which ids the query matches. The values are
                // then read from each request's shadow under the lock, so status, size and bytes
                // stay consistent with each other.
                Cursor recorded = super.query(query);
                while (recorded.moveToNext()) {
                    long id = recorded.getLong(recorded.getColumnIndex(DownloadManager.COLUMN_ID));
                    ShadowRequest request = Shadow.extract(getRequest(id));
                    rows.addRow(new Object[] {id, request.getStatus(), 0, request.getTotalSize(), request.getBytesSoFar(),
                            String.valueOf(request.getUri()), String.valueOf(request.getDestination())});
                }
                recorded.close();
            }
            return rows;
        }

        private static void fetch(long id, ShadowRequest request) {
            // The destination is a file URI; its path is where the body is written.
            File file = new File(request.getDestination().getPath());
            int status = DownloadManager.STATUS_FAILED;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    // getContentLengthLong is -1 when the server sends no length, and that value
                    // then stays the reported total.
                    report(request, DownloadManager.STATUS_RUNNING, connection.getContentLengthLong(), 0);
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // Quarter-second chunks: 4096 bytes, each followed by a 4096 * 1000 /
                        // 16384 = 250 ms pause, so a 64 KiB file takes about 4 s.
                        byte[] chunk = new byte[BYTES_PER_SECOND / 4];
                        long done = 0;
                        int n;
                        // A removal stops the copy at the next chunk. The loop also ends at end of
                        // stream, when read returns -1.
                        while (!removed.contains(request) && (n = in.read(chunk)) > 0) {
                            out.write(chunk, 0, n);
                            done += n;
                            report(request, DownloadManager.STATUS_RUNNING, request.getTotalSize(), done);
                            Thread.sleep(1000L * n / BYTES_PER_SECOND);
                        }
                    }
                    // Also reached when the loop stopped because of a removal; that case is
                    // handled below without a report.
                    status = DownloadManager.STATUS_SUCCESSFUL;
                }
            } catch (Exception e) {
                // Any failure (connection, HTTP error status, write or interrupt) leaves the
                // status at FAILED and deletes the partial file.
                file.delete();
            }
            // A removed download's file is deleted and its status left as it was, since
            // Robolectric no longer lists the request.
            if (removed.remove(request)) {
                file.delete();
            } else {
                // Keeps the last reported total and byte count; only the status changes.
                report(request, status, request.getTotalSize(), request.getBytesSoFar());
            }
            Application app = RuntimeEnvironment.getApplication();
            Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            // The completion broadcast is posted to the main looper, so the app receives it the
            // next time that looper runs, for example in Host.waitFor.
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(complete));
        }

        private static void report(ShadowRequest request, int status, long total, long bytes) {
            // Shares one lock with remove and query, so the three values change together.
            synchronized (ShadowDownloadManager.class) {
                request.setStatus(status);
                request.setTotalSize(total);
                request.setBytesSoFar(bytes);
            }
        }
    }

    // ------------------------------------------------------------------------------ video view

    /**
     * VideoView as on the device, registered for every run in robolectric.properties: the
     * framework's own VideoView runs (Robolectric's shadow of it only records calls) and plays
     * through MediaPlayer (see mediaPlayer()); the device creates its surface when the view is
     * attached to the shown window.
     */
    @Implements(VideoView.class)
    public static class VideoViews extends ShadowSurfaceView {

        @Implementation
        protected void onAttachedToWindow() {
            // Calls surfaceCreated on every registered callback, as a device does once the window
            // is shown. Iterating over a copy keeps the loop valid if a callback changes the list.
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(getFakeSurfaceHolder());
            }
        }
    }

    /** The length in ms of an HLS playlist (the sum of its segments' #EXTINF), or 0 for other media. */
    private static int hlsDuration(byte[] media) {
        // ISO-8859-1 maps every byte to one char, so binary media decodes without errors and then
        // simply fails the prefix check.
        String text = new String(media, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("#EXTM3U")) return 0;
        double seconds = 0;
        // Example: #EXTINF:6.0 and #EXTINF:4.5 sum to 10.5 s, which is returned as 10500 ms. A
        // playlist with no segments gives 0, which the caller treats as non-HLS media.
        Matcher segment = Pattern.compile("#EXTINF:([0-9.]+)").matcher(text);
        while (segment.find()) seconds += Double.parseDouble(segment.group(1));
        return (int) Math.round(seconds * 1000);
    }
}
