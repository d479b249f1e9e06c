package com.minovo.cmpt.utils;

import android.text.TextUtils;

public class VersionInfo {
    public final int majVer;
    public final int midVer;
    public final int minVer;
    public final int buildVer;

    public final long verCode;

    public VersionInfo(int _majVer, int _midVer, int _minVer, int _buildVer, long _verCode) {
        majVer = _majVer;
        midVer = _midVer;
        minVer = _minVer;
        buildVer = _buildVer;
        verCode = _verCode;
    }

    /**
     * All four parts zero counts as invalid whatever verCode holds, and that is what valueOf
     * returns for empty input.
     */
    public boolean isValid() {
        return (majVer>0 || midVer>0 || minVer>0 || buildVer>0);
    }

    public static VersionInfo valueOf(String ver) {
        if (TextUtils.isEmpty(ver)) {
            return new VersionInfo(0, 0, 0, 0, 0);
        }

        long _verCode = 0;
        int _majVer = 0;
        int _midVer = 0;
        int _minVer = 0;
        int _buildVer = 0;

        String[] items = ver.split(",");
        String[] vers = items[0].split("\\.");

        try {
            if (vers.length > 0) {
                _majVer = Integer.valueOf(vers[0]);
            }
            if (1 < vers.length) {
                _midVer = Integer.valueOf(vers[1]);
            }
            if (2 < vers.length) {
                _minVer = Integer.valueOf(vers[2]);
            }
            if (3 < vers.length) {
                _buildVer = Integer.valueOf(vers[3]);
            }
            if (1 < items.length) {
                _verCode = Long.valueOf(items[1]);
            }

        } catch (Throwable thr) {
        }

        return new VersionInfo(_majVer, _midVer, _minVer, _buildVer, _verCode);
    }

    /**
     * Overloads rather than overrides Object.equals, ignores verCode, and throws on a null
     * argument.
     */
    public boolean equals(VersionInfo ver) {
        return (this.majVer == ver.majVer
                && this.midVer == ver.midVer
                && this.minVer == ver.minVer
                && this.buildVer == ver.buildVer);
    }

    public int compare(VersionInfo ver) {

        if (this.majVer < ver.majVer) return -1;
        else if (this.majVer > ver.majVer) return 1;

        if (this.midVer < ver.midVer) return -1;
        else if (this.midVer > ver.midVer) return 1;

        if (this.minVer < ver.minVer) return -1;
        else if (this.minVer > ver.minVer) return 1;

        if (this.buildVer < ver.buildVer) return -1;
        else if (this.buildVer > ver.buildVer) return 1;

        return 0;
    }

    public int compare(int _majVer, int _midVer, int _minVer, int _buildVer) {

        if (this.majVer < _majVer) return -1;
        else if (this.majVer > _majVer) return 1;

        if (this.midVer < _midVer) return -1;
        else if (this.midVer > _midVer) return 1;

        if (this.minVer < _minVer) return -1;
        else if (this.minVer > _minVer) return 1;

        if (this.buildVer < _buildVer) return -1;
        else if (this.buildVer > _buildVer) return 1;

        return 0;
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%d.%d", majVer, midVer, minVer, buildVer);
    }

    public String toFullString() {
        // Same shape valueOf reads: four dotted parts, a comma, then the code.
        return String.format("%d.%d.%d.%d,%d", majVer, midVer, minVer, buildVer, verCode);
    }

}
