/*
 * Forwards analytics to the AppsFlyer SDK for native code. onCreate hands this class to native
 * code, and StartSession_AppsFlyer initializes and starts the SDK, then supplies the customer id
 * it gets from native code. The event methods build parameter maps and log them through the shared
 * AppsFlyerLib instance. Custom event parameters arrive as one string of alternating keys and
 * values separated by ";;", which convertParams turns into a map. SDK results are only written to
 * the log and never reported back.
 */
package marketing.common;

import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import marketing.common.core.HCCoreApplication;

public class RBAppsFlyerActivity {
    private final String TAG = "AppsFlyerLib";
    private final String EVENT_TIME = "event_time";

    private HCCoreApplication application = null;

    public RBAppsFlyerActivity(HCCoreApplication application){
        super();
        this.application = application;
    }
    public void onCreate(){
        // Passes the runtime class of this object to native code.
        PlatformInitStatistics(getClass());
    }
    //region AppsFlyer
    private Map<String, String> convertParams(String params){
        // split drops trailing empty strings, so "a;;1;;" yields the two pieces a and 1, and an
        // empty input yields one empty piece.
        String[] keyValues = params.split(";;");

        int keyValuesLen = keyValues.length;

        Map<String, String> result = new HashMap<>();

        // An odd count, as in "a;;1;;b" with three pieces, cannot be paired, so the whole string
        // is rejected and an empty map returned instead of a partial one.
        if(keyValuesLen % 2 != 0)
            return result;

        Iterator<String> iterator = Arrays.asList(keyValues).iterator();

        // Each pass consumes two pieces, so "a;;1;;b;;2" gives {a=1, b=2}, and a repeated key
        // keeps its last value.
        for (int i = 0; i < keyValuesLen; i+=2){
            String key = iterator.next();
            String value = iterator.next();

            result.put(key, value);
        }
        return result;
    }
    protected void StartSession_AppsFlyer(String developerKey){
        // The conversion listener only logs what the SDK reports, and app-open attribution is
        // ignored.
        AppsFlyerLib.getInstance().init(developerKey, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                for (String attrName : map.keySet()) {
                    Log.d("AppsFlyerLib", "attribute: "+ attrName + " = " + map.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String s) {
                Log.d("AppsFlyerLib", "error getting conversion data: "+ s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {
                Log.d("AppsFlyerLib", " error onAttributionFailure : "+ s);
            }
        }, application.getContext());

        // With waiting enabled the SDK holds back launch reporting until a customer user id is
        // set, which the call at the end of this method does.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);
        AppsFlyerLib.getInstance().start(application.getActivity(), developerKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d("AppsFlyerLib", "Launch sent successfully, got 200 response code from server");
            }

            @Override
            public void onError(int i, String s) {
                Log.d("AppsFlyerLib", "Launch failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        });

        // Supplies the id obtained from native code, which lets the held-back session be logged.
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(GetCustomerId(), application.getActivity());
    }

    protected void StartEvent_AppsFlyer(String eventName, String eventValue, boolean add_event_time){
        Map<String, Object> eventValues = new HashMap<>();

        // With the flag set, the time of the event in milliseconds. A "event_time" key inside
        // eventValue overwrites it, because putAll runs afterwards.
        if (add_event_time)
            eventValues.put(EVENT_TIME, System.currentTimeMillis());

        // A null string adds nothing, and a malformed one adds nothing either, because
        // convertParams then returns an empty map.
        if(eventValue != null)
            eventValues.putAll(convertParams(eventValue));
        AppsFlyerLib.getInstance().logEvent(application.getActivity(), eventName, eventValues, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d("AppsFlyerLib", "Event sent successfully");
            }

            @Override
            public void onError(int i, String s) {
                Log.d("AppsFlyerLib", "Event failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        });
    }

    protected void StartPurchaseEvent_AppsFlyer(float revenue, String currency){
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
        eventValue.put(AFInAppEventParameterName.CURRENCY,  currency);
        // Revenue above zero is logged as a purchase; zero or a negative amount such as -1.99 is
        // logged as "cancel_purchase" with the same revenue and currency values.
        if(revenue > 0) {
            AppsFlyerLib.getInstance().logEvent(application.getContext(), AFInAppEventType.PURCHASE, eventValue);
        }else{
            AppsFlyerLib.getInstance().logEvent(application.getContext(),"cancel_purchase", eventValue);
        }
    }
    //endregion

    //region native
    private native void PlatformInitStatistics(Class activityClass);
    private native String GetCustomerId();
    //endregion
}
