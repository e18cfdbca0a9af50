package com.evriren.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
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
    
    int	    mCompleteCallbackAddress = 0;
    /**
     * aNum means no action is pending; onResult always resets to it.
     */
    enum Action
    {
	Login,
	Logout,
	ShareContent,
	aNum,
    };
    Action	mAction = Action.aNum;
    boolean mCanChangeAction = false;
    AppEventsLogger mLogger;
	CallbackManager mCallbackManager;
    
    /**
     * Activates app-event tracking for the application, then creates the logger and the callback
     * manager that onActivityResult feeds.
     */
    public FacebookManager_impl_analytics () {
	    AppEventsLogger.activateApp(AMTActivity.get().getApplication());
	    mCanChangeAction = true;
	    
	    mLogger = AppEventsLogger.newLogger(AMTActivity.get());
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
	// Exceptions from the callback manager are reported on the game thread as a failed result for
	// the current action.
	try {
	    mCallbackManager.onActivityResult(requestCode, resultCode, data);
	} catch (final Exception e) {
	    activity.runInGameThread(new Runnable() { 
		public void run() { 
		    // Reports aNum's ordinal when no action is pending.
		    onException(mAction.ordinal(), e);
		}
	    });
	}
    }
    
    private void onException(int action, Exception e) {
	Map<String, String> res = new HashMap<String, String>(); 
	res.put("error", e.getMessage());
	onResult(action, false, res);
    }
    
    public void onResult(int action, final boolean bSuccess, Object result) {
	final AMTActivity activity = AMTActivity.get();
	if (activity==null)
	    return;
	// Captured and cleared before posting, so a second onResult posts 0 instead of repeating the
	// address.
	final int completeCallbackAddress = mCompleteCallbackAddress;
	mCompleteCallbackAddress = 0;
	mAction = Action.aNum;
	mCanChangeAction = true;
	String temp = null;
	if(result!=null) {
	    // A null plist sends null data with length 0.
	    String curPlist = Plist.toPlist(result);
	    if(curPlist!=null) {
		temp = curPlist;
	    }		
	}
	final String plist = temp;
	// getBytes uses the platform default charset.
	final byte[] data = (plist!=null) ? plist.getBytes() : null;
	activity.runInGameThread(new Runnable() { 
	    public void run() { 
		AMTRoot.onFacebookResult(bSuccess, completeCallbackAddress, data, plist!=null?data.length:0);
	    }
	});
    }

    @Override
    public void doLogin(int callbackAddress) {
    }


    @Override
    public void doLogout(int callbackAddress) {
    }

    @Override
    public void doShare(String dataStr, String thumbnail_url, int callbackAddress) {
    }
    
    void doShareImpl(final String data, final String thumbnail_url) {
    }


	@Override
	public void logPurchase(double price, String product_id) {
	    Bundle bundle = new Bundle();
	    // A null product id is logged as an empty content id.
	    bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, (product_id == null) ? "" : product_id);
	    // Always in USD; valueOf uses the double's shortest string form, so 0.99 stays 0.99, not
	    // its binary expansion.
	    mLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"), bundle);
    }
}
