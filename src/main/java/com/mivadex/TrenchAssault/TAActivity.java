/*
 * Configures the shared base activity for this game: it loads the native library named TA and
 * picks the concrete pieces the managers ask the activity for. These are Google game services and
 * billing, the Facebook SDK implementation, this package's ad factory and the Analytics_empty
 * analytics implementation.
 */
package com.mivadex.TrenchAssault;

import android.os.Bundle;

import com.evriren.AMTActivity;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.IAnalytics;
import com.evriren.analytics.impl.Analytics_empty;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.billing.PurchaseCenter_impl_google;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager_impl_analytics;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter_impl_base;
import com.evriren.game_center.GameCenter_impl_google;

import java.io.IOException;

public class TAActivity extends AMTActivity
{
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	/**
	 * Both expansion files are null, so the two getters below return null whether or not
	 * mHasDataInsideAPK is set.
	 */
	private static final AMTActivity.ExpansionFile mExpansionFile = null;
	private static final AMTActivity.ExpansionFile mExpansionPatchFile = null;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public Class<?> getAppClass() { return TAActivity.class; }

	@Override
	public void loadSharedLibraries() throws IOException {
		loadSharedLibrary("TA");
	}
	@Override public Class<?> getRClass() { return R.class; }
	@Override public String getGCMSenderID() { return getString(R.string.gms_app_id); }
	@Override public AMTActivity.ExpansionFile getExpansionFile() { return mHasDataInsideAPK ? null : mExpansionFile; }
	@Override public AMTActivity.ExpansionFile getExpansionPatchFile() { return mHasDataInsideAPK ? null : mExpansionPatchFile; }
	/**
	 * Each getter builds a new instance per call, so every manager that asks receives its own
	 * implementation.
	 */
	@Override public GameCenter_impl_base getGameCenterImpl() { return new GameCenter_impl_google(); }
	@Override public PurchaseCenter_impl_base getPurchaseObserverImpl() { return new PurchaseCenter_impl_google(this, "", "", true); }
	@Override public IAdServicesFactory getAdServicesFactory() { return new AdServicesFactory(); }
	@Override public IAnalytics getAnalyticsImpl() { return new Analytics_empty(); }
	@Override public FacebookManager_impl_base getFacebookManagerImpl() { return new FacebookManager_impl_analytics(); }
	/**
	 * Returning null makes ExpansionPackManager call onCreateFinish during construction and answer
	 * every path lookup with an empty string.
	 */
	@Override public ExpansionPackManager_impl_base getExpansionManagerImpl() { return null; }
	@Override public String getAppPublicKey() { return BASE64_PUBLIC_KEY; }
	@Override public boolean getDebug() { return false; }
}
