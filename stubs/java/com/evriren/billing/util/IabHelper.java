// Stand-in for the Play Store billing client (the Play Store host is not on these machines).
// IabHelper answers like a store where nothing has been paid for: setup succeeds, purchase flows
// end cancelled, and only items a test marks owned (and whose signature verifies against the
// app's public keys) show up as owned. Every answer is posted to the main looper.
package com.evriren.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String[] msResponseDescs = {
        "OK",
        "User canceled",
        "Service unavailable",
        "Billing unavailable",
        "Item unavailable",
        "Developer error",
        "Error",
        "Item already owned",
        "Item not owned",
    };

    // Store state, set only by the test hooks below (and by consuming).
    private static final Map<String, SkuDetails> msCatalogue = new LinkedHashMap<String, SkuDetails>();
    private static final Map<String, Purchase> msOwned = new LinkedHashMap<String, Purchase>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final List<PublicKey> mKeys = new ArrayList<PublicKey>();
    private volatile boolean mDisposed = false;

    public IabHelper(Context ctx, String appKey, String baseKey, String renewKey) {
        addKey(appKey);
        addKey(baseKey);
        addKey(renewKey);
    }

    // Test hook: puts (or replaces) the catalogue entry for sku.
    public static void setCatalogueEntryForTest(String sku, String itemType, String title, String price) {
        msCatalogue.put(sku, new SkuDetails(sku, itemTypeConstant(itemType), title, price));
    }

    // Test hook: marks sku owned (replacing any earlier entry for it).
    public static void setOwnedForTest(String sku, String itemType, String developerPayload, String originalJson,
            String signature, boolean autoRenewing) {
        msOwned.put(sku, new Purchase(sku, itemTypeConstant(itemType), developerPayload, originalJson, signature,
                autoRenewing));
    }

    // Test hook: empties the catalogue and the owned set.
    public static void resetForTest() {
        msCatalogue.clear();
        msOwned.clear();
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < msResponseDescs.length) {
            return msResponseDescs[code];
        }
        return "Unknown response " + code;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Only drops answers not yet delivered, and later calls still work in this stub; the billing
     * sample's IabHelper unbinds from the service and throws IllegalStateException on calls after
     * dispose.
     */
    public void dispose() {
        mDisposed = true;
    }

    /**
     * Always false in this stub, so the caller handles every activity result itself; the sample
     * IabHelper returns true and finishes the pending purchase when requestCode matches its
     * purchase request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Fixed true in this stub, while the sample IabHelper reports what the billing service
     * answered during setup.
     */
    public boolean isSubscriptionsSupported() {
        return true;
    }

    public boolean isSubscriptionUpdateSupported() {
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        for (Purchase purchase : msOwned.values()) {
            if (isVerified(purchase)) {
                inv.addPurchase(purchase);
            }
        }
        if (querySkuDetails) {
            addDetails(inv, moreItemSkus, ITEM_TYPE_INAPP);
            addDetails(inv, moreSubsSkus, ITEM_TYPE_SUBS);
        }
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        Purchase owned = null != purchase ? msOwned.get(purchase.getSku()) : null;
        final IabResult result;
        if (null != owned && isVerified(owned)) {
            msOwned.remove(owned.getSku());
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + owned.getSku());
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item is not owned");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Starts no store screen and ignores act, requestCode, oldSkus and extraData, unlike the
     * sample IabHelper, which launches the store's buy intent for a result.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase owned = msOwned.get(sku);
        final IabResult result;
        if (null != owned && owned.getItemType().equals(itemType) && isVerified(owned)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item is already owned");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    private static String itemTypeConstant(String itemType) {
        if (ITEM_TYPE_INAPP.equals(itemType)) {
            return ITEM_TYPE_INAPP;
        }
        if (ITEM_TYPE_SUBS.equals(itemType)) {
            return ITEM_TYPE_SUBS;
        }
        throw new IllegalArgumentException("Unknown item type: " + itemType);
    }

    private static void addDetails(Inventory inv, List<String> skus, String itemType) {
        if (null == skus) {
            return;
        }
        for (String sku : skus) {
            SkuDetails details = msCatalogue.get(sku);
            if (null != details && details.getItemType().equals(itemType)) {
                inv.addSkuDetails(details);
            }
        }
    }

    // Keys that are empty or cannot be decoded as base64 X.509 RSA keys are left out.
    private void addKey(String base64Key) {
        if (null == base64Key || base64Key.isEmpty()) {
            return;
        }
        try {
            byte[] encoded = Base64.decode(base64Key, Base64.DEFAULT);
            mKeys.add(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
        } catch (Exception e) {
            // undecodable key: it verifies nothing
        }
    }

    private boolean isVerified(Purchase purchase) {
        if (null == purchase.getOriginalJson() || null == purchase.getSignature()) {
            return false;
        }
        byte[] signature;
        try {
            signature = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        byte[] data = purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8);
        for (PublicKey key : mKeys) {
            try {
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(key);
                verifier.update(data);
                if (verifier.verify(signature)) {
                    return true;
                }
            } catch (Exception e) {
                // a signature this key cannot check counts as refused
            }
        }
        return false;
    }

    private void post(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }
}
