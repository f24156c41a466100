package com.teltevik.analytics.models;

/**
 * The properties of one event.
 */
public class EventProperties extends EasyJSONObject {
}
