package com.teltevik.volley.toolbox;

/**
 * Told whether an image that was asked for has arrived or failed.
 */
public interface IResponseListener {

	void onSuccess();

	void onError();
}
