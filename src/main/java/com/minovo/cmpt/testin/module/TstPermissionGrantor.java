/*
 * Requests at runtime each permission in the app's manifest that is not yet granted. grant does
 * this at most once per process, on a new thread. The thread reads the requested list from the
 * package info, checks each entry against the TstEnv context, and passes the missing ones to
 * ActivityCompat with request code 321.
 */
package com.minovo.cmpt.testin.module;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.minovo.cmpt.testin.env.TstEnv;
import com.minovo.cmpt.testin.env.TstLogger;

import java.util.ArrayList;
import java.util.List;

public class TstPermissionGrantor {
    private static final String TAG = "TstPermissionGrantor";
    /**
     * The flag is set before the thread starts, so a later call does not retry a failed request.
     */
    private static boolean isDone = false;
    public static void grant(final Activity activity) {
        if (isDone) {
            return;
        }
        isDone = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] pmts = getPermission();
                    if (pmts != null) {
                        ActivityCompat.requestPermissions(activity, pmts, 321);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns null when the package info lists no permissions or all of them are granted, so no
     * empty request is made. For example, if two of five are denied, those two come back in
     * manifest order.
     */
    private static String[] getPermission() throws Throwable {
        List<String> permissions = new ArrayList<>();
        PackageInfo pi = TstEnv.getContext().getPackageManager()
                .getPackageInfo(TstEnv.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (pi != null && pi.requestedPermissions != null) {
            for (String pmt : pi.requestedPermissions) {
                int i = ContextCompat.checkSelfPermission(TstEnv.getContext(), pmt);
                TstLogger.d(TAG, pmt + ", " + i);
                if (i != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(pmt);
                }
            }
            if (permissions.isEmpty()) {
                return null;
            }
            return permissions.toArray(new String[permissions.size()]);
        }
        return null;
    }
}
