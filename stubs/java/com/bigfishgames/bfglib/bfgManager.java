// Stand-in for the Big Fish library's manager, which is not rebuilt here. Initializing marks the
// library initialized and then, on the main thread, posts BFGPROMODASHBOARD_NOTIFICATION_CONTINUE;
// branding completes at once. Runnables run on the main thread; the activities it is told of can be
// finished through it. Ads, pages, pause, resume and destroy only log, tag "bfg".
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * All state is static and shared across the process. sActivity is the last activity passed to
 * initializeWithActivity or activityCreated. sActivities holds only the activities passed to
 * activityCreated, and activityFinished and closeAllActivities finish and drop them.
 */
public class bfgManager {
    private static final bfgManager sInstance = new bfgManager();
    private static boolean sInitialized;
    private static Activity sActivity;
    private static final List<Activity> sActivities = new ArrayList<Activity>();

    public static bfgManager sharedInstance() {
        return sInstance;
    }

    static Activity activity() {
        return sActivity;
    }

    static void log(String line) {
        Log.i("bfg", line);
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        sInitialized = true;
        sActivity = activity;
        // Posted, so the activity's onCreate has registered its observers when it arrives.
        post(new Runnable() {
            public void run() {
                NSNotificationCenter.defaultCenter().postNotificationName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            }
        });
    }

    public static synchronized void activityCreated(Activity activity) {
        sActivity = activity;
        sActivities.add(activity);
    }

    public static synchronized void activityFinished(Class<?> activityClass) {
        for (Activity activity : new ArrayList<Activity>(sActivities)) {
            if (activity.getClass() == activityClass) {
                sActivities.remove(activity);
                activity.finish();
            }
        }
    }

    public static synchronized void closeAllActivities() {
        for (Activity activity : sActivities) {
            activity.finish();
        }
        sActivities.clear();
    }

    public static void postRunnable(Runnable runnable) {
        post(runnable);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static void pause(Class<?> activityClass) {
        log("pause(" + activityClass.getSimpleName() + ")");
    }

    public static void resume(Class<?> activityClass) {
        log("resume(" + activityClass.getSimpleName() + ")");
    }

    public static void destroy() {
        log("destroy()");
    }

    public static void startAds(int position) {
        log("startAds(" + position + ")");
    }

    public static void stopAds() {
        log("stopAds()");
    }

    public void startBranding() {
        NSNotificationCenter.defaultCenter().postNotificationName("BFGBRANDING_NOTIFICATION_COMPLETED", null);
    }

    public void showMoreGames() {
        log("showMoreGames()");
    }

    public void showSupport() {
        log("showSupport()");
    }

    public void showTerms() {
        log("showTerms()");
    }

    public void showPrivacy() {
        log("showPrivacy()");
    }

    /**
     * showAlert is not read. The result comes only from the active network through sActivity, so
     * initializeWithActivity or activityCreated must run first.
     */
    public boolean checkForInternetConnection(boolean showAlert) {
        ConnectivityManager manager = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
