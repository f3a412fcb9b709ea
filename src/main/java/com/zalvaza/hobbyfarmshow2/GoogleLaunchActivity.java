/*
 * Extends the launch screen so that, after the base setup runs, it registers the notification
 * receiver with the app's own name and channel strings, and passes new intents to the application
 * object.
 */
package com.zalvaza.hobbyfarmshow2;

import android.content.Intent;
import android.os.Bundle;

public class GoogleLaunchActivity extends LaunchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application.registerNotificationPublisher(
                RBNotificationsPublisher.class,
                getString(R.string.app_name),
                getString(R.string.channel_name),
                getString(R.string.channel_description)
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        application.onNewIntent(intent);
    }
}
