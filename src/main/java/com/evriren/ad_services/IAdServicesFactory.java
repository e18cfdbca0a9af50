package com.evriren.ad_services;

/**
 * Supplied by the app; null means the type is not available.
 */
public interface IAdServicesFactory
{
	IAdService createAdService(AdServiceType type);
}
