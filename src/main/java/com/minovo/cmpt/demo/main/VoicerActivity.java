/*
 * Hosts an audio test screen that drives one of three recording and playback backends, chosen by
 * an integer mode in the launch intent. initData reads the mode and builds the matching backend,
 * and initView binds the radio buttons and sets the title. updateFormat and updateChannels then
 * push the chosen sample format and channel count to that backend and sync the radio buttons.
 * Button clicks start or stop recording or playback on the backend, and a repeating UI task shows
 * the elapsed mm:ss for as long as the backend reports itself active.
 */
package com.minovo.cmpt.demo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.minovo.cmpt.demo.fireyer.R;
import com.minovo.cmpt.demo.module.AudioManager;
import com.minovo.cmpt.fireyer.voicer.aaudio.AAudioEngine;
import com.minovo.cmpt.fireyer.voicer.opensles.OpenslesJni;
import com.minovo.cmpt.testin.env.TstHandler;
import com.minovo.cmpt.testin.module.TstPermissionGrantor;

import java.util.Locale;

public class VoicerActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "VoicerActivity";

    /**
     * Mode values read from the KEY_LAUNCH_MODE extra. A value matching none of them leaves every
     * backend null, so the audio calls do nothing, isActive returns false and the title falls to
     * the else branch.
     */
    public static final int LAUNCH_MODE_RT = 1;
    public static final int LAUNCH_MODE_AAUDIO = 2;
    public static final int LAUNCH_MODE_OPENSLES = 3;
    public static final String KEY_LAUNCH_MODE = "key-mode";

    AppCompatRadioButton                mRadioChannelMono;
    AppCompatRadioButton                mRadioChannelStereo;
    AppCompatRadioButton                mRadioBits8;
    AppCompatRadioButton                mRadioBits16;
    AppCompatRadioButton                mRadioBitsFloat;
    private TextView                    mTimeView;

    /**
     * Only the backend whose mode matches mMode is built in initData; the other two stay as they
     * were, and every dispatch checks for null before calling.
     */
    private AudioManager                mAudioManager = null;
    private AAudioEngine                mAAudioEngine = null;
    private OpenslesJni                 mOpenslesJni = null;
    /**
     * Starts as LAUNCH_MODE_RT and is the fallback in getIntExtra, so an intent without the extra
     * keeps the current mode.
     */
    private int                         mMode = LAUNCH_MODE_RT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicer);
        // initData must run before initView, because the title depends on mMode; both must run
        // before the update calls, which need the backend and the radio button fields.
        initData();
        initView();
        // The first screen defaults to 16-bit mono, and these calls also check the matching radio
        // buttons.
        updateFormat(AudioManager.BITS_16);
        updateChannels(AudioManager.CHANNEL_MONO);
        TstPermissionGrantor.grant(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's mode chooses the backend and the title; the new backend takes the
        // format and channels that the radio buttons show.
        setIntent(intent);
        initData();
        initView();
        // A format is read from the radio buttons in order 8-bit, float, then 16-bit as the
        // fallback when neither of the first two is checked.
        updateFormat(mRadioBits8.isChecked() ? AudioManager.BITS_8
                : mRadioBitsFloat.isChecked() ? AudioManager.BITS_FLOAT : AudioManager.BITS_16);
        updateChannels(mRadioChannelStereo.isChecked() ? AudioManager.CHANNEL_STEREO : AudioManager.CHANNEL_MONO);
    }

    private void initView() {
        mRadioChannelMono = findViewById(R.id.radio_channel_mono);
        mRadioChannelStereo = findViewById(R.id.radio_channel_stereo);
        mRadioBits8 = findViewById(R.id.radio_bits_8);
        mRadioBits16 = findViewById(R.id.radio_bits_16);
        mRadioBitsFloat = findViewById(R.id.radio_bits_float);

        TextView tv = findViewById(R.id.console_title);
        // Any mode other than RT or OpenSL ES, unknown values included, gets the AAudio title.
        if (LAUNCH_MODE_RT == mMode) {
            tv.setText(R.string.title_voicer_rt);
        } else if (LAUNCH_MODE_OPENSLES == mMode){
            tv.setText(R.string.title_voicer_op);
        } else {
            tv.setText(R.string.title_voicer_aa);
        }

        findViewById(R.id.item_recorder_start).setOnClickListener(this);
        findViewById(R.id.item_recorder_stop).setOnClickListener(this);
        findViewById(R.id.item_player_start).setOnClickListener(this);
        findViewById(R.id.item_player_stop).setOnClickListener(this);

        mTimeView = findViewById(R.id.item_text_time);
    }

    /**
     * Forwards the channel value unchanged to the active backend, then mirrors it on the two
     * channel radio buttons.
     */
    private void updateChannels(int value) {
        if (LAUNCH_MODE_RT == mMode) {
            if (null != mAudioManager) {
                mAudioManager.setChannels(value);
            }
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            if (null != mAAudioEngine) {
                mAAudioEngine.setChannels(value);
            }
        } else if (LAUNCH_MODE_OPENSLES == mMode) {
            if (null != mOpenslesJni) {
                mOpenslesJni.setChannels(value);
            }
        }
        // Listeners are detached while the buttons are set from code, so setChecked does not call
        // onCheckedChanged and call this method again; they are reattached afterwards.
        mRadioChannelMono.setOnCheckedChangeListener(null);
        mRadioChannelStereo.setOnCheckedChangeListener(null);
        setStatus(mRadioChannelMono, AudioManager.CHANNEL_MONO == value);
        setStatus(mRadioChannelStereo, AudioManager.CHANNEL_STEREO == value);
        mRadioChannelMono.setOnCheckedChangeListener(this);
        mRadioChannelStereo.setOnCheckedChangeListener(this);
    }

    /**
     * For AAudio the format constant becomes a bit depth: BITS_16 gives 16, BITS_8 gives 8,
     * BITS_FLOAT gives 32, and any other value sends nothing. The RT and OpenSL ES backends get
     * the constant itself.
     */
    private void updateFormat(int value) {
        if (LAUNCH_MODE_RT == mMode) {
            if (null != mAudioManager) {
                mAudioManager.setFormat(value);
            }
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            if (null != mAAudioEngine) {
                if (AudioManager.BITS_16 == value) {
                    mAAudioEngine.setFormat(16);
                } else if (AudioManager.BITS_8 == value) {
                    mAAudioEngine.setFormat(8);
                } else if (AudioManager.BITS_FLOAT == value){
                    mAAudioEngine.setFormat(32);
                }
            }
        } else if (LAUNCH_MODE_OPENSLES == mMode) {
            if (null != mOpenslesJni) {
                mOpenslesJni.setFormat(value);
            }
        }
        // Same detach, set, reattach order as in updateChannels, so that setting three buttons
        // from code does not trigger three more updateFormat calls.
        mRadioBits8.setOnCheckedChangeListener(null);
        mRadioBits16.setOnCheckedChangeListener(null);
        mRadioBitsFloat.setOnCheckedChangeListener(null);
        setStatus(mRadioBits8, AudioManager.BITS_8 == value);
        setStatus(mRadioBits16, AudioManager.BITS_16 == value);
        setStatus(mRadioBitsFloat, AudioManager.BITS_FLOAT == value);
        mRadioBits8.setOnCheckedChangeListener(this);
        mRadioBits16.setOnCheckedChangeListener(this);
        mRadioBitsFloat.setOnCheckedChangeListener(this);
    }

    /**
     * Calls setChecked only when the state differs, so a button already in the wanted state is
     * left alone.
     */
    private void setStatus(AppCompatRadioButton v, boolean checked) {
        if (checked) {
            if (!v.isChecked()) {
                v.setChecked(true);
            }
        } else {
            if (v.isChecked()) {
                v.setChecked(false);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton sc, boolean isChecked) {
        // The value is chosen from the button id alone; isChecked is not read, so a callback for
        // any of these five ids pushes that id's value.
        switch (sc.getId()) {
            case R.id.radio_channel_mono:
                updateChannels(AudioManager.CHANNEL_MONO);
                break;
            case R.id.radio_channel_stereo:
                updateChannels(AudioManager.CHANNEL_STEREO);
                break;
            case R.id.radio_bits_8:
                updateFormat(AudioManager.BITS_8);
                break;
            case R.id.radio_bits_16:
                updateFormat(AudioManager.BITS_16);
                break;
            case R.id.radio_bits_float:
                updateFormat(AudioManager.BITS_FLOAT);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the active backend whenever the activity leaves the foreground; the elapsed-time
        // task then stops rescheduling itself once isActive reports false.
        if (LAUNCH_MODE_RT == mMode) {
            if (null != mAudioManager) {
                mAudioManager.stop();
            }
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            if (null != mAAudioEngine) {
                mAAudioEngine.stop();
            }
        } else if (LAUNCH_MODE_OPENSLES == mMode) {
            if (null != mOpenslesJni) {
                mOpenslesJni.stop();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_recorder_start:
                doStartRecord();
                break;
            case R.id.item_recorder_stop:
                doStopRecord();
                break;
            case R.id.item_player_start:
                doStartPlayer();
                break;
            case R.id.item_player_stop:
                doStopPlayer();
                break;
            default:
                break;
        }
    }

    private void doStartRecord() {
        // Each action shows a toast first, so it appears even when the backend is null and the
        // call does nothing.
        Toast.makeText(getApplicationContext(), "Start Record",Toast.LENGTH_SHORT).show();
        if (LAUNCH_MODE_RT == mMode) {
            if (null != mAudioManager) {
                mAudioManager.startRecord();
            }
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            if (null != mAAudioEngine) {
                mAAudioEngine.startRecord();
            }
        } else if (LAUNCH_MODE_OPENSLES == mMode) {
            if (null != mOpenslesJni) {
                mOpenslesJni.startRecord();
            }
        }
        // The timer is started after the backend call, so its first tick can already see the
        // backend as active.
        startTimeMonitor();
    }

    /**
     * Nothing here stops the timer directly; it ends on its next tick, when isActive is false.
     */
    private void doStopRecord() {
        Toast.makeText(getApplicationContext(), "Stop Record",Toast.LENGTH_SHORT).show();
        if (LAUNCH_MODE_RT == mMode) {
            if (null != mAudioManager) {
                mAudioManager.stopRecord();
            }
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            if (null != mAAudioEngine) {
                mAAudioEngine.stopRecord();
            }
        } else if (LAUNCH_MODE_OPENSLES == mMode) {
            if (null != mOpenslesJni) {
                mOpenslesJni.stopRecord();
            }
        }
    }

    private void doStartPlayer() {
        Toast.makeText(getApplicationContext(), "Start play",Toast.LENGTH_SHORT).show();
        if (LAUNCH_MODE_RT == mMode) {
            if (null != mAudioManager) {
                mAudioManager.startPlay();
            }
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            if (null != mAAudioEngine) {
                mAAudioEngine.startPlayer();
            }
        } else if (LAUNCH_MODE_OPENSLES == mMode) {
            if (null != mOpenslesJni) {
                mOpenslesJni.startPlayer();
            }
        }
        startTimeMonitor();
    }

    private void doStopPlayer() {
        Toast.makeText(getApplicationContext(), "Stop play",Toast.LENGTH_SHORT).show();
        if (LAUNCH_MODE_RT == mMode) {
            if (null != mAudioManager) {
                mAudioManager.stopPlay();
            }
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            if (null != mAAudioEngine) {
                mAAudioEngine.stopPlayer();
            }
        } else if (LAUNCH_MODE_OPENSLES == mMode) {
            if (null != mOpenslesJni) {
                mOpenslesJni.stopPlayer();
            }
        }
    }

    private void initData() {
        // Reads the mode from whichever intent is current, which after onNewIntent is the new one
        // set by setIntent.
        mMode = getIntent().getIntExtra(KEY_LAUNCH_MODE, mMode);
        if (LAUNCH_MODE_RT == mMode) {
            mAudioManager = new AudioManager(getApplicationContext());
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            mAAudioEngine = new AAudioEngine(getApplicationContext());
        } else if (LAUNCH_MODE_OPENSLES == mMode){
            mOpenslesJni = new OpenslesJni(getApplicationContext());
        }
    }

    /**
     * Dereferences the backend for the current mode without a null check, so it relies on initData
     * having built it; for an unknown mode it returns false.
     */
    private boolean isActive() {
        if (LAUNCH_MODE_RT == mMode) {
            return mAudioManager.isActive();
        } else if (LAUNCH_MODE_AAUDIO == mMode) {
            return mAAudioEngine.isActive();
        } else if (LAUNCH_MODE_OPENSLES == mMode){
            return mOpenslesJni.isActive();
        } else {
            return false;
        }
    }

    /**
     * The start time is taken once here and captured by the runnable, so each tick measures from
     * the press of the start button and not from the previous tick. Each call posts its own chain
     * of ticks.
     */
    private void startTimeMonitor() {
        final long startTime = SystemClock.elapsedRealtime();
        TstHandler.postUi(new Runnable() {
            @Override
            public void run() {
                // Once the backend is no longer active the runnable does not post itself again,
                // which ends the chain.
                if (isActive()) {
                    try {
                        // For example, a diff of 125400 ms gives sec 125, so minute 2 and second
                        // 5, shown as 02:05; the remaining 400 ms are dropped by integer division.
                        long diff = SystemClock.elapsedRealtime() - startTime;
                        int sec = (int) (diff / 1000);
                        int minute = sec / 60;
                        int second = sec % 60;
                        mTimeView.setText(String.format(Locale.getDefault(), "%02d:%02d", minute, second));
                        // Reposting the same runnable with a delay of 1000 ms makes it repeat
                        // roughly once a second while the backend stays active.
                        TstHandler.postUi(this, 1000L);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            }
        });
    }
}
