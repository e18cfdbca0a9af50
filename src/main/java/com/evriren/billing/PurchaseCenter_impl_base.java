/*
 * Contract for a billing backend that PurchaseCenter drives. It takes Android lifecycle events and
 * request calls, and each request takes a finishCallbackAddress that the CompleteListener
 * callbacks carry back with the result.
 */
package com.evriren.billing;

import android.content.Intent;

import com.evriren.AMTActivity;

public abstract interface PurchaseCenter_impl_base
{
	/**
	 * PurchaseCenter turns these into integer statuses: PURCHASED 1, RESTORED 2, CANCELED 0.
	 */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		RESTORED
	}
	
	/**
	 * PurchaseCenter implements this and registers itself through setCompleteListener in its
	 * constructor.
	 */
	public interface CompleteListener
	{
		void onRequestProductInfoFinish(String[] productIDs, String[] titles, String[] localPrices, boolean[] subscribed, int finishCallbackAddress);
		void onPurchaseFinish(String[] productIDs, PurchaseState[] states, String[] developerPayloads, byte[][] signedDatas, int finishCallbackAddress);
		void onPurchaseConsumed(String productID, boolean success, String itemID, int finishCallbackAddress);
	}
	
	/**
	 * Must be called before any request whose result should be reported, since results go only to
	 * this listener.
	 */
	public void setCompleteListener(CompleteListener listener);
	public void destroy();
	
	// android lifecycle
	public void onStart(AMTActivity context);
	public void onStop();
	public void onResume();
	public void onPause();
	
	public void onActivityResult(int reqCode, int resCode, Intent data);
	
	public boolean isBusy();
	
	public boolean requestProductInfo(final String[] productIDs, final String[] productTypes, final int finishCallbackAddress);
	public boolean startPurchase(String productID, String developerPayload, int finishCallbackAddress);
	public boolean consumePurchase(String productID, String itemID, int finishCallbackAddress);
	public boolean restorePurchases(int finishCallbackAddress);
	public boolean startSubscribe(String productID, String developerPayload, String oldProductID, int finishCallbackAddress);
    public boolean collectForgotten(int finishCallbackAddress);
	
	public boolean purchaseIsSubscriptionSupported();
	public boolean purchaseIsSubscriptionUpdateSupported();
}
