/*
 * Callback registered on an IabActivityHelper.IIabWrapper through setOperationStartedListener.
 */
package com.telteno.ms.ui;

interface IPurchaseOperationStartedListener {
	void onOperationStarted();
}
