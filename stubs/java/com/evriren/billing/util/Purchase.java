// Stand-in for the Play Store billing client (the Play Store host is not on these machines).
// Purchase is one owned item as marked by a test through IabHelper; it counts only once its
// signature verifies against the app's public keys.
package com.evriren.billing.util;

public class Purchase {
    // Purchase state reported for every owned item: purchased.
    private static final int msPurchased = 0;

    private final String mSku;
    private final String mItemType;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;
    private final boolean mAutoRenewing;

    Purchase(String sku, String itemType, String developerPayload, String originalJson, String signature,
            boolean autoRenewing) {
        mSku = sku;
        mItemType = itemType;
        mDeveloperPayload = developerPayload;
        mOriginalJson = originalJson;
        mSignature = signature;
        mAutoRenewing = autoRenewing;
    }

    public String getSku() {
        return mSku;
    }

    // Always IabHelper.ITEM_TYPE_INAPP or IabHelper.ITEM_TYPE_SUBS (the very constants).
    public String getItemType() {
        return mItemType;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public int getPurchaseState() {
        return msPurchased;
    }

    public boolean isAutoRenewing() {
        return mAutoRenewing;
    }
}
