/*
 * Runs GGEngineDownloaderActivity against a local HTTP server from the JDK and checks what it
 * shows and answers, then feeds each answer to a fresh GGEngineGameActivity. downloader() writes
 * the address into the manifest meta-data and re-reads the build settings before the activity
 * starts, because the download thread takes the address from those settings. status() and result()
 * then poll the screen and read the answer that finishWithResult set.
 */
package com.mirazo.ggengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.mirazo.ggengine.assetdownloader.GGEngineDownloaderActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;

/** J5: the asset download screen and what the game does with each of its results. */
public class DownloaderTest extends GameTestBase {
    private static String result(Activity downloader) {
        // Every answer uses RESULT_OK; the outcome is only in the extra.
        assertEquals(Activity.RESULT_OK, shadowOf(downloader).getResultCode());
        return shadowOf(downloader).getResultIntent().getStringExtra("downloaderResult");
    }

    private static Activity downloader(String url) throws Exception {
        settings().putString("ggengine.expansionUrl", url);
        // Init must run again after the meta-data change, since getExpansionUrl returns the value
        // stored at the last Init.
        new GGEngineBuildConfig().Init(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(GGEngineDownloaderActivity.class).setup().get();
    }

    /** Waits until the download finishes or fails, and answers what the screen shows. */
    private static String status(Activity downloader) throws InterruptedException {
        TextView status = downloader.findViewById(R.id.downloaderStatus);
        // Up to 500 rounds of 10 ms, about five seconds; each round runs the main looper so the
        // status and the finish posted by the download thread take effect.
        for (int i = 0; i < 500 && !status.getText().toString().startsWith("Download failed") && !downloader.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        return status.getText().toString();
    }

    @Test
    public void downloadsTheMainFileFromTheServer() throws Exception {
        byte[] body = "expansion file bytes".getBytes();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/main.obb", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Activity downloader = downloader("http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb");
            // The 20-byte body gives the status "20 bytes".
            assertEquals(body.length + " bytes", status(downloader));
            assertEquals("downloadComplete", result(downloader));
            // mainFile() is the path the activity writes to.
            assertArrayEquals(body, Files.readAllBytes(mainFile().toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failureIsShownAndCancelBackAndMissingStorageAnswer() throws Exception {
        // A server without the file answers 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No context is registered, so /main.obb answers 404.
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb";
        Activity downloader = downloader(url);
        assertEquals("Download failed: HTTP 404", status(downloader));
        server.stop(0);
        // A failure leaves the screen open until the user acts.
        assertFalse(downloader.isFinishing());
        downloader.findViewById(R.id.cancelButton).performClick();
        assertEquals("downloadCanceled", result(downloader));

        // Back gives its answer whatever the download thread does, since only the first result
        // counts.
        downloader = downloader(url);
        downloader.onBackPressed();
        assertEquals("backButtonPressed", result(downloader));

        // With storage removed, onCreate answers before any layout or download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("storageAccessFailed", result(downloader(url)));
    }

    @Test
    public void gameFinishesOrStartsOnEachResult() throws Exception {
        // downloadComplete comes last because the main file is put in place only in that round, so
        // each earlier game finds none and starts the downloader.
        for (String result : new String[] { "storageAccessFailed", "downloadCanceled", "backButtonPressed", "downloadComplete" }) {
            game = Robolectric.buildActivity(GGEngineGameActivity.class).setup().get();
            idle();
            IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            if (result.equals("downloadComplete")) {
                putMainFile(MAIN_FILE_SIZE);
            }
            assertEquals(GGEngineDownloaderActivity.class.getName(), started.intent.getComponent().getClassName());
            shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("downloaderResult", result));
            // The game is expected to finish on every answer except downloadComplete.
            assertEquals(result.equals("downloadComplete"), !game.isFinishing());
        }
        assertNotNull(view());
    }
}
