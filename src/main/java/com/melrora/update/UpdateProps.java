package com.melrora.update;

/**
 * update.prop in one update folder: whether its libraries are complete and verified, the update
 * code and sdk version they belong to, failed non-wifi downloads, and each library's md5 and
 * version code.
 */
class UpdateProps extends StatProps {
    private static final String KEY_VALID = "valid";
    private static final String KEY_MEDIA_SDK_VERSION = "media_sdk_version";
    private static final String KEY_DOWNLOAD_TIMES_NON_WIFI = "download_times_nonwifi";
    private static final String KEY_MD5_PREFIX = "md5.";
    private static final String KEY_VERSION_CODE_PREFIX = "version_code.";

    UpdateProps(String dir) {
        super(dir, LibraryUpdater.UPDATE_PROPS_FILE_NAME);
    }

    /**
     * False when the key is absent or holds anything other than "true" (case ignored).
     */
    boolean isValid() {
        return Boolean.parseBoolean(mProps.getProperty(KEY_VALID));
    }

    void setValid(boolean valid) {
        mProps.setProperty(KEY_VALID, String.valueOf(valid));
    }

    /**
     * An absent or non-numeric value reads as 0. The long is cut to int.
     */
    int getMediaSdkVersion() {
        return (int) getLong(KEY_MEDIA_SDK_VERSION);
    }

    void setMediaSdkVersion(int version) {
        mProps.setProperty(KEY_MEDIA_SDK_VERSION, String.valueOf(version));
    }

    /**
     * 0 when absent, as in a fresh folder.
     */
    int getDownloadTimesNonWifi() {
        return (int) getLong(KEY_DOWNLOAD_TIMES_NON_WIFI);
    }

    void setDownloadTimesNonWifi(int times) {
        mProps.setProperty(KEY_DOWNLOAD_TIMES_NON_WIFI, String.valueOf(times));
    }

    // "" when absent: the callers compare with ""
    String getLibraryMd5(String name) {
        return mProps.getProperty(KEY_MD5_PREFIX + name, "");
    }

    void setLibraryMd5(String name, String md5) {
        mProps.setProperty(KEY_MD5_PREFIX + name, md5);
    }

    void setLibraryVersionCode(String name, int versionCode) {
        mProps.setProperty(KEY_VERSION_CODE_PREFIX + name, String.valueOf(versionCode));
    }
}
