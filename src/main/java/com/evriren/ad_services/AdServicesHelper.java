package com.evriren.ad_services;

import com.evriren.AMTRoot;

import java.util.Arrays;

/**
 * Reads each service's parameters from the engine, which gives them joined by '|':
 * AdMob "app id|unit id", Unity "game id".
 */
public class AdServicesHelper
{
	static int paramsCount(AdServiceType type)
	{
		return type == AdServiceType.asAdMob ? 2 : 1;
	}

	/**
	 * Always as many parameters as the service takes; missing ones are empty.
	 */
	public static String[] getParams(AdServiceType type)
	{
		String params = AMTRoot.getAdServiceParams(type.ordinal());
		String[] parts = Arrays.copyOf((params == null ? "" : params).split("\\|", paramsCount(type)), paramsCount(type));
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null)
				parts[i] = "";
		}
		return parts;
	}

	public static boolean isProvided(AdServiceType type)
	{
		String params = AMTRoot.getAdServiceParams(type.ordinal());
		return params != null && !params.isEmpty();
	}
}
