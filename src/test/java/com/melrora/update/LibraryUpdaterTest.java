/*
 * Tests LibraryUpdater end to end against a loopback HTTP server that answers each path with the
 * path's own text, so a library's URL decides the bytes it downloads. Each test sends
 * UpdateMessages through schedule(), which creates one updater per test and then waits on its
 * daemon looper through drain(). The tests then read what the daemon left on disk: the per-update
 * directories under updateRoot, each directory's UpdateProps, and the update code that StatProps
 * records in updateRoot. The cases are a verified download, the deferral and superseding of later
 * updates, refusal of bad checksums or names, reverting with a negative source id, and clearing
 * older updates at init.
 */
package com.melrora.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrora.audio.VersionInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdaterTest {
    // md5 of "newaudio-8" begins with 0, the case a 31-digit md5 used to fail
    private static final String NEWAUDIO_MD5 = "098c190ec8b2f2080aa95087e79f178f";
    /**
     * Its checksum is also used against the wrong content, to force a mismatch.
     */
    private static final String MJUTIL_MD5 = "20e7e1ed9e1deb767f0a113b634ea362";

    private Context context;
    private HttpServer server;
    /**
     * Set by schedule() or directly by a test, and left null if a test never makes one; tearDown
     * checks for that.
     */
    private LibraryUpdater updater;
    private File updateRoot;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The connected Wi-Fi network is registered both as the active network and under
        // TYPE_WIFI, so either lookup finds it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Port 0 asks for a free ephemeral port, and lib() reads the real port back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // serves "/<text>" with the bytes of <text>
            byte[] body = exchange.getRequestURI().getPath().substring(1).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // Each update lives in a subdirectory of this directory, named by its decimal update code.
        updateRoot = context.getDir("sdkupdate", 0);
        // free space is checked before each download; Robolectric reports none unless told
        ShadowStatFs.registerStats(updateRoot, 100, 100, 100);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Quitting the daemon's looper ends its thread, so it does not outlive the test.
        if (updater != null)
            updater.mDaemon.getLooper().quit();
    }

    /**
     * The path is the content itself, so the server returns the content as the file's bytes. The
     * checksum is passed separately so that a test can make it disagree.
     */
    private LibraryFileInfo lib(String name, String content, String md5) {
        LibraryFileInfo info = new LibraryFileInfo();
        info.name = name;
        info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + content;
        info.md5 = md5;
        info.versionCode = 3;
        return info;
    }

    /**
     * The updater is made only once per test, so later calls share its daemon, its pending
     * messages and its timing. That shared state is what the deferral steps rely on.
     */
    private void schedule(int sourceId, LibraryFileInfo... files) throws InterruptedException {
        if (updater == null) {
            updater = new LibraryUpdater(context);
            updater.initUpdate();
        }
        UpdateMessage msg = new UpdateMessage();
        msg.sourceId = sourceId;
        // This is the same version that code() feeds to genUpdateCode, so the test can predict the
        // directory names.
        msg.mediaSdkVersion = VersionInfo.getVersionCode();
        List list = new ArrayList();
        for (LibraryFileInfo f : files)
            list.add(f);
        msg.files = list;
        assertTrue(updater.scheduleUpdate(msg));
        // Draining waits only for messages that are already due. A delayed update stays pending
        // until the clock moves.
        drain();
    }

    // the daemon runs due messages in order: once this one runs, those before it are done
    private void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        updater.mDaemon.post(done::countDown);
        // The 20 second bound turns a stuck daemon into a failure instead of a hang.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private long code(int sourceId) {
        return LibraryUpdater.genUpdateCode(sourceId, VersionInfo.getVersionCode());
    }

    /**
     * StatProps is read fresh from disk each time, so it reflects what the daemon last saved.
     */
    private long statCode() {
        return new StatProps(updateRoot.getAbsolutePath()).getUpdateCode();
    }

    @Test
    public void scheduleUpdateDownloadsVerifiesAndRecordsForNextStart() throws Exception {
        schedule(7, lib("libnewaudio.so", "newaudio-8", NEWAUDIO_MD5),
                lib("libmjutil.so", "mjutil", MJUTIL_MD5));

        File dir = new File(updateRoot, String.valueOf(code(7)));
        assertEquals("newaudio-8", new String(Files.readAllBytes(new File(dir, "libnewaudio.so").toPath()), "UTF-8"));
        assertEquals("mjutil", new String(Files.readAllBytes(new File(dir, "libmjutil.so").toPath()), "UTF-8"));
        UpdateProps props = new UpdateProps(dir.getAbsolutePath());
        assertTrue(props.isValid());
        assertEquals(NEWAUDIO_MD5, props.getLibraryMd5("libnewaudio.so"));
        assertEquals(code(7), statCode());
        // A new updater, without initUpdate, reads back the same recorded code, as the next start
        // would.
        assertEquals(code(7), new LibraryUpdater(context).getCurrentUpdateCode());

        // the next update waits until an hour after the last successful one, and a newer notice
        // supersedes a waiting one
        schedule(8, lib("libmjutil.so", "mjutil", MJUTIL_MD5));
        schedule(9, lib("libmjutil.so", "mjutil", MJUTIL_MD5));
        // Neither 8 nor 9 has run yet, so 7 is still recorded.
        assertEquals(code(7), statCode());
        // Moving Robolectric's clock forward by the interval makes the delayed message due, and
        // drain() then lets it run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LibraryUpdater.MIN_DOWNLOAD_INTERVAL));
        drain();
        assertEquals(code(9), statCode());
        // Update 8 was superseded before it ran, so its directory was never created.
        assertFalse(new File(updateRoot, String.valueOf(code(8))).exists());
    }

    @Test
    public void wrongMd5AndBadNamesAreRefused() throws Exception {
        // The file is fetched, but its bytes do not match the given md5, so the props are not
        // marked valid.
        schedule(7, lib("libnewaudio.so", "newaudio-8", MJUTIL_MD5));
        assertFalse(new UpdateProps(new File(updateRoot, String.valueOf(code(7))).getAbsolutePath()).isValid());

        // A name that does not end in .so is neither written nor marked valid.
        schedule(8, lib("libmjutil.txt", "mjutil", MJUTIL_MD5));
        File dir8 = new File(updateRoot, String.valueOf(code(8)));
        assertFalse(new File(dir8, "libmjutil.txt").exists());
        assertFalse(new UpdateProps(dir8.getAbsolutePath()).isValid());

        // A name that climbs out of its update directory must not place a file in updateRoot
        // itself.
        schedule(9, lib("../libmjutil.so", "mjutil", MJUTIL_MD5));
        assertFalse(new File(updateRoot, "libmjutil.so").exists());
        assertFalse(new UpdateProps(new File(updateRoot, String.valueOf(code(9))).getAbsolutePath()).isValid());
        // None of the three refused updates was recorded.
        assertEquals(0, statCode());
    }

    @Test
    public void negativeSourceIdReverts() throws Exception {
        StatProps stat = new StatProps(updateRoot.getAbsolutePath());
        // The recorded code is set to 7 directly, with no download behind it.
        stat.setUpdateCode(code(7));
        assertTrue(stat.save());

        // Only a negative source id with no files is sent, and it resets the recorded code to 0.
        schedule(-1);

        assertEquals(0, statCode());
    }

    @Test
    public void initUpdateClearsAllButTheLatestUpdate() throws Exception {
        // Two prepared updates, each with a library and valid props; the stat below names 6 as
        // current.
        File[] dirs = { new File(updateRoot, "5"), new File(updateRoot, "6") };
        for (File dir : dirs) {
            assertTrue(dir.mkdirs());
            new FileOutputStream(new File(dir, "libnewaudio.so")).close();
            UpdateProps props = new UpdateProps(dir.getAbsolutePath());
            props.setValid(true);
            assertTrue(props.save());
        }
        StatProps stat = new StatProps(updateRoot.getAbsolutePath());
        stat.setUpdateCode(6);
        assertTrue(stat.save());
        // only the first init in a process clears; earlier tests may have done theirs
        Field first = LibraryUpdater.class.getDeclaredField("mFirstRunInit");
        first.setAccessible(true);
        first.setBoolean(null, true);

        updater = new LibraryUpdater(context);
        updater.initUpdate();

        // Update 5 loses its file and its validity, while the current update 6 stays untouched.
        assertFalse(new File(dirs[0], "libnewaudio.so").exists());
        assertFalse(new UpdateProps(dirs[0].getAbsolutePath()).isValid());
        assertTrue(new File(dirs[1], "libnewaudio.so").exists());
        assertTrue(new UpdateProps(dirs[1].getAbsolutePath()).isValid());
    }
}
