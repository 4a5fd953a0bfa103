// Stand-in for the Big Fish library's newsletter sign-up, which is not rebuilt here: showing it
// counts as sent.
package com.bigfishgames.bfglib;

import android.app.Activity;

public class bfgSplash {
    private static boolean sNewsletterSent;

    public static void displayNewsletter(Activity activity) {
        bfgManager.log("displayNewsletter()");
        sNewsletterSent = true;
    }

    public static boolean getNewsletterSent() {
        return sNewsletterSent;
    }
}
