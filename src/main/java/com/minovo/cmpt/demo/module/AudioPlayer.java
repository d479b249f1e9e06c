/*
 * Wraps one AudioTrack sized to the platform's minimum buffer for the given rate, channel mask and
 * encoding. It starts the track at once, so each write is heard as it arrives. play blocks until
 * its bytes are queued; after close, play returns at once.
 */
package com.minovo.cmpt.demo.module;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class AudioPlayer {

    private AudioTrack audioTrack;

    public AudioPlayer(int sampleRate, int channelConfig, int audioFormat) {
        final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .build())
                .setBufferSizeInBytes(minBufferSize)
                .build();
        audioTrack.play();
    }

    public void play(byte[] data, int offset, int length) {
        if(audioTrack == null) {
            return;
        }
        try {
            // A ByteBuffer write takes every encoding; a byte[] write refuses float samples.
            audioTrack.write(ByteBuffer.wrap(data, offset, length), length, AudioTrack.WRITE_BLOCKING);
        } catch (Throwable e) {
            // Write failures are printed and swallowed, so the chunk loop in AudioManager.doPlay
            // keeps running.
            e.printStackTrace();
        }
    }

    public void close() {
        if(audioTrack != null) {
            try {
                audioTrack.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }finally {
                // The field is cleared in finally, so the player counts as closed even if release
                // throws.
                audioTrack = null;
            }
        }
    }
}
