/*
 * Builds touches, keys and soft-keyboard edits by hand and checks, through the GGEngine log, which
 * engine calls they turn into. Taps, pans and swipes reach the engine on the next drawFrame, so
 * those checks draw a frame and keep only that frame's input lines. The field time is the one
 * clock for all these events: each touch moves it on 60 ms and each new gesture a further second,
 * so gestures a second apart aren't read as one.
 */
package com.mirazo.ggengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** J7 to J9: touch, keys and the soft keyboard reach the engine. */
public class InputTest extends GameTestBase {
    private long time = 1000;

    /** A touch of one or two fingers, at x0,y0 and x1,y1. */
    private boolean touch(int action, float... xy) {
        // The coordinates come in pairs, so four floats give two fingers with ids 0 and 1.
        int fingers = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[fingers];
        PointerCoords[] coords = new PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 60;
        // The down time is 0 for every event; the zeros after the pointer count leave meta state,
        // buttons, device, edges, source and flags unset, and the two 1s are the x and y
        // precision.
        MotionEvent event = MotionEvent.obtain(0, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        boolean handled = view().onTouchEvent(event);
        event.recycle(); // as Android does once the view has handled it
        return handled;
    }

    private List<String> frame() {
        int before = engineLog().size();
        drawFrame();
        // Drops the last four lines, which a frame logs after the queued input (LifeCycleTest
        // finds GGEngineUpdate and GGEngineRender there), so only the gestures remain.
        return engineLog().subList(before, engineLog().size() - 4);
    }

    private List<String> drag(float x0, float y0, float x1, float y1) {
        // A second's gap so this drag isn't joined to the gesture before it.
        time += 1000;
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
        return frame();
    }

    @Test
    public void gesturesReachTheEngineOnTheNextFrame() throws Exception {
        putMainFile(MAIN_FILE_SIZE);
        startGame();
        // Before the surface exists, the view doesn't handle touches.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 1, 1));
        createSurface();
        // No input yet, so the frame adds only its own four lines.
        assertEquals(List.of(), frame());

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        // Two taps 60 ms apart but at different places stay two single taps.
        assertEquals(List.of("GGEngineOneFingerTap(100, 200)", "GGEngineOneFingerTap(300, 300)"), frame());

        time += 1000;
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // The same place twice within 60 ms is expected to log a double tap.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        assertTrue(frame().contains("GGEngineOneFingerDoubleTap(100, 200)"));

        // A drag logs a pan while moving, then a swipe, then a final pan flagged true on release.
        assertEquals(List.of("GGEngineOneFingerPan(200, 100, -100, 0, false)", "GGEngineOneFingerSwipe(100, 100, 2)",
                "GGEngineOneFingerPan(200, 100, 0, 0, true)"), drag(100, 100, 200, 100));
        // The 50 px rule: a release after a small jittery move is still a tap.
        assertTrue(drag(100, 100, 130, 80).contains("GGEngineOneFingerTap(130, 80)"));
        // A 200 px vertical drag is expected as a swipe.
        assertTrue(drag(100, 300, 100, 100).contains("GGEngineOneFingerSwipe(100, 300, 1)"));

        time += 1000;
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        // << binds tighter than |, so this is ACTION_POINTER_DOWN with pointer index 1 in the
        // index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 200, 500, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200, 600, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200, 700, 200);
        // The fingers start 200 px apart, spread to 400 and then 600 around x 400, and the pinch
        // line is in the log without a frame being drawn.
        assertTrue(engineLog().contains("GGEngineTwoFingerPinch(400, 200, 200)"));
    }

    @Test
    public void keysReachTheEngine() throws Exception {
        putMainFile(MAIN_FILE_SIZE);
        startGame();
        createSurface();
        game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        game.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        view().onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // dispatchKeyEvent returns false for volume up, and the engine gets nothing for it, as
        // checked below.
        assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Start-up and surface creation log the first twelve lines; KEYCODE_A reaches the engine
        // as 29, while DEL through the view is expected as 8.
        assertEquals(List.of("GGEngineKeyDown(29)", "GGEngineKeyUp(29)", "GGEngineKeyDown(8)"), engineLog().subList(12, 15));
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        awaitLog("GGEngine", "GGEngineBackPressed()");
        // Back goes to the engine and doesn't close the activity.
        assertFalse(game.isFinishing());
        assertFalse(engineLog().contains("GGEngineKeyDown(24)"));

        InputMethodManager keyboard = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        GGEngineRenderer.openKeyboard();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Enter hides the soft keyboard.
        game.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void softKeyboardTextIsReplayedToTheEngine() throws Exception {
        putMainFile(MAIN_FILE_SIZE);
        startGame();
        createSurface();
        // The second child of the GL view's parent is the EditText that collects soft-keyboard
        // text.
        EditText field = (EditText) ((ViewGroup) view().getParent()).getChildAt(1);
        GGEngineRenderer.openKeyboard();
        field.getText().append("a");
        // Counted after a is typed, so only the lines for b and 1 follow.
        int before = engineLog().size();
        field.getText().append("b");
        field.getText().append("1");
        // b is expected as a backspace followed by a and b again, and the digit 1 adds nothing.
        assertEquals(List.of("GGEngineKeyDown(8)", "GGEngineKeyUp(8)", "GGEngineKeyDown(97)", "GGEngineKeyUp(97)",
                "GGEngineKeyDown(98)", "GGEngineKeyUp(98)"), engineLog().subList(before, engineLog().size()));
        field.getText().append("Cdefghijk");
        // The 1 was kept out and the text stops at ten characters, so of the appended letters only
        // Cdefghij stay.
        assertEquals("abCdefghij", field.getText().toString());
        assertTrue(engineLog().contains("GGEngineKeyDown(67)"));
        before = engineLog().size();
        GGEngineGameActivity.clearKeyboard();
        // One backspace for each of the ten characters in the field.
        assertEquals(10, Collections.frequency(engineLog().subList(before, engineLog().size()), "GGEngineKeyDown(8)"));

        // The engine calls these from its own thread: they run on the UI thread.
        InputMethodManager keyboard = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        // join makes sure the call has returned before the check, yet the keyboard is still shown
        // until the looper runs the posted work.
        onOtherThread(GGEngineRenderer::closeKeyboard);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Moving the clock on one second runs the hide that came due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        onOtherThread(GGEngineRenderer::toggleKeyboard);
        idle();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    private static void onOtherThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }
}
