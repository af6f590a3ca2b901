/*
 * Keeps one FileObserver per path, shared by any number of listeners, in static maps guarded by
 * the class lock. The first listener for a path creates and starts its observer. Events fan out to
 * every listener of that path. Removing the last listener stops the observer and drops it.
 */
package com.zalnetro.filesystemwrapper;

import android.os.FileObserver;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvancedFileObserver {
    /**
     * Event mask passed to every FileObserver created here.
     */
    private static final int FLAGS = 1994;
    /**
     * Holding the observer keeps it reachable, because a FileObserver that is garbage-collected
     * stops sending events.
     */
    private static HashMap<String, FileObserver> mObservers = new HashMap<>();
    private static HashMap<String, ArrayList<FileObserverListener>> mListeners = new HashMap<>();

    public static synchronized boolean addFileObserver(final String path, FileObserverListener listener) {
        if (!mListeners.containsKey(path)) {
            mListeners.put(path, new ArrayList<>());
            FileObserver observer = new FileObserver(path, FLAGS) {
                @Override
                public void onEvent(int event, String file) {
                    AdvancedFileObserver.onAnyEvent(event, path, file);
                }
            };
            mObservers.put(path, observer);
            observer.startWatching();
        }
        // The observer is already running at this point, so a duplicate listener is rejected with
        // false and adds nothing.
        if (mListeners.get(path).contains(listener)) {
            return false;
        }
        mListeners.get(path).add(listener);
        return true;
    }

    public static synchronized void removeFileObserver(String path, FileObserverListener listener) {
        ArrayList<FileObserverListener> pathListeners = mListeners.get(path);
        // remove returns false for an unknown listener, so the path is torn down only when a
        // registered listener was the last one.
        if (pathListeners != null && pathListeners.remove(listener) && pathListeners.isEmpty()) {
            mListeners.remove(path);
            mObservers.remove(path).stopWatching();
        }
    }

    /**
     * Called on the FileObserver's own thread, and listeners run while the class lock is held.
     * They receive the watched directory path, not the name of the changed file.
     */
    private static synchronized void onAnyEvent(int event, String path, String file) {
        ArrayList<FileObserverListener> pathListeners = mListeners.get(path);
        if (pathListeners != null) {
            for (int i = 0; i < pathListeners.size(); i++) {
                FileObserverListener listener = pathListeners.get(i);
                if (listener != null) {
                    listener.onEvent(event, path);
                }
            }
        }
    }
}
