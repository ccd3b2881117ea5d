/*
 * Manages native libraries that can replace the SDK's bundled ones: it downloads them into
 * per-update-code folders under an app-private "sdkupdate" directory, checks each file's MD5, and
 * records which folder is active. Each folder carries an update.prop holding per-library MD5 and
 * version codes, a valid flag and a non-Wi-Fi failure count, while stat.prop in the root names the
 * latest update code. The update code read from stat.prop at construction stays fixed for the
 * process, so loading uses that snapshot while a finished download only rewrites stat.prop for the
 * next run. initUpdate must run before scheduleUpdate, because it creates the UpdateDaemon that
 * downloads and retries go through. load tries the updated copy first and falls back to
 * LibraryLoader.
 */
package com.melrora.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;

import com.melrora.audio.VersionInfo;
import com.melrora.base.config.CpuInfo;
import com.melrora.mediasdk.MelroRa;
import com.melrora.util.LibraryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LibraryUpdater {
    private static final String TAG = "LibraryUpdater";

    private static final String UPDATE_FOLDER_NAME = "sdkupdate";
    static final String STAT_PROPS_FILE_NAME = "stat.prop";
    static final String UPDATE_PROPS_FILE_NAME = "update.prop";

    /**
     * One hour in milliseconds (3,600,000); used both as the retry delay and to backdate the
     * last-success timestamp.
     */
    static final long MIN_DOWNLOAD_INTERVAL = 3600 * 1000;

    static final int MSG_SCHEDULE_UPDATE = 1;
    private static final int MAX_DOWNLOAD_TIMES_NON_WIFI = 3;

    /**
     * Result codes of downloadFile; the caller uses the specific value to decide whether to bump
     * the non-Wi-Fi counter and whether to reschedule.
     */
    private static final int DOWNERR_NO_ERR = 0;
    private static final int DOWNERR_INVALID_ARGS = -1;
    private static final int DOWNERR_SERVER_UNREACHABLE = -2;
    private static final int DOWNERR_NETWORK_NOT_AVAILABLE = -3;
    private static final int DOWNERR_NO_ENOUGH_SPACE = -4;
    private static final int DOWNERR_NO_INPUTSTREAM_TO_CREATE = -5;
    private static final int DOWNERR_CANNOT_CREATE_LOCAL_FILE = -6;
    private static final int DOWNERR_RW_ERR = -7;
    private static final int DOWNERR_VERIFY_ERR = -8;
    private static final int DOWNERR_ABORT = -9;

    private static boolean sDebug = false;

    private Context mContext = null;
    private boolean mInited = false;

    UpdateDaemon mDaemon = null;

    /**
     * Guards the init flag, mLoadResultMap, and writes to stat.prop, which both downloads and
     * revert touch.
     */
    private Object mLock = null;

    long mLastDownloadSucTs = 0;

    private File mUpdatePathFile = null;
    long mNewUpdateCode = 0;
    /**
     * Snapshot of stat.prop taken once in the constructor; every load-side lookup uses it, so a
     * download completed later takes effect only when a new instance is built.
     */
    private final long mCurrentUpdateCode;

    /**
     * Maps a library name to whether its updated copy loaded; a false entry makes later load calls
     * skip the updated copy and go straight to the bundled one.
     */
    private Map mLoadResultMap = null;

    LibraryUpdater(Context context) {
        mContext = context.getApplicationContext();
        mLock = new Object();
        mLoadResultMap = new HashMap();
        // Reads stat.prop now, so a revert or download written afterwards does not change what
        // this instance loads.
        mCurrentUpdateCode = getStatProps().getUpdateCode();

        mInited = false;
    }

    public void initUpdate() {
        synchronized (mLock) {
            // Makes the method idempotent; a second call would otherwise replace mDaemon and rerun
            // the cleanup.
            if (mInited)
                return;
            mInited = true;

            UpdateLog.info(TAG, "initUpdate");
            UpdateLog.info(TAG, String.format("Sdk versionCode:%d, versionName:%s, versionTag:%s",
                    VersionInfo.getVersionCode(),
                    (VersionInfo.getVersionName() == null) ? "" : VersionInfo.getVersionName(),
                    (VersionInfo.getBuildType() == null) ? "" : VersionInfo.getBuildType()));

            // On the first init, invalidate and clear every update dir except the latest one
            if (mFirstRunInit) {
                // Latest is whatever stat.prop names right now; if that code is 0 or less this is
                // null and every update folder is cleared.
                File latest = getLatestUpdateDir();
                for (File f : (List<File>) getUpdateDirList()) {
                    try {
                        // Canonical paths are compared so that different spellings of the same
                        // folder still match the one to keep; if resolving fails, the folder is
                        // treated as stale and cleared.
                        if ((latest != null)
                                && (f.getCanonicalFile().equals(latest.getCanonicalFile())))
                            continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    UpdateLog.debug(TAG, f.getAbsolutePath() + " clear valid flag, and del libraries");
                    // Only the .so files are removed; update.prop stays with valid set to false,
                    // so makeUpdateDirAndCheckDownTimes can still read its non-Wi-Fi download
                    // count later.
                    UpdateProps props = new UpdateProps(f.getAbsolutePath());
                    if (props.isValid())
                        props.setValid(false);
                    props.save();
                    clearLibraries(f);
                }
                // The flag is static, so this cleanup runs once per process even when several
                // instances are created.
                mFirstRunInit = false;
            }

            // Places the last-success time a full interval in the past, so the time elapsed since
            // it already equals MIN_DOWNLOAD_INTERVAL at start-up.
            mLastDownloadSucTs = SystemClock.uptimeMillis() - MIN_DOWNLOAD_INTERVAL;
            mDaemon = new UpdateDaemon(this);
        }
    }

    /**
     * Requires a prior initUpdate, since mDaemon is only created there; the message is queued with
     * no delay.
     */
    public boolean scheduleUpdate(UpdateMessage msg) {
        synchronized (mLock) {
            mNewUpdateCode = msg.getUpdateCode();
            mDaemon.schedule(msg, 0);
        }
        return true;
    }

    public boolean load(String libName, ClassLoader classLoader) {
        File file = null;
        synchronized (mLock){
            // Attempts the updated copy when the name was never tried or last succeeded; a
            // recorded failure is never retried in this process.
            if (!mLoadResultMap.containsKey(libName) ||
                    ((Boolean)mLoadResultMap.get(libName)).booleanValue()) {
                file = loadUpdatedLibrary(libName, classLoader);
                mLoadResultMap.put(libName, file != null);
            }
        }

        boolean loadSuccess = false;
        // The fallback runs outside the lock, so a slow bundled load does not block other callers
        // of load or isUpdatedLibrariesLoaded.
        if (file != null) {
            loadSuccess = true;
            UpdateLog.debug(TAG, "load new lib:" + file.getAbsolutePath() + " suc");
        } else if (LibraryLoader.load(mContext, libName, classLoader)) {
            loadSuccess = true;
            UpdateLog.debug(TAG, "load origin lib suc, libName=" + libName);
        } else {
            UpdateLog.error(TAG, "load origin failed, libName:" + libName);
        }
        return loadSuccess;
    }


    /**
     * True as soon as any library name has a recorded successful updated load; false when nothing
     * has been loaded yet.
     */
    public boolean isUpdatedLibrariesLoaded() {
        synchronized (mLock) {
            Iterator iter = mLoadResultMap.values().iterator();
            while (iter.hasNext()) {
                boolean b = ((Boolean)iter.next()).booleanValue();
                if (b)
                    return true;
            }
            return false;
        }
    }

    public long getCurrentUpdateCode() {
        return mCurrentUpdateCode;
    }

    public static void enableDebug(boolean debug) {
        UpdateLog.debug(TAG, "enableDebug: " + debug);
        LibraryUpdater.sDebug = debug;
        UpdateLog.setDebug(debug);
    }

    public static boolean isDebugEnabled() {
        return sDebug;
    }

    /**
     * Returns the low 32 bits as a signed int; for example, genUpdateCode(-1, 200) yields a source
     * id of -1.
     */
    public static int getSourceIdFromeUpdateCode(long updateCode) {
        return (int)(updateCode & 0xFFFFFFFF);
    }

    /**
     * Returns the high 32 bits; for genUpdateCode(5, 200) this gives 200.
     */
    public static int getMediaSdkVersionFromeUpdateCode(long updateCode) {
        return (int)((updateCode >> 32) & 0xFFFFFFFF);
    }

    private static boolean mFirstRunInit = true;

    final static private int NO_UPDATE = 0;
    final static int NEED_UPDATE = 1;
    final static int NEED_REVERT = 2;

    /**
     * Only the source id decides the outcome: 0 means no update, a negative id means revert, any
     * positive id means update. For example, genUpdateCode(7, 200) gives source id 7, which yields
     * NEED_UPDATE.
     */
    static int checkUpdate(long updateCode) {
        int updateSourceId = getSourceIdFromeUpdateCode(updateCode);
        if (0 == updateSourceId)
            return NO_UPDATE;
        if (updateSourceId < 0)
            return NEED_REVERT;
        return NEED_UPDATE;
    }

    // Upper 32 bits hold the media sdk version, lower 32 bits the source id
    static long genUpdateCode(int sourceId, int mediaSdkVersion) {
        // Masking with 0xFFFFFFFFL stops a negative sourceId from sign-extending into the version
        // half: genUpdateCode(-1, 200) is (200 << 32) | 0xFFFFFFFF.
        return (((long) mediaSdkVersion) << 32) | (sourceId & 0xFFFFFFFFL);
    }

    private File getUpdatePathFile() {
        // Context.getDir creates the folder if absent; the result is cached after the first call.
        if (null == mUpdatePathFile)
            mUpdatePathFile = mContext.getDir(UPDATE_FOLDER_NAME, 0);
        return mUpdatePathFile;
    }

    private UpdateProps getLatestUpdateProps() {
        File latestDir = getLatestUpdateDir();
        if (latestDir == null)
            return null;
        return new UpdateProps(latestDir.getAbsolutePath());
    }

    private UpdateProps getCurrentUpdateProps() {
        // A stored code of 0 means no update is active (revert writes 0), so loads fall back to
        // bundled libraries.
        if (mCurrentUpdateCode <= 0)
            return null;
        File currentDir = getUpdateDir(mCurrentUpdateCode);
        return new UpdateProps(currentDir.getAbsolutePath());
    }

    /**
     * Returns true only when every listed file was downloaded and verified and both update.prop
     * and stat.prop were saved; every skip or failure returns false.
     */
    final boolean downloadAndVerifyIfNeed(UpdateMessage msg) {
        int sdkVersionCode = VersionInfo.getVersionCode();
        // An update built for a different SDK version code is rejected outright, before any disk
        // or network work.
        if (sdkVersionCode != msg.mediaSdkVersion) {
            UpdateLog.error(TAG, "sdk version not matched, ver=" + sdkVersionCode
                    + ",msg.mediaSdkVersion=" + msg.mediaSdkVersion);
            return false;
        }

        UpdateProps latestUpdateProps = getLatestUpdateProps();
        // Only a valid latest folder can make the download unnecessary; an invalid or missing one
        // always leads to a fresh download.
        boolean valid = (latestUpdateProps != null) && latestUpdateProps.isValid();

        if (valid) {
            if (latestUpdateProps.getUpdateCode() == msg.getUpdateCode()) {
                UpdateLog.debug(TAG, "already downloaded");
                return false;
            }
            else {
                UpdateLog.debug(TAG, String.format(
                        "need download, current update code=%d, responds update code=%d",
                        latestUpdateProps.getUpdateCode(), msg.getUpdateCode()));
                // A different update code with identical content is also skipped: the file count
                // must match and each listed MD5 must equal the recorded one, compared
                // case-insensitively.
                if (getUpdateLibsCount(latestUpdateProps.getUpdateCode()) == msg.files.size()) {
                    boolean matched = true;
                    for (LibraryFileInfo tmp : (List<LibraryFileInfo>) msg.files) {
                        String f = tmp.name;
                        String curMd5 = latestUpdateProps.getLibraryMd5(f);
                        String downloadMd5 = tmp.md5;
                        if (curMd5.compareToIgnoreCase(downloadMd5) != 0) {
                            UpdateLog.warn(TAG, String.format("update code matched, but check md5 failed, %s,%s, need download again",
                                    curMd5, downloadMd5));
                            matched = false;
                        }
                    }
                    // Any mismatch leaves matched false, so the whole set is downloaded again into
                    // the new code's folder.
                    if (matched)
                        return false;
                }
            }
        }

        // Returns null when the target folder is already valid, when the non-Wi-Fi failure limit
        // has been reached, or when the folder cannot be created.
        File updateDir = makeUpdateDirAndCheckDownTimes(msg.getUpdateCode());
        if (updateDir == null) {
            UpdateLog.info(TAG, "makeUpdateDirAndCheckDownTimes retruns null,"
                    + " updateCode=" + msg.getUpdateCode());
            return false;
        }

        // Re-reads the props just saved by makeUpdateDirAndCheckDownTimes, so the carried-over
        // non-Wi-Fi count is kept.
        UpdateProps props = getUpdateProps(msg.getUpdateCode());
        props.setUpdateCode(msg.getUpdateCode());
        props.setMediaSdkVersion(msg.mediaSdkVersion);

        String filename = null;
        String remoteUri = null;
        boolean error = false;

        File localFile = null;
        int errorRt = 0;

        for (LibraryFileInfo tmp : (List<LibraryFileInfo>) msg.files) {
            filename = tmp.name;
            remoteUri = tmp.url;
            // Names must end in .so; together with isInsideDir this stops a name such as ../x.so
            // from writing outside the update folder.
            if (filename == null || !filename.endsWith(".so")) {
                UpdateLog.error(TAG, "invalid filename=" + filename);
                error = true;
                break;
            }
            localFile = new File(updateDir, filename);
            if (!isInsideDir(updateDir, localFile)) {
                UpdateLog.error(TAG, "invalid filename=" + filename);
                error = true;
                break;
            }

            errorRt = downloadFile(remoteUri, localFile, tmp.md5);

            if (errorRt != DOWNERR_NO_ERR) {
                UpdateLog.error(TAG, String.format("pull %s to %s failed",
                        remoteUri, localFile.getAbsolutePath()));

                // Only failures after data started flowing, or a failed checksum, count against
                // the non-Wi-Fi limit of three; the count is saved at once so it survives a
                // restart.
                if (errorRt == DOWNERR_RW_ERR ||
                    errorRt == DOWNERR_VERIFY_ERR ||
                    errorRt == DOWNERR_ABORT) {
                    if (CpuInfo.getNetworkType(mContext) != MelroRa.NETWORK_WIFI) {
                        props.setDownloadTimesNonWifi(props.getDownloadTimesNonWifi() + 1);
                        UpdateLog.debug(TAG, String.format(
                                "inc download_times_nonwifi, cur=%d, downRt=%d",
                                props.getDownloadTimesNonWifi(), errorRt));
                        props.save();
                    }
                }

                // Transient network and I/O failures are retried one hour later; ABORT,
                // NO_ENOUGH_SPACE, INVALID_ARGS and CANNOT_CREATE_LOCAL_FILE are not rescheduled.
                if (errorRt == DOWNERR_SERVER_UNREACHABLE ||
                    errorRt == DOWNERR_NETWORK_NOT_AVAILABLE ||
                    errorRt == DOWNERR_NO_INPUTSTREAM_TO_CREATE ||
                    errorRt == DOWNERR_RW_ERR ||
                    errorRt == DOWNERR_VERIFY_ERR) {
                    mDaemon.schedule(msg, MIN_DOWNLOAD_INTERVAL);
                }

                // The first failure stops the loop; files already fetched stay on disk, but valid
                // is never set, so nothing loads them.
                error = true;
                break;
            }

            UpdateLog.debug(TAG, String.format("downloadFile uri=%s suc, localpath=%s",
                    remoteUri, localFile.getAbsolutePath()));

            String md5 = tmp.md5;
            // An entry without an MD5 fails the whole update, since load and getUpdateLibsCount
            // treat an empty MD5 as "library not present".
            boolean setMd5InRt = (filename != null) && !filename.equals("")
                    && (md5 != null) && !md5.equals("");
            if (setMd5InRt)
                props.setLibraryMd5(filename, md5);
            if (!setMd5InRt) {
                UpdateLog.error(TAG, "setLibraryMd5 failed, fileName=" + filename);
                error = true;
                break;
            }
            
            int verCode = tmp.versionCode;
            boolean setVerCodeInRt = (filename != null) && !filename.equals("");
            if (setVerCodeInRt)
            	props.setLibraryVersionCode(filename, verCode);
            if (!setVerCodeInRt) {
                UpdateLog.error(TAG, "setLibraryVerCode failed, fileName=" + filename);
                error = true;
                break;
            }
        }

        // update.prop is marked valid and saved before stat.prop points at the folder, so
        // stat.prop never names a folder whose save failed.
        if (!error) {
            props.setValid(true);
            if (!props.save()) {
                UpdateLog.error(TAG, "save props failed");
                return false;
            }

            synchronized (mLock) {
                StatProps statProps = getStatProps();
                statProps.setUpdateCode(msg.getUpdateCode());
                if (!statProps.save()) {
                    UpdateLog.error(TAG, "save props failed 2");
                    return false;
                }
            }

        }

        if (error)
            return false;

        return true;
    }

    /**
     * Counts .so files on disk that also have an MD5 recorded; returns 0 when the props are
     * invalid or the folder does not exist.
     */
    private int getUpdateLibsCount(long updateCode) {
        int count = 0;
        UpdateProps latestUpdateProps = getUpdateProps(updateCode);
        boolean valid = (latestUpdateProps != null) && latestUpdateProps.isValid();
        if (!valid)
            return 0;
        File updateDir = getUpdateDir(updateCode);
        if (!updateDir.exists())
            return 0;
        for (File f : updateDir.listFiles()) {
            if (f.getName().endsWith(".so") &&
                !latestUpdateProps.getLibraryMd5(f.getName()).equals("")) {
                UpdateLog.debug(TAG, "getUpdateLibsCount, found lib " + f.getName());
                count++;
            }
        }
        return count;
    }

    /**
     * Any existing destination is deleted first; if the source does not exist, nothing is written
     * and the result is still true. On an exception, the partial destination is deleted.
     */
    private boolean copy(File src, File dst) {
        boolean copySuc = true;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (dst.exists())
                dst.delete();
            if (src.exists()) {
                byte[] buffer = new byte[2048];
                int len;
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        } catch (Exception e) {
            copySuc = false;
            e.printStackTrace();
            dst.delete();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return copySuc;
    }

    /**
     * Returns the loaded file, or null when no valid current update exists, the SDK version
     * differs, the name has no recorded MD5, the path escapes the folder, or the native load
     * fails.
     */
    private File loadUpdatedLibrary(String libName, ClassLoader classLoader) {
        File file = null;

        // Absolute paths are refused, so only names relative to the current update folder can be
        // loaded.
        if (libName == null || new File(libName).isAbsolute()) {
            UpdateLog.error(TAG, "loadUpdatedLibrary failed, invalid libName:"
                    + (libName == null ? "null" : libName));
            return file;
        }

        UpdateProps props = getCurrentUpdateProps();
        if (props == null || !props.isValid())
            return file;

        // Guards against loading libraries that were downloaded for a different SDK version and
        // are still named by stat.prop.
        if (props.getMediaSdkVersion() != VersionInfo.getVersionCode()) {
            UpdateLog.error(TAG, String.format(
                    "loadUpdatedLibrary faield, missmatch sdkversion(%d,%d)",
                    props.getMediaSdkVersion(), VersionInfo.getVersionCode()));
            return file;
        }

        // Bare names are mapped to the platform file name; for example, "foo" becomes "libfoo.so"
        // on Android, matching the keys in update.prop.
        if (!libName.endsWith(".so"))
            libName = System.mapLibraryName(libName);

        String md5InProp = props.getLibraryMd5(libName);
        // An empty MD5 is how a library missing from update.prop shows up; such names fall back to
        // the bundled copy.
        boolean md5Exists = !md5InProp.equals("");
        if (!md5Exists) {
            UpdateLog.error(TAG, "loadUpdatedLibrary faield, can not find md5 info for " + libName);
            return file;
        }

        File target = new File(getCurrentUpdateDir(), libName);
        if (!isInsideDir(getCurrentUpdateDir(), target)) {
            UpdateLog.error(TAG, "loadUpdatedLibrary failed, invalid libName:" + libName);
            return file;
        }
        boolean loadSuc = internal_load(target.getAbsolutePath(), classLoader);
        if (!loadSuc) {
            UpdateLog.error(TAG, "failed to load " + target.getAbsolutePath());
            return file;
        }

        return target;
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks; requiring base plus separator
     * means the folder itself and a sibling such as /5x for base /5 are both rejected.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Calls Runtime's two-argument load reflectively so the library is tied to the given class
     * loader; setAccessible allows the call even if the method is not public. Any failure,
     * including a missing method, returns false.
     */
    private static boolean internal_load(String path, ClassLoader classLoader) {
        try {
            // Invoke Runtime.load(String, ClassLoader) reflectively
            Runtime runtime = Runtime.getRuntime();
            Class<? extends Runtime> clazz = runtime.getClass();

            Method method = clazz.getDeclaredMethod("load", String.class, ClassLoader.class);
            method.setAccessible(true);
            method.invoke(runtime, path, classLoader);
        } catch (InvocationTargetException ite) {
            UpdateLog.error(TAG, "Fail to load library");
            if (ite.getTargetException() != null)
                ite.getTargetException().printStackTrace();
            return false;
        } catch (Throwable t) {
            UpdateLog.error(TAG, "Fail to load library 2");
            t.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only subfolders that contain an update.prop count as update folders; an unreadable root
     * gives an empty list.
     */
    private List getUpdateDirList() {
        List files = new LinkedList();
        File[] paths = getUpdatePathFile().listFiles();
        if (null == paths)
            return files;
        for (File file : paths) {
            if (file.isDirectory() && (new File(file, UPDATE_PROPS_FILE_NAME).exists()))
                files.add(file);
        }
        return files;
    }

    /**
     * Writing 0 makes the next instance's mCurrentUpdateCode 0, so bundled libraries load, and the
     * next first-run cleanup clears every update folder because none is latest.
     */
    final boolean revert() {
        boolean bRet = true;
        synchronized (mLock) {
            StatProps statProps = getStatProps();
            if (statProps.getUpdateCode() != 0) {
                statProps.setUpdateCode(0);
                if (!statProps.save()) {
                    UpdateLog.error(TAG, "revert failed ");
                    bRet = false;
                }
            }
        }
        return bRet;
    }

    /**
     * Succeeds only when the file could be read and its MD5 equals the expected one, ignoring
     * case.
     */
    private static boolean verifyFile(File file, String expectMd5) {
        boolean verifySuc = false;
        String genMd5 = genMd5(file);
        if (genMd5 == null) {
            UpdateLog.info(TAG, "verifyFile failed, failed to read file:"
                    + (file == null ? "null" : file));
        } else if (genMd5.compareToIgnoreCase(expectMd5) != 0) {
            UpdateLog.info(TAG, "verifyFile failed, file md5=" + genMd5
                    + " ,expectMd5=" + expectMd5);
        } else {
            verifySuc = true;
        }
        return verifySuc;
    }

    private static String genMd5(File file) {
        if (file == null || (!file.exists()) || (!file.isFile())) {
            UpdateLog.error(TAG, "genMd5, invalid params");
            return null;
        }

        String md5 = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Maps the whole file read-only and hashes it in one update call; null is returned if
            // mapping or hashing throws.
            MappedByteBuffer byteBuffer = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0,
                    file.length());
            MessageDigest md5Algr = MessageDigest.getInstance("MD5");
            md5Algr.update(byteBuffer);
            // The signum of 1 keeps the value non-negative, and %032x restores leading zeros that
            // BigInteger would drop, so the result always has 32 hex digits.
            BigInteger bi = new BigInteger(1, md5Algr.digest());
            md5 = String.format("%032x", bi); // keep leading zeros
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    @SuppressWarnings("deprecation")
	private long getFreeSizeByFolder(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = 0;
        long availableBLocks = 0;
        long availableSpace = 0;
        // The long-returning StatFs methods exist only from API 18; older devices use the int
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSize();
            availableBLocks = statFs.getAvailableBlocks();
            availableSpace = (blockSize * availableBLocks);
        } else {
            blockSize = statFs.getBlockSizeLong();
            availableBLocks = statFs.getAvailableBlocksLong();
            availableSpace = (blockSize * availableBLocks);
        }
        return availableSpace;
    }

    /**
     * True if any network reports CONNECTED; the type is not considered here.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager
            = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        if (networkInfo != null && networkInfo.length > 0) {
            for (int i = 0; i < networkInfo.length; i++) {
                UpdateLog.debug(TAG, "stat:" + networkInfo[i].getState());
                UpdateLog.debug(TAG, "type:" + networkInfo[i].getTypeName());
                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        }
        return false;
    }

    /**
     * Deletes only regular .so files in the folder and keeps going after a failed delete; returns
     * false if any delete failed.
     */
    private boolean clearLibraries(File dir) {
        if (dir == null)
            return false;
        boolean suc = true;
        for (File f : dir.listFiles()) {
            if (f.isFile() && f.getName().endsWith(".so"))
                if (!f.delete()) {
                    suc = false;
                    UpdateLog.error(TAG, "clearLibraries, failed to delete "
                            + f.getAbsolutePath());
                }
        }
        return suc;
    }

    private int downloadFile(String remoteUri, File localFile, String expectMd5) {
        int errorRt = DOWNERR_NO_ERR;
        OutputStream os = null;
        InputStream is = null;
        HttpURLConnection conn = null;

        if ((remoteUri == null) || (localFile == null)
                || (localFile.getParent() == null)) {
            UpdateLog.error(TAG, "localFile invalid");
            return DOWNERR_INVALID_ARGS;
        }

        // Checked before opening a connection, so an offline device gets NETWORK_NOT_AVAILABLE
        // rather than a generic I/O error.
        if (!isNetworkAvailable()) {
        	UpdateLog.error(TAG, "network not available");
        	return DOWNERR_NETWORK_NOT_AVAILABLE;
        }

        if (errorRt == DOWNERR_NO_ERR) {
            try {
                URL url = new URL(remoteUri);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int bytesTotal = conn.getContentLength();
                String localFilePathStr = localFile.getParent();

                // A content length of -1 (unknown) skips the space check, and the download
                // proceeds.
                if (bytesTotal > 0 && localFilePathStr != null
                        && getFreeSizeByFolder(localFilePathStr) < bytesTotal) {
                    errorRt = DOWNERR_NO_ENOUGH_SPACE;
                    UpdateLog.debug(TAG, "no enough space to download " + remoteUri);
                } else {
                    is = conn.getInputStream();
                    os = new FileOutputStream(localFile);
                    byte buffer[] = new byte[4096];
                    int readBytes = -1;
                    while ((readBytes = is.read(buffer)) != -1) {
                        // Thread.interrupted clears the interrupt flag; the partial file is left,
                        // and verification is skipped because errorRt is no longer NO_ERR.
                        if (Thread.interrupted()) {
                            errorRt = DOWNERR_ABORT;
                            break;
                        }
                        os.write(buffer, 0, readBytes);
                    }
                }
            } catch (IOException e) {
                // Which objects were created tells how far the call got: a bad URL or
                // openConnection failure leaves conn null, while a failed connect or a response
                // error leaves is null.
                if (conn == null)
                    errorRt = DOWNERR_SERVER_UNREACHABLE;
                else if (is == null)
                    errorRt = DOWNERR_NO_INPUTSTREAM_TO_CREATE;
                else {
                    if (os == null)
                        errorRt = DOWNERR_CANNOT_CREATE_LOCAL_FILE;
                    else
                        errorRt = DOWNERR_RW_ERR;
                }
                e.printStackTrace();
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (os != null)
                        os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (conn != null)
                    conn.disconnect();
            }
        }

        // The checksum is checked only after a complete, error-free transfer.
        if (errorRt == DOWNERR_NO_ERR) {
            boolean verifySuc = verifyFile(localFile, expectMd5);
            if (!verifySuc) {
                errorRt = DOWNERR_VERIFY_ERR;
            }
        }

        return errorRt;
    }

    /**
     * Returns a fresh, empty folder with a saved update.prop, or null when the code is 0 or less,
     * the folder is already valid, deletion fails, or the non-Wi-Fi limit blocks the download.
     */
    private File makeUpdateDirAndCheckDownTimes(long updateCode) {
        if (updateCode <= 0){
            UpdateLog.error(TAG, "invalid update code " + updateCode);
            return null;
        }

        int downloadTimesNonWifi = 0;
        File updateDir = getUpdateDir(updateCode);

        if (updateDir.exists()) {
            UpdateProps updateProps = getUpdateProps(updateCode);
            if (updateProps.isValid()) {
                UpdateLog.warn(TAG, String.format(
                        "%d is valid, no need to update", updateCode));
                return null;
            }

            // Keeps the failure count from the old attempt before its folder is wiped, so repeated
            // mobile-data failures keep adding up.
            downloadTimesNonWifi = updateProps.getDownloadTimesNonWifi();
            boolean bRet = delDir(updateDir);
            if (!bRet) {
                return null;
            }
        }

        int networkType = CpuInfo.getNetworkType(mContext);
        // For example, a count of 3 on mobile data blocks the download, while the same count on
        // Wi-Fi proceeds and keeps the count at 3.
        if (downloadTimesNonWifi >= MAX_DOWNLOAD_TIMES_NON_WIFI
                && networkType != MelroRa.NETWORK_WIFI) {
            UpdateLog.info(TAG, String.format(
                            "#%d too much download times, "
                            + " nettype=%d",
                    updateCode,
                    networkType));
            return null;
        }

        boolean mkdirRt = updateDir.mkdirs();
        if (!mkdirRt) {
            UpdateLog.error(TAG, String.format("mkdir %s failed",
                    updateDir.getAbsolutePath()));
            return null;
        }

        UpdateProps props = getUpdateProps(updateCode);
        props.setDownloadTimesNonWifi(downloadTimesNonWifi);

        boolean saveOk = props.save();
        if (!saveOk) {
            UpdateLog.error(TAG,
                    "makeUpdateDirWithUpdateCode failed to write new update props");
            // Removes the half-created folder so it cannot be mistaken for an earlier attempt.
            delDir(updateDir);
            return null;
        }

        return updateDir;
    }

    /**
     * Removes only direct children and ignores their individual results; the folder delete then
     * fails if anything remains, for example a non-empty subfolder.
     */
    private boolean delDir(File path) {
        if (!path.isDirectory()) {
            UpdateLog.error(TAG, path.getAbsolutePath() + "is not a dir");
            return false;
        }

        File[] files = path.listFiles();
        for (File file : files) {
            file.delete();
        }
        if (!path.delete()) {
            UpdateLog.error(TAG, "failed to del dir "
                        + path.getAbsolutePath());
            return false;
        }

        return true;
    }

    /**
     * Reads stat.prop from disk on each call, so it reflects a download finished in this process,
     * unlike getCurrentUpdateDir.
     */
    private File getLatestUpdateDir() {
        StatProps properties = getStatProps();
        long updateCode = properties.getUpdateCode();
        return (updateCode <= 0) ? null : getUpdateDir(updateCode);
    }

    private File getCurrentUpdateDir() {
        return (mCurrentUpdateCode <= 0) ? null : getUpdateDir(mCurrentUpdateCode);
    }

    private UpdateProps getUpdateProps(long updateCode) {
        File updateDir = getUpdateDir(updateCode);
        return new UpdateProps(updateDir.getAbsolutePath());
    }

    /**
     * Folders are named by the decimal update code, such as sdkupdate/858993459205 for
     * genUpdateCode(5, 200).
     */
    private File getUpdateDir(long updateCode) {
        return new File(getUpdatePathFile(), String.valueOf(updateCode));
    }

    private StatProps getStatProps() {
        return new StatProps(getUpdatePathFile().getAbsolutePath());
    }
}
