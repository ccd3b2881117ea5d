package com.melrora.update;

import java.util.List;

/**
 * An update notice handed to LibraryUpdater.scheduleUpdate; a negative sourceId asks for a revert.
 */
public class UpdateMessage {
    public int sourceId;
    public int mediaSdkVersion;
    /**
     * Raw list: every element must be a LibraryFileInfo.
     */
    public List files; // of LibraryFileInfo

    /**
     * The same sourceId and sdk version always give the same code.
     */
    public long getUpdateCode() {
        return LibraryUpdater.genUpdateCode(sourceId, mediaSdkVersion);
    }
}
