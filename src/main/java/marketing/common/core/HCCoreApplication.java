/*
 * Contract a host application implements to expose its activity, context and native core, receive
 * new intents, register notification publishers, and report a maximum phone screen size, 6.5
 * unless overridden.
 */
package marketing.common.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface HCCoreApplication {
    void onNewIntent(Intent intent);

    Activity getActivity();
    Context getContext();

    HCCoreNative getCore();

    @SuppressWarnings("rawtypes")
    void registerNotificationPublisher(Class receiverClass, String type, String name, String description);

    default double getPhoneMaxScreenSize() {
        return 6.5;
    }
}
