package com.evriren.ad_services;

/**
 * The ad services the engine knows; the ordinal is the int it uses for a type.
 */
public enum AdServiceType
{
	asAdMob,
	asUnity
}
