/*
 * On device boot, rescans reminders so alarms are registered again with AlarmManager, since its
 * alarms do not survive a reboot.
 */
package com.brarinor.andalarmad;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleted extends BroadcastReceiver {
    AlarmManager alarmManager;
    Settings settings;
    public BootCompleted() {
    }

    public void onReceive(Context context, Intent intent){
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        settings = new Settings(context);
        String action = intent.getAction();
        // Only the boot-completed action triggers the rescan; any other action does nothing.
        if (action.equals("android.intent.action.BOOT_COMPLETED")) MyAlarm.scan_remind(context, alarmManager);
    }

}
