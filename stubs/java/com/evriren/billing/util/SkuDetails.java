// Stand-in for the Play Store billing client (the Play Store host is not on these machines).
// SkuDetails is one catalogue entry (title and price) set up by a test through IabHelper.
package com.evriren.billing.util;

public class SkuDetails {
    private final String mSku;
    private final String mItemType;
    private final String mTitle;
    private final String mPrice;

    SkuDetails(String sku, String itemType, String title, String price) {
        mSku = sku;
        mItemType = itemType;
        mTitle = title;
        mPrice = price;
    }

    String getSku() {
        return mSku;
    }

    String getItemType() {
        return mItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
