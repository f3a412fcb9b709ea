/*
 * Logs events to Flurry for native code and ties Flurry sessions to the activity lifecycle.
 * StartSession stores the key and builds the agent on the UI thread. Until that has run, apiKey
 * stays null and onPause, onResume and onStop skip the session calls. Event parameters use the
 * ";;"-separated key and value string. The banner methods always report no support.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class RBFlurryActivity  extends RBAppCenterActivity {
    private final String TAG = "RBFlurryActivity";

    //////////////////////////////////////////////////////////////
// Native methods
//////////////////////////////////////////////////////////////
    private native void PlatformInitStatistics(Class<? extends RBFlurryActivity> activity_cl);

    /**
     * A non-null value means StartSession has run, which enables the lifecycle session calls.
     */
    private String apiKey = null;

    //////////////////////////////////////////////////////////////
///// private methods
//////////////////////////////////////////////////////////////
    private Map<String, String> convertParams(String params) {
        // Turns "k1;;v1;;k2;;v2" into pairs. An odd number of parts, including the single part
        // from an empty string, gives an empty map.
        Map<String, String> _params = new HashMap<>();
        String[] arrParams = params.split(";;");
        // WE MUST HAVE AN EVEN NUMBER OF PARAMS
        // OTHERWISE SKIP CONVERTING PARAMS
        int length = arrParams.length;
        if (length % 2 == 0) {
            for (int i = 0; i < length; ) {
                String key = arrParams[i++];
                String value = arrParams[i++];

                _params.put(key, value);
            }
        }

        return _params;
    }

    protected void StartEvent(String iStrTag, String iStrParams, boolean iTimed) {
        // iTimed is passed through as Flurry's timed-event flag.
        if (iStrParams == null)
            FlurryAgent.logEvent(iStrTag, iTimed);
        else
            FlurryAgent.logEvent(iStrTag, convertParams(iStrParams), iTimed);
    }

    /**
     * Log an event that has ended with the specified name.
     *
     * @param iStrTag name of event to end
     * @param iStrParams event parameters, or null
     */
    protected void EndEvent(String iStrTag, String iStrParams) {
        if (iStrParams == null)
            FlurryAgent.logEvent(iStrTag);
        else
            FlurryAgent.logEvent(iStrTag, convertParams(iStrParams));
    }

    protected void StartSession(String key)
    {
        final String apiKey = key;
        // The activity is captured here so the runnable can pass it as the context to build.
        RBFlurryActivity activity = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                // The key is set on the UI thread, just before the agent is built, so the
                // lifecycle checks see it only from that point on.
                RBFlurryActivity.this.apiKey = apiKey;
                new FlurryAgent.Builder()
                        .withLogEnabled(true)
                        .withCaptureUncaughtExceptions(true)
                        .withContinueSessionMillis(10) // 10ms
                        .withLogLevel(Log.VERBOSE)
                        .build(activity, RBFlurryActivity.this.apiKey);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformInitStatistics(getClass());
    }

    @Override
    protected void onPause() {
        // The session is ended before the activity pauses, and again in onStop.
        if(this.apiKey != null)
            FlurryAgent.onEndSession(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is restarted only after super.onResume, and only once a key has been set.
        if(this.apiKey != null)
            FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        if(this.apiKey != null)
            FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Always false. ShowBannerFlurry does nothing.
     */
    public boolean CanShowBannerFlurry(){
        return false;
    }

    public void ShowBannerFlurry(){

    }
}
