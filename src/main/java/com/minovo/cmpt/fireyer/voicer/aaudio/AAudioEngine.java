/*
 * Drives a native AAudio engine over JNI, passing it one fixed cache-file path for both recording
 * and playback. The constructor creates the native side and release deletes it. mFile holds the
 * path only between a start call and the next stop or release, which is what isActive reports.
 * Each setter stores one field and resends the whole rate, channel and format triple.
 */
package com.minovo.cmpt.fireyer.voicer.aaudio;

import android.content.Context;

import java.io.File;

/**
 * Controls the native AAudio engine through JNI, recording to and playing
 * back from a PCM file in the cache directory.
 */
public class AAudioEngine {
  private String mFile = null;
  int mChannels = 0;
  int mFormat = 0;
  /**
   * Only the rate has a nonzero default; channels and format stay zero until set.
   */
  int mRate = 44100;
  private final Context mContext;

  public AAudioEngine(Context context) {
    mContext = context;
    nativecreate();
  }

  public void release() {
    mFile = null;
    nativedelete();
  }

  public boolean isActive() {
    return (mFile != null);
  }

  public void startRecord() {
    // Playback reads this same path, so a new recording overwrites the previous one.
    mFile = new File(mContext.getCacheDir(), "aaudio.pcm").getAbsolutePath();
    nativestartRecord(mFile);
  }

  public void stopRecord() {
    mFile = null;
    nativestopRecord();
  }

  public void startPlayer() {
    mFile = new File(mContext.getCacheDir(), "aaudio.pcm").getAbsolutePath();
    nativestartPlayer(mFile);
  }

  public void stopPlayer() {
    mFile = null;
    nativestopPlayer();
  }

  /**
   * Calls both native stops, whichever one is running.
   */
  public void stop() {
    stopRecord();
    stopPlayer();
  }

  public void setChannels(int channels) {
    mChannels = channels;
    nativesetConfig(mRate, mChannels, mFormat);
  }

  public void setFormat(int format) {
    mFormat = format;
    nativesetConfig(mRate, mChannels, mFormat);
  }

  public void setRate(int sampleRate) {
    mRate = sampleRate;
    nativesetConfig(mRate, mChannels, mFormat);
  }

  // JNI functions
  private static native boolean nativecreate();

  private static native void nativedelete();

  private static native void nativesetEchoOn(boolean isEchoOn);

  private static native void nativesetPlaybackDeviceId(int deviceId);

  private static native void nativesetRecordingDeviceId(int deviceId);

  private static native void nativestartRecord(String path);

  private static native void nativestopRecord();

  private static native void nativestartPlayer(String path);

  private static native void nativestopPlayer();

  private static native void nativesetConfig(int rate, int channels, int format);

  static {
    // Runs on class load, before the constructor calls nativecreate.
    System.loadLibrary("voiceraaudio-jni");
  }
}
