package com.minovo.cmpt.demo.main;

import android.app.Application;

import com.minovo.cmpt.testin.env.TstEnv;

/**
 * Starts the testin environment, which sets TstHandler, CmnInitor and Logger going.
 */
public class VoicerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TstEnv.init(this);
    }
}
