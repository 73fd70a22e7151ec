/*
 * Arms one wake-up alarm for whichever stored reminder is due next, and handles it when it fires.
 * scan_remind reads every file in the data directory through the reader that matches its name
 * (MyFilew, MyFileM, or MyFile for the rest) and keeps the earliest future trigger.
 * start_play_timer then arms that trigger with an intent carrying the file name. onReceive passes
 * the name to AlarmSvc, rescans to arm the following reminder, and refreshes the widget.
 */
package com.brarinor.andalarmad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Time;

import java.io.File;

public class MyAlarm extends BroadcastReceiver {
    /**
     * Intent extra key for the reminder file name, used on the alarm intent and on the service
     * intent alike.
     */
    final static String FNAME = "fname";
    String pending_fname;
    Settings settings;
    AlarmManager alarmManager;

    /**
     * Target and request code 111 are fixed, and extras do not count when PendingIntents are
     * matched, so every call yields the same PendingIntent. FLAG_CANCEL_CURRENT therefore leaves
     * only the newest alarm live. FLAG_IMMUTABLE is added when Util.is_android12() holds, because
     * Android 12 requires a declared mutability.
     */
    private static PendingIntent get_intent(Context context, String fname) {
        Intent intent = new Intent(context, MyAlarm.class);
        if (fname != null) {
            intent.putExtra(FNAME, fname);
        }
        PendingIntent pintent = PendingIntent.getBroadcast(context, 111, intent,
                Util.is_android12() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT :
                    PendingIntent.FLAG_CANCEL_CURRENT);
        return pintent;
    }

    /**
     * nx_time is wall-clock millis. On API 23 and later with Settings.alarmIcon on, setAlarmClock
     * registers a system alarm clock that also uses the intent as its show intent; otherwise
     * setExactAndAllowWhileIdle lets it fire in Doze.
     */
    static void start_play_timer(Context context, AlarmManager alarmCtrl, String nx_fname, long nx_time) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.alarmIcon) {
                PendingIntent pintent = get_intent(context, nx_fname);
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(nx_time, pintent);
                alarmCtrl.setAlarmClock(info, pintent);
            } else {
                alarmCtrl.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nx_time, get_intent(context, nx_fname));
            }
        } else {
            alarmCtrl.setExact(AlarmManager.RTC_WAKEUP, nx_time, get_intent(context, nx_fname));
        }
    }

    /**
     * When no trigger lies ahead, it returns without touching the alarm already armed.
     */
    public static void scan_remind(Context context, AlarmManager alarmCtrl)
    {
        String dpath = MyFile.get_dir(context);
        File d = new File(dpath);
        File [] files = d.listFiles();
        // Each reader is reused for every file of its kind, so each read_file overwrites the
        // fields the previous file left.
        MyFile reminder = new MyFile(context);
        MyFilew reminder_w = new MyFilew(context);
        MyFileM reminder_m = new MyFileM(context);

        // The extra millisecond keeps an entry due right now, such as the one that just fired,
        // from being armed again.
        long now = System.currentTimeMillis() + 1;
        long nx_time = Long.MAX_VALUE;
        String nx_fname = null;

        for (int n=0; n<files.length; n++) {
            if (files[n].isFile()) {
                String fname = files[n].getName();

                // reminder
                Time time;
                long val;
                boolean calc_alarm = true;
                int read_file_ret;
                // For MyFilew and MyFileM entries the time read is the trigger itself; plain
                // entries use millis and may be moved earlier by their offsets below.
                if (MyFilew.fname_match(fname)) {
                    read_file_ret = reminder_w.read_file(fname);
                    if (read_file_ret < 0) {
                        continue;
                    }
                    time = reminder_w.time;
                    val = reminder_w.time.toMillis(false);
                    calc_alarm = true;
                } else if (MyFileM.fname_match(fname)) {
                    read_file_ret = reminder_m.read_file(fname);
                    if (read_file_ret < 0) {
                        continue;
                    }
                    time = reminder_m.time;
                    val = reminder_m.time.toMillis(false);
                    calc_alarm = true;
                } else {
                    read_file_ret = reminder.read_file(fname);
                    if (read_file_ret < 0) {
                        continue;
                    }
                    time = reminder.time;
                    val = reminder.millis;
                    calc_alarm = false;
                }

                // The holiday-off flag is the plain entry's: weekday sets move past a holiday
                // as they are read, and days-of-month entries follow their own holiday rule.
                if (!calc_alarm && reminder.holiday_off) {
                    int mon = time.month + 1;
                    String date = String.format(" %d/%d ", mon, time.monthDay);
                    int jpos = Settings.holidays.indexOf(date);
                    if (jpos >= 0) {
                        continue;
                    }
                }
                // Offsets only move a trigger earlier, so an entry whose own time has passed has
                // nothing left to arm.
                if (val > now) {
                    if (calc_alarm) {
                        if (val < nx_time) {
                            nx_time = val;
                            nx_fname = fname;
                        }
                    } else {
                        if (reminder.alarms[0] == 0 &&
                                reminder.alarms[1] == 0 &&
                                reminder.alarms[2] == 0) {
                            if (val < nx_time) {
                                nx_time = val;
                                nx_fname = fname;
                            }
                            continue;
                        }
                        // Only the offset times are candidates here, not val itself. Example: val
                        // 09:00 with alarms {30, 10, 0} gives 08:30 and 08:50 (minutes times 60000
                        // ms). Unlike the strict < above, <= lets a later file win a tie.
                        for (int i = 0; i < reminder.alarms.length; i++) {
                            int alm = reminder.alarms[i];
                            if (alm > 0) {
                                long alarm_time = val - alm*60*1000;
                                if (alarm_time > now &&
                                    alarm_time <= nx_time) {
                                    nx_time = alarm_time;
                                    nx_fname = fname;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (nx_fname == null) {
            return;
        }
        start_play_timer(context, alarmCtrl, nx_fname, nx_time);
    }
    
    /**
     * A broadcast without the file name extra is ignored and arms nothing more.
     */
    public void onReceive(Context context, Intent intent) {
        settings = new Settings(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        pending_fname = intent.getStringExtra(FNAME);
        if (pending_fname == null) {
            return;
        }
        Intent serv_intent = new Intent(context, AlarmSvc.class);
        serv_intent.putExtra(FNAME, pending_fname);
        // Up to three tries, one second apart; any exception is swallowed, and the rescan below
        // runs whether or not the service started.
        for (int try_cnt=0; try_cnt<3; try_cnt++) {
            boolean ok = false;
            try {
                context.startService(serv_intent);
                ok = true;
            } catch (Exception e) {
            }
            if (ok) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        scan_remind(context, alarmManager);
        EditEnt.update_widget(context);
    }
}
