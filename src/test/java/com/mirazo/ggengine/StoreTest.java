/*
 * Drives the game's purchase, ad, page, sharing and analytics calls through GGEngineRenderer's
 * static methods and checks what reaches the library, read back as log lines under the tags "bfg"
 * and "GGEngine". Before each test the PlayStore service is bound under the Play Store's billing
 * component, so the game's purchase queries reach it, and its bought flag decides whether PRODUCT
 * is owned. The library's store has a separate paid state, set through setBfgStorePaid, and the
 * tests change the two states in a set order between calls. bfgManager posts its runnables to the
 * main looper, so the tests call idle() or awaitLog before checking a result.
 */
package com.mirazo.ggengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandInService;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgPurchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** J13 to J20: purchases, ads, the Big Fish pages, sharing, analytics, the main menu and dialogs. */
public class StoreTest extends GameTestBase {
    /**
     * The billing service reports this id as owned, and the library's completePurchase counts a
     * purchase as paid only when its product id equals the one given to setBfgStorePaid, so both
     * must use this same string.
     */
    static final String PRODUCT = "com.mirazo.ggengine.fullgame";
    /**
     * A new instance is made for each test and bound in installPlayStore, so a value of bought
     * never carries into the next test.
     */
    private final PlayStore billing = new PlayStore();

    /** The Play Store's service, which owns the product once the test says the user has bought it. */
    static class PlayStore extends InAppBillingStandInService {
        /**
         * volatile, so a change made on the test thread is seen by whichever thread calls
         * getPurchases.
         */
        volatile boolean bought;

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The base answer has RESPONSE_CODE 0 and an empty owned-item list; once bought is
            // set, PRODUCT is added to that list, so the product reads back as owned.
            Bundle response = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (bought) {
                response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(PRODUCT);
            }
            return response;
        }
    }

    @Before
    public void installPlayStore() throws Exception {
        // Robolectric hands billing to any bindService call aimed at this component, and
        // IInAppBillingService.Stub.asInterface then finds it through queryLocalInterface.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        putMainFile(MAIN_FILE_SIZE);
    }

    /**
     * Android's showDialog builds a dialog through onCreateDialog(int, Bundle), which the game
     * overrides; Robolectric's calls onCreateDialog(int) alone, so the game's dialogs are handed to it.
     */
    private void startGameWithDialogs() throws Exception {
        startGame();
        // Robolectric's showDialog looks up this map by id, so filling it in advance makes the
        // game's own dialogs the ones that are shown.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(game), "dialogForId");
        // These are the ids the tests show: 1, 2, 3, 5, 8 and 9 in the text check, and 4 as the
        // purchase prompt.
        for (int id : new int[] { 1, 2, 3, 4, 5, 8, 9 }) {
            dialogs.put(id, game.onCreateDialog(id, null));
        }
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already have been dismissed; returning null for a hidden one lets
        // a test assert that no dialog is up.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static void confirmPurchase() {
        GGEngineRenderer.bigFishInAppPurchase();
        idle();
        assertEquals("Purchase GG Engine?", title(shownDialog()));
        // What follows the positive button depends on the store state the caller has set before
        // this call.
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void purchaseAsksConfirmsAndCompletesOrFails() throws Exception {
        startGameWithDialogs();
        createSurface();
        // With neither bought nor the library's store paid, the confirmed purchase ends in the
        // "Can't make purchases" dialog.
        confirmPurchase();
        assertEquals("Can't make purchases", title(shownDialog()));
        shownDialog().dismiss();
        billing.bought = true;
        // Running the main-looper work due within two seconds lets the game ask again;
        // getPurchases now lists PRODUCT, so success is logged to both the engine and the library.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitLog("GGEngine", "GGEnginePurchaseSucceeded()");
        assertTrue(log("bfg").contains("logPurchaseSuccessful()"));

        // With the library's store paid, completePurchase stores a PURCHASEKEY setting and posts
        // the succeeded notification, which shows "Purchase Complete".
        setBfgStorePaid(PRODUCT);
        confirmPurchase();
        assertEquals("Purchase Complete", title(shownDialog()));
        shownDialog().dismiss();

        // With no paid product, restorePurchase posts the failed notification.
        setBfgStorePaid(null);
        GGEngineRenderer.bigFishRestorePurchase();
        idle();
        game.onBackPressed();
        // The back press is logged only after the restore has been handled, so waiting for it
        // makes the missing "GGEngineRestoreSucceeded()" line a real result and not just a delay.
        awaitLog("GGEngine", "GGEngineBackPressed()");
        assertFalse(engineLog().contains("GGEngineRestoreSucceeded()"));
        setBfgStorePaid(PRODUCT);
        GGEngineRenderer.bigFishRestorePurchase();
        awaitLog("GGEngine", "GGEngineRestoreSucceeded()");

        // With no active network, checkForInternetConnection returns false and the purchase call
        // shows no dialog at all.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GGEngineRenderer.bigFishInAppPurchase();
        idle();
        assertNull(shownDialog());
    }

    @Test
    public void purchaseStateComesFromTheStoreAndClearsInDebugBuildsOnly() throws Exception {
        startGame();
        // This answer follows the billing service directly: setting bought changes it without
        // idling the looper.
        assertFalse(GGEngineRenderer.bigFishAppPurchased());
        billing.bought = true;
        assertTrue(GGEngineRenderer.bigFishAppPurchased());

        // Under AMAZON the answer no longer follows billing, whose bought flag stays true here;
        // otherwise the clear below could not make it false.
        configure("AMAZON", true);
        for (boolean debuggable : new boolean[] { false, true }) {
            ApplicationInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo;
            info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
            // Init runs again after each flag change so that the build config reads the new
            // debuggable state.
            new GGEngineBuildConfig().Init(game);
            setBfgStorePaid(PRODUCT);
            bfgPurchase.sharedInstance().completePurchase(PRODUCT);
            assertTrue(GGEngineRenderer.bigFishAppPurchased());
            GGEngineRenderer.bigFishClearPurchase();
            idle();
            // Worked through: not debuggable, the clear is ignored and the result stays true;
            // debuggable, the clear works and the result is false.
            assertEquals(!debuggable, GGEngineRenderer.bigFishAppPurchased());
        }
    }

    @Test
    public void adsStartStopAndFollowPauseAndResume() throws Exception {
        startGame();
        createSurface();
        GGEngineRenderer.bigFishAdStart(true);
        GGEngineRenderer.bigFishAdStop();
        GGEngineRenderer.bigFishAdStart(false);
        controller.pause();
        idle();
        // Both start positions must appear once the ads have been started, stopped, started again
        // and the activity paused.
        assertTrue(log("bfg").containsAll(List.of("startAds(1)", "startAds(2)")));
        assertEquals(2, Collections.frequency(log("bfg"), "stopAds()"));
        controller.resume();
        game.onWindowFocusChanged(true);
        idle();
        // Resuming with focus regained restarts ads at the last position asked for, so startAds(2)
        // is now logged a second time.
        assertEquals(2, Collections.frequency(log("bfg"), "startAds(2)"));
    }

    @Test
    public void pagesNewsletterAndRatingReachTheLibrary() throws Exception {
        startGame();
        // bfgSplash's sent flag is still false until the newsletter is displayed.
        assertFalse(GGEngineRenderer.bigFishNewsLetterSent());
        GGEngineRenderer.bigFishShowMoreGames();
        GGEngineRenderer.bigFishSupport();
        GGEngineRenderer.bigFishTerms();
        GGEngineRenderer.bigFishPrivacyPolicy();
        GGEngineRenderer.bigFishSendNewsLetter();
        GGEngineRenderer.bigFishRateGamePrompt();
        GGEngineRenderer.bigFishSignificantEvent();
        idle();
        // The first two "bfg" lines come from starting the game, so the seven calls are compared
        // from index 2 on, in the order they were made.
        assertEquals(List.of("showMoreGames()", "showSupport()", "showTerms()", "showPrivacy()", "displayNewsletter()",
                "mainMenuRateApp()", "userDidSignificantEvent(true)"), log("bfg").subList(2, 9));
        assertTrue(GGEngineRenderer.bigFishNewsLetterSent());
    }

    @Test
    public void tellAFriendSharesTheStoreLink() throws Exception {
        startGame();
        for (String store : new String[] { "GOOGLE", "AMAZON", "NOOK" }) {
            configure(store, true);
            new GGEngineBuildConfig().Init(game);
            GGEngineRenderer.bigFishTellFriend(4, "Game".getBytes());
            idle();
            Intent chooser = shadowOf(game).getNextStartedActivity();
            // When no chooser is started, the text is "", so both link checks expect false, as
            // they must for NOOK.
            String text = chooser == null ? "" : chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
            // Exactly one store link is expected per store: GOOGLE gets the Play link, AMAZON the
            // Amazon link and NOOK neither.
            assertEquals(store.equals("GOOGLE"), text.endsWith("https://play.google.com/store/apps/details?id=com.mirazo.ggengine"));
            assertEquals(store.equals("AMAZON"), text.endsWith("http://www.amazon.com/gp/mas/dl/android?p=com.mirazo.ggengine"));
        }
    }

    @Test
    public void knownEventsAreReportedAndUnknownOnesDropped() throws Exception {
        startGame();
        String[] plain = { "MainMenuShown", "RateMainMenuCanceled", "OptionsShown", "PurchaseSuccessful",
                "PurchaseMainMenuShown", "TellAFriendTapped", "GameCompleted" };
        String[] valued = { "PurchasePayWallShown", "LevelStart", "LevelFinished", "MiniGameStart", "MiniGameSkipped",
                "MiniGameFinished", "AchievementEarned" };
        String[] buttons = { "Buy", "Restore", "Later", "Close" };
        for (String event : plain) {
            GGEngineRenderer.bigFishReport(event, "7");
        }
        for (String event : valued) {
            GGEngineRenderer.bigFishReport(event, "7");
        }
        for (String button : buttons) {
            GGEngineRenderer.bigFishReport("IAPButtonTapped", button);
        }
        // An unknown event name must log nothing, so the total comes to 7 plain, 7 valued and 4
        // button events, 18 in all.
        GGEngineRenderer.bigFishReport("Unknown", "7");
        idle();
        List<String> reported = log("bfg").subList(2, log("bfg").size());
        assertEquals(18, reported.size());
        for (int i = 0; i < 7; i++) {
            assertEquals("log" + plain[i] + "()", reported.get(i));
            // Plain events drop the value "7" and log "()", while valued events carry it, as in
            // "logLevelStart(7)".
            assertEquals("log" + valued[i] + "(7)", reported.get(7 + i));
        }
        for (int i = 0; i < 4; i++) {
            // Each button is reported by its position in Buy, Restore, Later, Close, so Close
            // gives logIAPButtonTapped(3).
            assertEquals("logIAPButtonTapped(" + i + ")", reported.get(14 + i));
        }
    }

    @Test
    public void mainMenuNotificationReachesTheEngine() throws Exception {
        startGame();
        createSurface();
        // The post calls the method the game registered for this name directly, on this thread.
        NSNotificationCenter.defaultCenter().postNotificationName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        awaitLog("GGEngine", "GGEngineMainMenuPressed()");
    }

    @Test
    public void dialogsShowTheirTextsAndLearnMoreOpensItsPage() throws Exception {
        // Binding the billing action fails, so starting the game shows the "Can't connect to
        // Market" dialog.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        startGameWithDialogs();
        assertEquals("Can't connect to Market", title(shownDialog()));
        // The negative button is the one that opens the Amazon help page checked below.
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("http://www.amazon.com/gp/help/customer/display.html?nodeId=200729730",
                shadowOf(game).getNextStartedActivity().getDataString());

        int[] ids = { 1, 2, 3, 5, 8, 9 };
        String[][] texts = {
            { "Can't connect to Market", "This app cannot connect to Market. Your version of Market may be out of date. You can continue to use this app but you won't be able to make purchases." },
            { "Can't make purchases", "The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases." },
            { "Validation Failed!", "" },
            { "Purchase Complete", "Purchase completed successfully." },
            { "Restore Succeeded", "Your purchase has been successfully restored." },
            { "Restore Failed", "Unable to restore purchase." } };
        for (int i = 0; i < ids.length; i++) {
            game.showDialog(ids[i]);
            assertEquals(texts[i][0], title(shownDialog()));
            // Dialog 3 has an empty message, so it is compared with "".
            assertEquals(texts[i][1], shadowOf(shownDialog()).getMessage().toString());
        }
        // Only the title is checked for the purchase prompt.
        game.showDialog(4);
        assertEquals("Purchase GG Engine?", title(shownDialog()));
    }
}
