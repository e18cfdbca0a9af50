package com.evriren.analytics.impl;

import com.evriren.analytics.IAnalytics;

/**
 * No analytics backend beside Firebase.
 */
public class Analytics_empty implements IAnalytics {
}
