/*
 * Stand-in for the AdFit ad SDK's listener (the SDK is not served): the events WanAds handles.
 */
package com.kakao.adfit.ads;

public interface AdListener {
	void onAdClicked();
	void onAdFailed(int errorCode);
	void onAdLoaded();
}
