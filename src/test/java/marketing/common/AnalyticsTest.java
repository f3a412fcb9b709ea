/*
 * Runs the AppsFlyer and Flurry helpers against their real SDKs under Robolectric, checking
 * results through SDK properties and through the lines the SDKs log. The shadow replaces the
 * native GetCustomerId, so the helper has a known user id to pass on. The SDKs log from their own
 * threads, so checks poll the log and sleep between idles of the main looper. The parameter format
 * both helpers share is checked directly through their private convertParams.
 */
package marketing.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.flurry.android.FlurryAgent;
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
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import marketing.common.core.HCCoreApplication;

/** AppsFlyer and Flurry are the real SDKs, offline here: what they answer is what is checked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.ShadowRBAppsFlyerActivity.class)
public class AnalyticsTest {

    /** The native core gives the customer id. */
    @Implements(value = RBAppsFlyerActivity.class, isInAndroidSdk = false)
    public static class ShadowRBAppsFlyerActivity {
        @Implementation
        protected String GetCustomerId() {
            return "player-42";
        }
    }

    private GoogleLaunchActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(GoogleLaunchActivity.class).setup().get();
    }

    /** Waits for a log line that the SDK writes from its own threads. */
    private static boolean logged(String tagStart, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith(tagStart) && item.msg.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void appsFlyerStartsWithTheCustomerIdAndLogsEventsAndPurchases() throws Exception {
        RBAppsFlyerActivity appsFlyer = Helpers.of(activity, "appsFlyerActivity");
        // The verbose level makes the SDK write the tracking lines matched below.
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
        String sdkTag = "AppsFlyer_";

        appsFlyer.StartSession_AppsFlyer("dev-key");
        // Starting the session passes the id from GetCustomerId to the SDK as the app user id.
        assertEquals("player-42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        assertTrue(logged("AppsFlyerLib", "Launch "));

        // Parameters are key;;value pairs, here level=3 and mode=hard.
        appsFlyer.StartEvent_AppsFlyer("level_up", "level;;3;;mode;;hard", true);
        assertTrue(logged(sdkTag, "******* sendTrackingWithEvent: level_up"));
        assertTrue(logged("AppsFlyerLib", "Event "));
        appsFlyer.StartPurchaseEvent_AppsFlyer(1.99f, "USD");
        assertTrue(logged(sdkTag, "******* sendTrackingWithEvent: af_purchase"));
        // A zero amount is sent as a cancel_purchase event instead of af_purchase.
        appsFlyer.StartPurchaseEvent_AppsFlyer(0f, "USD");
        assertTrue(logged(sdkTag, "******* sendTrackingWithEvent: cancel_purchase"));
    }

    @Test
    public void parametersArePairsSplitByDoubleSemicolons() throws ReflectiveOperationException {
        Map<String, String> pairs = new HashMap<>();
        pairs.put("level", "3");
        pairs.put("mode", "hard");
        for (Object helper : new Object[] {Helpers.of(activity, "appsFlyerActivity"),
                new RBFlurryActivity((HCCoreApplication) activity.getApplication())}) {
            // convertParams is private, so it is reached by reflection on each helper's own class.
            Method convert = helper.getClass().getDeclaredMethod("convertParams", String.class);
            convert.setAccessible(true);
            assertEquals(pairs, convert.invoke(helper, "level;;3;;mode;;hard"));
            // An odd number of parts, or a trailing separator, gives an empty map rather than just
            // the complete pairs.
            assertEquals(new HashMap<>(), convert.invoke(helper, "level;;3;;mode"));
            assertEquals(new HashMap<>(), convert.invoke(helper, "level;;"));
        }
    }

    @Test
    public void flurrySessionsStartOnlyOnceAKeyIsSetAndEventsAreLogged() throws InterruptedException {
        RBFlurryActivity flurry = new RBFlurryActivity((HCCoreApplication) activity.getApplication());
        // This first onResume comes before any key is set, and the session id stays "0".
        flurry.onCreate();
        flurry.onResume();
        flurry.StartSession("flurry-key");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", FlurryAgent.getSessionId());

        // A resume after StartSession starts the session. Its id arrives from the SDK's threads,
        // so the loop below polls for up to five seconds.
        flurry.onResume();
        for (int i = 0; i < 50 && "0".equals(FlurryAgent.getSessionId()); i++) {
            Thread.sleep(100);
        }
        assertNotEquals("0", FlurryAgent.getSessionId());

        flurry.StartEvent("harvest", "crop;;wheat", true);
        flurry.EndEvent("harvest", "crop;;wheat");
        // Events may have null parameters and false for the last flag.
        flurry.StartEvent("visit", null, false);
        flurry.EndEvent("visit", null);
        flurry.onPause();
        flurry.onStop();
        // Pausing and stopping the helper does not end the session at once.
        assertTrue(FlurryAgent.isSessionActive());
    }
}
