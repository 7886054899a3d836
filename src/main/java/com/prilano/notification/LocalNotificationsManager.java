/*
 * Schedules, posts and cancels a single local reminder notification. scheduleNotification cancels
 * any pending alarm and, while the stored count is below the length of its delay table, sets a
 * wake-up alarm aimed at AlarmReceiver. It also enables CustomBootReceiver and saves the chosen
 * time. AlarmReceiver later calls sendNotification, and after a reboot CustomBootReceiver calls
 * scheduleNotification again with the saved time. The alarm PendingIntent is built the same way
 * when scheduling and when cancelling, which is what lets the cancel match the pending alarm.
 */
package com.prilano.notification;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prilano.native_notifications.R;
import com.prilano.nativeplugin.utilities.ApplicationUtility;

import java.util.Calendar;

public class LocalNotificationsManager {
    /**
     * CustomBootReceiver uses this preferences file name too, so both read the same stored time.
     */
    public static final String PREFS_NAME = "notif_prefs";
    public static final String NOTIF_COUNT_SINCE_APP_CLOSE = "notif_count_since_app_close";
    /**
     * scheduleNotification writes this key and CustomBootReceiver reads it back, as an "HH:mm"
     * string.
     */
    public static final String NOTIF_SET_TIME = "notf_set_time";

    /**
     * Renders any drawable, including non-bitmap launcher icons, into an ARGB_8888 bitmap of its
     * intrinsic size, because setLargeIcon needs a Bitmap.
     */
    private static Bitmap getBitmapFromDrawable(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Builds and posts the reminder, which opens the launcher activity when tapped; it needs
     * nothing from the scheduling state.
     */
    public static void sendNotification(Context context) {
        Intent notificationIntent = new Intent(context, ApplicationUtility.GetMainLauncherActivity(context));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = null;
        // From API 23 the immutable flag is added; newer Android versions reject PendingIntents
        // that declare no mutability. FLAG_CANCEL_CURRENT replaces any earlier intent with request
        // code 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = context.getString(R.string.notification_title);
        String content = context.getString(R.string.notification_msg);

        // Retrieve app icon and label from the manifest
        Drawable appIcon = context.getApplicationInfo().loadIcon(context.getPackageManager());
        String appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        // Convert the app icon to a Bitmap
        Bitmap largeIcon = getBitmapFromDrawable(appIcon);

        // Get the default sound URI
        Uri soundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Create a NotificationCompat.Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"diffs_custom_channel")
                .setSmallIcon(R.drawable.icon_notif) // Set small icon
                .setLargeIcon(largeIcon) // Set the app's launcher icon as the large icon
                .setContentInfo(appLabel) // Set app label as the info
                .setContentTitle(title) // Set notification header
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);


        // The builder and the channel must use the same channel id, or the notification is dropped
        // on API 26 and above.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "diffs_custom_channel",
                    context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // Creating an existing channel again keeps the user's changed settings, so calling
            // this on every send is harmless.
            nm.createNotificationChannel(channel);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        }

        // The fixed id 1 means each new reminder replaces the previous one instead of stacking.
        nm.notify(1, builder.build());
    }

    /**
     * Any exception is printed and swallowed, so a bad time or a missing service leaves no alarm
     * rather than crashing the caller.
     */
    public static void scheduleNotification(Context context, String time) {
        try {
            // Runs first so that at most one alarm is pending. When the count is 1 or more, the
            // steps below are skipped, so no alarm remains and the time is not saved.
            cancelNotifications(context);
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            int notifcount = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(NOTIF_COUNT_SINCE_APP_CLOSE, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            // Delays in seconds, indexed by the stored notification count.

            int NOTIFICATION_COUNTER_ARRAY[] = new int[]{
                            172800, // 48 hours after the set time
            };

            // With a table of one delay, only a stored count of 0 or lower schedules anything.
            if(notifcount < NOTIFICATION_COUNTER_ARRAY.length ){

                if(notifcount < 0){
                    notifcount = 0;
                }

                // Schedule a single notification while the count is below 1.
                for(int i = notifcount; i < 1 ; i++){

                    PendingIntent pendingIntent = null;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    else
                        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);


                    // RTC_WAKEUP uses wall-clock time and wakes the device. set() is inexact on
                    // newer Android versions, so delivery may come later than requested.
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + getTimeToNext(NOTIFICATION_COUNTER_ARRAY[i], time),
                            pendingIntent);

                    // Enables the boot receiver so the alarm is restored after a restart.
                    toggleBootReciever(context, true);

                }

                if(notifcount != notifcount){
                    editor.putInt(NOTIF_COUNT_SINCE_APP_CLOSE, notifcount);
                }

                // Saves the time only on the path that scheduled an alarm.
                editor.putString(NOTIF_SET_TIME, time).apply();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the milliseconds from now until today's date at the given "HH:mm", shifted by the
     * given number of seconds. Example: at Monday 10:00, with "17:30" and 172800, the target is
     * Wednesday 17:30, which returns 199,800,000.
     */
    public static long getTimeToNext(int seconds, String notfSetTime) {
        Calendar next = null;
        int hour = 17;
        int minute = 30;

        try {
            next = Calendar.getInstance();
            // Input with no colon, such as "8", throws before hour and minute are updated, so the
            // time stays 17:30. The lenient Calendar turns "25:10" into 01:10.
            String[] timesplit = notfSetTime.split(":");
            next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timesplit[0]));
            next.set(Calendar.MINUTE, Integer.parseInt(timesplit[1]));
            hour = next.get(Calendar.HOUR_OF_DAY);
            minute = next.get(Calendar.MINUTE);
        } catch (Throwable e) {
        }
        next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        next.add(Calendar.SECOND, seconds);
        // The floor of 2000 ms means a target already in the past fires about two seconds from
        // now.
        return Math.max(2000, (next.getTimeInMillis() - System.currentTimeMillis()));
    }

    /**
     * Treats the argument as Unix epoch seconds and reports whether it falls on today's date in
     * the default time zone.
     */
    public static boolean isCurrentDay(int seconds) {
        Calendar current = Calendar.getInstance();
        Calendar timeSeconds = Calendar.getInstance();
        timeSeconds.setTimeInMillis(seconds*1000L);
        return (current.get(Calendar.MONTH) == timeSeconds.get(Calendar.MONTH) && current.get(Calendar.YEAR) == timeSeconds.get(Calendar.YEAR) && current.get(Calendar.DAY_OF_MONTH) == timeSeconds.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Reports whether now plus the given seconds lies strictly between today's start and end
     * times. Example: at 19:30, with "09:00", "21:00" and 3600, 20:30 falls inside, so it returns
     * true.
     */
    public static boolean betweenDate(String start, String end, int seconds){
        try{
        boolean result = false;
        String[] startTime = start.split(":");
        String[] endTime = end.split(":");

            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            Calendar toCompare = Calendar.getInstance();

            // Both bounds keep today's date and the current seconds, so start must be earlier than
            // end for any result to be true.
            c1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime[0]));
            c1.set(Calendar.MINUTE, Integer.parseInt(startTime[1]));

            c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTime[0]));
            c2.set(Calendar.MINUTE, Integer.parseInt(endTime[1]));

            toCompare.add(Calendar.MILLISECOND, (seconds*1000));

            if(toCompare.before(c2) && toCompare.after(c1)){
                result = true;
            }else{
                result = false;
            }

        return result;
        }catch (Throwable e){
            e.printStackTrace();
        }

        // Input that cannot be parsed, such as a missing colon, ends here as false.
        return false;

    }

    // Cancels the scheduled notification alarm
    public static void cancelNotifications(Context context) {
        try {
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent cancelIntent = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                cancelIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                cancelIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(cancelIntent);
            cancelIntent.cancel();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS only on API 33 and above. The activity sees request code 251 in
     * its permission result callback. When a rationale is due, nothing happens here.
     */
    public static void requestNotificationPermission(Context context, Activity activity){
        // Check if the device is running Android 13 (API level 33) or higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

            // Check if the POST_NOTIFICATIONS permission is already granted
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                // Only request when no rationale needs to be shown
                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                    // Request the permission
                    activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 251);
                }
            }
        }
    }

    /**
     * Turns the manifest boot receiver on or off without restarting the app. scheduleNotification
     * passes true whenever it sets an alarm.
     */
    public static void toggleBootReciever(Context context, boolean enable){

        ComponentName bootReceiver = new ComponentName(context, CustomBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(bootReceiver, (enable) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP );
    }
}
