/*
 * Stand-in for Google Mobile Ads' PublisherAdView, written from this project's callers. Not the
 * library's code. It serves no ad: loadAd posts onAdFailedToLoad(3) (no fill) to the main looper,
 * so the listener is told after loadAd has returned (the callers set the listener after loadAd).
 * destroy drops a callback that has not run yet.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener adListener;
	private AdSize[] adSizes;
	private String adUnitId;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
		this.adSizes = adSizes;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Nothing is checked here; the library's loadAd throws IllegalStateException when the ad size
	 * or ad unit ID was not set beforehand.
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

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
