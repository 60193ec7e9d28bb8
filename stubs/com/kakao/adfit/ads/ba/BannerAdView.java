/*
 * Stand-in for the AdFit ad SDK's banner (the SDK is not served). It serves no ad: a request
 * reaches no ad network and ends in onAdFailed after the request interval.
 */
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.view.View;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends View {

	public static final int NO_AD = 1;

	private AdListener listener;
	private int requestIntervalSeconds;
	private final Runnable noAd = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onAdFailed(NO_AD);
		}
	};

	public BannerAdView(Context context) {
		super(context);
	}

	public void setClientId(String clientId) {
	}

	public void setRequestInterval(int seconds) {
		requestIntervalSeconds = seconds;
	}

	public void setAdUnitSize(String size) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		removeCallbacks(noAd);
		postDelayed(noAd, requestIntervalSeconds * 1000L);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeCallbacks(noAd);
	}
}
