/*
 * Application whose onNewIntent hands each new intent to the marketing manager.
 */
package com.zalvaza.hobbyfarmshow2;

import android.content.Intent;

public class GoogleClientApplication extends ClientApplication {

    @Override
    public void onNewIntent(Intent intent) {
        marketingManager.onNewIntent(intent);
    }
}
