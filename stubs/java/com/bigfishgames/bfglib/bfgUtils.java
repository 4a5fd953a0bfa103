// Stand-in for the Big Fish library's utilities, which are not rebuilt here.
package com.bigfishgames.bfglib;

import android.app.Activity;

public class bfgUtils {
    /** The application's label. */
    public static String getAppDisplayName() {
        Activity activity = bfgManager.activity();
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }
}
