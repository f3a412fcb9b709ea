/*
 * Shows one local notification when a broadcast with a notification ID and a message arrives. The
 * broadcast is ignored if either extra is missing or, on Android 13 and later, notification
 * permission is not granted. Otherwise it clears the stored entry for that ID, makes sure the
 * app's channel exists, and posts a notification that reopens the app when tapped.
 */
package com.zalvaza.hobbyfarmshow2;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class RBNotificationsPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Zero is the default for a missing extra, so a notification with ID 0 is never shown.
        int notificationID = intent.getIntExtra("NOTIFICATION_ID", 0);
        String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");

        if (notificationID != 0 && notificationMessage != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
            // Tapping opens the package's launch activity; FLAG_UPDATE_CURRENT updates any
            // existing PendingIntent that uses request code 0.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The ID's record is removed as the notification fires, e.g. ID 42 deletes key_42 from
            // rb_notification_ids.
            context.getSharedPreferences("rb_notification_ids", Context.MODE_PRIVATE).edit()
                    .remove("key_" + notificationID)
                    .apply();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel ID comes from the app name, so an app named Farm uses
            // Farm_rb_app_notification_channel_suffix.
            String NOTIFICATION_CHANNEL_ID =  context.getResources().getString(R.string.app_name) + "_rb_app_notification_channel_suffix";

            // Channels exist only on Android 8 and later, and the null check means an existing
            // channel's name and description are never rewritten.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.channel_name), importance);
                notificationChannel.setDescription(context.getString(R.string.channel_description));
                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.status_bar_icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(notificationMessage)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setLocalOnly(true)
                    .setOnlyAlertOnce(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // Because the broadcast's ID is used here, a later broadcast with the same ID replaces
            // this notification instead of adding a second one.
            notificationManager.notify(notificationID, builder.build());
        }
    }

}
