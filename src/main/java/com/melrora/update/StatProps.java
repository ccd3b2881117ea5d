/*
 * Loads a properties file from a folder once, when constructed, and then reads and writes typed
 * values on the in-memory copy; nothing reaches the disk until save() writes the whole set back. A
 * missing or unreadable file starts the object empty, so every numeric key reads as 0 until it is
 * set.
 */
package com.melrora.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * stat.prop in the update folder: the update code in force from the next start.
 * UpdateProps reuses its file handling for update.prop.
 */
class StatProps {
    private static final String KEY_UPDATE_CODE = "update_code";

    private final File mFile;
    final Properties mProps = new Properties();

    StatProps(String dir) {
        this(dir, LibraryUpdater.STAT_PROPS_FILE_NAME);
    }

    StatProps(String dir, String fileName) {
        mFile = new File(dir, fileName);
        // A missing file, or a directory of that name, leaves mProps empty; save() later creates
        // the file.
        if (!mFile.isFile())
            return;
        InputStream in = null;
        try {
            in = new FileInputStream(mFile);
            mProps.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    long getUpdateCode() {
        return getLong(KEY_UPDATE_CODE);
    }

    void setUpdateCode(long updateCode) {
        // Kept as decimal text, the form getLong parses back; save() must follow for it to
        // persist.
        mProps.setProperty(KEY_UPDATE_CODE, String.valueOf(updateCode));
    }

    // An absent or unreadable value reads as 0
    final long getLong(String key) {
        try {
            // For example, update_code=12x and an absent key both give 0, so callers cannot tell
            // unset from corrupt.
            return Long.parseLong(mProps.getProperty(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean save() {
        OutputStream out = null;
        try {
            // Truncates and rewrites the file from mProps alone; false means the store failed and
            // the old contents may be gone.
            out = new FileOutputStream(mFile);
            mProps.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
