/*
 * Stand-in for Google Mobile Ads' PublisherInterstitialAd, written from this project's callers.
 * Not the library's code. It serves no ad: loadAd posts onAdFailedToLoad(3) (no fill) to the main
 * looper, after loadAd has returned; show does nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private String adUnitId;

	public PublisherInterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Nothing is checked here; the library's loadAd throws IllegalStateException when no ad unit
	 * ID was set beforehand.
	 */
	public void loadAd(PublisherAdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(3);
				}
			}
		});
	}

	public void show() {
	}
}
