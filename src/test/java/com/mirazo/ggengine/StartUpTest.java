/*
 * Checks start-up under each setting. The default manifest meta-data has the library on, store
 * GOOGLE and a product id, and tests turn these off through configure. With the library off, the
 * game starts GGEngineSplashActivity for a result and shows its GL view only after the splash
 * answers. With the library on, its own start path is checked through its "test" log tag. The last
 * test pins the main-file size rule and its AMAZON exception.
 */
package com.mirazo.ggengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** J1 to J4: the launcher, the splash, the Big Fish start-up and the expansion file check. */
public class StartUpTest extends GameTestBase {
    @Test
    public void launcherReadsTheManifestAndLoadsTheEngine() throws Exception {
        putMainFile(MAIN_FILE_SIZE);
        startGame();
        // These values come from the test manifest's meta-data, read by Init when the game starts.
        assertTrue(GGEngineBuildConfig.bfgEnabled());
        assertEquals(GGEngineBuildConfig.StoreType.GOOGLE, GGEngineBuildConfig.appStore());
        assertEquals("com.mirazo.ggengine.fullgame", GGEngineBuildConfig.getProductId());
        createSurface();
        assertTrue(engineLog().contains("GGEngineInit()"));
        // The asset directory the engine gets is the main file's folder.
        assertTrue(engineLog().contains("GGEngineAssetDirectory(" + mainFile().getParent() + ")"));
    }

    @Test
    public void splashShowsEachImageThenHandsOverToTheGameView() throws Exception {
        configure("GOOGLE", false);
        putMainFile(MAIN_FILE_SIZE);
        game = Robolectric.buildActivity(GGEngineGameActivity.class).setup().get();
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        Activity splash = Robolectric.buildActivity(GGEngineSplashActivity.class, started.intent).setup().get();
        ImageSwitcher images = splash.findViewById(R.id.imageSwitcher);
        assertTrue(shows(images, R.drawable.splash_1));
        // Two seconds on the looper clock move the splash to its second image without finishing
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(shows(images, R.drawable.splash_2));
        assertFalse(splash.isFinishing());

        long now = SystemClock.uptimeMillis();
        splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A touch ends the splash; 300 ms on the clock is enough for it to finish with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());

        // Handing the splash's answer to the game puts up the GL view, with the EditText beside
        // it.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(splash).getResultIntent());
        assertNotNull(view());
        assertTrue(((android.view.ViewGroup) view().getParent()).getChildAt(1) instanceof EditText);

        // With Big Fish on, the library finishes the splash.
        configure("GOOGLE", true);
        new GGEngineBuildConfig().Init(game);
        // Built without an intent; the library finishes it within five seconds on the looper
        // clock.
        splash = Robolectric.buildActivity(GGEngineSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(splash.isFinishing());
    }

    private static boolean shows(ImageSwitcher images, int drawable) {
        for (int i = 0; i < images.getChildCount(); i++) {
            ImageView image = (ImageView) images.getChildAt(i);
            if (image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bigFishBrandingLeadsToTheGameViewAndAnInitializedLibraryStartsAtOnce() throws Exception {
        putMainFile(MAIN_FILE_SIZE);
        game = Robolectric.buildActivity(GGEngineGameActivity.class).setup().get();
        assertNotNull(view());
        // The library logs its cold start once.
        assertEquals(1, java.util.Collections.frequency(log("test"), "test- coldstart"));

        // Only created, not started or resumed: the library is already set up, so the view comes
        // at once and no second cold start is logged.
        game = Robolectric.buildActivity(GGEngineGameActivity.class).create().get();
        assertNotNull(view());
        assertEquals(1, java.util.Collections.frequency(log("test"), "test- coldstart"));
    }

    @Test
    public void expansionFileMustHaveTheExactSizeExceptOnAmazon() throws Exception {
        startGame();
        // No main file yet.
        assertFalse(game.assetFilesDelivered());
        putMainFile(MAIN_FILE_SIZE - 1);
        // One byte short fails even though the file exists.
        assertFalse(game.assetFilesDelivered());
        assertTrue(mainFile().exists());
        putMainFile(MAIN_FILE_SIZE);
        assertTrue(game.assetFilesDelivered());

        mainFile().delete();
        // With store AMAZON the check passes without any file.
        configure("AMAZON", true);
        new GGEngineBuildConfig().Init(game);
        assertTrue(game.assetFilesDelivered());
    }
}
