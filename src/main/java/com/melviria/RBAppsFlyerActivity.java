/*
 * Reports analytics events and purchases to AppsFlyer for native code, which receives this class
 * through PlatformInitStatistics in onCreate. StartSession_AppsFlyer initializes the library with
 * a key and a conversion listener that only logs, then starts tracking. The event methods build
 * value maps and pass them to trackEvent. Event parameters arrive as one string of keys and values
 * separated by ";;".
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class RBAppsFlyerActivity extends RBPurchaseActivity {
    final private String TAG = "AppsFlyerLib";
    /**
     * Key under which a timed event records the current time in milliseconds.
     */
    private final String EVENT_TIME = "event_time";

    //////////////////////////////////////////////////////////////
// Native methods
//////////////////////////////////////////////////////////////
    private native void PlatformInitStatistics(Class<? extends RBAppsFlyerActivity> activity_cl);


    //////////////////////////////////////////////////////////////
///// private methods
//////////////////////////////////////////////////////////////
    private Map<String, String> convertParams(String params) {
        // Splits "k1;;v1;;k2;;v2" into {k1=v1, k2=v2}. An odd number of parts, such as "a;;1;;b",
        // gives an empty map. Because split drops trailing empty strings, "a;;" becomes ["a"] and
        // is also discarded. A repeated key keeps its last value.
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


    protected void StartEvent_AppsFlyer(String iStrTag, String iStrParams, boolean iTimed) {
        Map<String, Object> eventValue = new HashMap<>();
        // A timed event carries its time in milliseconds.
        if (iTimed)
            eventValue.put(EVENT_TIME, System.currentTimeMillis());
        // The parsed parameters are added after event_time, so a parameter named event_time
        // replaces the timestamp.
        if(iStrParams!=null)
            eventValue.putAll(convertParams(iStrParams));
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), iStrTag, eventValue);
    }

    protected void StartPurchaseEvent_AppsFlyer(float iPrice, String iCurrency)
    {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.REVENUE, iPrice);
        eventValue.put(AFInAppEventParameterName.CURRENCY, iCurrency);
        // A positive price is logged as a purchase. Zero or a negative price is logged as
        // "cancel_purchase" with the same revenue and currency values.
        if(iPrice > 0){
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
        } else {
            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "cancel_purchase", eventValue);
        }
    }

    protected void StartSession_AppsFlyer(String key)
    {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
                // SUCCESS
                for (String attrName : conversionDataMap.keySet())
                    Log.d(TAG, "attribute: " + attrName + " = " + conversionDataMap.get(attrName));
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                // ERROR
                Log.d(TAG, "error getting conversion data: " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                //SUCCESS
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
                //ERROR
                Log.d(TAG, " error onAttributionFailure : " + errorMessage);
            }
        };

        // The library is initialized with the key and listener before tracking is started on the
        // application.
        AppsFlyerLib.getInstance().init(key, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this.getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        PlatformInitStatistics(getClass());
    }
}
