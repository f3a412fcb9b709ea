/*
 * Checks that launching GoogleLaunchActivity gives a GoogleClientApplication whose core is an
 * HCCore and whose layout's edittext is an RBEditText, and that the connectivity receiver exists
 * only while the activity is resumed.
 */
package com.zalvaza.hobbyfarmshow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import core.HCCore;
import core.RBEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheManifestsApplicationWithItsCoreAndScreen() {
        ActivityController<GoogleLaunchActivity> controller = Robolectric.buildActivity(GoogleLaunchActivity.class).setup();
        GoogleLaunchActivity activity = controller.get();
        GoogleClientApplication application = (GoogleClientApplication) activity.getApplication();
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        assertTrue(application.getCore() instanceof HCCore);
        assertTrue(activity.findViewById(R.id.edittext) instanceof RBEditText);
        // Exactly one receiver while resumed, not zero and not a duplicate.
        assertEquals(1, shadowOf(application).getReceiversForIntent(connectivity).size());

        // Pausing is expected to unregister that receiver, so none remain afterwards.
        controller.pause();
        assertEquals(0, shadowOf(application).getReceiversForIntent(connectivity).size());
    }
}
