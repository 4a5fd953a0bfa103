// Stand-in for the Big Fish library's rating prompts, which are not rebuilt here: each call logs.
package com.bigfishgames.bfglib;

public class bfgRating {
    public static void userDidSignificantEvent(boolean significant) {
        bfgManager.log("userDidSignificantEvent(" + significant + ")");
    }

    public static void mainMenuRateApp() {
        bfgManager.log("mainMenuRateApp()");
    }
}
