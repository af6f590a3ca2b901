/*
 * Holds a listed entry's name and full path, set in the constructor and only read afterwards.
 */
package com.zalnetro.filesystemwrapper;

public class FileSystemItem {
    private String mName;
    private String mPath;

    public FileSystemItem(String name, String path) {
        mName = name;
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }
}
