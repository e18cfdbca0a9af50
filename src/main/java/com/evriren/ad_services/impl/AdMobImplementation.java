/*
 * Wraps a rewarded video ad behind the shared ad-service interface. The constructor checks the
 * configured app id against a string resource, initializes the SDK, registers itself as the SDK
 * listener and starts the first load. show sets mVideoStarted, and whichever of onRewarded or
 * onRewardedVideoAdClosed arrives first while it is set reports onAdFinished, so a shown ad is
 * reported at most once. Load results reach the single registered listener as availability
 * changes, a failed load is retried on the next isAvailable, and each close starts the next load.
 */
package com.evriren.ad_services.impl;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMobImplementation implements IAdService, RewardedVideoAdListener
{
	private final String TAG = "AdMobImplementation";
	private IAdServiceListener mAdListener = null;
	private RewardedVideoAd mAd = null;
	private String mUnitId = "";
	private boolean mVideoStarted = false;
	private boolean mLoadFailed = false;
	
	public AdMobImplementation() 
	{
		AMTActivity activity = AMTActivity.get();
		// params[0] is used as the app id and params[1] as the ad unit id.
		String[] params = AdServicesHelper.getParams(getType());
		AMTActivity.log(TAG, "AdMob APP ID " + params[0]);
		AMTActivity.log(TAG, "AdMob UNIT ID " + params[1]);
		
		String app_id = "";
		// A negative resource id is taken as a missing resource and leaves app_id empty for the
		// comparison below.
		int app_id_rid = activity.getRValue("string.admob_app_id");
		if(app_id_rid >= 0)
			app_id = activity.getString(app_id_rid);
		// A mismatch throws before MobileAds.initialize runs, so construction fails and no ad is
		// ever loaded.
		if(!params[0].equals(app_id))
			throw new RuntimeException("AdMob app_id is invalid!");
		
		MobileAds.initialize(activity, params[0]);
		
		mAd = MobileAds.getRewardedVideoAdInstance(activity);
		mAd.setRewardedVideoAdListener(this);
		mUnitId = params[1];
		loadVideo();
	}
	
	private void loadVideo()
	{
		// A new request is made only when no ad is loaded, so the constructor, isAvailable and the
		// close callback can all call this without discarding a ready ad.
		if(!mAd.isLoaded())
			mAd.loadAd(mUnitId, new AdRequest.Builder().build());
	}
	
	@Override
	public boolean isAvailable() 
	{
		if(mAd == null)
			return false;
		
		// A load that failed is tried again when the ad is asked for.
		if(mLoadFailed)
		{
			// Clearing the flag first means a burst of isAvailable calls starts only one retry
			// until the next failure callback sets it again.
			mLoadFailed = false;
			loadVideo();
		}
		
		AMTActivity.log(TAG, "isAvailable = " + mAd.isLoaded());
		return mAd.isLoaded();
	}

	@Override
	public AdServiceType getType() 
	{
		return AdServiceType.asAdMob;
	}

	@Override
	public void pause()
	{
		if(mAd == null)
			return;
		
		AMTActivity activity = AMTActivity.get();
		if(activity != null)
			mAd.pause(activity);
	}

	@Override
	public void resume()
	{
		if(mAd == null)
			return;
		
		AMTActivity activity = AMTActivity.get();
		if(activity != null)
			mAd.resume(activity);
	}
	
	@Override
	public boolean show() 
	{
		if(mAd == null)
			return false;
		
		if(mAd.isLoaded())
		{
			// Marks a show in progress so the completion callbacks below report this show and no
			// other.
			mVideoStarted = true;
			mAd.show();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	@Override
	public void addAdServiceListener(IAdServiceListener listener)
	{
		// Only one listener is kept; a later call replaces the earlier one.
		mAdListener = listener;
	}
	
	@Override
	public void setAdvertisingId(String advId)
	{
	}

	@Override
	public void onRewarded(RewardItem reward) 
	{
		AMTActivity.log(TAG, "onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
		
		if(mVideoStarted)
		{
			// Cleared here so the close callback that follows a reward does not report a second,
			// uncompleted finish.
			mVideoStarted = false;
			if(mAdListener != null)
				mAdListener.onAdFinished(getType(), true);
		}
	}

	@Override
	public void onRewardedVideoAdLeftApplication() 
	{
		AMTActivity.log(TAG, "onRewardedVideoAdLeftApplication");
	}

	@Override
	public void onRewardedVideoAdClosed() 
	{
		AMTActivity.log(TAG, "onRewardedVideoAdClosed");
		
		if(mVideoStarted)
		{
			// If the video is closed by the user, show argument will be false
			// because the reward was not sent
			mVideoStarted = false;
			if(mAdListener != null)
				mAdListener.onAdFinished(getType(), false);
		}
		
		// Runs on every close, whether or not a reward was given, so the next ad is requested
		// straight away.
		loadVideo();
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) 
	{
		AMTActivity.log(TAG, "onRewardedVideoAdFailedToLoad " + errorCode);
		// Availability stays false until the next isAvailable starts a new load.
		mLoadFailed = true;
		if(mAdListener != null)
			mAdListener.onAdAvailabilityChange(getType(), false);
	}

	@Override
	public void onRewardedVideoAdLoaded() 
	{
		AMTActivity.log(TAG, "onRewardedVideoAdLoaded");
		if(mAdListener != null)
			mAdListener.onAdAvailabilityChange(getType(), true);
	}

	@Override
	public void onRewardedVideoAdOpened() 
	{
		AMTActivity.log(TAG, "onRewardedVideoAdOpened");
	}

	@Override
	public void onRewardedVideoStarted() 
	{
		AMTActivity.log(TAG, "onRewardedVideoStarted");
	}

	@Override
	public void onRewardedVideoCompleted() 
	{
		AMTActivity.log(TAG, "onRewardedVideoCompleted");
	}
}
