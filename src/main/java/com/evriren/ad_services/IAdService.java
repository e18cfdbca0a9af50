package com.evriren.ad_services;

import android.content.Intent;

/**
 * One rewarded-ad network; it reports availability and finished ads to its listener.
 */
public interface IAdService
{
	boolean isAvailable();
	AdServiceType getType();
	void pause();
	void resume();
	boolean show();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void addAdServiceListener(IAdServiceListener listener);
	void setAdvertisingId(String advId);
}
