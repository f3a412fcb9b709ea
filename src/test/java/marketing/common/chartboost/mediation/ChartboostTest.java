/*
 * Runs the launch activity under Robolectric and checks the Chartboost start: two starts must
 * store the GDPR, CCPA and COPPA consents and leave just two log lines, and a fresh instance with
 * empty credentials must log the INVALID_CREDENTIALS error as the third line.
 */
package marketing.common.chartboost.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.zalvaza.hobbyfarmshow2.GoogleLaunchActivity;
import com.zalvaza.hobbyfarmshow2.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import marketing.common.core.HCCoreApplication;

@RunWith(RobolectricTestRunner.class)
public class ChartboostTest {

    /**
     * Collects only the message texts under that tag, in logging order, so the assertions can
     * compare them as one string or by index.
     */
    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RBChartboostActivity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startAddsTheConsentsOnceAndLogsAFailedStart() throws ReflectiveOperationException {
        GoogleLaunchActivity activity = Robolectric.buildActivity(GoogleLaunchActivity.class).setup().get();
        RBChartboostActivity chartboost = Helpers.of(activity, "chartboostActivity");
        Context context = activity.getApplicationContext();

        chartboost.InitChartboost("app-id", "app-signature");
        chartboost.InitChartboost("app-id", "app-signature");
        // Runs the callbacks posted to the main looper, so the checks below see start work that
        // was deferred.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GDPR.GDPR_CONSENT.BEHAVIORAL, Chartboost.getDataUseConsent(context, "gdpr").getConsent());
        assertEquals(CCPA.CCPA_CONSENT.OPT_IN_SALE, Chartboost.getDataUseConsent(context, "ccpa").getConsent());
        assertEquals(false, Chartboost.getDataUseConsent(context, "coppa").getConsent());
        assertEquals("[SDK is initialized, RBChartboostActivity initialized]", logged().toString());

        // Empty credentials fail the stub's credential check, and the log still holds the two
        // earlier lines, so the error lands at index 2.
        new RBChartboostActivity((HCCoreApplication) activity.getApplication()).InitChartboost("", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SDK initialized with error: INVALID_CREDENTIALS", logged().get(2));
    }
}
