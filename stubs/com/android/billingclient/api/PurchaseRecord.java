/*
 * Stand-in for the app store's billing (com.android.billingclient is not served here, and the
 * store is not rebuilt). It records no purchase, so the app answers unpaid. Only a test's own call
 * to setPurchasedForTest changes that.
 */
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

public final class PurchaseRecord {

    private static final Set<String> purchased = new HashSet<>();

    private PurchaseRecord() {
    }

    public static synchronized boolean isPurchased(String sku) {
        return purchased.contains(sku);
    }

    public static synchronized void setPurchasedForTest(String sku, boolean bought) {
        if (bought) purchased.add(sku); else purchased.remove(sku);
    }
}
