/*
 * Checks daily notification scheduling against Robolectric's shadow alarm and notification
 * managers. Scheduling sets one wake-up alarm aimed at AlarmReceiver and enables the boot
 * receiver; firing that alarm posts the notification, and a boot broadcast reschedules at the
 * saved time. Expected trigger times come from today(), which adds whole days in the local
 * calendar. They are compared within one second, since expected and actual are computed at
 * slightly different moments.
 */
package com.prilano.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.prilano.go.jigsaw.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Today at hour:minute, plus days, in milliseconds. */
    private static long today(int hour, int minute, int days) {
        // Fixes the time of day first, then adds days through the calendar, so a daylight-saving
        // change in between keeps the wall-clock time. For example, today(18, 0, 2) is the day
        // after tomorrow at 18:00.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private void assertOneAlarmAt(long when) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - when) < 1000);
        // The alarm's PendingIntent must target AlarmReceiver, the receiver expected to post the
        // notification.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private int bootReceiverState() {
        // Gives COMPONENT_ENABLED_STATE_DEFAULT until something enables or disables the boot
        // receiver.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, CustomBootReceiver.class));
    }

    @Test
    public void scheduleSetsOneAlarmAndEnablesTheBootReceiver() {
        LocalNotificationsManager.scheduleNotification(app, "18:00");
        // Scheduling twice must still leave one alarm, so a repeat call replaces the first instead
        // of adding a second.
        LocalNotificationsManager.scheduleNotification(app, "18:00");
        assertOneAlarmAt(today(18, 0, 2));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        assertEquals("18:00", app.getSharedPreferences(LocalNotificationsManager.PREFS_NAME, 0)
                .getString(LocalNotificationsManager.NOTIF_SET_TIME, null));

        LocalNotificationsManager.cancelNotifications(app);
        assertEquals(0, alarms.getScheduledAlarms().size());

        // An unparsable time is expected to fall back to 17:30, again two days ahead.
        LocalNotificationsManager.scheduleNotification(app, "six");
        assertOneAlarmAt(today(17, 30, 2));
    }

    @Test
    public void storedCountPastTheTableSchedulesNothing() {
        // commit() writes synchronously, so the count is stored before scheduling reads it. With
        // the count at 1, scheduling is expected to set no alarm and to leave the boot receiver at
        // its default state.
        app.getSharedPreferences(LocalNotificationsManager.PREFS_NAME, 0).edit()
                .putInt(LocalNotificationsManager.NOTIF_COUNT_SINCE_APP_CLOSE, 1).commit();
        LocalNotificationsManager.scheduleNotification(app, "18:00");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, bootReceiverState());
    }

    @Test
    public void alarmPostsTheNotification() throws Exception {
        LocalNotificationsManager.scheduleNotification(app, "18:00");
        // Sending the PendingIntent queues the broadcast; AlarmReceiver only runs once the main
        // looper is idled.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        // The notification is expected under id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("diffs_custom_channel", notification.getChannelId());
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_msg), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_notif, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootReschedulesAtTheSavedTime() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // Enables the boot receiver, as scheduling would, and keeps the broadcast inside this
        // app's package. With no time saved yet, the reschedule is expected at the 17:30 default.
        LocalNotificationsManager.toggleBootReciever(app, true);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertOneAlarmAt(today(17, 30, 2));

        LocalNotificationsManager.scheduleNotification(app, "08:15");
        // Cancelling removes the alarm but is expected to keep the saved 08:15, which the next
        // boot then uses.
        LocalNotificationsManager.cancelNotifications(app);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertOneAlarmAt(today(8, 15, 2));
    }

    @Test
    public void permissionIsRequestedOnlyWhenNotGranted() {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The same activity serves as both arguments; while POST_NOTIFICATIONS is not granted, a
        // request for it with code 251 is expected.
        LocalNotificationsManager.requestNotificationPermission(game, game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(251, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A fresh activity is used, so the request recorded on the first one can't be mistaken for
        // a new request.
        Activity again = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        LocalNotificationsManager.requestNotificationPermission(again, again);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void timeRules() {
        long now = System.currentTimeMillis();
        // getTimeToNext returns milliseconds from now. An offset of 86400 with target 00:00 is
        // expected to land on tomorrow's midnight.
        assertTrue(Math.abs(now + LocalNotificationsManager.getTimeToNext(86400, "00:00") - today(0, 0, 1)) < 1000);
        // An hour of 25 is expected to wrap to 01:10 today. That is usually already past, in which
        // case the 2000 ms floor applies, as it does for a one-day negative offset.
        assertTrue(Math.abs(now + LocalNotificationsManager.getTimeToNext(0, "25:10") - Math.max(today(1, 10, 0), now + 2000)) < 1000);
        assertEquals(2000, LocalNotificationsManager.getTimeToNext(-86400, "12:00"));

        // isCurrentDay takes seconds since the epoch: now counts as today and one day earlier does
        // not.
        assertTrue(LocalNotificationsManager.isCurrentDay((int) (now / 1000)));
        assertFalse(LocalNotificationsManager.isCurrentDay((int) (now / 1000) - 86400));

        // toNoon is the signed count of seconds from now to today's noon, negative in the
        // afternoon. The window checks expect that offset to land at noon, inside 11:30–12:30 but
        // not 13:00–14:00; an unparsable bound gives false.
        int toNoon = (int) ((today(12, 0, 0) - now) / 1000);
        assertTrue(LocalNotificationsManager.betweenDate("11:30", "12:30", toNoon));
        assertFalse(LocalNotificationsManager.betweenDate("13:00", "14:00", toNoon));
        assertFalse(LocalNotificationsManager.betweenDate("noon", "14:00", toNoon));
    }
}
