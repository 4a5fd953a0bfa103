/*
 * Drives the engine's calls back into Java through GGEngineRenderer's static methods and
 * GGEngineGameActivity, once startGame has the activity up. The save test checks the round trip of
 * a name and its data. The close test runs once with the library on and once with it off. The busy
 * test runs the main looper so that the posted dialog work takes effect.
 */
package com.mirazo.ggengine;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J10 to J12: the engine's save files, closing the app and the busy indicator. */
public class CallbackTest extends GameTestBase {
    /**
     * The names used are ASCII, so name.length() equals the byte count passed with them.
     */
    private static boolean write(String name, byte[] data) {
        return GGEngineRenderer.writeData(name.length(), name.getBytes(), data.length, data);
    }

    private static boolean read(String name, byte[] data) {
        return GGEngineRenderer.readData(name.length(), name.getBytes(), data.length, data);
    }

    @Test
    public void savesAreWrittenReadAndRemovedUnderMappedNames() throws Exception {
        startGame();
        byte[] saved = new byte[3];
        // Nothing is saved yet, so the read fails.
        assertFalse(read("save-1/slot 2", saved));
        assertTrue(write("save-1/slot 2", new byte[] { 1, 2, 3 }));
        // The name written with a dash, slash and space is read back under save1.slot2.
        assertTrue(read("save1.slot2", saved));
        assertArrayEquals(new byte[] { 1, 2, 3 }, saved);
        // 11 is the length of save1.slot2; the second remove fails because the file is gone.
        assertTrue(GGEngineRenderer.removeFile(11, "save1.slot2".getBytes()));
        assertFalse(GGEngineRenderer.removeFile(11, "save1.slot2".getBytes()));
    }

    @Test
    public void closeAppFinishesTheActivityOrAllThatTheLibraryKnows() throws Exception {
        putMainFile(MAIN_FILE_SIZE);
        GGEngineGameActivity first = startGame();
        // With the library on by default, one closeApp finishes both activities.
        GGEngineGameActivity second = Robolectric.buildActivity(GGEngineGameActivity.class).setup().get();
        GGEngineRenderer.closeApp();
        assertTrue(first.isFinishing() && second.isFinishing());

        // With the library off, only the current game activity is checked.
        configure("GOOGLE", false);
        startGame();
        GGEngineRenderer.closeApp();
        assertTrue(game.isFinishing());
    }

    @Test
    public void busyIndicatorShowsAndHides() throws Exception {
        startGame();
        GGEngineGameActivity.showBusyAnim();
        idle();
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy instanceof ProgressDialog && busy.isShowing());
        GGEngineGameActivity.hideBusyAnim();
        idle();
        assertFalse(busy.isShowing());
    }
}
