/*
 * Follows one game from surface creation to destroy and checks the order of engine calls in the
 * GGEngine log. Calls that are logged from another thread or a later looper task are awaited with
 * awaitLog rather than checked at once.
 */
package com.mirazo.ggengine;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** J6: the renderer's callbacks and the activity's life cycle reach the engine. */
public class LifeCycleTest extends GameTestBase {
    @Test
    public void engineFollowsSurfaceFramesAndTheActivity() throws Exception {
        putMainFile(MAIN_FILE_SIZE);
        startGame();
        createSurface();
        // A second onSurfaceCreated: engine init stays at one, while GL init is logged for each of
        // the three renderer callbacks so far.
        view().mRenderer.onSurfaceCreated(null, null);
        assertEquals(1, Collections.frequency(engineLog(), "GGEngineInit()"));
        assertEquals(3, Collections.frequency(engineLog(), "GGEngineInitOpenGL()"));

        long now = SystemClock.uptimeMillis();
        view().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 6, 0));
        view().onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 6, 0));
        int before = engineLog().size();
        drawFrame();
        List<String> frame = engineLog().subList(before, engineLog().size());
        assertEquals("GGEngineOneFingerTap(5, 6)", frame.get(0));
        // After the tap come two more lines, then the update and the render.
        assertTrue(frame.get(3).startsWith("GGEngineUpdate("));
        assertEquals("GGEngineRender()", frame.get(4));

        controller.pause();
        awaitLog("GGEngine", "GGEnginePause()");
        controller.resume();
        game.onBackPressed();
        awaitLog("GGEngine", "GGEngineBackPressed()");
        // resume alone doesn't resume the engine; the window focus below does.
        assertFalse(engineLog().contains("GGEngineResume()"));
        // The day that passes while paused isn't counted: the first update after focus returns
        // gets only the 17 ms since then, 0.017 s.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        game.onWindowFocusChanged(true);
        awaitLog("GGEngine", "GGEngineResume()");
        ShadowSystemClock.advanceBy(Duration.ofMillis(17));
        drawFrame();
        assertTrue(engineLog().contains("GGEngineUpdate(0.017)"));

        // Robolectric detaches the view as soon as onDestroy returns, which can stop the GL thread
        // before it runs the queued shutdown; the view stays attached here.
        ReflectionHelpers.setField(game, "mWindowAdded", false);
        controller.pause().stop().destroy();
        awaitLog("GGEngine", "GGEngineShutdown()");
    }
}
