/*
 * Tests LVSDKBridge.uploadLog, which zips the log directory's .log files and sends the zip to a
 * server, and tests the timeout of LVHttpUtils.doPutSync. The whole-upload test points the upload
 * at a local LogServer through a system property. It then unzips what the server stored under the
 * returned name and compares each entry with the file on disk. The remaining tests pin the
 * negative codes for a missing context (-10), a missing log directory (-1) and an empty one (-2).
 */
package com.lanvitor.rtc.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.internal.network.LVHttpUtils;
import com.lanvitor.rtc.internal.utils.LVFileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import logserver.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LVSDKBridgeTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File logDir = LVFileUtils.getLogFileDir(ctx);

    @Test
    public void uploadArrivesWholeAtServer() throws Exception {
        // Port 0 lets the server pick a free port.
        LogServer server = new LogServer(0);
        // Set before the engine is created and the upload runs, pointing the upload at the local
        // server's presign address.
        System.setProperty("linkv.log_upload_url", server.presignUrl());
        try {
            // Creates the engine with this context before uploading. Without a context or a log
            // directory, uploadLog only returns an error code, as the tests below show.
            LVRTCEngine.getInstance(ctx);
            Pair<Integer, String> r = LVSDKBridge.uploadLog("app1", "u1", "room1", "100", "200");
            // 0 means the upload succeeded, and r.second is the name the server stored the zip
            // under.
            assertEquals(0, (int) r.first);
            Map<String, byte[]> got = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.stored(r.second)))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) got.put(e.getName(), zip.readAllBytes());
            }
            // Equal counts, plus a lookup of every .log file by name, mean the zip holds exactly
            // the directory's log files.
            File[] logs = logDir.listFiles((d, n) -> n.endsWith(".log"));
            assertEquals(logs.length, got.size());
            for (File f : logs) { // the zip's CRCs held; the SDK logs on after zipping, so each entry is a prefix
                byte[] now = Files.readAllBytes(f.toPath()), sent = got.get(f.getName());
                assertTrue(sent.length > 0);
                assertArrayEquals(sent, Arrays.copyOf(now, sent.length));
            }
            // No tmp directory may be left in the log directory after the upload.
            assertFalse(new File(logDir, "tmp").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadGivesUpOnAServerThatNeverAnswers() throws Exception {
        // A 100-byte body is enough here, since its content never reaches a handler.
        File zip = File.createTempFile("log", ".zip");
        Files.write(zip.toPath(), new byte[100]);
        // With backlog 1 on loopback, the connection is accepted by the system but nothing ever
        // reads or answers, so only the timeout can end the PUT.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/store/x.zip";
            // Runs on another thread under a 10 s cap, so a PUT that ignored its 500 timeout
            // argument fails the test instead of hanging it. -1 is the give-up code.
            Pair<Integer, String> r = CompletableFuture.supplyAsync(() -> LVHttpUtils.doPutSync(url, zip, "", null, 500))
                    .get(10, TimeUnit.SECONDS);
            assertEquals(-1, (int) r.first);
        }
    }

    @Test
    public void withoutContextReturnsMinus10() {
        // With no context set, uploadLog answers -10 before looking at any file.
        LVSDKBridge.setContext(null);
        assertEquals(-10, (int) LVSDKBridge.uploadLog("a", "u", "r", "1", "2").first);
    }

    @Test
    public void withoutLogDirReturnsMinus1() {
        LVSDKBridge.setContext(ctx);
        // With a context but no log directory yet, the result is -1.
        assertEquals(-1, (int) LVSDKBridge.uploadLog("a", "u", "r", "1", "2").first);
    }

    @Test
    public void withoutLogFilesReturnsMinus2() {
        LVSDKBridge.setContext(ctx);
        // The directory exists but holds no .log files, which gives -2.
        logDir.mkdirs();
        assertEquals(-2, (int) LVSDKBridge.uploadLog("a", "u", "r", "1", "2").first);
    }
}
