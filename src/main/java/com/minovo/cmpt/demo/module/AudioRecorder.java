package com.minovo.cmpt.demo.module;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Copies microphone PCM into a file on a background thread until stopRecording.
 */
public class AudioRecorder {

    private volatile File outputFile = null;
    private AudioRecord audioRecord;
    private int bufferSize;
    private Thread thread;

    public AudioRecorder(int sampleRate, int channelConfig, int audioFormat) {
        // The AudioRecord buffer and each read both use the platform minimum size for these
        // settings.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
    }

    public void startRecording(File outputFile) {
        this.outputFile = outputFile;
        audioRecord.startRecording();
        thread = new Thread(() -> {
            try(OutputStream output = new FileOutputStream(this.outputFile)) {
                final byte[] buffer = new byte[bufferSize];
                // A direct buffer read takes every encoding; a byte[] read refuses float samples.
                final ByteBuffer direct = ByteBuffer.allocateDirect(bufferSize);
                // A null outputFile is the stop signal. The stream is already open, so clearing
                // the field only ends the loop.
                while (this.outputFile != null) {
                    int read = audioRecord.read(direct, bufferSize);
                    if(read > 0) {
                        // the read leaves the position at 0; a duplicate's get leaves it there too
                        direct.duplicate().get(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    public void stopRecording() {
        // The flag is cleared before stop, so the thread exits at its next loop check; it is
        // awaited before the recorder is released, so nothing is written after this call.
        this.outputFile = null;
        audioRecord.stop();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.release();
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
