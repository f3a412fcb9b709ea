/*
 * Connects a native library loaded as "appcore" to Android. Lifecycle callbacks from
 * HCCoreApplication are passed to native methods, and the public methods answer device, network,
 * storage, display and package queries. onCreate must run before the other callbacks: it calls
 * NativeInit, builds the RBAssets tree and creates the network receiver. onStart creates the
 * worker thread, which onPause and onResume then adjust. The worker runs the native Run method,
 * and network changes, pauses, destruction and GDPR acceptance are reported through further native
 * calls. The advertising ID is fetched on a background thread and read later through getADID.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

import marketing.common.core.HCCoreApplication;
import marketing.common.core.HCCoreNative;

public class HCCore implements HCCoreNative {

    public static final String TAG = "hc-core-object";
    static
    {
        // The library is loaded in the static initializer, so the native methods declared below
        // are available before any instance is built.
        System.loadLibrary("appcore");
    }

    private HCCoreApplication application;
    private boolean skip_next_sym = false;
    /**
     * Created once in onStart. The null check there stops a repeated start from launching a second
     * native Run loop.
     */
    protected Thread worker = null;
    private RBAssets assets = null;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes are reported
     * only while the app is resumed.
     */
    private BroadcastReceiver net_receiver = null;
    /**
     * Written by the background thread in updateADID. It stays null until that lookup succeeds,
     * and stays null for good if the lookup fails.
     */
    private String adid = null;

    public HCCore(HCCoreApplication application)
    {
        this.application = application;
    }

    @Override
    public void onDestroy()
    {
        DestroyEvent();
    }
    @Override
    public void onCreate()
    {
        Thread.currentThread().setName("main");

        Context activity = application.getContext();
        // Native initialisation comes before RBAssets is built, because its constructor also calls
        // native code and uses needUsePlayAssetDelivery to choose the reader class and the source
        // it scans.
        NativeInit(getClass(),activity);
        assets = new RBAssets(activity.getApplicationInfo().sourceDir, needUsePlayAssetDelivery(), activity);
        net_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                NetworkChanged();
            }
        };
        Log.i(TAG,"Configuration: " + activity.getResources().getConfiguration().toString());
        updateADID();
    }
    @Override
    public void onStart()
    {
        if (worker == null)
        {
            // Run executes on this separate thread, not on the thread that called onStart.
            worker = new Thread(){
                public void run() {Run(); };
            };
            worker.start();
        }
    }
    @Override
    public void onPause()
    {
        PauseEvent();
        // unregisterReceiver needs the registration made in the preceding onResume, because an
        // unmatched call throws IllegalArgumentException. onPause and onResume therefore have to
        // alternate.
        application.getContext().unregisterReceiver(net_receiver);
        // worker must already exist, so onStart has to come before the first pause. Lowering the
        // priority leaves more CPU time to other threads while paused.
        worker.setPriority(Thread.MIN_PRIORITY);
    }
    @Override
    public void onResume()
    {
        worker.setPriority(Thread.NORM_PRIORITY);
        // CONNECTIVITY_ACTION broadcasts trigger NetworkChanged only between this call and the
        // next onPause.
        application.getContext().registerReceiver(net_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    private native void Run();
    private native void PauseEvent();
    private native void DestroyEvent();
    private native void NativeInit(Class native_class, Context activity);
    private native void NetworkChanged();
    private native void TermsAccepted();
    private native boolean needUsePlayAssetDelivery();

    public String getOSVer()
    {
        return Build.VERSION.RELEASE;
    }

    public int getSDKVer()
    {
        return Build.VERSION.SDK_INT;
    }

    public String getDeviceModel()
    {
        return Build.MODEL;
    }

    public String getDeviceVendor()
    {
        return Build.MANUFACTURER;
    }

    public String getUUID()
    {
        // Hashes model, serial and manufacturer into a name-based (MD5, version 3) UUID. The value
        // stays the same on a device as long as those build fields do.
        String m_szDevIDShort = Build.MODEL + Build.SERIAL + Build.MANUFACTURER;
        UUID uid = UUID.nameUUIDFromBytes(m_szDevIDShort.getBytes());
        return uid.toString();
    }

    public String getUUID2()
    {
        Context activity = application.getContext();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty Android ID is replaced by sixteen '0' characters.
        String uuid = androidId.isEmpty()?"0000000000000000":androidId;
        WifiManager wManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wManager.getConnectionInfo();
        String mac = wInfo.getMacAddress();
        // Colons are removed from the MAC, so "02:00:00:00:00:00" adds "020000000000", and an
        // empty MAC adds twelve zeros. The joined string is then lowercased.
        uuid+=mac.isEmpty()?"000000000000":mac.replaceAll(":", "");
        return uuid.toLowerCase();
    }

    private void updateADID()
    {
        // Uses its own thread because getAdvertisingIdInfo must not be called on the main thread.
        new Thread(){
            public void run()
            {
                try
                {
                    // The client class is found by name and called through reflection, so the code
                    // still runs when that library is absent. Any failure, including a missing
                    // class, is swallowed and leaves adid null.
                    Class clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Method method = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
                    Object info = method.invoke(null, application.getContext());
                    method = info.getClass().getMethod("getId");
                    adid = (String) method.invoke(info);
                }
                catch (Throwable t) {}
            }
        }.start();
    }

    public String getCmd()
    {
        return "";
    }
    public String getADID()
    {
        return adid;
    }

    public int getNativeMemory()
    {
        // The native heap size in bytes is cast to int.
        return (int)Debug.getNativeHeapAllocatedSize();
    }

    public boolean hasEnoughStorageSpaceFor(long size)
    {
        File path = application.getContext().getCacheDir();
        // Measures free space on the volume that holds the cache directory. size is in bytes and
        // the test is inclusive, so a request equal to the free space passes.
        long freeSize = path.getFreeSpace();
        // Logs whole megabytes; for example 157286400 bytes logs as 150 MB.
        Log.d(TAG, "Total volume of free space: " + Long.toString(freeSize / (1024*1024)) + " MB");
        return size <= freeSize;
    }

    public String getAppVersion()
    {
        try
        {
            PackageInfo packageInfo = application.getContext()
                .getPackageManager()
                .getPackageInfo(application.getContext()
                .getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Fallback version string used when the package lookup fails.
            return "1.0.0.0";
        }
    }

    public void addAssetsPack(String path)
    {
        // Needs onCreate to have created assets. Entries of a pack added here join the tree
        // without the "assets/" filter.
        assets.add(path);
    }

    public int getInternetConnectionState()
    {
        ConnectivityManager conn_manager = (ConnectivityManager)application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conn_manager.getActiveNetworkInfo();
        // Returns 2 for Wi-Fi, WiMAX, Ethernet or Bluetooth and 1 for mobile. It returns 0 when
        // there is no active network, when that network is not connected, or for any other
        // connected type such as VPN.
        if (netInfo != null && netInfo.isConnected())
        {
            if (    netInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                    netInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
                    netInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
                    netInfo.getType() ==  ConnectivityManager.TYPE_BLUETOOTH)
                return 2;
            else
            if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return 1;
        }
        return 0;
    }

    public void openUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try
        {
            // If the view intent cannot be started, for example because no activity handles the
            // URI, the stack trace is printed and the call returns normally.
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(application.getActivity(), intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Logs the call, returns without action for a null intent, and otherwise starts the activity
     * on act.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity act, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        act.startActivity(intent);
    }

    /**
     * Static so the listeners can read the texts again when the dialog is shown anew. All HCCore
     * instances share these values.
     */
    private static String title, text, accept, terms, url;
    public void showGDPRDialog(String title, String text, String accept, String terms, String url)
    {
        this.title = title;
        this.text = text;
        this.accept = accept;
        this.terms = terms;
        this.url = url;
        // runOnUiThread lets callers on any thread request the dialog; it is built on the UI
        // thread.
        application.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(application.getActivity());
                // The dialog cannot be cancelled, so the accept button is the only way to close it
                // for good. The terms button closes it and shows it again.
                builder.setCancelable(false)
                    .setTitle(HCCore.title)
                    .setMessage(HCCore.text)
                    .setPositiveButton(HCCore.accept, new DialogInterface.OnClickListener()
                    {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           dialog.dismiss();
                           // Native code learns of acceptance only here, after the dialog is
                           // dismissed.
                           TermsAccepted();
                       }
                   })
                   .setNegativeButton(HCCore.terms, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           // Opens the terms page, then rebuilds the same dialog from the stored
                           // static texts, so the prompt is still waiting when the user returns.
                           openUrl(HCCore.url);
                           dialog.dismiss();
                           showGDPRDialog(HCCore.title, HCCore.text, HCCore.accept, HCCore.terms, HCCore.url);
                       }
                   });
                builder.show();
            }});
    }

    public float getLogicalDensity()
    {
        DisplayMetrics m = new DisplayMetrics();
        application.getActivity().getWindowManager().getDefaultDisplay().getMetrics(m);
        // Scale factor relative to 160 dpi; for example 2.0 at 320 dpi.
        return m.density;
    }

    public boolean isTablet()
    {
        DisplayMetrics dm = application.getContext().getResources().getDisplayMetrics();
        // Width and height in inches are pixels divided by densityDpi. For example, 1200x1920 px
        // at 240 dpi gives 5 by 8 inches and a diagonal of about 9.43, which counts as a tablet if
        // the phone limit is 7.
        double  x = (double)dm.widthPixels/getDpi(), y = (double)dm.heightPixels/getDpi();
        return Math.sqrt(x*x + y*y) > application.getPhoneMaxScreenSize();
    }
    public float getDpi()
    {
        return application.getContext().getResources().getConfiguration().densityDpi;
    }
    public String getPackageName()
    {
        return application.getContext().getPackageName();
    }

    public AssetManager getCoreAssets()
    {
        return application.getContext().getResources().getAssets();
    }
}
