/*
 * Handler on a thread of its own that takes delayed update notices, drops any whose code no longer
 * matches the updater's newest one, and for a current one downloads or reverts as
 * LibraryUpdater.checkUpdate decides. It shares mNewUpdateCode and mLastDownloadSucTs with the
 * updater, and keeps successful downloads at least MIN_DOWNLOAD_INTERVAL apart by re-posting the
 * notice.
 */
package com.melrora.update;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Runs scheduled updates on its own thread, so downloads never block the caller.
 */
final class UpdateDaemon extends Handler {
    private static final String TAG = "UpdateDaemon";

    private final LibraryUpdater mUpdater;

    UpdateDaemon(LibraryUpdater updater) {
        super(startThread());
        mUpdater = updater;
    }

    private static Looper startThread() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        return thread.getLooper();
    }

    void schedule(UpdateMessage msg, long delayMs) {
        sendMessageDelayed(obtainMessage(LibraryUpdater.MSG_SCHEDULE_UPDATE, msg), delayMs);
    }

    @Override
    public void handleMessage(Message m) {
        // Any other message code is ignored.
        if (m.what != LibraryUpdater.MSG_SCHEDULE_UPDATE)
            return;
        UpdateMessage msg = (UpdateMessage) m.obj;
        long updateCode = msg.getUpdateCode();
        // A newer notice supersedes this one
        if (updateCode != mUpdater.mNewUpdateCode) {
            UpdateLog.debug(TAG, "drop outdated update code " + updateCode);
            return;
        }
        switch (LibraryUpdater.checkUpdate(updateCode)) {
        case LibraryUpdater.NEED_UPDATE:
            // Uptime ms left until the interval since the last successful download ends; say the
            // interval were 60000 with a success at 1000 and now 31000, the wait is 30000.
            long wait = mUpdater.mLastDownloadSucTs + LibraryUpdater.MIN_DOWNLOAD_INTERVAL
                    - SystemClock.uptimeMillis();
            if (wait > 0) {
                // The re-posted notice is checked again against mNewUpdateCode when it runs, so a
                // newer notice in between drops it.
                schedule(msg, wait);
            } else if (mUpdater.downloadAndVerifyIfNeed(msg)) {
                // Only a success is stamped, so a failed download does not hold back the next
                // notice.
                mUpdater.mLastDownloadSucTs = SystemClock.uptimeMillis();
            }
            break;
        case LibraryUpdater.NEED_REVERT:
            mUpdater.revert();
            break;
        default:
            break;
        }
    }
}
