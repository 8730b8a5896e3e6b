/*
 * Tests logging of file-system changes under external storage: the monitor started with the
 * application watches the storage root, new folders are created with a pause so their parent's
 * observer can begin watching them, and the resulting FileSystem events are read from the log. One
 * test restarts the monitor to check exclusions, and another hands watching over to
 * FileSystemChangeManager.
 */
package com.belvinia.deviceadministrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;

import com.belvinia.deviceadministrator.Admin.FileSystemChangeManager;
import com.belvinia.deviceadministrator.Data.AdminEvent;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import admin.FileSystemEventMonitor;

public class FileMonitorTest extends AppTestBase {
    private final File root = Environment.getExternalStorageDirectory();

    /** Creates the folder, and gives the watcher of its parent time to watch it too. */
    private static File folder(File parent, String name) throws InterruptedException {
        File folder = new File(parent, name);
        assertTrue(folder.mkdir());
        // The pause lets the parent's CREATE callback walk the new folder before anything is
        // created inside it; otherwise events inside could be lost.
        Thread.sleep(300);
        return folder;
    }

    /** The texts of the FileSystem events, once {@code count} events are logged. */
    private static List<String> fileEvents(int count) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (AdminEvent event : events(count)) {
            assertEquals("FileSystem", event.getEventCategory());
            texts.add(event.getEventDescription());
        }
        return texts;
    }

    @Test
    public void changesInNewNestedFoldersAreLogged() throws Exception {
        File reports = folder(folder(root, "Documents"), "reports");
        File file = new File(reports, "a.txt");
        assertTrue(file.createNewFile());
        Thread.sleep(300);
        assertTrue(file.delete());

        // Each description is the full path, then the event name; the new folders appear as CREATE
        // events of their parents, and a.txt gives CREATE, then DELETE.
        assertEquals(Arrays.asList(root + "/Documents CREATE", reports + " CREATE", file + " CREATE", file + " DELETE"),
                fileEvents(4));
        // The source of a file event is the device model.
        assertEquals(Build.MODEL, events(4).get(2).getEventSource());
    }

    @Test
    public void excludedFoldersAreSkippedAgainAfterTheNextStart() throws Exception {
        File hidden = folder(root, "Private");
        File open = folder(root, "Shared");
        // The exclusion is changed while the monitor runs; the monitor is then stopped, dropped
        // and started again with only CREATE, to check that the new instance still skips the
        // folder.
        FileSystemEventMonitor.getInstance().updateExcludedFolders(Collections.singletonList(hidden.getPath()));
        Thread.sleep(300);

        FileSystemEventMonitor.getInstance().stopWatchers();
        ReflectionHelpers.setStaticField(FileSystemEventMonitor.class, "instance", null);
        FileSystemEventMonitor.getInstance().start(app, Collections.singletonList(root.getPath()), FileObserver.CREATE);
        // Nothing inside the excluded folder is logged, although creating that folder itself was
        // logged before the exclusion.
        assertTrue(new File(folder(hidden, "inner"), "x.txt").createNewFile());
        Thread.sleep(300);
        assertTrue(new File(open, "y.txt").createNewFile());

        assertEquals(Arrays.asList(hidden + " CREATE", open + " CREATE", open + "/y.txt CREATE"), fileEvents(3));
    }

    @Test
    public void fileSystemChangeManagerLogsWithItsOwnSource() throws Exception {
        File music = folder(root, "Music");
        FileSystemEventMonitor.getInstance().stopWatchers();
        // With the monitor's watchers stopped, FileSystemChangeManager watches only Music; the
        // second event is its b.txt CREATE, with the model string asserted below as its source.
        FileSystemChangeManager.getInstance().start(app, Collections.singletonList(music.getPath()), FileObserver.CREATE);
        try {
            assertTrue(new File(music, "b.txt").createNewFile());
            List<AdminEvent> events = events(2);
            assertEquals(music + "/b.txt CREATE", events.get(1).getEventDescription());
            assertEquals("CHD6800", events.get(1).getEventSource());
        } finally {
            // Stopped in finally so its observers do not outlive a failing test.
            FileSystemChangeManager.getInstance().stop();
        }
    }
}
