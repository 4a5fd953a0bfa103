/*
 * Shared set-up for the Robolectric tests. Each test gets a reset library and mounted storage,
 * then builds GGEngineGameActivity and lets the activities it starts for a result run to their
 * end. The tests call the renderer's GL callbacks themselves on the test thread. The manifest
 * meta-data is changed in place through the shadow package manager, and the build settings pick it
 * up at the next GGEngineBuildConfig.Init. The log helpers read Robolectric's captured log, which
 * is how the tests see what reached the engine.
 */
package com.mirazo.ggengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;
import com.bigfishgames.bfglib.bfgSplash;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the game as Android would and drives its renderer as the GL thread would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * The size the expansion-file check expects; StartUpTest shows that one byte less fails it.
     */
    static final long MAIN_FILE_SIZE = 286690182L;

    /**
     * Set by startGame; LifeCycleTest drives pause, stop and destroy through it.
     */
    protected ActivityController<GGEngineGameActivity> controller;
    protected GGEngineGameActivity game;

    @Before
    public void resetDevice() throws Exception {
        // The library's state lives in static fields, which outlive a test.
        setStatic(NSNotificationCenter.class, "sDefaultCenter", new NSNotificationCenter());
        setStatic(bfgManager.class, "sInitialized", false);
        ((List<?>) getStatic(bfgManager.class, "sActivities")).clear();
        ((java.util.Map<?, ?>) getStatic(com.bigfishgames.bfglib.bfgSettings.class, "sValues")).clear();
        setStatic(bfgSplash.class, "sNewsletterSent", false);
        // Each test starts with the store reporting no purchase.
        setBfgStorePaid(null);
        // Mounted storage, so the downloader doesn't answer storageAccessFailed unless a test
        // removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The Big Fish store's answer: this product paid, or null for unpaid. */
    static void setBfgStorePaid(String productId) throws Exception {
        setStatic(bfgPurchase.class, "sStorePaidProduct", productId);
    }

    static Object getStatic(Class<?> cls, String name) throws Exception {
        // getDeclaredField finds fields of this class only, not of its superclasses, and
        // setAccessible lets the test reach private ones.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The manifest's meta-data, as the build's settings. */
    static Bundle settings() {
        // Returns the live bundle, so a put here changes the meta-data that the next
        // GGEngineBuildConfig.Init reads.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.mirazo.ggengine").applicationInfo.metaData;
    }

    /**
     * Takes effect only once GGEngineBuildConfig.Init runs again, as it does in the tests that
     * call Init after configure.
     */
    static void configure(String store, boolean bfgEnabled) {
        settings().putString("ggengine.appStore", store);
        settings().putBoolean("ggengine.bfgEnabled", bfgEnabled);
    }

    static File mainFile() {
        // The folder and name that Helpers gives for the main file of version 1 of this package;
        // StartUpTest expects its parent as the engine's asset directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.mirazo.ggengine/main.1.com.mirazo.ggengine.obb");
    }

    /** Puts the main expansion file on the device as the store installs it: a sparse file of that size. */
    static void putMainFile(long size) throws Exception {
        mainFile().getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(mainFile(), "rw")) {
            // setLength extends or truncates the same file, so a test can change its size by
            // calling this again.
            file.setLength(size);
        }
    }

    static void idle() {
        // Runs the tasks that are due now on the main looper, without moving the clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    GGEngineGameActivity startGame() throws Exception {
        controller = Robolectric.buildActivity(GGEngineGameActivity.class).setup();
        game = controller.get();
        playStartedActivities(game);
        return game;
    }

    /** Runs each activity started for a result until it finishes and hands its result back. */
    @SuppressWarnings("unchecked")
    static void playStartedActivities(Activity parent) throws Exception {
        idle();
        ShadowActivity.IntentForResult started;
        // A parent that handles a result may start another activity, which this loop then runs as
        // well.
        while ((started = shadowOf(parent).getNextStartedActivityForResult()) != null) {
            Class<Activity> cls = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
            Activity child = Robolectric.buildActivity(cls, started.intent).setup().get();
            // Up to 100 rounds, each moving the looper clock on by 500 ms so delayed tasks come
            // due and sleeping 10 ms of real time for background threads; the result is handed
            // back even if the child hasn't finished by then.
            for (int i = 0; i < 100 && !child.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(10);
            }
            shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            // Lets the parent act on the result before the next started activity is looked up.
            idle();
        }
    }

    GGEngineGLSurfaceView view() {
        // The GL view is the first child of the content view; the tests find the soft-keyboard
        // EditText as the second child.
        return (GGEngineGLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What Android's GL thread does once the surface is there. */
    void createSurface() {
        // Called on the test thread with null GL arguments and an 800 by 480 surface.
        view().mRenderer.onSurfaceCreated(null, null);
        view().mRenderer.onSurfaceChanged(null, 800, 480);
    }

    void drawFrame() {
        view().mRenderer.onDrawFrame(null);
    }

    static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    static List<String> engineLog() {
        return log("GGEngine");
    }

    /** Waits for a line that the GL thread or the main thread logs. */
    static void awaitLog(String tag, String line) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds, running the main looper each time; the
        // assert then names the line and shows the whole log.
        for (int i = 0; i < 200 && !log(tag).contains(line); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(line + " not in " + log(tag), log(tag).contains(line));
    }
}
