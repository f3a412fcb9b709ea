/*
 * Schedules local notifications as AlarmManager broadcasts to a registered publisher class, stores
 * each alarm's id in SharedPreferences so the alarms can later be cancelled, and builds the
 * notification channel. registerNotificationPublisher must be called before scheduling, before
 * scheduled alarms can be cancelled, and before onStart builds the channel from its names. Each
 * onResume cancels scheduled and shown notifications and restarts the id counter, and each
 * scheduling call increments the counter and persists the new id.
 */
package google.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Map;

import core.HCNotifUtils;

import marketing.common.core.HCCoreApplication;
import marketing.common.notifications.HCNotificationsActivity;

public class RBNotificationsActivity implements HCNotificationsActivity {
    /**
     * Intent extra keys under which each scheduled broadcast carries its id and message text to
     * the publisher class.
     */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID"; //todo: rename
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE"; //todo: rename
    /**
     * Appended to the registered app name to form the channel id.
     */
    public static final String CHANNEL_ID_SUFFIX = "_rb_app_notification_channel_suffix"; //todo: rename + move

    private native void PlatformInitNotifications(Class notif_publisher_class);
    private final String TAG = "RBNotificationsActivity";//todo: rename

    /**
     * Last id handed out; ScheduleLocalNotification pre-increments it, so the first notification
     * after construction or onResume gets id 2.
     */
    private int notification_id = 1;
    private HCCoreApplication application;

    /**
     * While this is null, scheduling only logs a warning and scheduled alarms are not cancelled.
     */
    private Class notification_publisher = null;
    private String _appName, _channelName, _channelDescription;


    public RBNotificationsActivity(HCCoreApplication application) {
        this.application = application;


    }

    public void onCreate(){
        // Passes this object's runtime class to the native side.
        PlatformInitNotifications(getClass());
    }


    public void registerNotificationPublisher(Class publisher, String appName, String channelName, String channelDescription){

        notification_publisher = publisher;
        _appName=appName;
        _channelName=channelName;
        _channelDescription=channelDescription;
    }

    public void onStart() {
        createNotificationChannel();

    }

    public void onResume() {
        // Clearing every pending alarm and shown notification first means restarting ids at 1
        // cannot collide with a live alarm's request code.
        CancelAllLocalNotifications();
        notification_id = 1;
    }

    public void ScheduleLocalNotification(String message, long seconds) {

        if( notification_publisher != null) {

            Intent notifIntent = new Intent(application.getContext(), notification_publisher);
            // The id also serves as the PendingIntent request code; matching ignores extras, so a
            // distinct code keeps each alarm separate, and FLAG_UPDATE_CURRENT only replaces the
            // extras if a code is reused.
            notifIntent.putExtra(NOTIFICATION_ID, ++notification_id);
            notifIntent.putExtra(NOTIFICATION_MESSAGE,message);

            PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(application.getContext(), notification_id, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
            // Persisted so cancelScheduledNotifications can rebuild a matching PendingIntent even
            // after this object is gone.
            saveNotificationId(notification_id);

            AlarmManager alarmManager = (AlarmManager) application.getContext().getSystemService(Context.ALARM_SERVICE); // trigger a buildin component
            // RTC_WAKEUP expects wall-clock milliseconds since the epoch, so seconds is an
            // absolute time rather than a delay, e.g. 90 becomes 90000 ms.
            alarmManager.set(AlarmManager.RTC_WAKEUP, seconds * 1000, pendingNotificationIntent);
        } else {

            Log.w("rb-app", "Local notifications: can't schedule without registered notifications publisher.\nCall registerNotificationPublisher() from your GameActivity");
        }

    }

    // prefs save/restore functions required to cancel scheduled notifications
    private void saveNotificationId(int id)
    {
        SharedPreferences pref = application.getContext().getSharedPreferences("rb_notification_ids", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Key and value both hold the id, e.g. id 3 is stored as key_3 mapped to 3.
        String key = "key_" + id;
        editor.putInt(key, id);
        // commit writes synchronously, so the id is stored before the alarm is set.
        editor.commit();
    }

    public void CancelAllLocalNotifications() {

        cancelScheduledNotifications();
        cancelVisibleNotifications();
    }
    private void cancelScheduledNotifications(){
        if(notification_publisher != null) {
            // Built without extras; since extras are ignored when matching, this intent plus each
            // stored request code reproduces the scheduled PendingIntent.
            Intent notifIntent = new Intent(application.getContext(), notification_publisher);

            SharedPreferences pref = application.getContext().getSharedPreferences("rb_notification_ids", Context.MODE_PRIVATE);
            Map<String,?> keys = pref.getAll();
            for(String key : keys.keySet())
            {
                int id = pref.getInt(key, 0);
                PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(application.getContext(), id, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) application.getContext().getSystemService(Context.ALARM_SERVICE); // trigger a built-in component
                alarmManager.cancel(pendingNotificationIntent);
            }


            //clear the ids
            SharedPreferences.Editor editor = pref.edit();
            // The stored ids are cleared only after every alarm they name has been cancelled.
            editor.clear();
            editor.commit();
        }
    }
    private void cancelVisibleNotifications(){
        NotificationManager notificationManager = (NotificationManager) application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification the app is currently showing, whether or not it came from an
        // alarm.
        notificationManager.cancelAll();

    }



    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For example, app name Game gives channel id Game_rb_app_notification_channel_suffix.
            String CHANNEL_ID = _appName +  CHANNEL_ID_SUFFIX;
            CharSequence name = _channelName;
            String description = _channelDescription;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = application.getContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void requestNotifPermission(){
        HCNotifUtils.requestNotifPermission(application.getActivity());
    }
}
