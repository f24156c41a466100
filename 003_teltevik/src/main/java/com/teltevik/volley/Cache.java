package com.teltevik.volley;

/**
 * Volley's response cache; its Entry holds the cache metadata of a response.
 */
public interface Cache extends com.android.volley.Cache {
}
