/*
 * Exercises HCCore's host-facing methods against Robolectric fakes. It checks that connectivity
 * broadcasts reach NetworkChanged only while resumed and that device and app facts come from
 * Build, settings and package data. It also checks connection-state codes by network type, the
 * tablet test by screen size, URL opening and the consent dialog that reports TermsAccepted. Each
 * test builds and resumes a GoogleLaunchActivity, takes the core from its HCCoreApplication and
 * reads native calls from CoreShadows.told.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.zalvaza.hobbyfarmshow2.GoogleLaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.UUID;

import marketing.common.core.HCCoreApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CoreShadows.ShadowHCCore.class, CoreShadows.ShadowHCActivity.class})
public class HCCoreTest {
    private ActivityController<GoogleLaunchActivity> controller;
    private GoogleLaunchActivity activity;
    private HCCore core;

    @Before
    public void start() {
        CoreShadows.reset();
        controller = Robolectric.buildActivity(GoogleLaunchActivity.class).setup();
        activity = controller.get();
        core = (HCCore) ((HCCoreApplication) activity.getApplication()).getCore();
    }

    // Broadcasts are delivered through the main looper, so it is idled before told is counted.
    private void broadcastConnectivityChange() {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangesReachTheCoreOnlyWhileResumed() {
        broadcastConnectivityChange();
        // setup left the activity resumed with its receiver registered, so the first broadcast
        // gives one NetworkChanged.
        assertEquals(1, CoreShadows.told.size());

        controller.pause();
        broadcastConnectivityChange();
        // While paused the receiver is gone, so the count stays at 1.
        assertEquals(1, CoreShadows.told.size());

        controller.resume();
        broadcastConnectivityChange();
        // Resuming registers the receiver again, and the next broadcast adds a second entry.
        assertEquals(2, CoreShadows.told.size());
        assertEquals("NetworkChanged", CoreShadows.told.get(1));

        // Sends a new intent and runs the rest of the lifecycle; the test expects neither to
        // throw.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        controller.pause().stop().destroy();
    }

    @Test
    public void deviceAndAppInformationComeFromTheHost() {
        Context context = activity.getApplicationContext();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "ABCDEF0123456789");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("AA:BB:CC:DD:EE:FF");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        assertEquals(Build.VERSION.RELEASE, core.getOSVer());
        // The expected SDK level is the one the test environment runs at.
        assertEquals(35, core.getSDKVer());
        assertEquals(Build.MODEL, core.getDeviceModel());
        assertEquals(Build.MANUFACTURER, core.getDeviceVendor());
        // getUUID is expected to be the name-based UUID of model, serial and manufacturer joined
        // in that order.
        assertEquals(UUID.nameUUIDFromBytes((Build.MODEL + Build.SERIAL + Build.MANUFACTURER).getBytes()).toString(), core.getUUID());
        // Expected as the android id lower-cased followed by the MAC lower-cased without colons:
        // abcdef0123456789 then aabbccddeeff.
        assertEquals("abcdef0123456789aabbccddeeff", core.getUUID2());
        assertEquals("1.0.0", core.getAppVersion());
        assertEquals("com.zalvaza.hobbyfarmshow2", core.getPackageName());
        // No advertising id is available in this environment, so the core returns null.
        assertNull(core.getADID());
        assertTrue(core.getNativeMemory() >= 0);
        long free = context.getCacheDir().getFreeSpace();
        assertTrue(core.hasEnoughStorageSpaceFor(1));
        // One byte fits, while free space plus 1 GiB cannot.
        assertFalse(core.hasEnoughStorageSpaceFor(free + 1024L * 1024 * 1024));
        // These match Robolectric's default screen: 160 dpi and density 1.
        assertEquals(160f, core.getDpi(), 0f);
        assertEquals(1f, core.getLogicalDensity(), 0f);
    }

    private void connect(int type, NetworkInfo.DetailedState state) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only type and state matter to the mapping; subtype 0 and available true are filler.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void connectionStateIsTwoForFastLinksOneForMobileZeroOtherwise() {
        // Wi-Fi, WiMAX, Ethernet and Bluetooth are expected to give 2, mobile 1, and VPN, an
        // unlisted type, 0.
        int[][] typeToState = {
                {ConnectivityManager.TYPE_WIFI, 2}, {ConnectivityManager.TYPE_WIMAX, 2},
                {ConnectivityManager.TYPE_ETHERNET, 2}, {ConnectivityManager.TYPE_BLUETOOTH, 2},
                {ConnectivityManager.TYPE_MOBILE, 1}, {ConnectivityManager.TYPE_VPN, 0}};
        for (int[] pair : typeToState) {
            connect(pair[0], NetworkInfo.DetailedState.CONNECTED);
            assertEquals("type " + pair[0], pair[1], core.getInternetConnectionState());
        }
        // A disconnected Wi-Fi network and no active network both give 0.
        connect(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED);
        assertEquals(0, core.getInternetConnectionState());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, core.getInternetConnectionState());
    }

    @Test
    public void tabletIsADiagonalAboveThePhoneMaximum() {
        // 320 x 470 dp at 160 dpi: 3.6 inches.
        assertFalse(core.isTablet());
        // 1024 x 768 dp at 160 dpi: 8 inches.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
        // The new qualifiers apply to the next isTablet call.
        assertTrue(core.isTablet());
    }

    @Test
    public void openUrlStartsAViewerAndIgnoresAMissingOne() {
        core.openUrl("https://example.org/terms");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/terms"), started.getData());

        // With activity checking on, an intent that no activity handles cannot start, and openUrl
        // is expected to swallow that failure rather than throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        core.openUrl("nothing-opens-this:link");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void consentDialogTellsTheCoreOnAcceptAndComesBackAfterTerms() {
        core.showGDPRDialog("Title", "Text", "Accept", "Terms", "https://example.org/terms");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Not cancelable, so the user cannot dismiss it without choosing a button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Text", shadowOf(dialog).getMessage().toString());

        // The negative button is the terms link: it opens the URL, and a new dialog replaces the
        // old one with nothing told to the core yet.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://example.org/terms"), shadowOf(activity).getNextStartedActivity().getData());
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertTrue(CoreShadows.told.isEmpty());

        // Accepting closes the dialog and tells the core exactly once.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertEquals("TermsAccepted", CoreShadows.told.get(0));
    }
}
