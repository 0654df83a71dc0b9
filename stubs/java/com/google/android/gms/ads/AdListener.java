/*
 * Stand-in for Google Mobile Ads' AdListener, written from this project's callers (its anonymous
 * subclasses call super on each method). Not the library's code. Every method does nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public AdListener() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
