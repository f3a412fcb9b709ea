/*
 * Bridges the app to Flurry analytics. onCreate hands this class to a native initializer, and
 * StartSession configures and starts the Flurry agent on the UI thread and records the API key.
 * The pause, resume and stop hooks forward session start and end only once that key is set.
 * StartEvent and EndEvent log named events, turning a delimited parameter string into a map when
 * one is given.
 */
package marketing.common;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;

import java.util.HashMap;
import java.util.Map;

import marketing.common.core.HCCoreApplication;

public class RBFlurryActivity {
    private final String TAG = "RBFlurryActivity";
    private HCCoreApplication application;
    private String apiKey = null;

    public RBFlurryActivity(HCCoreApplication application) {
        this.application = application;
    }

    public void onCreate() {
        PlatformInitStatistics(getClass());
    }

    public void onStop() {
        if (apiKey != null) {
            FlurryAgent.onEndSession(application.getContext());
        }
    }

    protected void StartSession(final String key) {
        // The activity is read before posting and then passed to the builder from inside the
        // runnable.
        final Activity activity = application.getActivity();
        application.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Set only when the runnable runs on the UI thread, so lifecycle calls that arrive
                // before then see null and do nothing.
                apiKey = key;
                new FlurryAgent.Builder()
                        .withDataSaleOptOut(false)
                        .withCaptureUncaughtExceptions(true)
                        .withIncludeBackgroundSessionsInMetrics(true)
                        .withLogLevel(Log.VERBOSE)
                        .withPerformanceMetrics(FlurryPerformance.ALL) // Enable advanced performance metrics
                        .build(activity, apiKey);

                FlurryAgent.setReportLocation(true);
            }
        });
    }

    public void onPause() {
        if (apiKey != null) {
            FlurryAgent.onEndSession(application.getContext());
        }
    }

    public void onResume() {
        if (apiKey != null) {
            FlurryAgent.onStartSession(application.getContext());
        }
    }

    protected void StartEvent(String event, String params, boolean timed) {
        // A null params string logs the event with no parameters; otherwise the same timed flag is
        // sent along with the parsed map.
        if (params == null) {
            FlurryAgent.logEvent(event, timed);
        } else {
            FlurryAgent.logEvent(event, convertParams(params), timed);
        }
    }

    protected void EndEvent(String event, String params) {
        if (params == null) {
            FlurryAgent.logEvent(event);
        } else {
            FlurryAgent.logEvent(event, convertParams(params));
        }
    }

    // Params come as "key;;value;;key;;value"; an odd number of parts yields an empty map
    private Map<String, String> convertParams(String params) {
        Map<String, String> keyValue = new HashMap<String, String>();
        String[] pairs = params.split(";;");

        if (pairs.length % 2 == 0) {
            for (int i = 0; i < pairs.length; ) {
                // Each pass reads two entries, key then value: "a;;1;;b;;2" gives {a=1, b=2}, and
                // a repeated key keeps its last value.
                keyValue.put(pairs[i++], pairs[i++]);
            }
        }

        return keyValue;
    }

    private native void PlatformInitStatistics(Class clazz);

    public void ShowBannerFlurry() {
    }

    public boolean CanShowBannerFlurry() {
        return false;
    }
}
