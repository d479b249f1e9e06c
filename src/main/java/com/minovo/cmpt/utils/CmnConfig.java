/*
 * Writes and reads a line-based text format of typed string groups: each group is a header line
 * "0=type,count" followed by one "type=tag" line per tag. createWriter opens a CmnConfigWriter,
 * whose add calls append groups until close. parse opens a CmnConfigReader and streams each group
 * into an ICmnConfigCallback as onStart, then one onStep per tag, then onFinished, and closes the
 * file in its finally block.
 */
package com.minovo.cmpt.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

public class CmnConfig {
    private CmnConfig() {
    }

    /**
     * For each group parse calls onStart with the header count, then onStep with 0-based indexes,
     * then onFinished when the next header or the end of file is reached.
     */
    public interface ICmnConfigCallback {
        void onStart(int type, int totalCnt);

        void onStep(int type, int index, String tag);

        void onFinished(int type);
    }

    public static class CmnConfigWriter {
        /**
         * Null until open; an add made before open throws inside its try and returns false.
         */
        private BufferedWriter mWriter = null;

        protected void open(String file) throws Throwable {
            mWriter = new BufferedWriter(new FileWriter(file));
        }

        /**
         * Type 0 is rejected because "0=" marks headers. For type 5 and tags a and b it writes
         * "0=5,2", "5=a", "5=b". A write failure returns false and may leave a partial group. add
         * never flushes, so lines reach the file only when the buffer fills or the writer is
         * flushed or closed.
         */
        public boolean add(int type, List<String> list) {
            if (type != 0 && list != null) {
                try {
                    mWriter.write(String.format("0=%d,%d", type, list.size()));
                    mWriter.newLine();
                    for (String tag : list) {
                        mWriter.write(String.format("%d=", type) + tag);
                        mWriter.newLine();
                    }
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        public boolean add(int type, String[] arr) {
            if (type != 0 && arr != null) {
                try {
                    mWriter.write(String.format("0=%d,%d", type, arr.length));
                    mWriter.newLine();
                    for (String tag : arr) {
                        mWriter.write(String.format("%d=", type) + tag);
                        mWriter.newLine();
                    }
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        public void close() {
            FileUtils.closeQuietly(mWriter);
        }
    }

    public static class CmnConfigReader {
        private BufferedReader mReader = null;
        private final ICmnConfigCallback mCallback;

        protected CmnConfigReader(ICmnConfigCallback callback) {
            mCallback = callback;
        }

        protected void open(String file) throws Throwable {
            mReader = new BufferedReader(new FileReader(file));
        }

        /**
         * Lines before the first header, and lines whose prefix is not the current type, are
         * skipped. For "0=5,2","5=a","7=x","5=b" it calls onStart(5,2), onStep(5,0,"a"),
         * onStep(5,1,"b"), onFinished(5). The header count is passed on unchecked. A malformed
         * header throws, which gives false after some callbacks may already have run.
         */
        public boolean parse() {
            String str;
            String tempStr;
            String itemPre = null;
            String[] temps;
            int itemType = 0;
            int itemCnt;
            int itemIndex = 0;
            try {
                while ((str = mReader.readLine()) != null) {
                    if (str.startsWith("0=")) {
                        if (itemPre != null) {
                            // finished
                            mCallback.onFinished(itemType);
                        }
                        temps = str.substring(2).split(",");
                        itemType = Integer.valueOf(temps[0]);
                        itemCnt = Integer.valueOf(temps[1]);
                        itemPre = String.format("%d=", itemType);
                        itemIndex = 0;
                        // start
                        mCallback.onStart(itemType, itemCnt);
                        continue;
                    }
                    if (itemPre != null && str.startsWith(itemPre)) {
                        tempStr = str.substring(itemPre.length());
                        mCallback.onStep(itemType, itemIndex++, tempStr);
                    }
                }
                // The last group has no following header, so it is finished here at end of file.
                if (itemPre != null) {
                    // finished
                    mCallback.onFinished(itemType);
                }
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return false;
        }

        protected void close() {
            FileUtils.closeQuietly(mReader);
        }
    }

    /**
     * Returns null when the file cannot be opened; otherwise the caller must call close to release
     * the file.
     */
    public static CmnConfigWriter createWriter(String file) {
        final CmnConfigWriter ret = new CmnConfigWriter();
        try {
            ret.open(file);
            return ret;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * close runs in finally whether opening or parsing succeeded or failed.
     */
    public static boolean parse(String file, ICmnConfigCallback callback) {
        final CmnConfigReader instance = new CmnConfigReader(callback);
        try {
            instance.open(file);
            return instance.parse();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            instance.close();
        }
    }

}
