/*
 * Callback used by InAppBillingImpl when an upgrade purchase has been verified.
 */
package com.welbelia.podcastpicker.model;

public interface InAppBillingListener {
	void onPurchaseSucceeded();
}
