package com.brarinor.andalarmad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The phone: its clock set to now, a default ringtone, the app's settings read, and entries written by the app's own writers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final long MINUTE = 60_000L, DAY = 86_400_000L;
    static final String RINGTONE = "content://media/internal/audio/media/7";

    Application app;

    @Before
    public void phone() {
        // the framework's clock starts in 1970 under Robolectric; the phone's starts now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        new Settings(app);
        android.provider.Settings.System.putString(app.getContentResolver(),
                android.provider.Settings.System.RINGTONE, RINGTONE);
    }

    /** the launcher's screen, running */
    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** today + days at h:m, in milliseconds */
    static long at(int days, int h, int m) {
        Time t = EditEnt.get_today();
        t.set(0, m, h, t.monthDay + days, t.month, t.year);
        return t.normalize(false);
    }

    /** a one-off entry (each week when W), written by MyFile; returns its file name */
    String entry(String action, long millis, boolean each_week, int... reminders) {
        MyFile f = new MyFile(app);
        f.action = action;
        f.time = new Time(Time.getCurrentTimezone());
        f.time.set(millis);
        f.each_week = each_week;
        f.sound_path = RINGTONE;
        f.play_seconds = 30;
        f.vibrate = true;
        for (int i = 0; i < reminders.length; i++)
            f.alarms[i] = reminders[i];
        f.write_file();
        return (each_week ? "W" : "") + Long.toString(f.millis, 16);
    }

    static Time time(long millis) {
        Time t = new Time();
        t.set(millis);
        return t;
    }

    /** a days-of-month entry (MyFileM) for day d at 9:00, as EditMonth writes it */
    MyFileM monthly(int d, int onHoliday, int oddEven) {
        MyFileM m = new MyFileM(app);
        m.action = "Rent";
        m.sound_path = RINGTONE;
        Time t = new Time();
        t.set(0, 0, 9, d, 0, 2000);
        m.alarms[d - 1] = t.normalize(false);
        m.onHoliday = onHoliday;
        m.oddEven = oddEven;
        m.write_file();
        MyFileM read = new MyFileM(app);
        read.read_file(new java.io.File(m.fullpath).getName());
        return read;
    }

    File dataFile(String fname) {
        return new File(MyFile.get_dir(app), fname);
    }

    String[] dataFiles() {
        String[] names = new File(MyFile.get_dir(app)).list();
        java.util.Arrays.sort(names);
        return names;
    }

    /** the intent of the next activity of that class that the screen started */
    static Intent startedIntent(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (!cls.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(from).getNextStartedActivity();
        return intent;
    }

    /** that activity, running */
    static <T extends Activity> T started(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, startedIntent(from, cls)).setup().get();
    }

    /** the texts of the rows in a list section */
    static List<String> texts(View section) {
        List<String> out = new ArrayList<>();
        ViewGroup g = (ViewGroup) section;
        for (int i = 0; i < g.getChildCount(); i++)
            out.add(((TextView) g.getChildAt(i)).getText().toString());
        return out;
    }
}
