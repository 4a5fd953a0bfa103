// Stand-in for the Play Store's billing service, which can't be had here. The Play Store hosts it:
// nothing in the game registers it. It answers unpaid, RESPONSE_CODE 0 with no products owned; only
// a test's own code makes it paid.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingStandInService extends IInAppBillingService.Stub {
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        return response;
    }
}
