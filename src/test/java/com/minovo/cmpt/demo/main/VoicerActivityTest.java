/*
 * Drives VoicerActivity under Robolectric in its default mode. A scripted microphone feeds its
 * AudioRecord, and ShadowAudioTrack listeners capture what its AudioTrack plays. setUp installs a
 * source provider that hands every AudioRecord the same Microphone over a fixed 10000-byte pattern
 * and notes each record. Tests press buttons through click, which idles the main looper, and poll
 * background results with await. The backend is read from the activity's private mAudioManager
 * field by reflection so that isActive can be checked.
 */
package com.minovo.cmpt.demo.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.minovo.cmpt.demo.fireyer.R;
import com.minovo.cmpt.demo.module.AudioManager;
import com.minovo.cmpt.testin.module.TstPermissionGrantor;
import com.minovo.cmpt.utils.FileUtils;
import com.minovo.cmpt.utils.ReflectUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The demo app as Android starts it, in its default mode (RT: AudioRecord / AudioTrack).
 * Start it with: mvn -B test -Dtest=VoicerActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class VoicerActivityTest {
    /** The microphone: the fed bytes once, then nothing. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final byte[] data;
        int pos;

        Microphone(byte[] data) {
            this.data = data;
        }

        @Override
        public synchronized int readInDirectBuffer(ByteBuffer buf, int size, boolean blocking) {
            // Hands out at most size bytes starting at pos. Once all bytes are given, it sleeps 2
            // ms and returns 0, so a reading loop waits briefly instead of spinning.
            int n = Math.min(size, data.length - pos);
            if (n <= 0) {
                sleep(2);
                return 0;
            }
            buf.put(data, pos, n);
            pos += n;
            return n;
        }
    }

    /**
     * Filled from whichever thread creates an AudioRecord and read by the test thread, hence a
     * copy-on-write list. Each record is added once.
     */
    private final List<AudioRecord> records = new CopyOnWriteArrayList<>();
    private byte[] fed;

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(BooleanSupplier condition) {
        // Polls every 5 ms and fails the test with "timed out" after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    @Before
    public void setUp() {
        fed = new byte[10000];
        for (int i = 0; i < fed.length; i++) {
            // The pattern wraps to a byte: i = 37 gives 259, which is stored as 3. No two
            // neighbouring bytes are equal.
            fed[i] = (byte) (i * 7);
        }
        // There is one Microphone per test, shared by every AudioRecord in it. Its bytes are
        // delivered once, so a second recording in the same test reads nothing.
        final Microphone mic = new Microphone(fed);
        ShadowAudioRecord.setSourceProvider(record -> {
            if (!records.contains(record)) {
                records.add(record);
            }
            return mic;
        });
    }

    static void click(VoicerActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so the assertions that follow see
        // its effects.
        shadowOf(getMainLooper()).idle();
    }

    static String text(VoicerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(VoicerActivity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void recordsPlaysBackAndCountsTimeInModeRt() throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<VoicerActivity> c = Robolectric.buildActivity(VoicerActivity.class).setup();
        VoicerActivity a = c.get();
        final AudioManager backend = (AudioManager) ReflectUtils.getFieldValue(a, "mAudioManager");
        assertEquals(a.getString(R.string.title_voicer_rt), text(a, R.id.console_title));
        assertTrue(checked(a, R.id.radio_bits_16));
        assertTrue(checked(a, R.id.radio_channel_mono));
        assertFalse(checked(a, R.id.radio_bits_8) || checked(a, R.id.radio_bits_float) || checked(a, R.id.radio_channel_stereo));

        final File file = new File(a.getCacheDir(), "audio.pcm");
        click(a, R.id.item_recorder_start);
        assertTrue(backend.isActive());
        assertEquals("00:00", text(a, R.id.item_text_time));
        // Waits for the background writer until the file holds all 10000 fed bytes.
        await(() -> file.length() == fed.length);
        // Moves the main looper's clock on by 65 s without real waiting, so the timer shows 65 s
        // as 01:05.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", text(a, R.id.item_text_time));

        click(a, R.id.item_recorder_stop);
        assertFalse(backend.isActive());
        // Leaves the writer thread time to finish after stop, before the file is read.
        sleep(50);
        assertArrayEquals(fed, FileUtils.readBytes(file));
        // Exactly one AudioRecord was made, in the 16 bit mono format the radio buttons chose by
        // default.
        assertEquals(1, records.size());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, records.get(0).getAudioFormat());
        assertEquals(1, records.get(0).getChannelCount());

        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener runs on the playback thread. The lock on played keeps its writes apart from
        // the final read.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (played) {
                played.write(bytes, 0, bytes.length);
            }
        });
        click(a, R.id.item_player_start);
        // The backend becomes inactive by itself when playback reaches the end of the file.
        await(() -> !backend.isActive());
        synchronized (played) {
            assertArrayEquals(fed, played.toByteArray());
        }

        click(a, R.id.item_recorder_start);
        assertTrue(backend.isActive());
        // Pausing the activity during a recording must leave the backend inactive.
        c.pause();
        assertFalse(backend.isActive());
    }

    /** Robolectric's AudioRecord takes no 8 bit, so that choice is seen in playback alone. */
    @Test
    public void radioButtonsChooseTheFormatOfTheBackend() {
        VoicerActivity a = Robolectric.buildActivity(VoicerActivity.class).setup().get();
        final AudioManager backend = (AudioManager) ReflectUtils.getFieldValue(a, "mAudioManager");
        // The first 4096 fed bytes give the player something to play before this test records
        // anything.
        FileUtils.writeBytes(new File(a.getCacheDir(), "audio.pcm"), fed, 0, 4096);
        final List<AudioFormat> formats = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> formats.add(format));

        click(a, R.id.radio_channel_stereo);
        assertFalse(checked(a, R.id.radio_channel_mono));
        // Each click unchecks the other button of its group, as the assertions after it check.
        click(a, R.id.radio_bits_8);
        assertFalse(checked(a, R.id.radio_bits_16));
        click(a, R.id.item_player_start);
        await(() -> !backend.isActive());

        click(a, R.id.radio_bits_float);
        assertFalse(checked(a, R.id.radio_bits_8) || checked(a, R.id.radio_bits_16));
        // Robolectric's minimum buffer holds whole float frames at 48000 Hz, not at 44100
        backend.setRate(48000);
        click(a, R.id.item_recorder_start);
        await(() -> FileUtils.readBytes(new File(a.getCacheDir(), "audio.pcm")).length == fed.length);
        click(a, R.id.item_recorder_stop);
        // This test's only AudioRecord is the float one, so index 0 holds it.
        assertEquals(AudioFormat.ENCODING_PCM_FLOAT, records.get(0).getAudioFormat());
        click(a, R.id.item_player_start);
        await(() -> !backend.isActive());
        assertEquals(AudioFormat.ENCODING_PCM_FLOAT, formats.get(formats.size() - 1).getEncoding());
        click(a, R.id.radio_bits_16);
        click(a, R.id.radio_channel_mono);
        assertFalse(checked(a, R.id.radio_channel_stereo));
        click(a, R.id.item_player_start);
        await(() -> !backend.isActive());

        // The first captured format comes from the 8 bit stereo playback, and the last from the
        // final 16 bit mono one.
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, formats.get(0).getEncoding());
        assertEquals(2, formats.get(0).getChannelCount());
        AudioFormat last = formats.get(formats.size() - 1);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, last.getEncoding());
        assertEquals(1, last.getChannelCount());
    }

    /** The first playback's thread is held in its first write while Start play is pressed again. */
    @Test
    public void startPlayAgainLeavesTheNewPlaybackWhole() throws Exception {
        VoicerActivity a = Robolectric.buildActivity(VoicerActivity.class).setup().get();
        final AudioManager backend = (AudioManager) ReflectUtils.getFieldValue(a, "mAudioManager");
        // Three copies of the fed pattern, 30000 bytes, make a longer playback.
        final byte[] data = new byte[3 * fed.length];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(fed, 0, data, i * fed.length, fed.length);
        }
        FileUtils.writeBytes(new File(a.getCacheDir(), "audio.pcm"), data, 0, data.length);
        final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        final Map<AudioTrack, ByteArrayOutputStream> played = new ConcurrentHashMap<>();
        final Map<AudioTrack, Set<Thread>> writers = new ConcurrentHashMap<>();
        final CountDownLatch second = new CountDownLatch(1);
        // The first track's writer blocks in its first write until the second track's first write
        // counts the latch down. That write then sleeps 200 ms, which leaves the released first
        // thread time to act while the second playback runs.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            if (!tracks.contains(track)) {
                tracks.add(track);
            }
            // computeIfAbsent on a ConcurrentHashMap creates one stream and one thread set per
            // track, even when two playback threads call in at once.
            played.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(bytes, 0, bytes.length);
            writers.computeIfAbsent(track, t -> ConcurrentHashMap.newKeySet()).add(Thread.currentThread());
            try {
                if (track == tracks.get(0)) {
                    second.await(10, TimeUnit.SECONDS);
                } else if (second.getCount() > 0) {
                    second.countDown();
                    sleep(200);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        click(a, R.id.item_player_start);
        // The first playback is now held inside its first write.
        await(() -> tracks.size() == 1);
        click(a, R.id.item_player_start);
        await(() -> !backend.isActive());
        // Gives the released first thread time to finish before the maps are read.
        sleep(50);
        assertEquals(2, tracks.size());
        // only the second playback's own thread feeds its track
        assertEquals(1, writers.get(tracks.get(1)).size());
        // The second track received exactly the whole 30000-byte file, with nothing missing and
        // nothing extra.
        assertArrayEquals(data, played.get(tracks.get(1)).toByteArray());
    }

    @Test
    public void startingTheAppRequestsTheMissingPermissionOnce() throws Exception {
        // isDone is a static flag on TstPermissionGrantor. Clearing it by reflection lets the
        // permission check run again in this test.
        ReflectUtils.getDeclaredField(TstPermissionGrantor.class, "isDone").set(null, false);
        ShadowActivity first = shadowOf(Robolectric.buildActivity(VoicerActivity.class).setup().get());
        // The request may be made after setup returns, so the test polls for it.
        await(() -> first.getLastRequestedPermission() != null);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, first.getLastRequestedPermission().requestedPermissions);
        assertEquals(321, first.getLastRequestedPermission().requestCode);

        // isDone is still set from the first activity, so a second start asks for nothing.
        ShadowActivity second = shadowOf(Robolectric.buildActivity(VoicerActivity.class).setup().get());
        // These 100 ms sleeps give any late request time to appear before null is asserted.
        sleep(100);
        assertNull(second.getLastRequestedPermission());

        ReflectUtils.getDeclaredField(TstPermissionGrantor.class, "isDone").set(null, false);
        // With the flag cleared but the permission already granted, no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowActivity granted = shadowOf(Robolectric.buildActivity(VoicerActivity.class).setup().get());
        sleep(100);
        assertNull(granted.getLastRequestedPermission());
    }
}
