/*
 * Robolectric tests of alarm scheduling and ringing. They cover how scan_remind picks the next
 * alarm from entries and their reminders, holiday skipping, rescheduling after boot, the ringing
 * screen's buttons, folder playback, snoozing and location-gated ringing. ring drives the whole
 * chain: it schedules, fires the PendingIntent, runs AlarmSvc by hand and builds the activity the
 * service started. The alarm's target entry is always read back from the FNAME extra saved in its
 * PendingIntent.
 */
package com.brarinor.andalarmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AlarmTest extends AppTest {
    AlarmManager am;

    @Before
    public void alarmManager() {
        // JUnit runs AppTest's @Before before this one, so app is already set here.
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // the phone knows the ringtone's media: 3 minutes long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(180_000, 0));
    }

    /**
     * This is the earliest alarm the shadow AlarmManager holds, which is the one the last
     * scan_remind set.
     */
    ShadowAlarmManager.ScheduledAlarm next() {
        return shadowOf(am).peekNextScheduledAlarm();
    }

    static String fnameOf(PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getStringExtra(MyAlarm.FNAME);
    }

    @Test
    public void scanRemindPicksTheEarliestReminderOrEntry() {
        // Gym repeats weekly, two days ahead at 18:00. Meeting is two hours ahead with reminders
        // 30, 10 and 0 minutes before. Past was yesterday and must be ignored.
        String weekly = entry("Gym", at(2, 18, 0), true);
        long soon = java.lang.System.currentTimeMillis() + 120 * MINUTE;
        String meeting = entry("Meeting", soon, false, 30, 10, 0);
        entry("Past", at(-1, 9, 0), false);

        MyAlarm.scan_remind(app, am);
        ShadowAlarmManager.ScheduledAlarm a = next();
        assertEquals(meeting, fnameOf(a.operation));
        // The expected trigger is the meeting time truncated to whole seconds, minus the 30-minute
        // reminder. For example, soon = 1_000_000_123_456 gives 1_000_000_123_000 − 1_800_000.
        assertEquals(soon / 1000 * 1000 - 30 * MINUTE, a.triggerAtTime);

        // a reminder already past: the next one counts
        new java.io.File(MyFile.get_dir(app), meeting).delete();
        // Call is 20 minutes ahead, so its 30-minute reminder has already passed, and the
        // 10-minute one, at near − 10 minutes, is expected.
        long near = java.lang.System.currentTimeMillis() + 20 * MINUTE;
        String soonOne = entry("Call", near, false, 30, 10, 0);
        MyAlarm.scan_remind(app, am);
        assertEquals(soonOne, fnameOf(next().operation));
        assertEquals(near / 1000 * 1000 - 10 * MINUTE, next().triggerAtTime);

        // With both one-off entries gone, only the weekly Gym entry is still ahead.
        new java.io.File(MyFile.get_dir(app), soonOne).delete();
        MyAlarm.scan_remind(app, am);
        assertEquals(weekly, fnameOf(next().operation));
    }

    @Test
    public void holidayOffWeeklyEntrySkipsTheHoliday() {
        long t = at(1, 7, 0);
        MyFile f = new MyFile(app);
        android.text.format.Time tt = new android.text.format.Time();
        tt.set(t);
        Settings settings = new Settings(app);
        // The holiday list gets tomorrow's date in " month/day " form; for example, March 4 gives
        // " 3/4 ".
        Settings.holidays = " " + (tt.month + 1) + "/" + tt.monthDay + " ";
        settings.writeBack();
        String name = entry("Work", t, true);
        f.read_file(name);
        f.holiday_off = true;
        f.write_file();
        String other = entry("Dinner", at(3, 19, 0), false);

        // Work at 7:00 tomorrow is the earliest entry, but it is switched off on holidays, so
        // Dinner three days later must win.
        MyAlarm.scan_remind(app, am);
        assertEquals(other, fnameOf(next().operation));

        // a days-of-month entry that rings on holidays, read just after that weekly entry, rings
        dataFile(other).delete();
        java.io.File dir = new java.io.File(MyFile.get_dir(app));
        java.io.File rent = new java.io.File(monthly(tt.monthDay, MyFileM.onHolidayAlways, MyFileM.everyMonth).fullpath);
        // Each pass appends "0" to the monthly entry's file name until the directory listing puts
        // it after the weekly entry's name. This is what places the monthly file after the skipped
        // weekly one in the order scan_remind reads them.
        while (java.util.List.of(dir.list()).indexOf(name) > java.util.List.of(dir.list()).indexOf(rent.getName())) {
            java.io.File renamed = new java.io.File(dir, rent.getName() + "0");
            rent.renameTo(renamed);
            rent = renamed;
        }
        MyAlarm.scan_remind(app, am);
        // The monthly entry rings on holidays and falls on the same day, at 9:00, so it is the
        // next alarm.
        assertEquals(rent.getName(), fnameOf(next().operation));
    }

    @Test
    public void bootSchedulesTheNextAlarmAgain() {
        String name = entry("Dentist", at(3, 10, 0), false);
        // The broadcast is limited to this package, and the looper must be idled before the
        // receiver runs.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(next());
        assertEquals(name, fnameOf(next().operation));
        // The entry has no reminders, so the alarm is set for exactly 10:00 three days ahead.
        assertEquals(at(3, 10, 0), next().triggerAtTime);
    }

    /** the alarm fires: MyAlarm starts AlarmSvc, which opens the ringing screen */
    AlarmOreoActivity ring(String fname) throws Exception {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        MyAlarm.scan_remind(app, am);
        PendingIntent pi = next().operation;
        assertEquals(fname, fnameOf(pi));
        // Firing the PendingIntent and idling the looper runs MyAlarm. The started service is only
        // recorded, so the test builds AlarmSvc from that intent and delivers onStartCommand
        // itself.
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(AlarmSvc.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildService(AlarmSvc.class, svc).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertNotNull(screen);
        // The ringing screen is built from the intent the service started; if the service started
        // nothing, the assertNotNull above fails first.
        return Robolectric.buildActivity(AlarmOreoActivity.class, screen).setup().get();
    }

    static void tap(AlarmOreoActivity act, int id) {
        act.top_view.findViewById(id).performClick();
    }

    @Test
    public void alarmRingsAndCloseThenOkEndsItAndSchedulesTheNext() throws Exception {
        // The entry is due in 2 seconds, so it is the earliest one and ring finds it first.
        String now = entry("Take medicine", java.lang.System.currentTimeMillis() + 2000, false);
        String later = entry("Dinner", at(3, 19, 0), false);
        AlarmOreoActivity act = ring(now);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Take medicine", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        assertEquals("Take medicine", ((TextView) act.top_view.findViewById(R.id.textViewAction)).getText().toString());
        assertFalse(((TextView) act.top_view.findViewById(R.id.textViewClock)).getText().toString().isEmpty());
        assertTrue(act.mp.isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        tap(act, R.id.buttonOK);         // OK alone does nothing
        assertFalse(act.isFinishing());
        tap(act, R.id.buttonClose);
        // Sleeping 2100 ms carries the clock past the entry's 2-second lead, so this second OK is
        // the one that ends the alarm.
        Thread.sleep(2100);              // the entry's time has come
        tap(act, R.id.buttonOK);
        assertTrue(act.isFinishing());
        // Ending the alarm leaves mp null, and the next scan has moved on to Dinner.
        assertNull(act.mp);
        assertEquals(later, fnameOf(next().operation));
    }

    @Test
    public void folderSoundPlaysItsSoundFilesInNameOrder() throws Exception {
        java.io.File dir = new java.io.File(app.getExternalFilesDir(null), "Music");
        dir.mkdirs();
        // Of these names, only a.ogg and b.mp3 are sound files. Name order puts a.ogg first, and
        // the text file must be passed over.
        for (String n : new String[]{"0notes.txt", "b.mp3", "a.ogg"})
            new java.io.File(dir, n).createNewFile();
        DataSource a = DataSource.toDataSource(app, Uri.fromFile(new java.io.File(dir, "a.ogg")));
        // Only a.ogg gets media info here, 60 seconds long.
        ShadowMediaPlayer.addMediaInfo(a, new ShadowMediaPlayer.MediaInfo(60_000, 0));
        String name = entry("Music", java.lang.System.currentTimeMillis() + 2 * MINUTE, false);
        MyFile f = new MyFile(app);
        f.read_file(name);
        f.sound_path = dir.getPath();
        f.write_file();

        AlarmOreoActivity act = ring(name);
        assertTrue(act.is_folder);
        assertEquals(a, shadowOf(act.mp).getDataSource());
        assertTrue(act.mp.isPlaying());

        // b.mp3 can't be played: the default ringtone takes its turn
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(new java.io.File(dir, "b.mp3"))),
                new java.io.IOException("unsupported"));
        // When a.ogg completes, playback turns to b.mp3, which now throws. The player must fall
        // back to the default ringtone and keep playing.
        shadowOf(act.mp).invokeCompletionListener();
        assertEquals(DataSource.toDataSource(app, Uri.parse(RINGTONE)), shadowOf(act.mp).getDataSource());
        assertTrue(act.mp.isPlaying());
    }

    @Test
    public void delayThenOkSnoozesByTheDelaySetting() throws Exception {
        String now = entry("Wake up", java.lang.System.currentTimeMillis() + 2 * MINUTE, false);
        entry("Dinner", at(3, 19, 0), false);
        AlarmOreoActivity act = ring(now);
        tap(act, R.id.buttonDelay);
        Thread.sleep(20);
        long before = java.lang.System.currentTimeMillis();
        tap(act, R.id.buttonOK);
        assertTrue(act.isFinishing());
        ShadowAlarmManager.ScheduledAlarm a = next();
        assertEquals(now, fnameOf(a.operation));
        // The snoozed alarm must fall between before + delay_minutes and 5 seconds after that.
        assertTrue(a.triggerAtTime >= before + Settings.delay_minutes * MINUTE);
        assertTrue(a.triggerAtTime < before + Settings.delay_minutes * MINUTE + 5000);
    }

    @Test
    public void locationEntryRingsOnlyInsideItsAreaAndGpsOffStopsTheWait() throws Exception {
        // The location permission is granted before AlarmSvc starts, so the service can receive
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String name = entry("Buy milk", java.lang.System.currentTimeMillis() + 2 * MINUTE, false);
        MyFile f = new MyFile(app);
        f.read_file(name);
        f.gps_enabled = true;
        // The area is the box from 35.60,139.70 to 35.70,139.80. The fix 35.65,139.75 lies inside
        // it, and 34.70,135.50 lies outside.
        f.NEla = 35.70;
        f.NElo = 139.80;
        f.SWla = 35.60;
        f.SWlo = 139.70;
        f.write_file();

        Intent svc = new Intent(app, AlarmSvc.class).putExtra(MyAlarm.FNAME, name);
        // The service is started directly with the entry's name, not through an alarm, so it
        // begins waiting for a fix at once.
        Robolectric.buildService(AlarmSvc.class, svc).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        feed(lm, fix(34.70, 135.50));    // elsewhere
        assertNull(shadowOf(app).getNextStartedActivity());
        feed(lm, fix(35.65, 139.75));    // inside the area
        assertEquals(AlarmOreoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a second wait, stopped by the main menu's "GPS off"
        Robolectric.buildService(AlarmSvc.class, svc).create().startCommand(0, 1);
        MainActivity main = main();
        // Clearing the activities that main() recorded means any activity seen afterwards can only
        // come from the service.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.gps_off);
        feed(lm, fix(35.65, 139.75));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    static void feed(LocationManager lm, Location fix) {
        // Idling the main looper delivers the simulated fix to the listeners registered with
        // LocationManager.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** a fix some seconds after the last one */
    static Location fix(double lat, double lon) {
        // The looper's clock moves 11 seconds, and the fix is stamped with the wall and elapsed
        // clocks after that move.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(java.lang.System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
