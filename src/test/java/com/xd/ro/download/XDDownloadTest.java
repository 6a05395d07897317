/*
 * Drives the download plug-in through XDDownload's static calls, as the game engine does. It runs
 * against an HttpServer on a free local port that serves zips built in memory and answers Range
 * with 206. Callbacks come back through proxy handlers that record each call in calls. settle runs
 * the main looper and the manager's callback pool until a condition holds. setUp binds a
 * DownloadService built by Robolectric and waits for XDDownload to hold it; tearDown stops the
 * service, drains the callback pool and resets the static state. Tests cover download, md5 check,
 * retry, pause and resume, unzip with files in use, notifications, and queue order.
 */
package com.xd.ro.download;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.download.task.DownloadRecordStore;
import app.download.task.NetworkMonitor;
import app.download.task.DownloadManager;
import app.download.task.DownloadPriorityComparator;
import app.download.task.UnzipPriorityComparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download plug-in as Unity drives it through XDDownload, against a local file server with Range support. */
@RunWith(RobolectricTestRunner.class)
public class XDDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both lists are appended from server, download and callback threads. calls() gives a copy for
     * streaming.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a path to the body served. A path missing from the map answers 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Paths that answer 500 once. The entry is removed on that answer, so a retry succeeds.
     */
    private final Set<String> failOnce = ConcurrentHashMap.newKeySet();
    /**
     * Paths whose Range header is ignored. They answer 200 with the whole body.
     */
    private final Set<String> ignoreRange = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private Application app;
    private DownloadService svc;
    private Activity activity;
    /**
     * zips holds downloads and their .tmp parts, out is the unzip target, and records is the list
     * file the unzip updates.
     */
    private String zips, out, records;
    private byte[] res1, res2;

    @Before
    public void setUp() throws Exception {
        // reset also runs before each test, in case a test in the same sandbox left static state
        // behind.
        reset();
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            // Logs each request as the path and the Range header, with null when the header is
            // absent.
            requests.add(path + " " + range);
            byte[] body = files.get(path);
            try {
                if (body == null || failOnce.remove(path)) {
                    ex.sendResponseHeaders(body == null ? 404 : 500, -1);
                } else {
                    // Keeps only the digits of the Range header, so bytes=50- gives an offset of
                    // 50.
                    int from = range == null || ignoreRange.contains(path) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                    // Sends 200 for a full body and 206 with the remaining length for a range.
                    ex.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
                    ex.getResponseBody().write(body, from, body.length - from);
                }
            } catch (IOException ignored) {
                // the client stopped reading (pause)
            }
            ex.close();
        });
        server.start();
        // res1 holds a short text and a 50000-byte entry, random but fixed by seed 1, big enough
        // for a pause to catch mid-transfer. res2 holds one short text.
        byte[] big = new byte[50000];
        new Random(1).nextBytes(big);
        res1 = zip("a.txt", "hello a".getBytes(StandardCharsets.UTF_8), "dir/b.txt", big);
        res2 = zip("c.txt", "hello c".getBytes(StandardCharsets.UTF_8));
        files.put("/res1.zip", res1);
        files.put("/res2.zip", res2);
        zips = tmp.newFolder("zips").getPath();
        out = tmp.getRoot() + "/out";
        records = tmp.getRoot() + "/records.txt";
        // Reports external storage with 1 << 20 blocks total, free and available, for any space
        // check made there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        svc = Robolectric.buildService(DownloadService.class).create().get();
        // Answers bind requests for DownloadService with this service's binder, so binding
        // completes in the sandbox.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), svc.onBind(null));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        XDDownload.onCreate(activity);
        // Both handlers are recorders, and the D. and U. prefixes tell download callbacks from
        // unzip callbacks.
        XDDownload.setHandler(recorder(DownloadHandlerForCSharp.class), recorder(UnzipHandlerForCSharp.class));
        // Binding finishes asynchronously, and every test needs mService set before it calls into
        // the plug-in.
        settle(() -> XDDownload.mService != null);
    }

    @After
    public void tearDown() throws Exception {
        XDDownload.stopDownloadService();
        // The empty task returns only after callbacks already queued on the pool have run, so none
        // of them reaches the next test.
        DownloadManager.callbackPool.submit(() -> { }).get();
        server.stop(0);
        reset();
    }

    /** The plug-in's state is static and outlives a test in the sandbox. */
    private static void reset() {
        XDDownload.mContext = null;
        XDDownload.mService = null;
        XDDownload.mBound = false;
        XDDownload.enableUnzip = true;
        XDDownload.downloadWithUnzip = false;
        XDDownload.maxCountDownloadTh = 5;
        DownloadManager.instance = null;
        DownloadRecordStore.instance = null;
        NetworkMonitor.networkType = -1;
        NetworkMonitor.confirmedNetType = -1;
    }

    @Test
    @Config(shadows = XDDownloadTest.PostedCopy.class)
    public void downloadsChecksAndUnzipsTwoFilesThenStopsOnResume() throws Exception {
        // The total is the sum of both sizes. res1 gets priorities 1 and 1, and res2 gets 2 and 2.
        XDDownload.initDownload(res1.length + res2.length, 0, zips, out, records);
        XDDownload.addDownloadInfo(url("res1.zip"), md5(res1), res1.length, 1, 1, 0);
        XDDownload.addDownloadInfo(url("res2.zip"), md5(res2), res2.length, 2, 2, 0);
        XDDownload.startDownload();
        // U.unzipDone comes last, after both downloads and both unzips.
        settle(() -> calls.contains("U.unzipDone()"));

        assertTrue(calls.toString(), calls.contains("D.complete[" + url("res1.zip") + ", " + zips + "/res1.zip]"));
        assertTrue(calls.contains("D.complete[" + url("res2.zip") + ", " + zips + "/res2.zip]"));
        assertTrue(calls.contains("D.downloadDone[]"));
        assertTrue(calls.contains("U.progress[" + zips + "/res1.zip, 1.0]"));
        // res1 finishes unzipping before res2, following their priorities.
        assertTrue(calls.indexOf("U.complete[" + zips + "/res1.zip]") < calls.indexOf("U.complete[" + zips + "/res2.zip]"));
        assertEquals(50000, new File(out, "dir/b.txt").length());
        assertEquals("hello c", read(new File(out, "c.txt")));
        // A zip is deleted once it has been unzipped.
        assertFalse(new File(zips, "res1.zip").exists());
        // The service's foreground notification ends with allDoneTip and progress 100, as the
        // PostedCopy shadow kept it when posted.
        assertEquals(2056, shadowOf(svc).getLastForegroundNotificationId());
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2056);
        assertEquals(svc.allDoneTip, done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(XDDownload.isNtfEnable());
        // Starts the app's notification settings screen.
        XDDownload.goToNtfSettingView();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // all done without error: the next onResume stops the service and clears the state
        XDDownload.onResume();
        settle(() -> XDDownload.mService == null);
        // One unbinding and a null DownloadManager.instance show that the state was cleared.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(DownloadManager.instance);
    }

    @Test
    public void failuresCarryTheirScopeAndOnlyRetriableOnesRetryUntilReDownload() throws Exception {
        // res2 is served with bytes that fail its md5, res1 fails once with 500, and res3 is not
        // served at all.
        files.put("/res2.zip", "not the zip".getBytes(StandardCharsets.UTF_8));
        failOnce.add("/res1.zip");
        // Counts res2's size twice, because res3 uses res2's size and md5.
        XDDownload.initDownload(res1.length + 2L * res2.length, 0, zips, out, records);
        XDDownload.addDownloadInfo(url("res1.zip"), md5(res1), res1.length, 1, 1, 0);
        XDDownload.addDownloadInfo(url("res2.zip"), md5(res2), res2.length, 1, 1, 0);
        XDDownload.addDownloadInfo(url("res3.zip"), md5(res2), res2.length, 1, 1, 0);
        XDDownload.startDownload();
        // A downloadDone carrying an errorMsg ends the first round.
        settle(() -> calls().stream().anyMatch(c -> c.startsWith("D.downloadDone[errorMsg&:&")));

        // Each failure message joins key&:&value pairs with |&$|. The scope is 0 for HTTP errors
        // and 7 for the md5 mismatch, and the status code comes last.
        assertTrue(calls.toString(), calls.contains("D.failure[" + url("res1.zip") + ", 0, errorMsg&:&unkown responseCode!|&$|errorScope&:&0|&$|responseCode&:&500|&$|downloadUrl&:&" + url("res1.zip") + ", 500]"));
        assertTrue(calls.contains("D.failure[" + url("res2.zip") + ", 7, errorMsg&:&" + url("res2.zip") + " md5 verify failure!!!|&$|errorScope&:&7|&$|responseCode&:&200|&$|downloadUrl&:&" + url("res2.zip") + ", 200]"));
        assertTrue(calls().stream().anyMatch(c -> c.startsWith("D.failure[" + url("res3.zip") + ", 0, ") && c.endsWith(", 404]")));
        // the 500 is retried by the manager, the 404 and the bad md5 are not
        assertTrue(calls.contains("D.complete[" + url("res1.zip") + ", " + zips + "/res1.zip]"));
        // res3 is requested exactly once and without Range, so its 404 was not retried.
        assertEquals(1, Collections.frequency(new ArrayList<>(requests), "/res3.zip null"));
        // The file whose md5 failed is not kept under its final name.
        assertFalse(new File(zips, "res2.zip").exists());
        // With failures left, unzip does not run.
        assertFalse(calls.contains("U.unzipDone()"));

        files.put("/res2.zip", res2);
        files.put("/res3.zip", res2);
        calls.clear();
        // Once correct bytes are served, reDownload completes res3 and the round then unzips
        // everything.
        XDDownload.reDownload();
        settle(() -> calls.contains("U.unzipDone()"));
        assertTrue(calls.toString(), calls.contains("D.complete[" + url("res3.zip") + ", " + zips + "/res3.zip]"));
        assertTrue(calls.contains("D.downloadDone[]"));
        assertEquals(50000, new File(out, "dir/b.txt").length());
    }

    @Test
    public void pauseStopsTheTransferAndContinueResumesItWithRange() throws Exception {
        // Allows a single download thread.
        XDDownload.setMaxThreadCountForDl(1, 150);
        XDDownload.initDownload(res1.length, 0, zips, out, records);
        XDDownload.addDownloadInfo(url("res1.zip"), md5(res1), res1.length, 1, 1, 0);
        XDDownload.startDownload();
        // A download is written to name.tmp until it completes, so this file's length shows the
        // progress.
        File part = new File(zips, "res1.zip.tmp");
        settle(() -> part.length() > 0);
        XDDownload.pauseDownload();
        // Pausing reports a failure with scope 4 and leaves the part file in place.
        settle(() -> calls().stream().anyMatch(c -> c.startsWith("D.failure[" + url("res1.zip") + ", 4, ")));
        long kept = part.length();
        assertTrue(kept > 0 && kept < res1.length);
        assertFalse(calls().stream().anyMatch(c -> c.startsWith("D.complete")));

        XDDownload.continueDownload();
        settle(() -> calls.contains("U.unzipDone()"));
        // The second request asks for bytes from the kept length onward, so the transfer resumed
        // instead of restarting.
        assertEquals(Arrays.asList("/res1.zip null", "/res1.zip bytes=" + kept + "-"), requests);
        assertTrue(calls.contains("D.complete[" + url("res1.zip") + ", " + zips + "/res1.zip]"));
        // downloadDone is reported only once, not for the paused round.
        assertEquals(1, Collections.frequency(calls(), "D.downloadDone[]"));
        assertEquals(50000, new File(out, "dir/b.txt").length());
    }

    @Test
    public void aServerIgnoringRangeGivesTheWholeFileWhichReplacesTheSavedPart() throws Exception {
        ignoreRange.add("/res2.zip");
        // A 50-byte prefix of res2 is left as a part file, and the server will answer its Range
        // with the whole body.
        Files.write(new File(zips, "res2.zip.tmp").toPath(), Arrays.copyOf(res2, 50));
        XDDownload.initDownload(res2.length, 0, zips, out, records);
        XDDownload.addDownloadInfo(url("res2.zip"), md5(res2), res2.length, 1, 1, 0);
        XDDownload.startDownload();
        settle(() -> calls().stream().anyMatch(c -> c.startsWith("D.downloadDone")));
        // A single request carrying the Range is sent, and the whole body replaces the part.
        assertEquals(Arrays.asList("/res2.zip bytes=50-"), requests);
        assertTrue(calls.toString(), calls.contains("D.downloadDone[]"));
        settle(() -> calls.contains("U.unzipDone()"));
    }

    @Test
    public void withoutTheActivityNoNotificationIsBuiltAndTheDownloadFinishes() throws Exception {
        // With no context the service builds no notification, yet the download and the unzip still
        // complete.
        XDDownload.mContext = null;
        XDDownload.initDownload(res2.length, 0, zips, out, records);
        XDDownload.addDownloadInfo(url("res2.zip"), md5(res2), res2.length, 1, 1, 0);
        XDDownload.startDownload();
        settle(() -> calls.contains("U.unzipDone()"));
        assertNull(svc.notificationBuilder);
    }

    @Test
    public void unzipWaitsForEnableRefusesFilesInUseAndKeepsRecordsOfTheRest() throws Exception {
        String zip = zips + "/res1.zip";
        Files.write(new File(zip).toPath(), res1);
        // Of the three records, a.txt and dir/b.txt are entries of res1, and other.txt is not.
        Files.write(new File(records).toPath(), "a.txt;1\ndir/b.txt;2\nother.txt;3\n".getBytes(StandardCharsets.UTF_8));
        // While unzip is disabled, startUnzip runs nothing and calls stays empty.
        XDDownload.isEnableUnzip(false, false);
        XDDownload.initDownload(0, 0, zips, out, records);
        settle(() -> true);
        // using_files lists names in use. a.txt is one of res1's entries, so unzipping res1 fails
        // with code 12 and writes nothing.
        Files.write(new File(zips, "using_files").toPath(), "other.txt\na.txt\n".getBytes(StandardCharsets.UTF_8));
        XDDownload.addZipInfo(zip, "", 1, 1);
        XDDownload.startUnzip();
        settle(() -> true);
        assertTrue(calls.toString(), calls.isEmpty());

        XDDownload.isEnableUnzip(true, false);
        XDDownload.startUnzip();
        settle(() -> calls.contains("U.unzipDone()"));
        assertEquals(calls.toString(), "U.unzipStart[" + zip + "]", calls.get(0));
        assertTrue(calls.contains("U.failure[" + zip + ", the file in zip:" + zip + " is using!, 12]"));
        assertFalse(new File(out).exists());

        // Once using_files is gone, the zip unzips, records keep only other.txt, and the zip is
        // deleted.
        new File(zips, "using_files").delete();
        calls.clear();
        XDDownload.addZipInfo(zip, "", 1, 1);
        XDDownload.startUnzip();
        settle(() -> calls.contains("U.unzipDone()"));
        assertTrue(calls.toString(), calls.contains("U.complete[" + zip + "]"));
        assertEquals("hello a", read(new File(out, "a.txt")));
        assertEquals(50000, new File(out, "dir/b.txt").length());
        assertEquals("other.txt;3\n", read(new File(records)));
        assertFalse(new File(zip).exists());
    }

    @Test
    public void queuesSortByPriorityWithManyEqualPriorities() {
        List<DownloadManager.TaskInfo> queue = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            // 64 tasks whose priorities cycle 0, 1, 2, so many of them compare equal.
            DownloadManager.TaskInfo info = new DownloadManager.TaskInfo("z" + i, "", i % 3, 0);
            info.downloadPriority = i % 3;
            queue.add(info);
        }
        Random random = new Random(7);
        // Twenty seeded shuffle-and-sort rounds with both comparators. An inconsistent comparator
        // would throw from sort or leave the unzip order out of ascending.
        for (int round = 0; round < 20; round++) {
            Collections.shuffle(queue, random);
            Collections.sort(queue, new DownloadPriorityComparator(null));
            Collections.shuffle(queue, random);
            Collections.sort(queue, new UnzipPriorityComparator(null));
            for (int i = 1; i < queue.size(); i++) {
                assertTrue(queue.get(i - 1).unzipPriority <= queue.get(i).unzipPriority);
            }
        }
    }

    // ---- helpers

    /** Holds a copy of each posted notification, as a device does, so later builder changes don't show in it. */
    @Implements(NotificationManager.class)
    public static class PostedCopy extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // The clone freezes the notification as it was when posted.
            super.notify(tag, id, notification.clone());
        }
    }

    /** Unity's AndroidJavaProxy: records each call as "D.method[args]" or "U.method[args]". */
    private <T> T recorder(Class<T> type) {
        // Every interface method call arrives here. It records the interface's first letter, the
        // method name, and the arguments or () when there are none, and returns null, which the
        // void callbacks ignore.
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            calls.add(type.getSimpleName().charAt(0) + "." + m.getName() + (a == null ? "()" : Arrays.toString(a)));
            return null;
        }));
    }

    /** Runs the callback thread and the main looper until done holds. */
    private void settle(BooleanSupplier done) throws Exception {
        // Each pass sleeps, idles the main looper and waits for the callback pool, so posted
        // callbacks are in calls before done is checked. Being a do-while, settle(() -> true)
        // drains exactly once.
        long end = System.currentTimeMillis() + 20000;
        do {
            assertTrue("timed out; calls " + calls + " requests " + requests, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            DownloadManager.callbackPool.submit(() -> { }).get();
        } while (!done.getAsBoolean());
    }

    /**
     * A snapshot to stream over while other threads keep appending to calls.
     */
    private List<String> calls() {
        return new ArrayList<>(calls);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds the lowercase hex MD5, two digits per byte, in the form addDownloadInfo is given.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Arguments alternate entry name and bytes. Closing the stream writes the zip's end before
     * toByteArray reads it.
     */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) entries[i]));
                zos.write((byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }
}
