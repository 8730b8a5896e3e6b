/*
 * Watches a set of folder roots for file changes and turns each change into an AdminEvent queued
 * on AdminEventManager. start saves the context, paths and event mask, reads the stored
 * exclusions, and creates one FolderWatcher per path with this manager as its listener.
 * setExcludedFolders rebuilds all watchers with a new exclusion list and then stores that list.
 * Each reported change passes through onEvent, which adds a text label for the event bits.
 */
package com.belvinia.deviceadministrator.Admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;

import com.belvinia.deviceadministrator.Data.AdminEvent;
import com.belvinia.deviceadministrator.Util.DeviceSpecificsHelper.DeviceSpecifics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import admin.AdminEventManager;
import observer.FolderWatcher;

/**
 * Singleton that keeps one FolderWatcher per monitored root and reports every change it
 * sees as an AdminEvent. The excluded-folder list is persisted, so it is reapplied on the next
 * start().
 */
public class FileSystemChangeManager implements FolderWatcher.Listener {
    /**
     * Created on the first getInstance call; nothing shown ever resets it.
     */
    private static FileSystemChangeManager mInstance;
    /**
     * Used both as the preferences file name and as the key of the single string set inside it.
     */
    private static final String EXCLUDED_FOLDERS = "EXCLUDED_FOLDERS";
    /**
     * Holds one watcher per monitored path; addFileObservers appends to it and stop empties it.
     */
    private ArrayList<FolderWatcher> mObservers = new ArrayList<>();
    private Context mContext;
    /**
     * Saved by start so that setExcludedFolders can rebuild the watchers with the same mask and
     * paths.
     */
    private int mEventMask;
    private List<String> mMonitoredPaths;

    public static FileSystemChangeManager getInstance() {
        if (mInstance == null) {
            mInstance = new FileSystemChangeManager();
        }

        return mInstance;
    }

    /**
     * Needs mContext, so it only works after start. With nothing stored, the empty default set
     * gives an empty list; copying into an ArrayList keeps callers from changing the set that
     * getStringSet returned.
     */
    private List<String> getExcludedFoldersFromSharedPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences(EXCLUDED_FOLDERS, Context.MODE_PRIVATE);
        Set<String> retrievedSet = prefs.getStringSet(EXCLUDED_FOLDERS, new HashSet<String>(0));
        return new ArrayList<>(retrievedSet);
    }

    private void setExcludedFoldersInSharedPreferences(List<String> excludedFolders) {
        SharedPreferences prefs = mContext.getSharedPreferences(EXCLUDED_FOLDERS, Context.MODE_PRIVATE);
        // The HashSet drops duplicates and does not keep list order, so the list read back later
        // can differ in order from the one written.
        Set<String> set = new HashSet<String>(excludedFolders);
        prefs.edit().putStringSet(EXCLUDED_FOLDERS, set).apply();
    }

    /**
     * Must run before setExcludedFolders, which reuses the context, paths and mask stored here.
     */
    public void start(Context context, List<String> monitored, int eventMask) {
        mContext = context;
        mEventMask = eventMask;
        mMonitoredPaths = monitored;
        List<String> excludedFolders = getExcludedFoldersFromSharedPreferences();

        addFileObservers(mMonitoredPaths, excludedFolders, mEventMask);
    }

    private void addFileObservers(List<String> monitored, List<String> excludedFolders, int eventMask) {
        for (String monitoredPath :
                monitored) {
            // Every watcher gets the same exclusion list and mask, and starts watching before it
            // is added to mObservers.
            FolderWatcher observer = new FolderWatcher(monitoredPath, excludedFolders, eventMask);
            observer.setListener(this);
            observer.startWatching();
            mObservers.add(observer);
        }
    }

    /**
     * The old watchers are stopped before new ones are built, so no path is watched twice. The
     * list is stored last, so the next start applies it too. An empty list removes all exclusions.
     */
    public void setExcludedFolders(List<String> excludedFolders) {
        stop();
        addFileObservers(mMonitoredPaths, excludedFolders, mEventMask);
        setExcludedFoldersInSharedPreferences(excludedFolders);
    }

    public void stop() {
        for (FolderWatcher observer :
                mObservers) {
            // Detaching the listener as well as stopping means a stopped watcher no longer calls
            // back into this manager.
            observer.setListener(null);
            observer.stopWatching();
        }
        mObservers.clear();
    }

    @Override
    public void onEvent(int event, String path) {
        // For example, path "/sdcard/a.txt" with event CREATE (256) gives "/sdcard/a.txt CREATE".
        String message = path + " " + eventToString(event);
        AdminEvent adminEvent = new AdminEvent(message, "FileSystem", DeviceSpecifics.MODEL_CHD6800);
        AdminEventManager.getInstance().enqueueEvent(adminEvent);
    }

    /**
     * The labels are not the constant names: MODIFY (2) reads "WRITE", while ATTRIB (4) and
     * CLOSE_WRITE (8) both read "MODIFY".
     */
    private String eventToString(int event) {
        String result;
        // Only the low twelve bits and the ignored bit (32768) are compared. A value with several
        // of those bits set, e.g. 2|256 = 258, matches no case and is reported as "UNKNOWN 258".
        switch (event & (FileObserver.ALL_EVENTS | 32768)) {
            case FileObserver.MODIFY:
                result = "WRITE";
                break;
            case FileObserver.CREATE:
                result = "CREATE";
                break;
            case FileObserver.DELETE:
            case FileObserver.DELETE_SELF:
                result = "DELETE";
                break;
            case FileObserver.ATTRIB:
            case FileObserver.CLOSE_WRITE:
                result = "MODIFY";
                break;
            case FileObserver.CLOSE_NOWRITE:
                result = "CLOSE";
                break;
            case FileObserver.OPEN:
                result = "OPEN";
                break;
            case FileObserver.MOVED_FROM:
            case FileObserver.MOVED_TO:
            case FileObserver.MOVE_SELF:
                result = "MOVE";
                break;
            case FileObserver.ACCESS:
                result = "READ";
                break;
            case 32768:
                result = "IGNORED";
                break;
            default:
                result = "UNKNOWN " + (event & (FileObserver.ALL_EVENTS | 32768));

        }

        return result;
    }
}
