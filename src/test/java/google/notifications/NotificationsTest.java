/*
 * Drives RBNotificationsActivity, taken from a Robolectric-built GoogleLaunchActivity, and checks
 * its effects through the platform services rather than through its own state. Scheduling shows up
 * as alarms in the shadow AlarmManager and as saved ids in the "rb_notification_ids" preferences.
 * Firing an alarm and then idling the main looper delivers the broadcast to the publisher, and
 * anything it posts appears in NotificationManager. Each test needs a fresh activity, because the
 * ids count up from the same start every time.
 */
package google.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zalvaza.hobbyfarmshow2.GoogleLaunchActivity;
import com.zalvaza.hobbyfarmshow2.Helpers;
import com.zalvaza.hobbyfarmshow2.R;
import com.zalvaza.hobbyfarmshow2.RBNotificationsPublisher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import marketing.common.core.HCCoreApplication;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Kept so a test can walk the activity through pause and resume, which clears all scheduled
     * work.
     */
    private ActivityController<GoogleLaunchActivity> controller;
    private GoogleLaunchActivity activity;
    private Application application;
    private RBNotificationsActivity notifications;
    private ShadowAlarmManager alarms;
    private NotificationManager shown;
    /**
     * Each scheduled notification id is saved here under "key_" plus the id, with the id itself as
     * the value.
     */
    private SharedPreferences ids;

    @Before
    public void start() throws ReflectiveOperationException {
        controller = Robolectric.buildActivity(GoogleLaunchActivity.class).setup();
        activity = controller.get();
        application = activity.getApplication();
        notifications = Helpers.of(activity, "notificationsActivity");
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        shown = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        ids = application.getSharedPreferences("rb_notification_ids", Context.MODE_PRIVATE);
    }

    @Test
    public void scheduleSetsAnAlarmAtTheEpochTimeWithAFreshSavedId() {
        // Times are epoch seconds, so 1900000000 becomes a trigger at 1900000000000 ms.
        notifications.ScheduleLocalNotification("Crops are ready", 1900000000L);
        notifications.ScheduleLocalNotification("Animals are hungry", 1900000600L);

        ShadowAlarmManager.ScheduledAlarm first = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        assertEquals(1900000000000L, first.getTriggerAtMs());
        // In a fresh activity the first id handed out is 2 and the next is 3. The id is also the
        // PendingIntent request code, so the two alarms stay distinct.
        assertEquals(2, shadowOf(first.operation).getRequestCode());
        assertEquals(3, shadowOf(alarms.getScheduledAlarms().get(1).operation).getRequestCode());
        assertEquals(2, ids.getInt("key_2", 0));
        assertEquals(3, ids.getInt("key_3", 0));

        // A helper built straight from the application, rather than the one the launch activity
        // holds, schedules nothing, so the alarm count stays at two.
        RBNotificationsActivity unregistered = new RBNotificationsActivity((HCCoreApplication) application);
        unregistered.ScheduleLocalNotification("Nobody publishes this", 1900000000L);
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmPostsTheNotificationOnlyWithPermission() {
        notifications.ScheduleLocalNotification("Crops are ready", 1900000000L);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // fireAlarm only sends the PendingIntent; idling is what runs the publisher's onReceive on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Without POST_NOTIFICATIONS granted, the fired alarm posts nothing.
        assertEquals(0, shown.getActiveNotifications().length);

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications.ScheduleLocalNotification("Crops are ready", 1900000000L);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // The id is 3 because the first scheduling in this test already used 2.
        Notification notification = shadowOf(shown).getNotification(3);
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.status_bar_icon, notification.getSmallIcon().getResId());
        // The channel id is the title "Game" followed by a fixed suffix, and the channel it names
        // exists with a readable name.
        assertEquals("Game_rb_app_notification_channel_suffix", notification.getChannelId());
        assertEquals("Game notifications", shown.getNotificationChannel(notification.getChannelId()).getName());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GoogleLaunchActivity.class.getName(), tap.getComponent().getClassName());
        // Posting the notification removes its saved id.
        assertFalse(ids.contains("key_3"));
    }

    @Test
    public void publisherPostsNothingWithoutMessageOrId() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RBNotificationsPublisher publisher = new RBNotificationsPublisher();
        publisher.onReceive(application, new Intent().putExtra("NOTIFICATION_ID", 5));
        publisher.onReceive(application, new Intent().putExtra("NOTIFICATION_MESSAGE", "No id"));
        assertEquals(0, shown.getActiveNotifications().length);
    }

    @Test
    public void cancelAllAndEveryResumeClearAlarmsShownNotificationsAndIds() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications.ScheduleLocalNotification("Crops are ready", 1900000000L);
        notifications.ScheduleLocalNotification("Animals are hungry", 1900000600L);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.getActiveNotifications().length);

        // Cancelling clears the pending second alarm, the shown first notification and every saved
        // id together.
        notifications.CancelAllLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shown.getActiveNotifications().length);
        assertTrue(ids.getAll().isEmpty());

        notifications.ScheduleLocalNotification("Crops are ready", 1900000000L);
        // A pause followed by a resume clears the newly scheduled alarm and its id, just as
        // cancelling does.
        controller.pause().resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(ids.getAll().isEmpty());
    }

    @Test
    public void permissionIsAskedOnlyWhenNotGranted() {
        notifications.requestNotifPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 34 and has POST_NOTIFICATIONS as its first entry.
        assertEquals(34, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications.requestNotifPermission();
        // Once the permission is granted no new request is made, so the last recorded request is
        // still the same object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
