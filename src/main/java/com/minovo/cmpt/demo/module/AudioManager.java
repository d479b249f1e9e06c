/*
 * Records microphone PCM into one headerless file in the app cache directory, and plays that file
 * back through a player fed on its own thread. The setters only store the channel, sample-size and
 * rate choices. startRecord and startPlay read them when called, so a change applies at the next
 * start. The file carries no format, so playback sounds right only while the settings match those
 * used for the recording.
 */
package com.minovo.cmpt.demo.module;

import android.content.Context;
import android.media.AudioFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class AudioManager {
    public static final int BITS_8 = 1;
    public static final int BITS_16 = 2;
    public static final int BITS_FLOAT = 3;
    public static final int CHANNEL_MONO = 1;
    public static final int CHANNEL_STEREO = 2;

    /**
     * 0 matches no constant, so until the setters are called both starts pick stereo, and float
     * samples as well.
     */
    int mChannels = 0;
    int mFormat = 0;
    int mRate = 44100;

    final File mAudioFile;

    AudioRecorder mAudioRecorder = null;
    volatile AudioPlayer mAudioPlayer = null;

    public AudioManager(Context context) {
        mAudioFile = new File(context.getCacheDir(), "audio.pcm");
    }

    public void startRecord() {
        // The earlier recorder is stopped and its thread joined before a new one reopens the same
        // file for writing, which truncates it.
        stopRecord();

        final int channels = mChannels == CHANNEL_MONO ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        final int format;
        if (mFormat == BITS_8) {
            format = AudioFormat.ENCODING_PCM_8BIT;
        } else if (mFormat == BITS_16) {
            format = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            format = AudioFormat.ENCODING_PCM_FLOAT;
        }

        mAudioRecorder = new AudioRecorder(mRate, channels, format);
        mAudioRecorder.startRecording(mAudioFile);
    }

    public void stopRecord() {
        AudioRecorder recorder = mAudioRecorder;
        if (recorder != null) {
            recorder.stopRecording();
            mAudioRecorder = null;
        }
    }

    public void setChannels(int channels) {
        mChannels = channels;
    }

    public void setFormat(int format) {
        mFormat = format;
    }

    public void setRate(int rate) {
        mRate = rate;
    }

    public void startPlay() {
        stopPlay();

        final int channels = mChannels == CHANNEL_MONO ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        final int format;
        if (mFormat == BITS_8) {
            format = AudioFormat.ENCODING_PCM_8BIT;
        } else if (mFormat == BITS_16) {
            format = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            format = AudioFormat.ENCODING_PCM_FLOAT;
        }

        final AudioPlayer player = new AudioPlayer(mRate, channels, format);
        mAudioPlayer = player;
        // The worker thread stops playback itself at end of file, so isActive turns false without
        // an outside call. It feeds and stops only its own player, not one a later startPlay made.
        new Thread(() -> {
            doPlay(player);
            if (mAudioPlayer == player) {
                stopPlay();
            }
        }).start();
    }

    public boolean isActive() {
        return mAudioRecorder != null || mAudioPlayer != null;
    }

    public void stopPlay() {
        // The field is copied to a local, so the null check and close act on the same object even
        // if another thread replaces the field.
        AudioPlayer player = mAudioPlayer;
        if (player != null) {
            player.close();
            mAudioPlayer = null;
        }
    }

    public void stop() {
        stopRecord();
        stopPlay();
    }

    private void doPlay(AudioPlayer player) {
        // For example, 10240 bytes hold 2560 frames of 16-bit stereo, about 58 ms at 44100 Hz.
        final byte[] array = new byte[10240];
        try(InputStream input = new FileInputStream(mAudioFile)) {
            int read;
            // The loop ends at end of file or once mAudioPlayer is no longer this player.
            do {
                if ((read = input.read(array, 0, array.length)) == -1) {
                    break;
                }
                if (read > 0) {
                    player.play(array, 0, read);
                }
            } while (mAudioPlayer == player);
        } catch (Throwable ex) {
            // A missing file, as when nothing has been recorded yet, is caught here; the thread
            // then still calls stopPlay, so isActive turns false.
            ex.printStackTrace();
        }
    }
}
