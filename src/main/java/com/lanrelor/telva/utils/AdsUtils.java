/*
 * Builds ad rows for list adapters and enforces the gap between interstitials. getBanner inflates
 * an ad row and creates a publisher ad view whose sizes and "p" targeting depend on the slot
 * position; the view is attached to the row only after an ad loads. getPositionWithoutAds maps a
 * list position back to a content index by subtracting header views and the ad rows before it.
 * shouldRequestInterstitial and setLastInterstitialShown share one timestamp in the default shared
 * preferences, so the show time must be stored for the gap check to take effect.
 */
package com.lanrelor.telva.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.utils.logmanager.LogManager;

public class AdsUtils {

	// 3 horas entre intersticiales
	public static final int INTERSTITIAL_GAP = 3 * 60 * 60 * 1000;
	/**
	 * Preference key for the epoch milliseconds of the last interstitial; setLastInterstitialShown
	 * writes it and shouldRequestInterstitial reads it.
	 */
	private static final String LAST_INTERSTITIAL_SHOWN = "lastInterstitialShown";

	private static LogManager logManager = new LogManager(AdsUtils.class.getName());
	
	/**
	 * All setup happens only when convertView is null, so a recycled row is returned unchanged and
	 * keeps the ad view, sizes and targeting of the position it was first built for.
	 */
	public static View getBanner(Context context, LayoutInflater inflater, int pos, View convertView,
			ViewGroup parent, String adUnitId, boolean showLine) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ad_row, parent, false);

			final LinearLayout llAd = (LinearLayout)convertView.findViewById(R.id.llAd);
			final View linea = convertView.findViewById(R.id.linea);
			final PublisherAdView adView = new PublisherAdView(context);
			adView.setAdUnitId(adUnitId);

			// The top banner slot accepts 320x100, and the in-list slots accept 300x250 or
			// 300x300; every slot also accepts 1x1.
			if (pos == TelvaApplication.BANNER_POSITION) {
				AdSize adSize_320x100 = new AdSize(320, 100);
				AdSize adSize_1x1 = new AdSize(1, 1);
				adView.setAdSizes(adSize_320x100, adSize_1x1);
			} else {
				AdSize adSize_300x250 = new AdSize(300, 250);
				AdSize adSize_300x300 = new AdSize(300, 300);
				AdSize adSize_1x1 = new AdSize(1, 1);
				adView.setAdSizes(adSize_300x250, adSize_300x300, adSize_1x1);
			}

			final PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
			// A position that matches none of the three constants gets no "p" targeting but still
			// loads with the sizes set above.
			switch (pos) {
			case TelvaApplication.BANNER_POSITION:
				publisherAdRequestBuilder.addCustomTargeting("p", "320x100");
				break;
			case TelvaApplication.FIRST_AD_POSITION:
				publisherAdRequestBuilder.addCustomTargeting("p", "r");
				break;
			case TelvaApplication.SECOND_AD_POSITION:
				publisherAdRequestBuilder.addCustomTargeting("p", "rb");
				break;
			}

			adView.loadAd(publisherAdRequestBuilder.build());
			
			adView.setAdListener(new AdListener() {


				@Override
				public void onAdClosed() {
					super.onAdClosed();
					logManager.info("AD CLOSED");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					logManager.error("AD FAILED TO LOAD" + " (" + errorCode + ")");
				}

				@Override
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
				}

				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdLoaded() {
					// The separator is set and the ad is attached only once an ad has loaded. If
					// loading fails, the row stays empty. A refresh that loads again finds it attached.
					linea.setVisibility(showLine ? View.VISIBLE : View.GONE);
					if (adView.getParent() == null)
						llAd.addView(adView);
				}
			});
		}
		return convertView;
	}

	/**
	 * Calcula la posicion del item sin tener en cuenta los banners que hay por medio.
	 */
	public static int getPositionWithoutAds(int pos, int realPosition, int itemsInHeader, ListView listView) {
		// Each step of the chain subtracts the header views not counted in itemsInHeader, plus one
		// for each ad slot passed. Example: with 2 header views, itemsInHeader 1, and realPosition
		// at or after FIRST_AD_POSITION but before SECOND_AD_POSITION, pos 10 gives 10 - (2 + 2 -
		// 1) = 7.
		int resultado = realPosition < TelvaApplication.BANNER_POSITION ? pos - (listView.getHeaderViewsCount() - itemsInHeader) :
				realPosition < TelvaApplication.FIRST_AD_POSITION ? pos - (listView.getHeaderViewsCount() + 1 - itemsInHeader) :
						realPosition < TelvaApplication.SECOND_AD_POSITION ? pos - (listView.getHeaderViewsCount() + 2 - itemsInHeader) :
								pos - (listView.getHeaderViewsCount() + 3 - itemsInHeader);
		return resultado;
	}

	public static boolean shouldRequestInterstitial(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		long horaActual = System.currentTimeMillis();
		// A missing key reads as 0, so the first call ever returns true. The comparison is strict,
		// so exactly 3 hours after the stored time still returns false.
		return ((horaActual - prefs.getLong(LAST_INTERSTITIAL_SHOWN, 0)) > INTERSTITIAL_GAP);
	}

	public static void setLastInterstitialShown(Context ctx, long hora) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit();
		editor.putLong(LAST_INTERSTITIAL_SHOWN, hora);
		// apply writes to disk asynchronously but updates the in-memory preferences at once, so a
		// following shouldRequestInterstitial already sees the new time.
		editor.apply();
	}
}
