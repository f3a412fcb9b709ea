/*
 * Asks for the notification-posting permission on Android 13 (TIRAMISU) and later when it has not
 * been granted yet. On earlier versions nothing is requested.
 */
package core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class HCNotifUtils
{
    /**
     * Request code that the activity's onRequestPermissionsResult receives for this request.
     */
    private final static int REQ_POST_NOTIF=34;

    public static void requestNotifPermission(Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIF);
            }
        }
    }
}
