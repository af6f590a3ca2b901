/*
 * Lists a folder's direct entries on a new thread, filters them by a type mask and an optional
 * white list, and sorts them by name ignoring case. It then calls the listener on that same
 * background thread, not the UI thread, passing the path that was asked for.
 */
package com.zalnetro.filesystemwrapper;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileSystemDataWrapper {
    public interface FileSystemDataWrapperListener {
        void onDataReady(String dataPath, ArrayList<FileSystemItem> items);
    }

    /* lists path off the UI thread, then calls listener there; type is a mask: 1 files, 2 folders */
    public static void getItemsForPath(Context context, final String path, final int type, final ArrayList<String> whiteList, final FileSystemDataWrapperListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileSystemItem> items = new ArrayList<>();
                // A missing or unreadable folder makes listFiles return null, so the listener gets
                // an empty list.
                File[] files = new File(path).listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Folders need bit 2 and files bit 1, so type 2 keeps only folders. The
                        // name is lower-cased before the lookup, so "Music" passes a list holding
                        // "music".
                        if ((type & (file.isDirectory() ? 2 : 1)) != 0 && (whiteList == null || whiteList.contains(file.getName().toLowerCase()))) {
                            items.add(new FileSystemItem(file.getName(), file.getPath()));
                        }
                    }
                }
                // Ignoring case puts "beta" before "Gamma", an order that plain compareTo would
                // reverse.
                Collections.sort(items, new Comparator<FileSystemItem>() {
                    @Override
                    public int compare(FileSystemItem a, FileSystemItem b) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                listener.onDataReady(path, items);
            }
        }).start();
    }
}
