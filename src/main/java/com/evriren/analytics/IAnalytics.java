package com.evriren.analytics;

/**
 * An app's analytics backend, handed out by AMTActivity.getAnalyticsImpl.
 */
public interface IAnalytics {
}
