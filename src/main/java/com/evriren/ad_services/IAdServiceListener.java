/*
 * Callback contract through which ad services report finished ads and changes in ad availability.
 */
package com.evriren.ad_services;

public interface IAdServiceListener 
{
	void onAdFinished(AdServiceType service, boolean completed);
	void onAdAvailabilityChange(AdServiceType service, boolean available);
}
