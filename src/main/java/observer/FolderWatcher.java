/*
 * Keeps one FileObserver per folder of a tree: startWatching walks the tree depth-first from the
 * root, and an observer's CREATE or MOVED_TO walks the new entry the same way. Start, stop and
 * every walk hold the watcher's lock, so the observer list only changes under it, and the watching
 * flag ends any walk that begins after stopWatching. The listener is volatile because observer
 * callbacks arrive on FileObserver's own thread, not the caller's.
 */
package observer;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches a folder and every folder below it, each through its own FileObserver. Excluded folders
 * and their subtrees are skipped, and folders created later are watched as they appear. Events of
 * the mask reach the listener with their full path.
 */
public class FolderWatcher {

    public interface Listener {
        void onEvent(int event, String fullPath);
    }

    private final String path;
    private final List<String> excluded;
    private final int mask;
    private final List<FileObserver> observers = new ArrayList<>();
    private volatile Listener listener;
    private boolean watching;

    public FolderWatcher(String path, List<String> excluded, int mask) {
        this.path = path;
        this.excluded = excluded;
        this.mask = mask;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void startWatching() {
        watching = true;
        watchTree(new File(path));
    }

    public synchronized void stopWatching() {
        watching = false;
        for (FileObserver observer : observers) {
            observer.stopWatching();
        }
        observers.clear();
    }

    private synchronized void watchTree(File folder) {
        // Files, excluded folders and everything below an excluded folder stop the walk; exclusion
        // compares exact path strings as File.getPath gives them.
        if (!watching || !folder.isDirectory() || excluded.contains(folder.getPath())) {
            return;
        }
        FileObserver observer = new FolderObserver(folder.getPath());
        observer.startWatching();
        observers.add(observer);
        // listFiles returns null when the folder cannot be read or is gone, in which case only the
        // folder itself is watched.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                watchTree(child);
            }
        }
    }

    private class FolderObserver extends FileObserver {
        private final String folder;

        FolderObserver(String folder) {
            // CREATE and MOVED_TO are always observed, to watch new subfolders.
            super(folder, mask | CREATE | MOVED_TO);
            this.folder = folder;
        }

        @Override
        public void onEvent(int event, String name) {
            String fullPath = name == null ? folder : folder + File.separator + name;
            // A new or moved-in entry is walked so that it gets its own observer if it is a
            // folder; a plain file returns at the isDirectory check.
            if ((event & (CREATE | MOVED_TO)) != 0) {
                watchTree(new File(fullPath));
            }
            Listener current = listener;
            // Only bits of the caller's mask are passed on, so the CREATE and MOVED_TO added for
            // subfolders are reported only if the mask asks for them.
            if (current != null && (event & mask) != 0) {
                current.onEvent(event, fullPath);
            }
        }
    }
}
