/*
 * Starts App Center analytics and crash reporting for this activity, and restarts them on every
 * resume once a session key is known. onCreate first hands the class to the native side.
 * StartSession_AppCenter stores the key and store flag, then starts App Center on the UI thread.
 * When the minidump directory resolves, it is passed to the native crash listener. onResume
 * repeats the start only after a key has been stored.
 */
package com.melviria;

import android.os.Bundle;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;

public class RBAppCenterActivity extends RBActivity
{
    private final String  TAG	=   "RBAppCenterActivity";
    private native void SetupNativeCrashesListener(Class<?> cls, String dir_name);
    private native void PlatformInitAppCenter(Class<?> cls);
    
    /**
     * Holds this activity for the UI-thread Runnable, where a bare this would mean the Runnable.
     */
    private RBAppCenterActivity activity = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        activity = this;
        super.onCreate(savedInstanceState);
        PlatformInitAppCenter(getClass());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The key stays empty until StartSession_AppCenter has run, so a resume before the first
        // session start does nothing.
        if (!secret.isEmpty()) {
        	StartSession_AppCenter(secret, for_store);
        }
    }
    
    private String secret = new String();
    private boolean for_store = false;
    public void StartSession_AppCenter(String secret_str, boolean for_store_flag)
    {
    	secret = secret_str;
    	for_store = for_store_flag;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AppCenter.setLogLevel(Log.VERBOSE);
            	// Store builds start without Distribute, the in-app update module; other builds
            	// include it.
            	if (for_store)
            	{
            		AppCenter.start(getApplication(), secret, Analytics.class, Crashes.class);
            	} else {
            		AppCenter.start(getApplication(), secret, Analytics.class, Crashes.class, Distribute.class);
            	}
            	
            	// The directory arrives asynchronously; a null result sets up no native listener.
            	Crashes.getMinidumpDirectory().thenAccept(new AppCenterConsumer<String>() {
                    @Override
                    public void accept(String dir) {
                       if (dir != null)
                       {
                    	   SetupNativeCrashesListener(RBAppCenterActivity.class, dir);
                       }
                    }
                });
            	
            	// App Center starts after super.onResume has run, so the resume is passed to
            	// Distribute directly.
            	if (Distribute.getInstance() != null) {
                	Distribute.getInstance().onActivityResumed(activity);
                }
            }
        });
    }
}
