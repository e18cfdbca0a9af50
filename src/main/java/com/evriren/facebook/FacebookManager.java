/*
 * Forwards Facebook login, logout, sharing, purchase logging and activity lifecycle events to the
 * implementation that the current activity supplies at construction, and does nothing when there
 * is none.
 */
package com.evriren.facebook;

import android.content.Intent;

import com.evriren.AMTActivity;

public class FacebookManager {

	FacebookManager_impl_base mImpl;
	
	public FacebookManager() {
		AMTActivity activity = AMTActivity.get();
		if (activity!=null)
			mImpl = activity.getFacebookManagerImpl();
		// mImpl is set only when activity is non-null, so activity can be dereferenced here; start
		// and resume are replayed so an implementation created after those events still sees them.
		if (mImpl!=null) {
			if (activity.isStarted())
				mImpl.onStart();
			if (activity.isActivated())
				mImpl.onResume();
		}
	}

    public void onStart() {
    	if (mImpl!=null)
    		mImpl.onStart();
    }
    
    public void onStop() {
    	if (mImpl!=null)
    		mImpl.onStop();
    }
    
    public void onResume() {
    	if (mImpl!=null)
    		mImpl.onResume();
    }
    
    public void onPause() {
    	if (mImpl!=null)
    		mImpl.onPause();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (mImpl!=null)
    		mImpl.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The callback address is passed through untouched; the implementation hands it back to the
     * game with the result.
     */
    public void doLogin(int callbackAddress) {
    	if (mImpl!=null)
    		mImpl.doLogin(callbackAddress);
    }
    	
    public void doLogout(int callbackAddress) {
    	if (mImpl!=null)
    		mImpl.doLogout(callbackAddress);
    }
    	
    public void doShare(String data, String thumbnail_url, int callbackAddress) {
    	if (mImpl!=null)
    		mImpl.doShare(data, thumbnail_url, callbackAddress);
    }

    public void logPurchase(double price, String product_id) {
    	if (mImpl!=null)
    		mImpl.logPurchase(price, product_id);
    }

}
