/*
 * Callback for file events, given an event code and a path.
 */
package com.zalnetro.filesystemwrapper;

public interface FileObserverListener {
    void onEvent(int event, String path);
}
