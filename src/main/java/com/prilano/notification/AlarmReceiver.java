/*
 * Posts the reminder notification when the scheduled alarm fires, printing any error so the
 * broadcast never crashes.
 */
package com.prilano.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            LocalNotificationsManager.sendNotification(context);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
