/*
 * Adapts the static UnityAds API to the shared ad-service interface. The constructor initializes
 * the SDK with the configured game id only on supported devices. Availability needs both a ready
 * callback since the last error and UnityAds.isReady. Finish callbacks are passed to the listener
 * with COMPLETED mapped to true, and SDK errors clear availability.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class AdUnityImplementation implements IAdService, IUnityAdsListener
{
	private final String TAG = "AdUnityImplementation";
	IAdServiceListener mAdListener;
	private boolean mUnityCampaignFetched = false;
	private boolean mUnityResult = false;
	
	public AdUnityImplementation() {
		AMTActivity activity = AMTActivity.get();
		String gameId = AdServicesHelper.getParams(getType())[0];
		
		// On an unsupported device nothing is initialized, so mUnityCampaignFetched stays false
		// and isAvailable always returns false.
		if(UnityAds.isSupported())
		{
			UnityAds.initialize(activity, gameId, this, AMTActivity.isDebug());
			UnityAds.setDebugMode(AMTActivity.isDebug());
		}
		else
			AMTActivity.log(TAG, "is not supported by this device");
	}

	@Override
	public boolean isAvailable() {
		return mUnityCampaignFetched && UnityAds.isReady();
	}

	@Override
	public AdServiceType getType() {
		return AdServiceType.asUnity;
	}
	
	@Override
	public boolean show() 
	{
		AMTActivity activity = AMTActivity.get();
		// Readiness is not checked here; the return value only says whether a show was requested,
		// with isAvailable covering readiness.
		if(activity != null)
		{
			mUnityResult = false;
			UnityAds.show(activity);
			return true;
		}
		return false;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void addAdServiceListener(IAdServiceListener listener) {
		mAdListener = listener;
	}
	
	@Override
	public void setAdvertisingId(String advId) {
	}

	@Override
	public void onUnityAdsReady(String campaign) {
		mUnityCampaignFetched = true;
		AMTActivity.log(TAG, "campaign fetched successfully!");
		if(mAdListener != null)
			mAdListener.onAdAvailabilityChange(getType(), true);
	}

	@Override
	public void onUnityAdsStart(String campaign) {
	}

	@Override
	public void onUnityAdsFinish(String campaign, UnityAds.FinishState result) {
		// Any finish state other than COMPLETED, such as a skip or an error, is reported as not
		// completed.
		mUnityResult = result == UnityAds.FinishState.COMPLETED;
		if(mAdListener != null)
			mAdListener.onAdFinished(getType(), mUnityResult);
		// Reset after reporting so a stale true is not carried into the next show.
		mUnityResult = false;
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
		// Availability stays false until the SDK calls onUnityAdsReady again.
		mUnityCampaignFetched = false;
		AMTActivity.log(TAG, "Error: " + message);
		if(mAdListener != null)
			mAdListener.onAdAvailabilityChange(getType(), false);
	}
}
