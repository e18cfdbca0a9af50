/*
 * Runs one in-app billing session at a time through an IabHelper and reports each session's
 * outcome to a CompleteListener along with the caller's callback address. A session is a purchase,
 * a subscription, a restore, a product-info lookup or the delivery of stored purchases.
 * startSession checks preconditions and records the mode, callback address and product. The
 * helper's asynchronous callbacks, onIabPurchaseFinished and onQueryInventoryFinished, fill
 * per-session lists through applyPurchase and processProductInfos. closeSession then hands those
 * lists to the listener and resets the state to Mode.None. Consumption runs outside this session
 * state, and owned purchases found during lookups are kept until collectForgotten reports them.
 */
package com.evriren.billing;

import android.content.Intent;
import android.util.Base64;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.billing.util.IabHelper;
import com.evriren.billing.util.IabResult;
import com.evriren.billing.util.Inventory;
import com.evriren.billing.util.Purchase;
import com.evriren.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseCenter_impl_google implements PurchaseCenter_impl_base, IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {

	
	/**
	 * Null when setup threw or after destroy; only onActivityResult and destroy test it for null
	 * before use.
	 */
	private IabHelper							mHelper											= null;
	/**
	 * Becomes true only when the asynchronous setup callback reports success, so startSession and
	 * consumePurchase refuse every request made before setup finishes.
	 */
	private boolean								mSupported										= false;

	/**
	 * Both stay false unless the constructor got trySubs and setup succeeded.
	 */
	private boolean								mIsSubscriptionSupported						= false;
	private boolean								mIsSubscriptionUpdateSupported					= false;
	
	/**
	 * The two Requesting lists hold the batch currently being queried; the two ToRequest lists are
	 * the pending queues that requestProductInfoImpl drains, at most 15 SKUs per batch.
	 */
	private List<String>						mProductsRequesting								= new ArrayList<String>();
	private List<String>						mProductsSubsRequesting							= new ArrayList<String>();
	private List<String>						mProductsToRequest								= new ArrayList<String>();
	private List<String>						mProductsSubsToRequest							= new ArrayList<String>();
	/**
	 * Four parallel lists with one entry per SKU added by processProductInfos, so index i of each
	 * describes the same product; closeSession passes them to onRequestProductInfoFinish and then
	 * clears them.
	 */
	private ArrayList<String>					mProductsRequestedSkus							= new ArrayList<String>();
	private ArrayList<String>					mProductsRequestedTitles						= new ArrayList<String>();
	private ArrayList<String>					mProductsRequestedPrices						= new ArrayList<String>();
	private ArrayList<Boolean>					mProductsRequestedOwnedSubscriptions			= new ArrayList<Boolean>();
	
	private CompleteListener					mCompleteListener								= null;
	/**
	 * None means idle; isBusy and startSession rely on it, and only closeSession and destroy set
	 * it back.
	 */
	private Mode									mMode									= Mode.None;
	/**
	 * Opaque value handed back unchanged to the listener; 0 is rejected by startSession and
	 * consumePurchase and is the idle value.
	 */
	private int									mFinishCallbackAddress							= 0;

	/**
	 * SKU of the current purchase session, used as a fallback when the helper reports a result
	 * without a Purchase object.
	 */
	private String								mProductId;
	private boolean								mProductIsSubscription							= false;

	/**
	 * Filled by processProductInfos, with duplicates skipped through indexOf; it survives
	 * closeSession and is emptied only by a completed collectForgotten or by destroy.
	 */
	private ArrayList<Purchase>					mForgottenPurchases								= new ArrayList<Purchase>();
	
	/**
	 * Result lists appended together by applyPurchase, so index i in all four describes one
	 * purchase.
	 */
	private ArrayList<String>					mPurchasingProductsData							= new ArrayList<String>();
	private ArrayList<String>					mPurchasingItemsData							= new ArrayList<String>();
	private ArrayList<byte[]>					mPurchasingReceiptsData							= new ArrayList<byte[]>();
	private ArrayList<PurchaseState>				mPurchasingStatesData							= new ArrayList<PurchaseState>();

	/**
	 * CollectForgotten sessions report stored purchases without calling the helper, and None is
	 * the only value startSession refuses as a mode.
	 */
	enum Mode {
		None, Purchase, Restore, GetProductInfo, CollectForgotten
	}

	protected static final String				TAG												= "amt_Bil";

	// request code for the purchase flow
	static final int							RC_REQUEST										= 7552;

	/**
	 * Setup is asynchronous: the constructor returns with mSupported false, and the listener sets
	 * it later from the result. An exception thrown while creating the helper or starting setup
	 * leaves mHelper null and purchasing unsupported.
	 */
	public PurchaseCenter_impl_google(final AMTActivity act, String basePublicKey, String renewPublicKey, final boolean trySubs) {
		mSupported = false;
		
		try
		{
			mHelper = new IabHelper(act, act.getAppPublicKey(), basePublicKey, renewPublicKey);
	
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					mSupported = result.isSuccess();
	
					if (!mSupported || null == mHelper) {
						AMTActivity.log(TAG, "Problem setting up In-app Billing: " + result);
						// A billing-unavailable response gets an update prompt; every other setup
						// failure gets the generic message.
						if (IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE == result.getResponse()) {
							AMTRoot.showMessageBox("Warning", "Your version of Google Play is too old, please update!", 0);
						} else {
							AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
						}
					}
					else {
						// Subscription flags are queried only after a successful setup and only
						// when the caller asked for subscriptions.
						mIsSubscriptionSupported = trySubs && mHelper.isSubscriptionsSupported();
						mIsSubscriptionUpdateSupported = trySubs && mHelper.isSubscriptionUpdateSupported();
					}
				}
			});
		}
		catch (Exception e) {
			mSupported = false;
			mHelper = null;
			AMTActivity.log(TAG, "Exception was thrown while setting up In-app Billing: " + e.getLocalizedMessage());
			AMTRoot.showMessageBox("Warning", "Purchasing not supported", 0);
		}

		mMode = Mode.None;
	}

	@Override
	public void destroy() {
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}

		mHelper = null;
		mMode = Mode.None;
		mProductId = null;
		mFinishCallbackAddress = 0;
		mForgottenPurchases.clear();
		
		mPurchasingProductsData.clear();
		mPurchasingItemsData.clear();
		mPurchasingReceiptsData.clear();
		mPurchasingStatesData.clear();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every activity result so the helper can complete a purchase flow it launched
		// with this object as listener.
		if (null != mHelper) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStart(AMTActivity act) {
		
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}


	@Override
	public boolean isBusy() {
		return Mode.None != mMode;
	}

	@Override
	public boolean requestProductInfo(String[] productSkus, String[] productSubsSkus, int finishCallbackAddress) {
		if (!startSession(Mode.GetProductInfo, finishCallbackAddress, null, null)) {
			return false;
		}

		try {
			mProductsToRequest = new ArrayList<String>(Arrays.asList(productSkus));
			mProductsSubsToRequest = new ArrayList<String>(Arrays.asList(productSubsSkus));

			if (!requestProductInfoImpl()) {
				return false;
			}
		} catch (Exception e) {
			AMTActivity.log(TAG, "Fail to request product info, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	/**
	 * Moves up to 15 SKUs into the in-flight batch, taking subscriptions first, and queries the
	 * inventory. Example: with 12 subscriptions and 10 in-app SKUs, the first batch is 12 plus 3
	 * and the next call sends 0 plus 7. Returns false only outside GetProductInfo mode; an
	 * exception closes the session but still returns true.
	 */
	private boolean requestProductInfoImpl() {
		if (mMode != Mode.GetProductInfo) {
			return false;
		}

		try {
			mProductsRequesting.clear();
			mProductsSubsRequesting.clear();
			// at most 15 products are queried per request, subscriptions first
			while( mProductsSubsRequesting.size() < 15 && mProductsSubsToRequest.size() > 0 )
			{
				mProductsSubsRequesting.add( mProductsSubsToRequest.get(0) );
				mProductsSubsToRequest.remove(0);
			}
				
			while (( mProductsRequesting.size() + mProductsSubsRequesting.size() < 15 ) && mProductsToRequest.size() > 0) {
				mProductsRequesting.add(mProductsToRequest.get(0));
				mProductsToRequest.remove(0);
			}
			// The listener is this object, so each batch result comes back to
			// onQueryInventoryFinished in GetProductInfo mode, which calls this method again while
			// the queues are non-empty.
			mHelper.queryInventoryAsync(true, mProductsRequesting, mProductsSubsRequesting ,this);
		} catch (Exception e) {
			AMTActivity.log(TAG, "Fail to request impl product info, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	/**
	 * Shared by startPurchase and startSubscribe. For a subscription, a non-empty oldProductId is
	 * passed as a one-element list, and a null or empty one passes null. The outcome arrives in
	 * onIabPurchaseFinished. An exception closes the session with nothing recorded, so the
	 * listener receives empty arrays while the method returns true.
	 */
	boolean startPurchaseImpl(String productId, String developerPayload, String oldProductId, int finishCallbackAddress, boolean isSubscr) {
		
		if (!startSession(Mode.Purchase, finishCallbackAddress, productId, developerPayload)) {
			return false;
		}
		
		try {
			mProductIsSubscription = isSubscr;

			if (mProductIsSubscription) {
				ArrayList<String> oldProductsList = null;
				if( null != oldProductId && oldProductId.length() > 0 ) {
					oldProductsList = new ArrayList<String>(Arrays.asList(new String[]{ oldProductId }));
				}
				mHelper.launchPurchaseFlow(AMTActivity.get(), productId, IabHelper.ITEM_TYPE_SUBS, oldProductsList, RC_REQUEST, PurchaseCenter_impl_google.this, developerPayload);
			} else {
				mHelper.launchPurchaseFlow(AMTActivity.get(), productId, IabHelper.ITEM_TYPE_INAPP, null, RC_REQUEST, PurchaseCenter_impl_google.this, developerPayload);
			}

		} catch (Exception e) {
			AMTActivity.log(TAG, "Fail to start purchase for '" + productId + "', exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	@Override
	public boolean consumePurchase(final String productId, final String developerPayload, final int finishCallbackAddress) {
		boolean consumePossible = true;

		if (!mSupported) {
			AMTActivity.log(TAG, "Couldn't consume product, purchasing not supported!");
			consumePossible = false;
		}

		if (0 == finishCallbackAddress) {
			AMTActivity.log(TAG, "Couldn't consume product, invalid callback address!");
			consumePossible = false;
		}

		if (null == AMTActivity.get()) {
			AMTActivity.log(TAG, "Couldn't consume product, activity not exists!");
			consumePossible = false;
		}

		if (!consumePossible) {
			if (null != mCompleteListener) {
				mCompleteListener.onPurchaseConsumed(productId, false, developerPayload, finishCallbackAddress);
			} else {
				AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
			}

			return false;
		}

		try {
			
			AMTActivity.log(TAG, "Consuming start for product: '" + productId);

			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					// A failed query is only logged; a non-null inventory is still searched below.
					if (result.isFailure()) {
						AMTActivity.log(TAG, "Fail to request inventory for consume product: " + result);
					}

					
					if (null != inv && inv.hasPurchase(productId)) {
						final Purchase purchaseInfo = inv.getPurchase(productId);

						try {
							mHelper.consumeAsync(purchaseInfo, new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									if (result.isFailure()) {
										AMTActivity.log(TAG, "Consuming error: " + result + " for product: " + (null != purchase ? purchase.getSku() : "null"));
									}

									mCompleteListener.onPurchaseConsumed(productId, result.isSuccess(), developerPayload,
										finishCallbackAddress);
								}
							});
						} catch (Exception e) {
							AMTActivity.log(TAG, "Consuming exception: " + e.getLocalizedMessage());
						}
					} else {
						mCompleteListener.onPurchaseConsumed(productId, false, developerPayload, finishCallbackAddress);
					}
				}
			});

		} catch (Exception e) {
			AMTActivity.log(TAG, "Fail to consume product '" + productId + "', exception occured: " + e.getLocalizedMessage());
			mCompleteListener.onPurchaseConsumed(productId, false, developerPayload, finishCallbackAddress);
			return false;
		}

		return true;
	}

	@Override
	public boolean startPurchase(String productId, String developerPayload, int finishCallbackAddress) {
		// The empty old product id is ignored because the in-app path always passes null as the
		// list of old SKUs.
		return startPurchaseImpl(productId, developerPayload, "" ,finishCallbackAddress, false);
	}
	
	@Override
	public boolean restorePurchases(int finishCallbackAddress) {
		if (!startSession(Mode.Restore, finishCallbackAddress, null, null)) {
			return false;
		}

		try {
			mHelper.queryInventoryAsync(this);
		} catch (Exception e) {
			AMTActivity.log(TAG, "Fail to restore purchases, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}
	
	@Override
	public boolean startSubscribe( String productId, String developerPayload, String oldProductId, int finishCallbackAddress )
	{
		return startPurchaseImpl(productId, developerPayload, oldProductId, finishCallbackAddress, true);
	}


	@Override
	public boolean collectForgotten(int finishCallbackAddress) {
		if (!startSession(Mode.CollectForgotten, finishCallbackAddress, null, null)) {
			return false;
		}

		try {
			for (int i = 0; i < mForgottenPurchases.size(); i++) {
				applyPurchase(true, mForgottenPurchases.get(i));
			}
			
			closeSession();
			mForgottenPurchases.clear();
		} catch (Exception e) {
			AMTActivity.log(TAG, "Fail to collect forgotten purchases, exception occured: " + e.getLocalizedMessage());
			closeSession();
		}

		return true;
	}

	
	@Override
	public void setCompleteListener(CompleteListener completeListener) {
		mCompleteListener = completeListener;
	}

	
	// Records the outcome of a purchase for the current session
	private void applyPurchase(boolean success, Purchase purchaseInfo) {
		// The SKU comes from the purchase, falling back to the session's mProductId. A success
		// gives RESTORED in Restore mode and PURCHASED otherwise, and a failure gives CANCELED.
		// Without a purchase object, the payload and receipt stay empty.
		String productId = null;
		String developerPayload = "";
		String receipt = "";
		PurchaseState purchaseState = PurchaseState.CANCELED;

		productId = null != purchaseInfo ? purchaseInfo.getSku() : mProductId;

		if (null != productId) {
			if (success) {
				if (Mode.Restore == mMode) {
					purchaseState = PurchaseState.RESTORED;
				}
				else {
					purchaseState = PurchaseState.PURCHASED;
				}
			}
			else {
				purchaseState = PurchaseState.CANCELED;
			}

			if (null != purchaseInfo) {
				developerPayload = purchaseInfo.getDeveloperPayload();
				// Receipt is the Base64 signature, a bar, then the Base64 original JSON. Android's
				// DEFAULT flag line-wraps and ends each part with a newline, so the result has the
				// form signature-newline-bar-json-newline before being turned into bytes.
				receipt = Base64.encodeToString(purchaseInfo.getSignature().getBytes(), Base64.DEFAULT) + 
						  "|" +
						  Base64.encodeToString(purchaseInfo.getOriginalJson().getBytes(), Base64.DEFAULT);
			}
		}

		// A missing SKU is still recorded, as this literal with state CANCELED, so the four lists
		// stay aligned.
		if (null == productId) {
			productId = "null";
		}

		mPurchasingProductsData.add(productId);
		mPurchasingStatesData.add(purchaseState);
		mPurchasingItemsData.add(developerPayload);
		mPurchasingReceiptsData.add(receipt.getBytes());
	}
	
	
	/**
	 * Every check runs even after one fails, so each reason is logged. On refusal the listener
	 * gets an immediate result shaped for the requested mode and false is returned without
	 * touching the current session's fields. Example: a purchase of "a" with payload "" refused as
	 * busy reports one CANCELED entry for "a" with an empty receipt.
	 */
	boolean startSession(Mode mode, int finishCallbackAddress, String productId, String developerPayload) {
		AMTActivity.log(TAG, "Starting session for mode '" + mode + "'" + (productId != null ? (" and product '" + productId + "'")
				: ""));

		boolean startPossible = true;
		
		if (!mSupported) {
			AMTActivity.log(TAG, "Couldn't start session, purchasing not supported!");
			startPossible = false;
		}

		if (isBusy()) {
			AMTActivity.log(TAG, "Couldn't start session, because purchase manager is busy! Mode: " + mMode);
			startPossible = false;
		}

		if (Mode.Purchase != mode && Mode.Restore != mode && Mode.GetProductInfo != mode
				&& Mode.CollectForgotten != mode) {
			AMTActivity.log(TAG, "Couldn't start session, invalid mode!");
			startPossible = false;
		}

		if (0 == finishCallbackAddress) {
			AMTActivity.log(TAG, "Couldn't start session, invalid callback address!");
			startPossible = false;
		}

		// An empty developer payload is accepted; only a null payload or a null or empty SKU
		// blocks a purchase.
		if (Mode.Purchase == mode && ((null == productId || productId.equals("")) || null == developerPayload)) {
			AMTActivity.log(TAG, "Invalid params for purchasing!");
			startPossible = false;
		}

		if (null == AMTActivity.get()) {
			AMTActivity.log(TAG, "Couldn't continue, activity not exists!");
			startPossible = false;
		}

		if (!startPossible) {
			if (null != mCompleteListener) {
				if (Mode.Purchase == mode) {
					if (null != productId && null != developerPayload) {
						mCompleteListener.onPurchaseFinish(new String[] { productId },
								new PurchaseState[] { PurchaseState.CANCELED }, new String[] { developerPayload },
								new byte[][] { new byte[] {} }, finishCallbackAddress);
					} else {
						mCompleteListener.onPurchaseFinish(new String[] {}, new PurchaseState[] {}, new String[] {},
								new byte[][] {}, finishCallbackAddress);
					}
				} else if (Mode.CollectForgotten == mode || Mode.Restore == mode) {
					mCompleteListener.onPurchaseFinish(new String[] {}, new PurchaseState[] {}, new String[] {},
							new byte[][] {}, finishCallbackAddress);
				} else if (Mode.GetProductInfo == mode) {
					mCompleteListener.onRequestProductInfoFinish(new String[] {}, new String[] {}, new String[] {},new boolean[] {},
							finishCallbackAddress);
				} else {
					AMTActivity.log(TAG, "Fail to call callback. Unknown mode: " + mode);
				}
			} else {
				AMTActivity.log(TAG, "Fail to call callback. Complete listener does not exists!");
			}

			return false;
		}

		// Only these three fields are set here; the result lists were emptied by the previous
		// closeSession or destroy.
		mMode = mode;
		mFinishCallbackAddress = finishCallbackAddress;
		mProductId = productId;

		return true;
	}

	
	/**
	 * Reports what was gathered for the current mode, then clears every per-session list and
	 * returns to None. Listener exceptions are caught so this reset always happens. In None mode
	 * nothing is reported, and mForgottenPurchases is never cleared here.
	 */
	private void closeSession() {
		try {
			if (null != mCompleteListener) {
				if (Mode.Purchase == mMode || Mode.Restore == mMode || Mode.CollectForgotten == mMode) {
					
					mCompleteListener.onPurchaseFinish(
						mPurchasingProductsData.toArray(new String[mPurchasingProductsData.size()]),
						mPurchasingStatesData.toArray(new PurchaseState[mPurchasingStatesData.size()]),
						mPurchasingItemsData.toArray(new String[mPurchasingItemsData.size()]),
						mPurchasingReceiptsData.toArray(new byte[mPurchasingReceiptsData.size()][]),
						mFinishCallbackAddress);
					
				} else if (Mode.GetProductInfo == mMode) {

					// Unboxed by hand because List.toArray cannot produce a primitive boolean
					// array.
					boolean[] ownedSubscriptions = new boolean[ mProductsRequestedOwnedSubscriptions.size() ];
					for( int t = 0 ; t < mProductsRequestedOwnedSubscriptions.size() ; ++t ) {
						ownedSubscriptions[ t ] = mProductsRequestedOwnedSubscriptions.get( t ); 
					}

					mCompleteListener.onRequestProductInfoFinish(mProductsRequestedSkus.toArray(new String[mProductsRequestedSkus.size()]),
						mProductsRequestedTitles.toArray(new String[mProductsRequestedTitles.size()]),
						mProductsRequestedPrices.toArray(new String[mProductsRequestedPrices.size()]),
						ownedSubscriptions,
						mFinishCallbackAddress);
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
		}

		mProductsToRequest.clear();
		mProductsSubsToRequest.clear();
		mProductsRequesting.clear();
		mProductsSubsRequesting.clear();
		mProductsRequestedSkus.clear();
		mProductsRequestedTitles.clear();
		mProductsRequestedPrices.clear();
		mProductsRequestedOwnedSubscriptions.clear();
		mPurchasingProductsData.clear();
		mPurchasingStatesData.clear();
		mPurchasingItemsData.clear(); 
		mPurchasingReceiptsData.clear();			
		mFinishCallbackAddress = 0;
		mProductId = null;
		mProductIsSubscription = false;
		mMode = Mode.None;
	}

	// Called when a purchase flow is complete
	//PurchaseFinishedListener
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		try {
			// The SKU falls back to mProductId when the helper passes no purchase. OK, and
			// ALREADY_OWNED with a purchase, are both recorded as success. ALREADY_OWNED without
			// one leaves the session open while the inventory is queried. Any other response is
			// recorded as CANCELED. With no SKU at all, the session closes with empty arrays.
			String productId = null != purchase ? purchase.getSku() : mProductId;

			boolean gotResult = false;
			
			if (null != productId) {
				AMTActivity.log(TAG, "Purchase finished for product: " + productId + ", purchase state: "
						+ (null != purchase ? IabHelper.getResponseDesc(purchase.getPurchaseState()) : "null"));

				if (null == purchase || !result.isSuccess()) {
					AMTActivity.log(TAG, "Error purchasing: " + result);
				}

				int response = result.getResponse();

				if (IabHelper.BILLING_RESPONSE_RESULT_OK == response) {
					applyPurchase(true, purchase);
					gotResult = true;
				}
				else if (IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED == response) {
					if( null == purchase ) {
						// Purchase info is missing, so query the inventory for it
						AMTActivity.log(TAG, "Item already owned, but purchase is null, requesting inventory...");
						
						ArrayList<String> skuList = new ArrayList<String>( Arrays.asList( new String[]{ productId } ) );
						// gotResult stays false, so closing is left to onQueryInventoryFinished,
						// which still finds Purchase mode and looks up this SKU.
						mHelper.queryInventoryAsync(false, skuList, null, this);
					}
					else {
						applyPurchase(true, purchase);
						gotResult = true;
					}
				}
				else {
					applyPurchase(false, purchase);
					gotResult = true;
				}
			} 
			else {
				gotResult = true;
			}

			if(gotResult) {
				closeSession();
			}
		} 
		catch (Exception e) {
			AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onIabPurchaseFinished!");
			closeSession();
		}
	}

	
	// Called when queryInventory is complete
	//QueryInventoryFinishedListener
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		// Dispatches on the current mode. Without a listener it returns before closing, so mMode
		// is not reset by this call.
		if (null == mCompleteListener) {
			AMTActivity.log(TAG, "Fail to prcess onQueryInventoryFinished! mCompleteListener == null!");
			return;
		}

		if (Mode.GetProductInfo == mMode) {
			try {
				if (result.isFailure()) {
					AMTActivity.log(TAG, "Get product info request was failed: " + result);
				}

				if( null != inventory ) {
					// In-app SKUs of a batch are processed before its subscriptions, so results
					// are not in request order. Example: subscriptions [s1] with in-app [p1]
					// yields p1 then s1.
					if( mProductsRequesting.size() > 0 ) processProductInfos( mProductsRequesting, inventory );
					mProductsRequesting.clear();

					if( mProductsSubsRequesting.size() > 0 ) processProductInfos( mProductsSubsRequesting, inventory );
					mProductsSubsRequesting.clear();

					// Request the next batch if any products remain
					if ( mProductsToRequest.size() > 0 ||
						 mProductsSubsToRequest.size() > 0) {
							 requestProductInfoImpl(); 
					}
					else {
						// Closing only after both queues are empty makes the listener receive
						// every batch's entries in one call; a null inventory ends the lookup with
						// what was gathered so far.
						closeSession();
					}
				}
				else {
					closeSession();
				}
			} catch (Exception e) {
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
				mCompleteListener.onRequestProductInfoFinish(new String[] {}, new String[] {}, new String[] {},new boolean[] {},
						mFinishCallbackAddress);
				closeSession();
			}
		} else if (Mode.Restore == mMode) {
			try {
				if (result.isFailure()) {
					AMTActivity.log(TAG, "Restore request was failed: " + result);
				}

				// Every owned SKU with a purchase record is added as RESTORED; a failed or empty
				// query still closes the session, reporting empty arrays.
				if (null != inventory) {
					List<String> skuList = inventory.getAllOwnedSkus();
					for (int i = 0; i < skuList.size(); i++) {
						String sku = skuList.get(i);
						if (inventory.hasPurchase(sku)) {
							Purchase purchase = inventory.getPurchase(sku);
							applyPurchase(true, purchase);
						}
					}					
				}				
				
				closeSession();
			} catch (Exception e) {
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
				closeSession();
			}
		} else if (Mode.Purchase == mMode) {
			try {
				// Reached after the already-owned case without purchase data. On query failure
				// nothing is recorded and the listener gets empty arrays. A found purchase is
				// PURCHASED; otherwise one CANCELED entry is recorded for mProductId.
				if (result.isFailure()) {
					AMTActivity.log(TAG, "Query purchase request was failed: " + result);
				}
				else if (null != inventory && null != mProductId) {
					if (inventory.hasPurchase(mProductId)) {
						Purchase purchase = inventory.getPurchase(mProductId);
						applyPurchase(true, purchase);
					} 
					else {
						AMTActivity.log(TAG, "Query purchase request was failed, purchase not found for product: " + mProductId);
						applyPurchase(false, null);
					}
				}

				closeSession();
			} catch (Exception e) {
				AMTActivity.log(TAG, "Exception '" + e.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for purchase!");
				closeSession();
			}
		}
	}
	
	
	/**
	 * For each SKU, an owned in-app purchase is stored as forgotten, once. An owned auto-renewing
	 * subscription is also stored and flagged as owned, while a non-renewing one is neither stored
	 * nor flagged. Title and price stay empty without SKU details. Exactly one entry is appended
	 * to each of the four result lists per SKU, keeping them aligned.
	 */
	void processProductInfos( List<String> products, Inventory inventory )
	{
		// Fill product data for the given SKUs
		for (int t = 0; t < products.size(); ++t) {
			String productId = products.get(t);
			
			boolean isSubscription = false;

			if (inventory.hasPurchase(productId)) {
				Purchase purchase = inventory.getPurchase(productId);

				if (purchase != null && IabHelper.ITEM_TYPE_INAPP == purchase.getItemType()) {
					if (mForgottenPurchases.indexOf(purchase) < 0) {
						AMTActivity.log(TAG, "Forgotten purchase found for product: " + productId + ", state: "
								+ IabHelper.getResponseDesc(purchase.getPurchaseState()));
						mForgottenPurchases.add(purchase);
					}
				} else if (purchase != null && IabHelper.ITEM_TYPE_SUBS == purchase.getItemType()) {
					isSubscription = purchase.isAutoRenewing();
				}

				if (isSubscription) {
					if (mForgottenPurchases.indexOf(purchase) < 0) {
						AMTActivity.log(TAG, "Purchased subscription found for product: " + productId + ", state: "
								+ IabHelper.getResponseDesc(purchase.getPurchaseState()));

						mForgottenPurchases.add(purchase);
					}
				}
			}

			// Looked up again only for the log line below; it has no effect on the recorded data.
			Purchase purchase = inventory.getPurchase(productId);

			if (null != purchase) {
				AMTActivity.log(TAG, "Product with name " + productId + "has state: "
						+ IabHelper.getResponseDesc(purchase.getPurchaseState()));

			}

			String sTitle = "";
			String sPrice = "";
			
			if (inventory.hasDetails(productId)) {
				SkuDetails skdDetails = inventory.getSkuDetails(productId);
				sTitle = skdDetails.getTitle();
				sPrice = skdDetails.getPrice();
			}

			mProductsRequestedSkus.add(productId);
			mProductsRequestedTitles.add(sTitle);
			mProductsRequestedPrices.add(sPrice);
			mProductsRequestedOwnedSubscriptions.add( isSubscription );
		}
	}


	@Override
	public boolean purchaseIsSubscriptionSupported() {
		// False until setup succeeds with subscriptions requested and supported.
		return mIsSubscriptionSupported;
	}


	@Override
	public boolean purchaseIsSubscriptionUpdateSupported() {
		// Set alongside the subscription flag and follows the same rules.
		return mIsSubscriptionUpdateSupported;
	}
}
