/*
 * Records and plays raw PCM through a native library, using the file "opensles.pcm" in the app
 * cache directory as both the recording target and the playback source. Channel count, format and
 * sample rate are set through the setters before a start call, because each start passes the
 * current rate and channel count to a native init call and then calls the native start. The path
 * field is also the active flag: a start sets it, and a stop or release clears it.
 */
package com.minovo.cmpt.fireyer.voicer.opensles;

import android.content.Context;

import java.io.File;

public class OpenslesJni {
    static {
        try {
            // A load failure is only printed, so a later native call can then fail with
            // UnsatisfiedLinkError.
            System.loadLibrary("voiceropensles-jni");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private final Context mContext;
    private String mFile = null;
    int mChannels = 0;
    int mFormat   = 0;
    int mRate     = 48000;

    public OpenslesJni(Context ctx) {
        mContext = ctx;
    }

    public void release() {
        mFile = null;
    }

    public boolean isActive() {
        return mFile != null;
    }

    public void startRecord() {
        // This is the same path that startPlayer uses, so a later playback reads what this
        // recording wrote.
        mFile = new File(mContext.getCacheDir(), "opensles.pcm").getAbsolutePath();
        nativeinitRecord(mRate, mChannels, 1024, mFile);
        nativestartRecord();
    }

    public void stopRecord() {
        mFile = null;
        nativestopRecord();
    }

    public void startPlayer() {
        mFile = new File(mContext.getCacheDir(), "opensles.pcm").getAbsolutePath();
        nativeinitPlay(mRate, mChannels, 1024, mFile);
        nativestartPlay();
    }

    public void stopPlayer() {
        mFile = null;
        nativestopPlay();
    }

    /**
     * Both native stops are called, whichever side was started.
     */
    public void stop() {
        stopRecord();
        stopPlayer();
    }

    public void setChannels(int channels) {
        mChannels = channels;
    }

    public void setFormat(int fmt) {
        mFormat = fmt;
    }

    public void setRate(int rate) {
        mRate = rate;
    }

    private static native void nativeinitRecord(int rate, int channels, int bufferSize, String path);
    private static native void nativestartRecord();
    private static native void nativestopRecord();

    private static native void nativeinitPlay(int rate, int channels, int bufferSize, String path);
    private static native void nativestartPlay();
    private static native void nativestopPlay();

}
