/*
 * Checks AdvancedFileObserver's per-folder registry. addFileObserver returns true for each new
 * listener on a folder and false for one already added. One new file then reaches each listener
 * exactly once, in the order added, with the folder's path.
 */
package com.zalnetro.filesystemwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdvancedFileObserverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyListenerOfAFolderHearsItOnce() throws Exception {
        String path = folder.getRoot().getPath();
        // A copy-on-write list, since events arrive while this thread is polling and reading it.
        List<String> heard = new CopyOnWriteArrayList<>();
        FileObserverListener first = (event, eventPath) -> heard.add("first " + event + " " + eventPath);
        FileObserverListener second = (event, eventPath) -> heard.add("second " + event + " " + eventPath);
        assertTrue(AdvancedFileObserver.addFileObserver(path, first));
        assertTrue(AdvancedFileObserver.addFileObserver(path, second));
        assertFalse(AdvancedFileObserver.addFileObserver(path, first));

        new File(folder.getRoot(), "new.txt").createNewFile();
        for (int i = 0; heard.size() < 2; i++) {
            assertTrue("no event", i < 500);
            Thread.sleep(20);
        }
        // The extra pause gives any duplicate delivery time to arrive before the exact comparison.
        Thread.sleep(100);
        assertEquals(List.of("first 256 " + path, "second 256 " + path), heard);
    }
}
