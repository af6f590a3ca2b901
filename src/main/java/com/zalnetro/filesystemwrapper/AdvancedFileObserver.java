package com.zalnetro.filesystemwrapper;

import android.os.FileObserver;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvancedFileObserver {
    private static final int FLAGS = 1994;
    private static ArrayList<FileObserver> mObservers = new ArrayList<>();
    private static HashMap<String, ArrayList<FileObserverListener>> mListeners = new HashMap<>();

    public static boolean addFileObserver(final String path, FileObserverListener listener) {
        if (!mListeners.containsKey(path)) {
            mListeners.put(path, new ArrayList<>());
            FileObserver observer = new FileObserver(path, FLAGS) {
                @Override
                public void onEvent(int event, String file) {
                    AdvancedFileObserver.onAnyEvent(event, path, file);
                }
            };
            mObservers.add(observer);
            observer.startWatching();
        }
        if (mListeners.get(path).contains(listener)) {
            return false;
        }
        mListeners.get(path).add(listener);
        return true;
    }

    private static void onAnyEvent(int event, String path, String file) {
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
