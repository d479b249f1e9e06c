/*
 * Checks CmnConfig's writer and parser: typed string lists are written, then parse replays each
 * type as a start, one step per entry and a finish, in the order written. A missing or malformed
 * file makes parse return false.
 */
package com.minovo.cmpt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CmnConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTypedListsAndParsesThemBack() throws Exception {
        String file = new File(tmp.getRoot(), "cfg").getPath();
        CmnConfig.CmnConfigWriter w = CmnConfig.createWriter(file);
        assertTrue(w.add(3, Arrays.asList("a", "b=c")));
        assertTrue(w.add(7, new String[]{"x"}));
        // Type 0 is refused, and so is a null list; neither is written, so parse sees only types 3
        // and 7.
        assertFalse(w.add(0, new String[]{"never"}));
        assertFalse(w.add(4, (List<String>) null));
        // close finishes the file before it is parsed.
        w.close();

        final List<String> events = new ArrayList<>();
        assertTrue(CmnConfig.parse(file, new CmnConfig.ICmnConfigCallback() {
            @Override
            public void onStart(int type, int totalCnt) {
                events.add("start " + type + " " + totalCnt);
            }

            @Override
            public void onStep(int type, int index, String tag) {
                events.add(type + "[" + index + "]=" + tag);
            }

            @Override
            public void onFinished(int type) {
                events.add("done " + type);
            }
        }));
        // An entry that holds '=' comes back whole.
        assertEquals(Arrays.asList("start 3 2", "3[0]=a", "3[1]=b=c", "done 3",
                "start 7 1", "7[0]=x", "done 7"), events);

        // Both failure cases pass a null callback and still return false.
        assertFalse(CmnConfig.parse(new File(tmp.getRoot(), "none").getPath(), null));
        File bad = tmp.newFile("bad");
        Files.write(bad.toPath(), "0=abc,2\n".getBytes());
        assertFalse(CmnConfig.parse(bad.getPath(), null));
    }
}
