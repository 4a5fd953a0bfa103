// Stand-in for the Big Fish library's analytics, which are not rebuilt here: each event logs with
// its value, tag "bfg".
package com.bigfishgames.bfglib;

/**
 * One instance is made when the class loads and sharedInstance always returns it. Each call writes
 * a single log line and keeps no record, so a test can see these events only in the log.
 */
public class bfgGameReporting {
    private static final bfgGameReporting sInstance = new bfgGameReporting();

    public static bfgGameReporting sharedInstance() {
        return sInstance;
    }

    public void logMainMenuShown() { bfgManager.log("logMainMenuShown()"); }
    public void logRateMainMenuCanceled() { bfgManager.log("logRateMainMenuCanceled()"); }
    public void logOptionsShown() { bfgManager.log("logOptionsShown()"); }
    public void logPurchaseSuccessful() { bfgManager.log("logPurchaseSuccessful()"); }
    public void logPurchaseMainMenuShown() { bfgManager.log("logPurchaseMainMenuShown()"); }
    public void logPurchasePayWallShown(String value) { bfgManager.log("logPurchasePayWallShown(" + value + ")"); }
    public void logLevelStart(String value) { bfgManager.log("logLevelStart(" + value + ")"); }
    public void logLevelFinished(String value) { bfgManager.log("logLevelFinished(" + value + ")"); }
    public void logMiniGameStart(String value) { bfgManager.log("logMiniGameStart(" + value + ")"); }
    public void logMiniGameSkipped(String value) { bfgManager.log("logMiniGameSkipped(" + value + ")"); }
    public void logMiniGameFinished(String value) { bfgManager.log("logMiniGameFinished(" + value + ")"); }
    public void logAchievementEarned(String value) { bfgManager.log("logAchievementEarned(" + value + ")"); }
    public void logTellAFriendTapped() { bfgManager.log("logTellAFriendTapped()"); }
    public void logGameCompleted() { bfgManager.log("logGameCompleted()"); }
    public void logIAPButtonTapped(int button) { bfgManager.log("logIAPButtonTapped(" + button + ")"); }
}
