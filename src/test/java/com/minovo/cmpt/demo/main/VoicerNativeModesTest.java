/*
 * Drives VoicerActivity in its AAudio and OpenSL ES modes, chosen by the launch-mode extra of the
 * starting intent. The microphone and speaker are backed by the two files that the environment
 * variables name. setUp writes a fresh microphone pattern and deletes the speaker file.
 * recordTheMicrophone and recordFor start and stop recording through the buttons. The tests
 * compare the recording with the microphone bytes, the speaker file with the recording, or file
 * sizes across formats. Backend objects are read from private fields by reflection.
 */
package com.minovo.cmpt.demo.main;

import static android.os.Looper.getMainLooper;
import static com.minovo.cmpt.demo.main.VoicerActivityTest.await;
import static com.minovo.cmpt.demo.main.VoicerActivityTest.click;
import static com.minovo.cmpt.demo.main.VoicerActivityTest.sleep;
import static com.minovo.cmpt.demo.main.VoicerActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.minovo.cmpt.demo.fireyer.R;
import com.minovo.cmpt.fireyer.voicer.aaudio.AAudioEngine;
import com.minovo.cmpt.fireyer.voicer.opensles.OpenslesJni;
import com.minovo.cmpt.utils.FileUtils;
import com.minovo.cmpt.utils.ReflectUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The demo app's JNI backends, on the audio device stand-ins of stubs/: the microphone reads the
 * file VOICER_MIC_FILE names, the speaker appends to VOICER_SPEAKER_FILE (set by surefire).
 */
@RunWith(RobolectricTestRunner.class)
public class VoicerNativeModesTest {
    private final File mic = new File(System.getenv("VOICER_MIC_FILE"));
    private final File speaker = new File(System.getenv("VOICER_SPEAKER_FILE"));
    private byte[] micData;

    @Before
    public void setUp() {
        micData = new byte[8820];
        for (int i = 0; i < micData.length; i++) {
            // Values run from 1 to 251 (i = 250 gives 251, i = 251 gives 1) and are never zero, so
            // a zero byte in a recording must come after the microphone data.
            micData[i] = (byte) (i % 251 + 1);
        }
        assertTrue(FileUtils.writeToFile(mic, micData));
        // Each test's playback starts from an empty speaker file.
        speaker.delete();
    }

    private static ActivityController<VoicerActivity> start(int mode) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VoicerActivity.class)
                .putExtra(VoicerActivity.KEY_LAUNCH_MODE, mode);
        return Robolectric.buildActivity(VoicerActivity.class, i).setup();
    }

    private static long recordFor(VoicerActivity a, File file, long ms) {
        click(a, R.id.item_recorder_start);
        // The recording runs for ms of wall-clock time, and the returned file length grows with
        // it.
        sleep(ms);
        click(a, R.id.item_recorder_stop);
        return file.length();
    }

    /** Records until past the microphone's bytes; the file holds them from its start, then silence. */
    private byte[] recordTheMicrophone(VoicerActivity a, File file, BooleanSupplier active) {
        click(a, R.id.item_recorder_start);
        assertTrue(active.getAsBoolean());
        // Recording goes on until the file holds more than twice the microphone's bytes, so its
        // tail lies past the data.
        await(() -> file.length() > micData.length * 2);
        // Three seconds of main-looper time make the timer read 00:03.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", text(a, R.id.item_text_time));
        click(a, R.id.item_recorder_stop);
        assertFalse(active.getAsBoolean());

        byte[] recorded = FileUtils.readBytes(file);
        assertArrayEquals(micData, Arrays.copyOf(recorded, micData.length));
        // No microphone byte is zero, so a zero last byte means the tail is silence after the
        // data.
        assertEquals(0, recorded[recorded.length - 1]);
        return recorded;
    }

    @Test
    public void aaudioRecordsTheMicrophoneAndPlaysItToTheSpeaker() {
        ActivityController<VoicerActivity> c = start(VoicerActivity.LAUNCH_MODE_AAUDIO);
        VoicerActivity a = c.get();
        AAudioEngine engine = (AAudioEngine) ReflectUtils.getFieldValue(a, "mAAudioEngine");
        assertEquals(a.getString(R.string.title_voicer_aa), text(a, R.id.console_title));

        final byte[] recorded = recordTheMicrophone(a, new File(a.getCacheDir(), "aaudio.pcm"), engine::isActive);

        click(a, R.id.item_player_start);
        assertTrue(engine.isActive());
        // Uses >= because the speaker may receive more than the recording before stop. Only its
        // prefix is compared.
        await(() -> speaker.length() >= recorded.length);
        click(a, R.id.item_player_stop);
        assertFalse(engine.isActive());
        assertArrayEquals(recorded, Arrays.copyOf(FileUtils.readBytes(speaker), recorded.length));
        c.pause();
    }

    /** 16 bit mono has 2-byte frames, float stereo 8-byte ones. */
    @Test
    public void aaudioRecordsInTheChosenFormatAndChannels() {
        VoicerActivity a = start(VoicerActivity.LAUNCH_MODE_AAUDIO).get();
        File file = new File(a.getCacheDir(), "aaudio.pcm");
        long mono16 = recordFor(a, file, 500);
        click(a, R.id.radio_bits_float);
        click(a, R.id.radio_channel_stereo);
        long stereoFloat = recordFor(a, file, 500);
        // Float stereo frames are 8 bytes, so the file must hold whole frames only.
        assertEquals(0, stereoFloat % 8);
        // At equal frame rates the size ratio would be 8 / 2 = 4. The range of 3 to 5.4 allows for
        // timing differences between the two 500 ms runs.
        assertTrue(mono16 + " vs " + stereoFloat, stereoFloat > 3 * mono16 && stereoFloat < 5.4 * mono16);
    }

    @Test
    public void openslesRecordsTheMicrophoneAndPlaysItToTheSpeaker() {
        ActivityController<VoicerActivity> c = start(VoicerActivity.LAUNCH_MODE_OPENSLES);
        VoicerActivity a = c.get();
        OpenslesJni backend = (OpenslesJni) ReflectUtils.getFieldValue(a, "mOpenslesJni");
        assertEquals(a.getString(R.string.title_voicer_op), text(a, R.id.console_title));

        final byte[] recorded = recordTheMicrophone(a, new File(a.getCacheDir(), "opensles.pcm"), backend::isActive);

        click(a, R.id.item_player_start);
        // Waits for exactly the recorded length, then 100 ms more, so that any extra bytes would
        // show in the full comparison.
        await(() -> speaker.length() == recorded.length);
        sleep(100);
        assertArrayEquals(recorded, FileUtils.readBytes(speaker));

        c.pause();
        assertFalse(backend.isActive());
    }

    /** A new intent's mode chooses the backend and the title; the backend takes the buttons' choice. */
    @Test
    public void aNewIntentSwitchesTheModeWithTheChosenFormat() {
        ActivityController<VoicerActivity> c = start(VoicerActivity.LAUNCH_MODE_RT);
        VoicerActivity a = c.get();
        click(a, R.id.radio_bits_float);
        click(a, R.id.radio_channel_stereo);
        // newIntent delivers the intent to the running activity and switches it from RT to AAudio
        // mode.
        c.newIntent(new Intent(a, VoicerActivity.class).putExtra(VoicerActivity.KEY_LAUNCH_MODE, VoicerActivity.LAUNCH_MODE_AAUDIO));
        assertEquals(a.getString(R.string.title_voicer_aa), text(a, R.id.console_title));
        AAudioEngine engine = (AAudioEngine) ReflectUtils.getFieldValue(a, "mAAudioEngine");
        // The engine's stored format and channel count follow the float and stereo buttons pressed
        // before the new intent.
        assertEquals(32, ReflectUtils.getFieldValue(engine, "mFormat"));
        assertEquals(2, ReflectUtils.getFieldValue(engine, "mChannels"));
    }

    /** Mono has 2-byte frames, stereo 4-byte ones; the recorder writes whole 1024-frame buffers. */
    @Test
    public void openslesRecordsInTheChosenChannels() {
        VoicerActivity a = start(VoicerActivity.LAUNCH_MODE_OPENSLES).get();
        File file = new File(a.getCacheDir(), "opensles.pcm");
        long mono = recordFor(a, file, 600);
        click(a, R.id.radio_channel_stereo);
        long stereo = recordFor(a, file, 600);
        // Whole buffers only: 1024 × 2 = 2048 bytes for mono, and 1024 × 4 = 4096 for stereo.
        assertEquals(0, mono % 2048);
        assertEquals(0, stereo % 4096);
        // Doubling the frame size should double the bytes per 600 ms run. The range of 1.4 to 2.8
        // allows for timing.
        assertTrue(mono + " vs " + stereo, stereo > 1.4 * mono && stereo < 2.8 * mono);
    }
}
