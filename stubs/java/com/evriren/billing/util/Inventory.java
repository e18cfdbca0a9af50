// Stand-in for the Play Store billing client (the Play Store host is not on these machines).
// Inventory is the answer to an inventory query: verified owned purchases and catalogue details.
package com.evriren.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> mDetails = new LinkedHashMap<String, SkuDetails>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        mDetails.put(details.getSku(), details);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchases.keySet());
    }

    public boolean hasDetails(String sku) {
        return mDetails.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mDetails.get(sku);
    }
}
