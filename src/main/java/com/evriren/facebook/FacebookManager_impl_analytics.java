/*
 * Implements the Facebook calls with the Facebook SDK: it activates app events, logs purchases,
 * runs login, logout and link sharing, and reports each outcome to the game. Only one action runs
 * at a time: startAction claims the single slot and records the callback address. SDK callbacks
 * from resultCallback, or the catch paths, then call onResult, which frees the slot and posts the
 * outcome as plist bytes to AMTRoot.onFacebookResult on the game thread. Activity results must be
 * passed to onActivityResult so the shared CallbackManager can dispatch them.
 */
package com.evriren.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class FacebookManager_impl_analytics implements FacebookManager_impl_base {

    final static String TAG = "amtFB";
    
    final static String msLoginPermissions[] = new String[] { 
	    "public_profile",
	    "email"
	};
	final static String msSharePermissions[] = new String[] { 
	    "publish_actions"
	};
    
    /**
     * Callback address of the pending action, returned to the game with its result; 0 once the
     * result has been posted.
     */
    int	    mCompleteCallbackAddress = 0;
    enum Action
    {
	Login,
	Logout,
	ShareContent,
	aNum,
    };
    /**
     * aNum means no action is pending; onResult resets to it.
     */
    Action	mAction = Action.aNum;
    /**
     * True while a new action may start; startAction clears it, and onResult and onStart set it
     * again.
     */
    boolean mCanChangeAction = false;
    AppEventsLogger mLogger;
	CallbackManager mCallbackManager;
    
    public FacebookManager_impl_analytics () {
	    AppEventsLogger.activateApp(AMTActivity.get().getApplication());
	    mCanChangeAction = true;
	    
	    mLogger = AppEventsLogger.newLogger(AMTActivity.get());
	    // Every login and share callback is registered on this one CallbackManager, which
	    // onActivityResult feeds.
	    mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onStart() {
	mCanChangeAction = true;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	final AMTActivity activity = AMTActivity.get();
	if (activity==null)
	    return;
	try {
	    // The SDK routes the result to the registered login or share callback; any exception is
	    // reported on the game thread as a failure of the pending action.
	    mCallbackManager.onActivityResult(requestCode, resultCode, data);
	} catch (final Exception e) {
	    activity.runInGameThread(new Runnable() { 
		public void run() { 
		    onException(mAction.ordinal(), e);
		}
	    });
	}
    }
    
    private void onException(int action, Exception e) {
	Map<String, String> res = new HashMap<String, String>(); 
	// The error map carries only the exception message, which can be null.
	res.put("error", e.getMessage());
	onResult(action, false, res);
    }
    
    public void onResult(int action, final boolean bSuccess, Object result) {
	final AMTActivity activity = AMTActivity.get();
	if (activity==null)
	    return;
	// Pending state is copied and cleared before posting, so a new action can start at once while
	// the posted runnable keeps the finished action's address.
	final int completeCallbackAddress = mCompleteCallbackAddress;
	mCompleteCallbackAddress = 0;
	mAction = Action.aNum;
	mCanChangeAction = true;
	String temp = null;
	// A null result, as on cancel or logout, sends null data with length 0; otherwise the map is
	// serialized as a plist string.
	if(result!=null) {
	    temp = Plist.toPlist(result);
	}
	final String plist = temp;
	// getBytes uses the platform default charset, and the length passed on is the byte count, not
	// the character count.
	final byte[] data = (plist!=null) ? plist.getBytes() : null;
	activity.runInGameThread(new Runnable() { 
	    public void run() { 
		AMTRoot.onFacebookResult(bSuccess, completeCallbackAddress, data, plist!=null?data.length:0);
	    }
	});
    }

    /**
     * Starts an action only while none is pending, and records it with its callback address.
     */
    boolean startAction(Action action, int callbackAddress) {
	if (!mCanChangeAction || AMTActivity.get()==null)
	    return false;
	mCanChangeAction = false;
	mAction = action;
	mCompleteCallbackAddress = callbackAddress;
	return true;
    }

    /**
     * Reports the result of the pending action through onResult.
     */
    <T> FacebookCallback<T> resultCallback(final Action action) {
	return new FacebookCallback<T>() {
	    @Override
	    public void onSuccess(T result) {
		Map<String, String> res = new HashMap<String, String>();
		// Login returns the token and user id; share returns the post id, which String.valueOf
		// turns into the text null if the SDK gives none.
		if (result instanceof LoginResult) {
		    res.put("token", ((LoginResult)result).getAccessToken().getToken());
		    res.put("user_id", ((LoginResult)result).getAccessToken().getUserId());
		} else if (result instanceof Sharer.Result) {
		    res.put("post_id", String.valueOf(((Sharer.Result)result).getPostId()));
		}
		onResult(action.ordinal(), true, res);
	    }

	    @Override
	    public void onCancel() {
		onResult(action.ordinal(), false, null);
	    }

	    @Override
	    public void onError(FacebookException e) {
		onException(action.ordinal(), e);
	    }
	};
    }

    @Override
    public void doLogin(int callbackAddress) {
	if (!startAction(Action.Login, callbackAddress))
	    return;
	// The callback is registered before the request starts, so the login result reaches it through
	// onActivityResult.
	LoginManager.getInstance().registerCallback(mCallbackManager, this.<LoginResult>resultCallback(Action.Login));
	LoginManager.getInstance().logInWithReadPermissions(AMTActivity.get(), Arrays.asList(msLoginPermissions));
    }


    @Override
    public void doLogout(int callbackAddress) {
	if (!startAction(Action.Logout, callbackAddress))
	    return;
	LoginManager.getInstance().logOut();
	// Logout completes immediately, so success is reported and the slot freed within the same
	// call.
	onResult(Action.Logout.ordinal(), true, null);
    }

    @Override
    public void doShare(String dataStr, String thumbnail_url, int callbackAddress) {
	if (!startAction(Action.ShareContent, callbackAddress))
	    return;
	doShareImpl(dataStr, thumbnail_url);
    }
    
    /**
     * Shares the link data with thumbnail_url as its picture through Facebook's share dialog.
     */
    void doShareImpl(final String data, final String thumbnail_url) {
	try {
	    ShareDialog dialog = new ShareDialog(AMTActivity.get());
	    dialog.registerCallback(mCallbackManager, this.<Sharer.Result>resultCallback(Action.ShareContent));
	    ShareLinkContent.Builder content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(data));
	    // A null or empty thumbnail leaves the shared link without an image.
	    if (thumbnail_url != null && !thumbnail_url.isEmpty())
		content.setImageUrl(Uri.parse(thumbnail_url));
	    dialog.show(content.build());
	} catch (final Exception e) {
	    // Failures while building or showing the dialog are reported as a failed share, which also
	    // frees the slot.
	    onException(Action.ShareContent.ordinal(), e);
	}
    }


	@Override
	public void logPurchase(double price, String product_id) {
	    Bundle bundle = new Bundle();
	    // A null product id is logged as an empty content id.
	    bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, (product_id == null) ? "" : product_id);
	    // The price is always logged in US dollars.
	    mLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"), bundle);
    }
}
