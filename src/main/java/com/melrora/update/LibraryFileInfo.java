package com.melrora.update;

/**
 * One library of an update: its file name (*.so), where to download it, its md5 and version code.
 */
public class LibraryFileInfo {
    public String name;
    public String url;
    /**
     * UpdateProps keeps this per library under the key md5.<name>.
     */
    public String md5;
    public int versionCode;
}
