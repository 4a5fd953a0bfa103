// Stand-in for the Play Store's billing service, which can't be had here. The Play Store hosts it:
// nothing in the game registers it. It answers RESPONSE_CODE 0 with the products owned, none unless
// a test's own call to addOwnedProduct has added one.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingStandInService extends IInAppBillingService.Stub {
    private final ArrayList<String> mOwnedProducts = new ArrayList<String>();

    public void addOwnedProduct(String productId) {
        mOwnedProducts.add(productId);
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedProducts));
        return response;
    }
}
