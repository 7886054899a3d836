/*
 * After the device boots, arms the reminder alarm again using the stored time, because alarms set
 * through AlarmManager do not survive a reboot.
 */
package com.prilano.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CustomBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings = context.getSharedPreferences(LocalNotificationsManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                // Uses 17:30 when scheduleNotification has never stored a time.
                LocalNotificationsManager.scheduleNotification(context, settings.getString(LocalNotificationsManager.NOTIF_SET_TIME, "17:30"));
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }
}
