/*
 * Forwards billing requests and lifecycle events to the billing implementation supplied by the
 * activity, and relays that implementation's results to the game thread through AMTRoot. When no
 * implementation was obtained, every forwarding method returns false or does nothing. The
 * constructor registers itself as the implementation's CompleteListener and replays onStart and
 * onResume when the activity has already passed those stages. Results are posted with
 * runInGameThread, and each result carries the caller's finishCallbackAddress back unchanged so
 * the game side can match it to its request.
 */
package com.evriren.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class PurchaseCenter implements PurchaseCenter_impl_base.CompleteListener
{
	public static final int DIALOG_CANNOT_CONNECT_ID = 1;
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	protected static final String TAG = "amt_Bil";
	protected static final String RESTORE_KEY = "purchasesRestored";
	
	private PurchaseCenter_impl_base mPurchaseObserver = null;
	
	public PurchaseCenter()
	{
		AMTActivity activity = AMTActivity.get();
		
		// With no activity the observer stays null and the whole object becomes a no-op.
		if(activity != null)
			mPurchaseObserver = activity.getPurchaseObserverImpl();
		
		if(mPurchaseObserver != null)
		{
			mPurchaseObserver.setCompleteListener(this);

			// Replayed because the activity may have been started or resumed before this object
			// existed and would not deliver those events again.
			if(activity.isStarted())
				mPurchaseObserver.onStart(activity);

			if(activity.isActivated())
				mPurchaseObserver.onResume();
		}
	}

	public void destroy()
	{
		if(mPurchaseObserver != null)
			mPurchaseObserver.destroy();
	}
	
	public void onStart(AMTActivity activity)
	{
		if(mPurchaseObserver != null)
			mPurchaseObserver.onStart(activity);
	}
	
	public void onStop()
	{
		if(mPurchaseObserver != null)
			mPurchaseObserver.onStop();
	}
	
	public void onResume()
	{
		if(mPurchaseObserver != null)
			mPurchaseObserver.onResume();
	}
	
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		if(mPurchaseObserver != null)
			mPurchaseObserver.onActivityResult(reqCode, resCode, data);
	}
	
	/**
	 * Builds a warning dialog that cannot be dismissed by back or outside taps, only by its OK
	 * button, from string resource ids for title and message.
	 */
	public static Dialog createDialog(int titleID, int messageID)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(AMTActivity.get());
		builder.setTitle(titleID);
		builder.setIcon(android.R.drawable.stat_sys_warning);
		builder.setMessage(messageID);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
	
	public boolean requestProductInfo(final String[] productIDs, final String[] productTypes, final int finishCallbackAddress)
	{
		if(mPurchaseObserver == null)
			return false;
		
		return mPurchaseObserver.requestProductInfo(productIDs, productTypes, finishCallbackAddress);
	}
	
	public boolean startPurchase(String productID, String developerPayload, int finishCallbackAddress)
	{
		if(mPurchaseObserver == null)
			return false;
		
		return mPurchaseObserver.startPurchase(productID, developerPayload, finishCallbackAddress);
	}
	
	public boolean consumePurchase(String productID, String itemID, int finishCallbackAddress)
	{
		if(mPurchaseObserver == null)
			return false;
		
		return mPurchaseObserver.consumePurchase(productID, itemID, finishCallbackAddress);
	}
	
	public boolean restorePurchases(int finishCallbackAddress)
	{
		if(mPurchaseObserver == null)
			return false;
		
		return mPurchaseObserver.restorePurchases(finishCallbackAddress);
	}
	
	public boolean startSubscribe(String productID, String developerPayload, String oldProductID, int finishCallbackAddress) 
	{
		if(mPurchaseObserver == null)
			return false;
		
		return mPurchaseObserver.startSubscribe(productID, developerPayload, oldProductID, finishCallbackAddress);
	}
    
	public boolean collectForgotten(int finishCallbackAddress)
	{
		if(mPurchaseObserver == null)
			return false;
		
		return mPurchaseObserver.collectForgotten(finishCallbackAddress);
	}
	
	@Override
	public void onRequestProductInfoFinish(final String[] productIDs, final String[] titles, final String[] localPrices, final boolean[] subscribed, final int finishCallbackAddress) 
	{
		// The callback may arrive on another thread, so the arrays are captured as finals and
		// handed to AMTRoot on the game thread.
		AMTActivity.get().runInGameThread(new Runnable() 
		{
			@Override
			public void run()
			{
				AMTRoot.onPurchaseRequestProductInfoFinish(productIDs, titles, localPrices, subscribed, finishCallbackAddress);
			}
		});
	}
	
	@Override
	public void onPurchaseFinish(final String[] productIDs, PurchaseCenter_impl_base.PurchaseState[] states, final String[] developerPayloads, final byte[][] signedDatas, final int finishCallbackAddress)
	{
		// Statuses map PURCHASED to 1, RESTORED to 2 and anything else to 0; for example
		// [PURCHASED, CANCELED, RESTORED] becomes [1, 0, 2].
		final int[] statuses = new int[states.length];
		
		for(int i=0 ; i<states.length ; i++)
			statuses[i] = states[i] == PurchaseCenter_impl_base.PurchaseState.PURCHASED ? 1 : (states[i] == PurchaseCenter_impl_base.PurchaseState.RESTORED ? 2 : 0);
		
		AMTActivity activity = AMTActivity.get();
		// Without an activity there is no game thread to post to, so the result is dropped.
		if(activity == null)
			return;
		
		activity.runInGameThread(new Runnable() 
		{
			@Override
			public void run()
			{
				AMTRoot.onPurchaseFinish(productIDs, statuses, developerPayloads, signedDatas, finishCallbackAddress);
			}
		});
	}
	
	@Override
	public void onPurchaseConsumed(final String productID, final boolean success, final String itemID, final int finishCallbackAddress)
	{
		AMTActivity activity = AMTActivity.get();
		// As above, a result arriving with no activity is dropped.
		if(activity == null)
			return;
		
		activity.runInGameThread(new Runnable() 
		{
			@Override
			public void run()
			{
				AMTRoot.onPurchaseConsumed(productID, success, itemID, finishCallbackAddress);
			}
		});
	}
	
	public boolean purchaseIsSubscriptionSupported()
	{
		if(mPurchaseObserver == null)
			return false;
		
		return mPurchaseObserver.purchaseIsSubscriptionSupported();
	}

	public boolean purchaseIsSubscriptionUpdateSupported()
	{
		if(mPurchaseObserver == null)
			return false;
		
		return mPurchaseObserver.purchaseIsSubscriptionUpdateSupported();
	}
}
