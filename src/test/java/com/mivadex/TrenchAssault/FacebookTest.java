package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.evriren.AMTRoot;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Facebook over the real SDK. Its login and share screens (FacebookActivity) are not
 * here, so the test answers their activity results as they would.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    @After
    public void tearDown() {
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    @Test
    public void logPurchaseReachesAppEvents() {
        Engine.start();
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AMTRoot.facebookLogPurchase(0.99, "gold_pack");
        Engine.until("the purchase event", () -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("fb_mobile_purchase")
                && item.msg.contains("\"_valueToSum\":0.99") && item.msg.contains("\"fb_content_id\":\"gold_pack\"")));
    }

    @Test
    public void loginOnceAtATimeCancelThenLogout() {
        ShadowActivity shadow = shadowOf(Engine.start().get());
        AMTRoot.facebookLogin(61);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(64206, login.requestCode);
        AMTRoot.facebookLogin(62);
        assertNull("a second login while one is pending", shadow.getNextStartedActivityForResult());

        // The user backs out of Facebook's login screen.
        shadow.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("onFacebookResult false 61 null 0", Engine.await("onFacebookResult"));

        Engine.clear();
        AMTRoot.facebookLogout(63);
        assertEquals("onFacebookResult true 63 null 0", Engine.await("onFacebookResult"));
    }

    @Test
    public void shareStartsDialogAndReportsResult() {
        Activity activity = Engine.start().get();
        // Android grants a normal permission the manifest asks for at install; Robolectric leaves
        // that to the test, and the SDK's web share dialog refuses to start without it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ShadowActivity shadow = shadowOf(activity);
        AMTRoot.facebookShare("https://example.com/game", "Title", 71);
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        assertTrue("no share flow; engine: " + Engine.lines(), share != null);
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(64207, share.requestCode);

        // Facebook's web dialog finishes with the post id, as FacebookDialogFragment answers.
        Bundle values = new Bundle();
        values.putString("post_id", "1_2");
        shadow.receiveResult(share.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share.intent, values, null));
        assertTrue(Engine.await("onFacebookResult").startsWith("onFacebookResult true 71 "));
    }
}
