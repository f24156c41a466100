package com.teltevik.analytics;

/**
 * Gives the context properties that are evaluated anew for every event.
 */
public interface DynamicPropertiesEvaluator {
	com.teltevik.analytics.models.Context getGlobalDynamicProperties();
}
