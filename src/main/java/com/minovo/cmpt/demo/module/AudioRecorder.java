package com.minovo.cmpt.demo.module;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Copies microphone PCM into a file on a background thread until stopRecording.
 */
public class AudioRecorder {

    private File outputFile = null;
    private AudioRecord audioRecord;
    private int bufferSize;

    public AudioRecorder(int sampleRate, int channelConfig, int audioFormat) {
        // The AudioRecord buffer and each read both use the platform minimum size for these
        // settings.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
    }

    public void startRecording(File outputFile) {
        this.outputFile = outputFile;
        audioRecord.startRecording();
        new Thread(() -> {
            try(OutputStream output = new FileOutputStream(this.outputFile)) {
                final byte[] buffer = new byte[bufferSize];
                // A null outputFile is the stop signal. The stream is already open, so clearing
                // the field only ends the loop.
                while (this.outputFile != null) {
                    int read = audioRecord.read(buffer, 0, bufferSize);
                    if(read > 0) {
                        output.write(buffer, 0, read);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void stopRecording() {
        // The flag is cleared before stop, so the thread exits at its next loop check.
        this.outputFile = null;
        audioRecord.stop();
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
