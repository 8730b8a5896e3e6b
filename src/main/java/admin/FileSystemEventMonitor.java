/*
 * Turns file system notifications into admin log events. start keeps the context, folder list and
 * event mask, loads the excluded folders saved in SharedPreferences, and creates one FolderWatcher
 * per folder with this monitor as listener. Each notification becomes an event text made of the
 * path and a label, with category FileSystem and the device model as source, queued through
 * AdminEventManager. updateExcludedFolders rebuilds every watcher with a new exclude list and
 * saves it, so start must have run first.
 */
package admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.FileObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.belvinia.deviceadministrator.Data.AdminEvent;
import observer.FolderWatcher;

public class FileSystemEventMonitor implements FolderWatcher.Listener {
    private static FileSystemEventMonitor instance;
    private ArrayList<FolderWatcher> watchers = new ArrayList<>();
    private List<String> folders;
    private int eventMask;
    private Context context;

    private void startWatchers(List<String> paths, List<String> excludes, int eventMask) {
        for (String path : paths) {
            FolderWatcher watcher = new FolderWatcher(path, excludes, eventMask);
            watcher.setListener(this);
            watcher.startWatching();
            watchers.add(watcher);
        }
    }

    private String describeEvent(int event) {
        // Only the low 12 bits and the ignored bit (32768) are compared, so other flag bits are
        // ignored. Several raw codes share one label.
        switch (event & (FileObserver.ALL_EVENTS | 32768)) {
            case FileObserver.ACCESS:
                return "READ";
            case FileObserver.MODIFY:
                return "WRITE";
            case FileObserver.ATTRIB:
                return "MODIFY";
            case FileObserver.CLOSE_WRITE:
                return "MODIFY";
            case FileObserver.CLOSE_NOWRITE:
                return "CLOSE";
            case FileObserver.OPEN:
                return "OPEN";
            case FileObserver.MOVED_FROM:
                return "MOVE";
            case FileObserver.DELETE:
                return "DELETE";
            case FileObserver.DELETE_SELF:
                return "DELETE";
            case FileObserver.MOVED_TO:
                return "MOVE";
            case FileObserver.MOVE_SELF:
                return "MOVE";
            case FileObserver.CREATE:
                return "CREATE";
            case 32768:
                return "IGNORED";
            default:
                // For example, an event of 3, which is ACCESS and MODIFY together, matches no
                // single case and yields UNKNOWN 3.
                return "UNKNOWN " + (event & (FileObserver.ALL_EVENTS | 32768));
        }
    }

    private List<String> loadExcludedFolders() {
        // A missing entry yields an empty list, and the set has no defined order.
        Set<String> set = context.getSharedPreferences("EXCLUDED_FOLDERS", Context.MODE_PRIVATE)
                .getStringSet("EXCLUDED_FOLDERS", new HashSet<String>(0));
        return new ArrayList<String>(set);
    }

    public static FileSystemEventMonitor getInstance() {
        if (instance == null) {
            instance = new FileSystemEventMonitor();
        }
        return instance;
    }

    private void saveExcludedFolders(List<String> excludes) {
        SharedPreferences pref = context.getSharedPreferences("EXCLUDED_FOLDERS", Context.MODE_PRIVATE);
        // Duplicates collapse in the HashSet, and apply writes in the background, so the restarted
        // watchers already use the new list before it is stored.
        pref.edit().putStringSet("EXCLUDED_FOLDERS", new HashSet<String>(excludes)).apply();
    }

    @Override
    public void onEvent(int event, String path) {
        StringBuilder sb = new StringBuilder();
        // The text is the path, a space, then the label; for example, a created file gives its
        // path followed by CREATE.
        sb.append(path).append(' ').append(describeEvent(event));
        AdminEventManager.getInstance().enqueueEvent(new AdminEvent(sb.toString(), "FileSystem", Build.MODEL));
    }

    public void updateExcludedFolders(List<String> excludes) {
        this.stopWatchers();
        this.startWatchers(this.folders, excludes, this.eventMask);
        this.saveExcludedFolders(excludes);
    }

    public void start(Context context, List<String> paths, int eventMask) {
        this.context = context;
        this.eventMask = eventMask;
        this.folders = paths;
        List<String> excludes = loadExcludedFolders();
        this.startWatchers(this.folders, excludes, this.eventMask);
    }

    /**
     * Detaches this monitor from each watcher before stopping it, then empties the list so that
     * startWatchers can refill it without keeping stale watchers.
     */
    public void stopWatchers() {
        for (FolderWatcher watcher : watchers) {
            watcher.setListener(null);
            watcher.stopWatching();
        }
        watchers.clear();
    }

}
