/*
 * Drives RBAppLovinActivity, held by a Robolectric-built GoogleLaunchActivity, with the AppLovin
 * MAX views created in the activity's main layout. The shadow replaces the native
 * InterstitialFinished and VideoComplete with entries in told. The private listener fields are
 * read by reflection so their failure callbacks can be called directly. Banner tests find the
 * helper's container as the last child added to the main layout, with the MaxAdView two levels
 * inside it.
 */
package marketing.common.applovin.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.zalvaza.hobbyfarmshow2.GoogleLaunchActivity;
import com.zalvaza.hobbyfarmshow2.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import marketing.common.core.HCCoreApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLovinTest.ShadowRBAppLovinActivity.class)
public class AppLovinTest {
    /**
     * Static so the Robolectric-created shadows and the tests can share it; it is cleared before
     * each test.
     */
    static final List<String> told = new ArrayList<>();

    /** What the native core is told of the ads. */
    @Implements(value = RBAppLovinActivity.class, isInAndroidSdk = false)
    public static class ShadowRBAppLovinActivity {
        @Implementation
        protected void InterstitialFinished(boolean success) {
            told.add("InterstitialFinished " + success);
        }

        @Implementation
        protected void VideoComplete(boolean success) {
            told.add("VideoComplete " + success);
        }
    }

    private GoogleLaunchActivity activity;
    private RBAppLovinActivity appLovin;

    @Before
    public void start() throws ReflectiveOperationException {
        told.clear();
        activity = Robolectric.buildActivity(GoogleLaunchActivity.class).setup().get();
        appLovin = Helpers.of(activity, "appLovinActivity");
        activity.showGL();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RotateLayout bannerContainer(RBAppLovinActivity helper, String position) {
        // Empty ids are passed for the rewarded and interstitial ads; only the banner id and
        // position are set.
        helper.InitAppLovin("", "", "banner", position, false);
        idle();
        ViewGroup layout = activity.getMainLayout();
        // The helper's container is the last child added to the main layout, so this must run
        // right after the call that adds it.
        return (RotateLayout) layout.getChildAt(layout.getChildCount() - 1);
    }

    private Object listener(String name) throws ReflectiveOperationException {
        Field listener = RBAppLovinActivity.class.getDeclaredField(name);
        listener.setAccessible(true);
        return listener.get(appLovin);
    }

    private static MaxAdView banner(RotateLayout container) {
        // The container holds a layout whose first child is the banner view.
        return (MaxAdView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void interstitialShowsAndTellsTheCoreWhenHidden() throws ReflectiveOperationException {
        // This is false before InitAppLovin has given an interstitial id.
        assertFalse(appLovin.CanShowInterstitialAppLovin());
        appLovin.InitAppLovin("rewarded", "interstitial", "", "BOTTOM", false);
        idle();
        assertTrue(appLovin.CanShowInterstitialAppLovin());

        appLovin.ShowInterstitialAppLovin();
        // ShowInterstitialAppLovin reports success at once, with no idling, and the interstitial
        // stays available afterwards.
        assertEquals("[InterstitialFinished true]", told.toString());
        assertTrue(appLovin.CanShowInterstitialAppLovin());
        ((RBAppLovinActivity.RBApplovinMaxAdListener) listener("maxInterstitialAdListener"))
                .onAdDisplayFailed(new MaxAd() {}, new MaxError() {});
        // A display failure reaches the core as InterstitialFinished false.
        assertEquals("[InterstitialFinished true, InterstitialFinished false]", told.toString());
    }

    @Test
    public void rewardedVideoTellsTheCoreWhetherItRewarded() throws ReflectiveOperationException {
        appLovin.InitAppLovin("rewarded", "", "", "BOTTOM", false);
        idle();
        assertTrue(appLovin.CanPlayVideoAppLovin());
        // An empty interstitial id leaves the interstitial unavailable while the rewarded ad is
        // ready.
        assertFalse(appLovin.CanShowInterstitialAppLovin());

        appLovin.PlayVideoAppLovin();
        ((RBAppLovinActivity.RBApplovinMaxRewardedAdListener) listener("maxRewardedAdListener"))
                .onAdDisplayFailed(new MaxAd() {}, new MaxError() {});
        // Playing reports VideoComplete true at once, and the failure callback then reports false.
        assertEquals("[VideoComplete true, VideoComplete false]", told.toString());
    }

    @Test
    public void bannerStaysHiddenUntilShownAndScalesFromItsEdge() throws InterruptedException {
        // A scale set before the banner exists is applied when it is created, here 0.5.
        appLovin.SetBannerScaleAppLovin(0.5f);
        RotateLayout container = bannerContainer(appLovin, "BOTTOM");
        MaxAdView banner = banner(container);
        assertEquals(0.5f, banner.getScaleX(), 0f);
        // BOTTOM leaves the container unrotated, and the banner stays GONE until
        // ShowBannerAppLovin.
        assertEquals(0, container.getAngle());
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(appLovin.CanShowBannerAppLovin());

        appLovin.ShowBannerAppLovin();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        appLovin.HideBannerAppLovin();
        idle();
        assertEquals(View.GONE, banner.getVisibility());

        // Gives the banner a 300 by 100 size so its pivot can be checked.
        banner.layout(0, 0, 300, 100);
        Thread nativeThread = new Thread(() -> appLovin.SetBannerScaleAppLovin(2f));
        nativeThread.start();
        nativeThread.join();
        // A scale set from another thread is posted to the main looper and is not applied until
        // the looper idles.
        assertEquals(0.5f, banner.getScaleX(), 0f);
        idle();
        assertEquals(2f, banner.getScaleX(), 0f);
        // The pivot is the banner's horizontal middle, 300 / 2 = 150, and its bottom edge, 100, so
        // a BOTTOM banner grows upward from the screen edge.
        assertEquals(150f, banner.getPivotX(), 0f);
        assertEquals(100f, banner.getPivotY(), 0f);
    }

    @Test
    public void bannerPositionTurnsAndAlignsItsContainer() {
        HCCoreApplication application = (HCCoreApplication) activity.getApplication();
        String[] positions = {"LEFT", "RIGHT", "TOP"};
        // LEFT turns the container to 270 degrees, RIGHT to 90 and TOP to 0.
        int[] angles = {270, 90, 0};
        for (int i = 0; i < positions.length; i++) {
            // A new helper is used for each position, so each call is that helper's first
            // InitAppLovin and adds its own container.
            RotateLayout container = bannerContainer(new RBAppLovinActivity(application), positions[i]);
            assertEquals(positions[i], angles[i], container.getAngle());
            int[] rules = ((RelativeLayout.LayoutParams) banner(container).getLayoutParams()).getRules();
            // Only TOP aligns the banner to the parent's top; LEFT and RIGHT, like BOTTOM, align
            // it to the bottom inside the turned container.
            int edge = positions[i].equals("TOP") ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;
            assertEquals(positions[i], RelativeLayout.TRUE, rules[edge]);
        }
        RBAppLovinActivity top = new RBAppLovinActivity(application);
        MaxAdView banner = banner(bannerContainer(top, "TOP"));
        banner.layout(0, 0, 300, 100);
        top.SetBannerScaleAppLovin(2f);
        idle();
        // For TOP the pivot is the top edge, 0, so the scaled banner grows downward from it.
        assertEquals(0f, banner.getPivotY(), 0f);
    }

    @Test
    public void sdkIsInitialisedOnceAndLaterCallsOnlyUpdateTheIds() {
        bannerContainer(appLovin, "BOTTOM");
        int children = activity.getMainLayout().getChildCount();
        appLovin.InitAppLovin("rewarded", "interstitial", "banner", "TOP", false);
        idle();
        // A second InitAppLovin adds no container.
        assertEquals(children, activity.getMainLayout().getChildCount());
        // Ids given in a later call do not make the interstitial or rewarded ad available.
        assertFalse(appLovin.CanShowInterstitialAppLovin());
        assertFalse(appLovin.CanPlayVideoAppLovin());
    }
}
