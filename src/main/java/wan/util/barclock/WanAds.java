/*
 * Places a Kakao AdFit banner into the RelativeLayoutAds view of the given activity context and
 * forwards pause, resume and destroy calls to it. The constructor runs setUp, which finds that
 * layout, builds the banner, adds it and starts a load. A null context skips all of this, leaving
 * adView null so every other method does nothing.
 */
package wan.util.barclock;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;

public class WanAds extends Activity {

	public BannerAdView adView = null;
	public Context context = null;
	boolean hidden = false;
	public boolean adLoaded;
	public RelativeLayout adLayout;
	
	public WanAds(Context ctx) {
		context = ctx;
		setUp();
	}

	public void destroyAd() {
		if (adView != null) {
			adView.destroy();
		}
	}

	public void refreshAd(Context context) {
		if (adView != null) {
			// While hidden, the banner is made gone instead of loaded.
			if(hidden) {
				adView.setVisibility(View.GONE);
			}
			else {
				adView.loadAd();
			}
		}
	}

	public void setUp() {
		if (context == null)
			return;

		adLayout = (RelativeLayout) ((Activity) context)
				.findViewById(R.id.RelativeLayoutAds);

		createAdView(context);
		refreshAd(context);
	}

	public void createAdView(Context context) {
		// 광고 생성
		adView = new BannerAdView(context);
		adView.setClientId("YOUR_ADFIT_CLIENT_ID");
		adView.setRequestInterval(20);
		adView.setAdUnitSize("320x50");
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdClicked() {
			}

			@Override
			public void onAdFailed(int errorCode) {
				adLoaded = false;
				try {
					refreshAd(context);
				} catch (Exception e) {
					
				}
			}

			@Override
			public void onAdLoaded() {
				adLoaded = true;
			}
		});
		// If adding the banner fails, for example because adLayout is null, the exception is
		// swallowed and the banner is not shown.
		try {
			adLayout.addView(adView);
		} catch (Exception e) {
			
		}
	}

	protected void pauseAd() {
		if (adView != null)
			adView.pause();
	}

	public void resumeAd() {
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyAd();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseAd();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeAd();
	}
}
