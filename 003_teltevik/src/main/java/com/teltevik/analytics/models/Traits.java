package com.teltevik.analytics.models;

/**
 * What is known about a user (Identify).
 */
public class Traits extends EasyJSONObject {
}
