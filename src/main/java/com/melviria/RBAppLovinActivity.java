/*
 * Shows AppLovin MAX rewarded, interstitial and banner ads on behalf of native code, which calls
 * InitAppLovin after onCreate has passed this class to PlatformInitAppLovin. The SDK is set up
 * once on the UI thread. In its initialized callback, each ad kind that has a non-empty placement
 * id is created, given its listener and loaded. The listeners load the next ad after a hide or
 * failure, and report results back through InterstitialFinished and VideoComplete. Banner
 * visibility depends on bannerNeedHide and bannerShown, which the UI-thread runnables and the
 * banner listener change under the lock on activity.
 */
package com.melviria;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.github.rongi.rotate_layout.layout.RotateLayout;

public class RBAppLovinActivity  extends RBFlurryActivity {
	/**
	 * Set to this in onCreate. It serves as the Context for the SDK and the ad objects, and as the
	 * lock object for the banner state.
	 */
	private RBAppLovinActivity activity = null;
	/**
	 * Cleared when a rewarded video starts and set when the user is rewarded. onAdHidden passes
	 * its value to VideoComplete, so a video closed before the reward reports false.
	 */
	private boolean videoCompleteView = false;
	private String rewardedPlaceId;
	private String interstitialPlaceId;
	private String bannerPlaceId;
	private MaxRewardedAd 		 rewardedAd;
	private MaxInterstitialAd    interstitialAd;
	private MaxAdView bannerAd;
	private RBApplovinMaxAdListener maxInterstitialAdListener;
	private RBApplovinMaxRewardedAdListener maxRewardedAdListener;
	private RBApplovinMaxBannerAdListener maxBannerAdListener;
	private boolean bannerShown = false;
	private String position = null;
	/**
	 * Zero means no scale has been requested. A non-zero value is kept so createBannerAd can apply
	 * it to a banner that did not exist yet.
	 */
	private float scale = 0.0f;
	/**
	 * Stays true until ShowBannerAppLovin runs. While it is true, a finished banner load leaves
	 * the view invisible.
	 */
	private boolean bannerNeedHide = true;
	/**
	 * Becomes true as soon as initializeSdk has been called, which can be before the callback
	 * creates the ads. The Can* checks therefore also test each ad for null.
	 */
	private boolean initialized = false;
	private final String TAG = "RBAppLovinActivity";


//////////////////////////////////////////////////////////////
// Native methods
//////////////////////////////////////////////////////////////
	private native void PlatformInitAppLovin(Class<? extends RBAppLovinActivity> activity_cl, String mediation_provider);
	private native void InterstitialFinished(boolean passed);
	private native void VideoComplete(boolean complete);

	/**
	 * The position string given to InitAppLovin must match one of these names exactly, otherwise
	 * Position.valueOf throws IllegalArgumentException. LEFT and RIGHT also rotate the banner
	 * container.
	 */
	private enum Position {
		LEFT,
		RIGHT,
		TOP,
		BOTTOM
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		super.onCreate(savedInstanceState);
        // Hands the concrete runtime class to native code together with the mediation provider
        // string.
        PlatformInitAppLovin(getClass(), "applovin_modification_max");
	}

	class RBApplovinMaxAdListener implements MaxAdListener {

		@Override
		public void onAdLoaded(MaxAd maxAd) {
			Log.d(TAG,"Interstitial onAdLoaded");
		}

		@Override
		public void onAdLoadFailed(final String adUnitId, int errorCode) {
			Log.d(TAG,"Interstitial onAdLoadFailed");
			// Retries the load after 3000 ms. The Handler is bound to the looper of the thread
			// that delivers the failure.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					RBAppLovinActivity.this.interstitialAd.loadAd();
				}
			}, 3000);
		}

		@Override
		public void onAdDisplayed(MaxAd maxAd) {
			Log.d(TAG,"Interstitial onAdDisplayed");
		}

		@Override
		public void onAdHidden(MaxAd maxAd) {
			Log.d(TAG,"Interstitial onAdHidden");
			// The next interstitial is requested before native code learns that this one closed,
			// so a ready ad can follow.
			RBAppLovinActivity.this.interstitialAd.loadAd();
			InterstitialFinished(true);
		}

		@Override
		public void onAdClicked(MaxAd maxAd) {
			Log.d(TAG,"Interstitial onAdClicked");
		}

		@Override
		public void onAdDisplayFailed(MaxAd maxAd, int errorCode) {
			Log.d(TAG,"Interstitial onAdDisplayFailed");
			// Interstitial ad failed to display, load the next ad
			RBAppLovinActivity.this.interstitialAd.loadAd();
			// A display failure is reported as a finished interstitial with passed set to false.
			InterstitialFinished(false);
		}
	}

	class RBApplovinMaxRewardedAdListener implements MaxRewardedAdListener {

		@Override
		public void onAdLoaded(MaxAd maxAd) {
			Log.d(TAG,"Rewarded onAdLoaded");
		}

		@Override
		public void onAdLoadFailed(String adUnitId, int errorCode) {
			Log.d(TAG,"Applovin - Rewarded - onAdLoadFailed");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					RBAppLovinActivity.this.rewardedAd.loadAd();
				}
			}, 3000);
		}

		@Override
		public void onAdDisplayed(MaxAd maxAd) {
			Log.d(TAG,"Rewarded onAdDisplayed");
		}

		@Override
		public void onRewardedVideoStarted(MaxAd maxAd) {
			Log.d(TAG,"Rewarded onRewardedVideoStarted");
			videoCompleteView = false;
		}

		@Override
		public void onAdHidden(MaxAd maxAd) {
			Log.d(TAG,"Rewarded onAdHidden");
			// Rewarded ad is hidden. Pre-load the next ad
			RBAppLovinActivity.this.rewardedAd.loadAd();
			// Reports true only if onUserRewarded ran after the last onRewardedVideoStarted.
			VideoComplete(videoCompleteView);
		}

		@Override
		public void onAdClicked(MaxAd maxAd) {
			Log.d(TAG,"Rewarded onAdClicked");
		}

		@Override
		public void onAdDisplayFailed(MaxAd maxAd, int errorCode) {
			Log.d(TAG,"Rewarded onAdDisplayFailed");
			// Rewarded ad failed to display, load the next ad
			RBAppLovinActivity.this.rewardedAd.loadAd();
			// A display failure never grants the reward, whatever videoCompleteView holds.
			VideoComplete(false);
		}

		@Override
		public void onRewardedVideoCompleted(MaxAd maxAd) {
			Log.d(TAG,"Rewarded onRewardedVideoCompleted");
		}

		@Override
		public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
			Log.d(TAG,"Rewarded onUserRewarded");
			videoCompleteView = true;
		}
	}


	class RBApplovinMaxBannerAdListener implements MaxAdViewAdListener {

		@Override
		public void onAdLoaded(MaxAd ad) {
			// Uses the same lock as ShowBannerAppLovin and HideBannerAppLovin, so bannerNeedHide
			// is read consistently with their changes.
			synchronized (activity){
				Log.d(TAG, "Banner onAdLoaded");
				// A load only makes the banner visible, and marks it shown, when a show request is
				// still in force.
				if(!RBAppLovinActivity.this.bannerNeedHide){
					bannerAd.setVisibility(View.VISIBLE);
					RBAppLovinActivity.this.bannerShown = true;
				}
			}
		}

		@Override
		public void onAdLoadFailed(String adUnitId, int error) {
			synchronized (activity){
				Log.d(TAG, "Banner onAdLoadFailed");
				// On a failed load the banner is hidden and marked not shown, so
				// CanShowBannerAppLovin can return true again.
				bannerAd.setVisibility(View.INVISIBLE);
				RBAppLovinActivity.this.bannerShown = false;
			}
		}

		@Override
		public void onAdClicked(MaxAd ad) {
			Log.d(TAG, "Banner onAdClicked");
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, int error) {
			Log.d(TAG, "Banner onAdDisplayFailed");
		}

		@Override
		public void onAdDisplayed(MaxAd ad) {
			Log.d(TAG, "Banner onAdDisplayed");
		}

		@Override
		public void onAdHidden(MaxAd ad) {
			Log.d(TAG, "Banner onAdHidden");
		}

		@Override
		public void onAdExpanded(MaxAd ad) {
			Log.d(TAG, "Banner onAdCollapsed");
		}

		@Override
		public void onAdCollapsed(MaxAd ad) {
			Log.d(TAG, "Banner onAdCollapsed");
		}
	}

	/**
	 * The ids and the position are stored before the SDK callback reads them. A second call still
	 * overwrites them but does not create the ads again.
	 */
	public void InitAppLovin(String rewardedPlaceId, String interstitialPlaceId, String bannerPlaceId, String position, final boolean _age_restricted) {
		this.rewardedPlaceId = rewardedPlaceId;
		this.interstitialPlaceId = interstitialPlaceId;
		this.bannerPlaceId = bannerPlaceId;
		this.position = position;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Guards against a second SDK initialization when InitAppLovin is called again.
				if(!initialized) {
					AppLovinSdk.getInstance(RBAppLovinActivity.this.activity).setMediationProvider( "max" );
					AppLovinSdk.initializeSdk( RBAppLovinActivity.this.activity, new AppLovinSdk.SdkInitializationListener() {
						@Override
						public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
							Log.d(TAG, "AppLovin SDK is initialized, start loading ads");
							// AppLovin SDK is initialized, start loading ads
							AppLovinPrivacySettings.setHasUserConsent(true, RBAppLovinActivity.this.activity);
							AppLovinPrivacySettings.setIsAgeRestrictedUser(_age_restricted, RBAppLovinActivity.this.activity);
							RBAppLovinActivity.this.maxInterstitialAdListener = new RBApplovinMaxAdListener();
							RBAppLovinActivity.this.createInterstitialAd();

							RBAppLovinActivity.this.maxRewardedAdListener = new RBApplovinMaxRewardedAdListener();
							RBAppLovinActivity.this.createRewardedAd();

							RBAppLovinActivity.this.maxBannerAdListener = new RBApplovinMaxBannerAdListener();
							RBAppLovinActivity.this.createBannerAd();
						}

					} );
					initialized = true;
				}
			}
		});
	}

	private void createInterstitialAd() {
		// An empty id leaves interstitialAd null, which CanShowInterstitialAppLovin then reports
		// as not ready.
		if(!interstitialPlaceId.isEmpty()) {
			interstitialAd = new MaxInterstitialAd( interstitialPlaceId, activity );
			interstitialAd.setListener(maxInterstitialAdListener);
			// Load the first ad
			Log.d(TAG, "Load the first interstitial ad");
			interstitialAd.loadAd();
		}
	}

	private void createRewardedAd() {
		// An empty id leaves rewardedAd null, so CanPlayVideoAppLovin returns false.
		if (!rewardedPlaceId.isEmpty()) {
			rewardedAd = MaxRewardedAd.getInstance(rewardedPlaceId, activity);
			rewardedAd.setListener( maxRewardedAdListener );

			// Load the first rewarded ad
			Log.d(TAG, "Load the first rewarded ad");
			rewardedAd.loadAd();
		}
	}

	private void createBannerAd() {
		if (!bannerPlaceId.isEmpty()) {
			bannerAd = new MaxAdView(bannerPlaceId, activity);
			bannerAd.setBackgroundColor(Color.TRANSPARENT);

			// Full width, with the height taken from getBannerAdSize.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBannerAdSize());


			// LEFT and RIGHT also anchor to the bottom. rotateAd then turns the whole container so
			// that this edge ends up at the side.
			switch( Position.valueOf(position)) {
				case LEFT:{
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					break;
				}
				case RIGHT:{
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					break;
				}
				case TOP:{
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					break;
				}
				case BOTTOM:{
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					break;
				}
			}
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);

			bannerAd.setLayoutParams( params );

			// The banner sits in a full-screen RelativeLayout, which sits in a full-screen
			// RotateLayout added to the main layout. Turning the outer layer therefore moves the
			// banner's anchored edge.
			ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			RelativeLayout rl = new RelativeLayout(activity);
			rl.setLayoutParams(frameParams);
			rl.addView( bannerAd );

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			RotateLayout lRotateLayout = new RotateLayout(activity);
			lRotateLayout.setLayoutParams( layoutParams );
			lRotateLayout.addView(rl);
			rotateAd(lRotateLayout);

			RBActivity.inst.getMainLayout().addView(lRotateLayout);

			bannerAd.setListener(maxBannerAdListener);

			// Load the first ad
			Log.d(TAG, "Load the first banner ad");
			bannerAd.loadAd();
			// The banner starts invisible. It appears only after both a show request and a
			// successful load, in either order.
			bannerAd.setVisibility( View.INVISIBLE);
			// A scale that native code set before the banner existed is applied now.
			if (scale != 0.0f) SetBannerScaleAppLovin(scale);
		}
	}

	/**
	 * The height is 90 dp on tablets and 50 dp otherwise, converted to pixels. For example, at
	 * density 2 a phone banner is 100 px tall.
	 */
	private int getBannerAdSize() {
		// Calculate the size of AppLovin banner ad
		return AppLovinSdkUtils.dpToPx(this, AppLovinSdkUtils.isTablet(this) ? 90 : 50);
	}

	/**
	 * The angle is added to the current one, so a repeated call would keep turning the layout. TOP
	 * and BOTTOM leave it unchanged.
	 */
	private void rotateAd(RotateLayout lRotateLayout)
	{
		switch( Position.valueOf(position)) {
			case LEFT:{
				lRotateLayout.setAngle(lRotateLayout.getAngle() + 270);
				break;
			}
			case RIGHT:{
				lRotateLayout.setAngle( lRotateLayout.getAngle() + 90 );
				break;
			}
		}
	}

	/**
	 * All three checks are needed, because the rewarded ad is created only inside the asynchronous
	 * SDK callback and may not exist yet.
	 */
	public boolean CanPlayVideoAppLovin()
	{
		return initialized && rewardedAd != null && rewardedAd.isReady();
	}

	/**
	 * If no ad is ready this does nothing, and native code gets no VideoComplete callback.
	 */
	public void PlayVideoAppLovin()
	{
		if(CanPlayVideoAppLovin()){
			rewardedAd.showAd();
		}
	}

	/**
	 * Same three-part check as for video, applied to the interstitial.
	 */
	public boolean CanShowInterstitialAppLovin()
	{
		return initialized && interstitialAd != null && interstitialAd.isReady();
	}

	public void ShowInterstitialAppLovin()
	{
		if(CanShowInterstitialAppLovin()){
			interstitialAd.showAd();
		}
	}

	/**
	 * True only when the banner exists and is not marked shown. bannerShown becomes true only
	 * after a load while a show request is in force.
	 */
	public boolean CanShowBannerAppLovin()
	{
		if(initialized && !bannerShown && bannerAd != null){
			Log.d(TAG, "CanShowBannerAppLovin - true");
		}
		else {
			Log.d(TAG, "CanShowBannerAppLovin - false");
		}
		return initialized && !bannerShown && bannerAd != null;
	}

	/**
	 * bannerNeedHide is cleared even before the banner exists, so a load that finishes later still
	 * makes it visible.
	 */
	public void ShowBannerAppLovin()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (activity){
					Log.d(TAG, "ShowBannerAppLovin");
					RBAppLovinActivity.this.bannerNeedHide = false;
					if (initialized && bannerAd != null) {
						bannerAd.setVisibility(View.VISIBLE);
						bannerAd.startAutoRefresh();
					}
				}
			}
		});
	}

	/**
	 * Both flags are reset even when there is no banner yet, so a pending load stays hidden.
	 */
	public void HideBannerAppLovin()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (activity){
					Log.d(TAG, "HideBannerAppLovin");
					if (initialized && bannerAd != null) {
						bannerAd.setVisibility(View.INVISIBLE);
						bannerAd.stopAutoRefresh();
					}
					RBAppLovinActivity.this.bannerShown = false;
					RBAppLovinActivity.this.bannerNeedHide = true;
				}
			}
		});
	}

	/**
	 * The scale is stored at once on the calling thread. The runnable reads activity.scale, so the
	 * most recent value wins when several calls are queued.
	 */
	public void SetBannerScaleAppLovin(float scale)
	{
		this.scale = scale;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"Try to set a scale.");
				if(initialized && bannerAd != null) {
					// The pivot is centred horizontally and sits on the edge the banner is
					// anchored to: the top for TOP, the bottom otherwise. For example, a width of
					// 320 px gives pivotX 160.
					switch( Position.valueOf(position)) {
						case LEFT:{
							bannerAd.setPivotX(bannerAd.getWidth() * 0.5f );
							bannerAd.setPivotY(bannerAd.getHeight() );
							break;
						}
						case RIGHT:{
							bannerAd.setPivotX(bannerAd.getWidth() * 0.5f );
							bannerAd.setPivotY(bannerAd.getHeight() );
							break;
						}
						case TOP:{
							bannerAd.setPivotX(bannerAd.getWidth() * 0.5f );
							bannerAd.setPivotY(0);
							break;
						}
						case BOTTOM:{
							bannerAd.setPivotX(bannerAd.getWidth() * 0.5f );
							bannerAd.setPivotY(bannerAd.getHeight());
							break;
						}
					}
					bannerAd.setScaleX(activity.scale);
					bannerAd.setScaleY(activity.scale);
					Log.d(TAG,"Scale was setted.");
				}
			}
		} );
	}
}
