/*
 * Bridges native code to AppLovin MAX ads. InitAppLovin records the placement ids and banner
 * position, then on the UI thread initializes the SDK once with the key from the manifest
 * meta-data. When the SDK reports ready, it creates the interstitial, rewarded and banner ads with
 * their listeners. The public Show and Can methods check the initialized flag, null ads and
 * readiness before acting, and banner visibility is coordinated through the bannerNeedHide and
 * bannerShown flags under a lock on the activity object. Listeners reload ads after they close or
 * fail and report results back to native code.
 */
package marketing.common.applovin.mediation;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.github.rongi.rotate_layout.layout.RotateLayout;

import core.HCActivity;

import marketing.common.core.HCCoreApplication;

public class RBAppLovinActivity {

    private final String TAG = "RBAppLovinActivity";

    private MaxRewardedAd rewardedAd = null;
    private MaxInterstitialAd interstitialAd = null;
    /**
     * Set as soon as initialization has been started on the UI thread, not when the SDK callback
     * arrives, so ads may still be null while it is true; every check also tests the ad for null.
     */
    private boolean initialized = false;
    /**
     * Cleared when a rewarded ad is displayed and set when the user is rewarded; its value at hide
     * time becomes the result passed to VideoComplete.
     */
    private boolean videoCompleteView = false;
    private RBApplovinMaxRewardedAdListener maxRewardedAdListener;
    private RBApplovinMaxAdListener maxInterstitialAdListener;
    private RBApplovinMaxBannerAdListener maxBannerAdListener;
    private MaxAdView bannerAd = null;
    /**
     * True after a banner load while showing was wanted; cleared on hide and on load failure, so
     * CanShowBannerAppLovin reports true again.
     */
    private boolean bannerShown = false;
    private String rewardedPlaceId = null;
    private String interstitialPlaceId = null;
    private String bannerPlaceId = null;
    /**
     * Must be exactly LEFT, RIGHT, TOP or BOTTOM, because every use goes through Position.valueOf,
     * which throws for any other name and for null.
     */
    private String position = null;

    public RBAppLovinActivity(HCCoreApplication application){
        super();
        this.application = application;
    }

    public void onCreate(){
        // Hands this class and a fixed modification name to native code.
        PlatformInitAppLovin(getClass(), "applovin_modification_max");
    }

    private enum Position{
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    private HCCoreApplication application;
    /**
     * Turns the whole container for side positions: LEFT adds 270 degrees and RIGHT adds 90, so
     * from angle 0 LEFT ends at 270, while TOP and BOTTOM leave it unrotated.
     */
    private void rotateAd(RotateLayout adContainer){

        switch (Position.valueOf(position)){
            case LEFT: adContainer.setAngle(adContainer.getAngle()+270);break;
            case RIGHT: adContainer.setAngle(adContainer.getAngle()+90);break;
            case TOP: break;
            case BOTTOM: break;
        }
    }

    private int getBannerAdSize(){
        boolean isTablet = AppLovinSdkUtils.isTablet(application.getContext());
        // 90 dp on tablets and 50 dp otherwise, converted to pixels, for example about 100 px for
        // a phone at density 2.
        return AppLovinSdkUtils.dpToPx(application.getContext(), isTablet ? 90 : 50);
    }

    private void createBannerAd(){
        // An empty placement id skips the banner entirely and leaves bannerAd null, so the banner
        // methods then do nothing; the id must not be null.
        if(!bannerPlaceId.isEmpty()) {
            bannerAd = new MaxAdView(bannerPlaceId, application.getActivity());
            bannerAd.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBannerAdSize());
            // Side positions are bottom-aligned inside the unrotated container, and rotateAd then
            // turns the container around them.
            switch (Position.valueOf(position)){
                case LEFT: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);break;
                case RIGHT: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);break;
                case TOP: lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);break;
                case BOTTOM: lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);break;
            }
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bannerAd.setLayoutParams(lp);

            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The banner sits in a full-size RelativeLayout inside a RotateLayout, so alignment is
            // applied before rotation.
            RelativeLayout adContainer = new RelativeLayout(application.getActivity());
            adContainer.setLayoutParams(lp1);
            adContainer.addView(bannerAd);

            ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RotateLayout rotateAdContainer = new RotateLayout(application.getActivity());
            rotateAdContainer.setLayoutParams(lp2);
            rotateAdContainer.addView(adContainer);
            rotateAd(rotateAdContainer);
            // Only an HCActivity exposes the main layout; with any other activity the banner is
            // still created and loaded but never attached.
            if(application.getActivity() instanceof HCActivity) {
                ((HCActivity) application.getActivity()).getMainLayout().addView(rotateAdContainer);
            }
            bannerAd.setListener(this.maxBannerAdListener);
            // Load the first banner ad
            Log.d(TAG,"Load the first banner ad");
            // Loading starts while the view is hidden and refresh is stopped; it becomes visible
            // only through ShowBannerAppLovin, or through onAdLoaded once showing was requested.
            bannerAd.loadAd();
            bannerAd.setVisibility(View.GONE);
            bannerAd.stopAutoRefresh();
            // A scale that native code set before the banner existed is applied now.
            if (scale != 0) setScale();
        }

    }

    private void createRewardedAd(){
        if(!rewardedPlaceId.isEmpty()) {
            // An empty id leaves rewardedAd null, so CanPlayVideoAppLovin stays false.
            rewardedAd = MaxRewardedAd.getInstance(rewardedPlaceId, application.getActivity());
            rewardedAd.setListener(this.maxRewardedAdListener);
            // Load the first rewarded ad
            Log.d(TAG,"Load the first rewarded ad");
            rewardedAd.loadAd();
        }
    }

    private void createInterstitialAd(){
        if(!interstitialPlaceId.isEmpty()) {
            // An empty id leaves interstitialAd null, so CanShowInterstitialAppLovin stays false.
            interstitialAd = new MaxInterstitialAd(interstitialPlaceId, application.getActivity());
            interstitialAd.setListener(this.maxInterstitialAdListener);
            // Load the first interstitial ad
            Log.d(TAG,"Load the first interstitial ad");
            interstitialAd.loadAd();
        }
    }
    //region interface

    public void InitAppLovin(String rewardedPlaceId, String interstitialPlaceId, String bannerPlaceId, String bannerPosition, boolean needEnhancedImpressionTracking){
        // The ids and position are stored on the calling thread before the UI work is posted; a
        // later call overwrites them but does not recreate ads, because initialized is already
        // set.
        this.rewardedPlaceId = rewardedPlaceId;
        this.interstitialPlaceId = interstitialPlaceId;
        this.bannerPlaceId = bannerPlaceId;
        this.position = bannerPosition;
        application.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!RBAppLovinActivity.this.initialized){
                    ApplicationInfo ai;
                    try {
                        // Reads the SDK key from application meta-data, which must contain
                        // applovin.sdk.key; a lookup failure is rethrown as an unchecked
                        // exception.
                        ai = RBAppLovinActivity.this.application.getContext().getPackageManager().getApplicationInfo(RBAppLovinActivity.this.application.getContext().getPackageName(), PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        throw new RuntimeException(e);
                    }

                    String sdkKey = ai.metaData.getString("applovin.sdk.key");
                    AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey)
                            .setMediationProvider( AppLovinMediationProvider.MAX ).build();

                    AppLovinSdk.getInstance( RBAppLovinActivity.this.application.getActivity() ).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
                        @Override
                        public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                            // AppLovin SDK is initialized, start loading ads
                            Log.d(TAG,"AppLovin SDK is initialized, start loading ads");
                            // Consent is granted and do-not-sell is cleared before any ad is
                            // created.
                            AppLovinPrivacySettings.setHasUserConsent(true,RBAppLovinActivity.this.application.getActivity());
                            AppLovinPrivacySettings.setDoNotSell(false,RBAppLovinActivity.this.application.getActivity());
                            // Each listener is created before its ad so the ad receives a non-null
                            // listener; ads are created in the order interstitial, rewarded, then
                            // banner.
                            RBAppLovinActivity.this.maxInterstitialAdListener = new RBApplovinMaxAdListener();
                            RBAppLovinActivity.this.createInterstitialAd();
                            RBAppLovinActivity.this.maxRewardedAdListener = new RBApplovinMaxRewardedAdListener();
                            RBAppLovinActivity.this.createRewardedAd();
                            RBAppLovinActivity.this.maxBannerAdListener = new RBApplovinMaxBannerAdListener();
                            RBAppLovinActivity.this.createBannerAd();
                        }
                    });

                    // Set right after initialize is called, without waiting for onSdkInitialized,
                    // which keeps repeated calls from initializing twice.
                    RBAppLovinActivity.this.initialized = true;
                }
            }
        });
    }

    public void ShowInterstitialAppLovin()
    {
        // When no interstitial is ready the show is skipped silently, and no native callback is
        // made.
        if(CanShowInterstitialAppLovin()){
            interstitialAd.showAd();
        }
    }

    public boolean CanShowInterstitialAppLovin()
    {
        // Parsed as (initialized && ad != null) ? isReady() : false, so a missing ad reads as not
        // ready instead of throwing.
        return initialized && interstitialAd != null ? interstitialAd.isReady() : false;
    }

    public void PlayVideoAppLovin()
    {
        if(CanPlayVideoAppLovin()){
            rewardedAd.showAd();
        }
    }

    public boolean CanPlayVideoAppLovin()
    {
        // Same guard as for interstitials, applied to the rewarded ad.
        return initialized && rewardedAd != null ? rewardedAd.isReady() : false;
    }

    /**
     * Starts true, so a banner that loads before any show request stays hidden.
     */
    private boolean bannerNeedHide = true;
    public void ShowBannerAppLovin()
    {
        application.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Locking on the activity object, shared with setScale and the banner listener,
                // keeps the flags and the view state changing together.
                synchronized(application.getActivity()) {
                    Log.d("RBAppLovinActivity","ShowBannerAppLovin");
                    // Recorded even before the banner exists, so a later onAdLoaded reveals it.
                    bannerNeedHide = false;
                    if (initialized && bannerAd != null) {
                        // bannerShown is not set here; only onAdLoaded sets it.
                        bannerAd.setVisibility(View.VISIBLE);
                        bannerAd.startAutoRefresh();
                    }
                }
            }
        });
    }
    public void HideBannerAppLovin()
    {
        application.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(application.getActivity()) {
                    Log.d("RBAppLovinActivity","HideBannerAppLovin");
                    if (initialized && bannerAd != null) {
                        bannerAd.setVisibility(View.GONE);
                        bannerAd.stopAutoRefresh();
                    }
                    bannerShown = false;
                    // Keeps later loads from revealing the banner again.
                    bannerNeedHide = true;
                }
            }
        });
    }
    public boolean CanShowBannerAppLovin()
    {
        if(initialized && !bannerShown && bannerAd != null)
        {
            Log.d("RBAppLovinActivity","CanShowBannerAppLovin - true");
        }
        else
        {
            Log.d("RBAppLovinActivity","CanShowBannerAppLovin - false");
        }
        // True only when setup has started, the banner exists and no loaded banner is currently
        // marked as shown.
        return initialized && !bannerShown && bannerAd != null;
    }

    /**
     * Zero means no scale was requested; createBannerAd uses this to decide whether to apply one.
     */
    private float scale = 0;

    /**
     * The view is scaled on the UI thread. Before the banner exists the value is only stored, and
     * createBannerAd applies it.
     */
    public void SetBannerScaleAppLovin(float scale)
    {
        this.scale = scale;
        application.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setScale();
            }
        });
    }

    private void setScale(){
        // Before initialization nothing is scaled, but the value stays in the field for
        // createBannerAd.
        if(!initialized) return;
        synchronized(application.getActivity()) {
            Log.d("RBAppLovinActivity","Try to set a scale.");
            if (bannerAd != null) {
                // The pivot keeps the anchored edge fixed: top-centre for TOP, bottom-centre
                // otherwise; for example a 320x50 px banner at BOTTOM pivots at (160, 50), so a
                // scale of 0.5 shrinks it towards the bottom edge.
                switch (Position.valueOf(position)) {
                    case LEFT:
                    case RIGHT:
                        bannerAd.setPivotX(bannerAd.getWidth() * 0.5f);
                        bannerAd.setPivotY(bannerAd.getHeight());
                        break;
                    case TOP:
                        bannerAd.setPivotX(bannerAd.getWidth() * 0.5f);
                        bannerAd.setPivotY(0);
                        break;
                    case BOTTOM:
                        bannerAd.setPivotX(bannerAd.getWidth() * 0.5f);
                        bannerAd.setPivotY(bannerAd.getHeight());
                        break;
                }
                bannerAd.setScaleX(scale);
                bannerAd.setScaleY(scale);

                Log.d("RBAppLovinActivity","Scale was setted.");
            }
        }

    }
    //endregion

    class RBApplovinMaxRewardedAdListener implements MaxRewardedAdListener {

        @Override
        public void onAdLoaded(final MaxAd ad) {
            Log.d(TAG,"Rewarded onAdLoaded");
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            Log.d(TAG,"Rewarded onAdDisplayed");
            // Reset so that a reward from an earlier show cannot count for this one.
            videoCompleteView = false;
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            Log.d(TAG,"Rewarded onAdClicked");
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            Log.d(TAG,"Rewarded onAdHidden");
            // The next ad is requested at once, and native code then learns whether onUserRewarded
            // fired during this show.
            rewardedAd.loadAd();
            VideoComplete(videoCompleteView);
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            Log.d(TAG,"Applovin - Rewarded - onAdLoadFailed");
            // Retry loading after a fixed delay
            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    rewardedAd.loadAd();
                }
            }, 3000 );
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            Log.d(TAG,"Rewarded onAdDisplayFailed");
            // Rewarded ad failed to display, load the next ad
            rewardedAd.loadAd();
            // A show that never displayed reports no reward, whatever videoCompleteView holds.
            VideoComplete(false);
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            Log.d(TAG,"Rewarded onUserRewarded");
            videoCompleteView = true;
        }
    }

    /**
     * Reloads interstitials after each close or failure and reports the outcome to native code.
     */
    class RBApplovinMaxAdListener implements MaxAdListener {

        @Override
        public void onAdLoaded(MaxAd ad) {
            Log.d(TAG,"Interstitial onAdLoaded");
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Log.d(TAG,"Interstitial onAdDisplayed");
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d(TAG,"Interstitial onAdClicked");
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Log.d(TAG,"Interstitial onAdHidden");
            interstitialAd.loadAd();
            // Every hide reports success; a display failure reports failure.
            InterstitialFinished(true);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, final MaxError error) {
            Log.d(TAG,"Interstitial onAdLoadFailed");
            // Interstitial ad failed to load, retry after a fixed delay
            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    interstitialAd.loadAd();
                }
            }, 60000 );
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            Log.d(TAG,"Interstitial onAdDisplayFailed");
            // Interstitial ad failed to display, load the next ad
            interstitialAd.loadAd();
            InterstitialFinished(false);
        }

    }

    /**
     * Shows or hides the banner view as loads succeed or fail, under the same activity lock as the
     * public banner methods.
     */
    class RBApplovinMaxBannerAdListener implements MaxAdViewAdListener {

        @Override
        public void onAdExpanded(MaxAd ad) {
            Log.d(TAG,"Banner onAdCollapsed");
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            Log.d(TAG,"Banner onAdCollapsed");
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            synchronized(application.getActivity()) {
                Log.d(TAG,"Banner onAdLoaded");
                // A load reveals the banner only if ShowBannerAppLovin was called and
                // HideBannerAppLovin has not been called since.
                if (!bannerNeedHide) {
                    bannerAd.setVisibility(View.VISIBLE);
                    bannerAd.startAutoRefresh();
                    bannerShown = true;
                }
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Log.d(TAG,"Banner onAdDisplayed");
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Log.d(TAG,"Banner onAdHidden");
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d(TAG,"Banner onAdClicked");
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            synchronized(application.getActivity()) {
                Log.d(TAG,"Banner onAdLoadFailed");
                // Hiding the banner and clearing bannerShown on failure lets CanShowBannerAppLovin
                // report true again; no retry is scheduled here.
                bannerAd.setVisibility(View.GONE);
                bannerAd.stopAutoRefresh();
                bannerShown = false;
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            Log.d(TAG,"Banner onAdDisplayFailed");
        }

    }

    //region Native Methods
    private native void PlatformInitAppLovin(Class<?> clazz, String modificationName);
    /**
     * Called with true from onAdHidden and with false from onAdDisplayFailed.
     */
    private native void InterstitialFinished(boolean success);
    /**
     * Receives videoCompleteView when the ad is hidden, or false when display fails.
     */
    private native void VideoComplete(boolean success);
    //endregion
}
