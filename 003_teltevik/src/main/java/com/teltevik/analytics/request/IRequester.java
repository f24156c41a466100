package com.teltevik.analytics.request;

import com.teltevik.data.TeltevikPrivateConfig;

/**
 * Sends request bodies to the servers; each call answers whether the server accepted it.
 */
public interface IRequester {

	boolean sendAnalytics(String batchJson, TeltevikPrivateConfig.AnalyticsCloud analyticsCloud);

	boolean sendToErrorHandler(String payload);
}
