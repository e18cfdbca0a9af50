/*
 * Robolectric tests of in-app billing through AMTRoot, calls run on the game thread and answers
 * read from the onPurchase lines. IabHelper's test hooks seed the catalogue and owned items, and
 * setUp resets them so each test starts empty. No purchase here is paid or verified. The tests
 * check batching of product info, answers while busy or for an empty id, and that each call is
 * answered once.
 */
package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evriren.AMTRoot;
import com.evriren.billing.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-app billing against the store stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before
    public void setUp() {
        IabHelper.resetForTest();
    }

    /** Runs an engine call on the game thread and returns the engine's first line for method. */
    private static String answer(String method, Runnable call) {
        Engine.clear();
        Engine.onGameThread(call);
        return Engine.await(method);
    }

    @Test
    public void productInfoComesInOneAnswerOverBatches() {
        Engine.start();
        // 17 in-app ids and one subscription give 18 rows expected in the single answer.
        String[] skus = new String[17];
        for (int i = 0; i < skus.length; i++) {
            skus[i] = "p" + i;
        }
        IabHelper.setCatalogueEntryForTest("p0", "inapp", "Gems", "1.99");
        IabHelper.setCatalogueEntryForTest("p16", "inapp", "Gold", "4.99");
        IabHelper.setCatalogueEntryForTest("vip", "subs", "VIP", "9.99");
        String line = answer("onPurchaseRequestProductInfoFinish",
                () -> AMTRoot.purchaseRequestProductInfo(skus, new String[] { "vip" }, 3));
        assertTrue(line, line.endsWith("] 3"));
        // The line has four bracketed columns (id, title, price and a boolean), each split with
        // limit -1 so empty fields are kept and every column counts 18.
        Matcher m = Pattern.compile("\\[([^\\]]*)\\]").matcher(line);
        String[][] cols = new String[4][];
        for (int i = 0; i < 4; i++) {
            assertTrue(m.find());
            cols[i] = m.group(1).split(",", -1);
            assertEquals(18, cols[i].length);
        }
        Map<String, String> got = new HashMap<String, String>();
        for (int i = 0; i < 18; i++) {
            got.put(cols[0][i], cols[1][i] + "/" + cols[2][i] + "/" + cols[3][i]);
        }
        assertEquals(18, got.size());
        assertEquals("Gems/1.99/false", got.get("p0"));
        assertEquals("Gold/4.99/false", got.get("p16"));
        assertEquals("VIP/9.99/false", got.get("vip"));
        // An id not in the catalogue still gets a row, with empty title and price.
        assertEquals("//false", got.get("p7"));
        // A further 100 ms must bring no second answer.
        Engine.run(100);
        assertEquals(1, Engine.lines("onPurchaseRequestProductInfoFinish").size());
    }

    @Test
    public void purchaseEndsUnpaidWhileBusyOrEmptyIdIsRejected() {
        Engine.start();
        // Both starts run in one game-thread task, so the second comes while the first is in
        // progress; both end with status 0, the second echoing its payload b and the first with an
        // empty one.
        String line = answer("onPurchaseFinish [gem]", () -> {
            AMTRoot.purchaseStart("gem", "a", 1);
            AMTRoot.purchaseStart("coin", "b", 2);
        });
        assertEquals("onPurchaseFinish [gem] [0] [] [] 1", line);
        assertEquals("onPurchaseFinish [coin] [0] [b] [] 2", Engine.await("onPurchaseFinish [coin]"));
        // An empty id is answered with status 0 and its payload c echoed.
        assertEquals("onPurchaseFinish [] [0] [c] [] 3",
                answer("onPurchaseFinish", () -> AMTRoot.purchaseStart("", "c", 3)));
    }

    /** Items marked owned carry signatures the app's placeholder key cannot verify. */
    @Test
    public void otherCallsAndUnverifiedOwnedItemsCountAsUnpaid() {
        Engine.start();
        IabHelper.setOwnedForTest("gem", "inapp", "a", "{\"productId\":\"gem\"}", "c2lnbg==", false);
        IabHelper.setOwnedForTest("vip", "subs", "b", "{\"productId\":\"vip\"}", "c2lnbg==", true);
        // Subscribing to an owned but unverified subscription still ends with status 0 and no
        // payload.
        assertEquals("onPurchaseFinish [vip] [0] [] [] 1",
                answer("onPurchaseFinish", () -> AMTRoot.purchaseSubscribe("vip", "b", "old", 1)));
        assertEquals("onPurchaseConsumed gem false a 2",
                answer("onPurchaseConsumed", () -> AMTRoot.purchaseConsume("gem", "a", 2)));
        // Restore returns four empty lists, so neither owned item passes verification;
        // collect-forgotten below answers the same way.
        assertEquals("onPurchaseFinish [] [] [] [] 3", answer("onPurchaseFinish", () -> AMTRoot.purchaseRestore(3)));
        // Titles and prices are empty because setUp cleared the catalogue; both rows are still
        // returned.
        assertEquals("onPurchaseRequestProductInfoFinish [gem,vip] [,] [,] [false,false] 4",
                answer("onPurchaseRequest", () -> AMTRoot.purchaseRequestProductInfo(
                        new String[] { "gem" }, new String[] { "vip" }, 4)));
        assertEquals("onPurchaseFinish [] [] [] [] 5",
                answer("onPurchaseFinish", () -> AMTRoot.purchaseCollectForgotten(5)));
        boolean[] subs = new boolean[2];
        Engine.onGameThread(() -> {
            subs[0] = AMTRoot.purchaseIsSubscriptionSupported();
            subs[1] = AMTRoot.purchaseIsSubscriptionUpdateSupported();
        });
        // Both support checks must return true even though nothing verifies.
        assertTrue(subs[0] && subs[1]);
    }

    @Test
    public void billingDialogsShowTheirStrings() {
        TAActivity activity = Engine.start().get();
        int[][] texts = { { R.string.cannot_connect_title, R.string.cannot_connect_message },
                { R.string.billing_not_supported_title, R.string.billing_not_supported_message } };
        // Dialog id 1 must show the connection-failure strings and id 2 the billing-unsupported
        // ones, matching the rows of texts.
        for (int id = 1; id <= 2; id++) {
            activity.showDialog(id);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(activity.getString(texts[id - 1][0]), dialog.getTitle().toString());
            assertEquals(activity.getString(texts[id - 1][1]), dialog.getMessage().toString());
        }
    }
}
