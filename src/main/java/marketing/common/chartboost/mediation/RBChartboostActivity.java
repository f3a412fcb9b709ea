/*
 * Starts the Chartboost ad SDK once, on the host activity's UI thread, and after a successful
 * start registers GDPR, CCPA and COPPA data-use consent values. onCreate passes this class and a
 * modification name to a native routine, while InitChartboost takes the app id and signature. The
 * initialized flag is the only state shared across calls, and it is set when the start request is
 * issued rather than when the callback reports.
 */
package marketing.common.chartboost.mediation;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.COPPA;
import com.chartboost.sdk.privacy.model.GDPR;

import marketing.common.core.HCCoreApplication;

public class RBChartboostActivity {
    private static final String TAG = "RBChartboostActivity";

    /**
     * Read and written only inside the UI-thread runnable, so the check and the set never run on
     * two threads at once.
     */
    private boolean initialized = false;

    private HCCoreApplication application = null;

    public RBChartboostActivity(HCCoreApplication application) {
        this.application = application;
    }

    public void onCreate() {
        PlatformInitChartboost(this.getClass(), "chartboost_modification_max");
    }

    public void InitChartboost(String appId, String appSig)
    {
        // Posting to the UI thread serialises repeated calls, so a second call sees the flag the
        // first one set.
        application.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!initialized)
                {
                    Chartboost.startWithAppId(
                            application.getContext(),
                            appId,
                            appSig,
                            startError -> {
                                // A null error means the SDK started; consent is added only in
                                // this branch, so a failed start registers none.
                                if (startError == null)
                                {
                                    Log.d(TAG, "SDK is initialized");
                                    GDPR gdpr = new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL);
                                    Chartboost.addDataUseConsent(application.getContext().getApplicationContext(), gdpr);
                                    CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE);
                                    Chartboost.addDataUseConsent(application.getContext().getApplicationContext(), ccpa);
                                    COPPA coppa = new COPPA(false);
                                    Chartboost.addDataUseConsent(application.getContext().getApplicationContext(), coppa);
                                } else {
                                    Log.d(TAG, "SDK initialized with error: " + startError.getCode().name());
                                }
                            }
                    );

                    Log.d(TAG, "RBChartboostActivity initialized");
                    // Set right after the start request is sent, before the callback result is
                    // known; a later call is ignored even if this start fails.
                    initialized = true;
                }
            }
        });
    }

    private native void PlatformInitChartboost(Class activityClass, String modificationName);
}
