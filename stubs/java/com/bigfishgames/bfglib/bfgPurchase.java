// Stand-in for the Big Fish library's purchase service, which is not rebuilt here. It binds the
// activity to the Play Store's billing service and asks a store stand-in that answers unpaid: nothing
// here or in the game sets sStorePaidProduct, only a test's own code makes the store paid. A paid
// purchase or restore keeps a "PURCHASEKEY-<id>" setting; the outcome is posted as the library's
// notifications.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Map;

public class bfgPurchase {
    private static final bfgPurchase sInstance = new bfgPurchase();
    private static String sStorePaidProduct;

    private Activity mActivity;
    private boolean mBound;
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public static bfgPurchase sharedInstance() {
        return sInstance;
    }

    public void setupService(Activity activity) {
        mActivity = activity;
    }

    public boolean startUsingService() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        mBound = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        return mBound;
    }

    public void stopUsingService() {
        if (mBound) {
            mActivity.unbindService(mConnection);
            mBound = false;
        }
    }

    public void resumeUsingService() {
        bfgManager.log("resumeUsingService()");
    }

    public void beginPurchase() {
        NSNotificationCenter.defaultCenter().postNotificationName("NOTIFICATION_PURCHASE_ASKUSER", null);
    }

    public void completePurchase(String productId) {
        boolean paid = productId.equals(sStorePaidProduct);
        if (paid) {
            bfgSettings.set("PURCHASEKEY-" + productId, "paid");
        }
        NSNotificationCenter.defaultCenter().postNotificationName(paid ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", productId);
    }

    public void restorePurchase() {
        boolean paid = sStorePaidProduct != null;
        if (paid) {
            bfgSettings.set("PURCHASEKEY-" + sStorePaidProduct, "paid");
        }
        NSNotificationCenter.defaultCenter().postNotificationName(paid ? "NOTIFICATION_RESTORE_SUCCEEDED" : "NOTIFICATION_RESTORE_FAILED", sStorePaidProduct);
    }

    public boolean isPurchased() {
        synchronized (bfgSettings.class) {
            for (Map.Entry<String, Object> setting : bfgSettings.sValues.entrySet()) {
                if (setting.getKey().startsWith("PURCHASEKEY-") && !"".equals(setting.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}
