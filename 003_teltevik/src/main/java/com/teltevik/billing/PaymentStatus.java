package com.teltevik.billing;

/**
 * The outcome of ITeltevikPaymentCallback.pay: only OK adds the pack's credits.
 */
public enum PaymentStatus {
	OK,
	Rejected,
	Error
}
