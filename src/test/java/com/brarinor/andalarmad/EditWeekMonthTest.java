/*
 * Robolectric tests of the weekday editor (EditWeek, written as MyFilew) and the days-of-month
 * editor (EditMonth, written as MyFileM). They cover adding, editing and deleting entries, the
 * required-input checks, moving single weekdays a week forward or back, and keeping picked days
 * and an unknown file across a rotation. Input is entered by tapping buttons and fields, and
 * results are checked by reading files back.
 */
package com.brarinor.andalarmad;

import static com.brarinor.andalarmad.EditEntTest.ok;
import static com.brarinor.andalarmad.EditEntTest.tap;
import static com.brarinor.andalarmad.EditEntTest.type;
import static com.brarinor.andalarmad.EditEntTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class EditWeekMonthTest extends AppTest {

    /** the editor that MainActivity's menu item opens */
    <T extends Activity> T fromMenu(int item, Class<T> cls) {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(item);
        return started(main, cls);
    }

    /**
     * The action is also set to "Gym", so this helper leaves every field OK needs except the days.
     */
    static void timeOnKeypad(Activity act, String hhmm, boolean pm) {
        ((EditText) act.findViewById(R.id.editTextAction)).setText("Gym");
        tap(act, R.id.TextViewhh);
        type(act, hhmm);
        ((RadioButton) act.findViewById(pm ? R.id.radioPM : R.id.radioAM)).setChecked(true);
    }

    @Test
    public void addsEditsAndDeletesAWeekdayEntry() {
        EditWeek act = fromMenu(R.id.add_days_of_week, EditWeek.class);
        timeOnKeypad(act, "0730", true);
        // The plus button moves Monday one week later. Tuesday is moved forward and then back, so
        // it ends where it started.
        tap(act, R.id.buttonMonP);       // Monday one week later
        tap(act, R.id.buttonTueP);
        tap(act, R.id.buttonTueM);       // and back
        ok(act);
        assertTrue(act.isFinishing());

        String fname = dataFiles()[0];
        assertTrue(MyFilew.fname_match(fname));
        MyFilew w = new MyFilew(app);
        w.read_file(fname);
        assertEquals("Gym", w.action);
        // The alarms array is indexed by Time.weekDay, 0 being Sunday, so only Monday to Friday
        // are set by default. The loop checks that each set day really falls on its weekday at
        // 19:30.
        assertEquals(0, w.alarms[0]);
        assertEquals(0, w.alarms[6]);
        Time t = new Time();
        for (int d = 1; d <= 5; d++) {
            t.set(w.alarms[d]);
            assertEquals(d, t.weekDay);
            assertEquals(19, t.hour);
            assertEquals(30, t.minute);
            long ahead = w.alarms[d] - java.lang.System.currentTimeMillis();
            // Monday, moved forward, is more than 7 days ahead; every other day is within the next
            // 7 days.
            assertTrue(d == 1 ? ahead > 7 * DAY : ahead > 0 && ahead <= 7 * DAY);
        }

        EditWeek edit = Robolectric.buildActivity(EditWeek.class,
                new Intent(app, EditWeek.class).putExtra("FNAME", fname)).setup().get();
        assertEquals("Gym", ((EditText) edit.findViewById(R.id.editTextAction)).getText().toString());
        // Friday is unchecked, and 8:15 on the keypad keeps PM, so the remaining days move to
        // 20:15.
        tap(edit, R.id.checkBoxFri);     // Friday off
        type(edit, "0815");
        ok(edit);
        w = new MyFilew(app);
        w.read_file(fname);
        assertEquals(0, w.alarms[5]);
        t.set(w.alarms[3]);
        assertEquals(20, t.hour);
        assertEquals(15, t.minute);

        String later = entry("Dinner", at(9, 19, 0), false);
        edit = Robolectric.buildActivity(EditWeek.class,
                new Intent(app, EditWeek.class).putExtra("FNAME", fname)).setup().get();
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        yes();
        // After the delete, only Dinner's file remains, and the alarm is set again for it.
        assertEquals(List.of(later), List.of(dataFiles()));
        // the next alarm is no longer the deleted entry's
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(later, shadowOf(shadowOf(am).peekNextScheduledAlarm().operation)
                .getSavedIntent().getStringExtra(MyAlarm.FNAME));
    }

    @Test
    public void weekdayEntryNeedsADay() {
        EditWeek act = fromMenu(R.id.add_days_of_week, EditWeek.class);
        timeOnKeypad(act, "0730", false);
        // week_cb holds the weekday checkbox ids, and all of them are cleared so that no day is
        // picked.
        for (int id : act.week_cb)
            ((android.widget.CheckBox) act.findViewById(id)).setChecked(false);
        ok(act);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.MustCheck)));
        assertEquals(0, dataFiles().length);
    }

    @Test
    public void aWeekBackIntoThePastIsRefused() {
        EditWeek act = fromMenu(R.id.add_days_of_week, EditWeek.class);
        timeOnKeypad(act, "1200", false);                 // 12:00 AM: today's has passed
        int today = time(at(0, 0, 0)).weekDay;
        act.findViewById(act.week_bp[today]).performClick();   // next week: under 7 days ahead
        act.findViewById(act.week_bm[today]).performClick();
        // Plus then minus must come back to one week ahead, at(7, 0, 0), not to today's midnight
        // that has already passed.
        assertEquals(at(7, 0, 0), act.myfile.alarms[today]);
    }

    @Test
    public void editorsKeepTheirDaysAndAGoneFileAcrossARotation() {
        ActivityController<EditMonth> c = Robolectric.buildActivity(EditMonth.class,
                new Intent(app, EditMonth.class)).setup();
        timeOnKeypad(c.get(), "0900", false);
        // textViewm10 stands for the 10th, which is alarms[9]; a picked day shows in yellow.
        tap(c.get(), R.id.textViewm10);
        c.recreate();
        assertEquals(Color.YELLOW, ((TextView) c.get().findViewById(R.id.textViewm10)).getCurrentTextColor());
        ok(c.get());
        MyFileM m = new MyFileM(app);
        m.read_file(dataFiles()[0]);
        assertTrue(m.alarms[9] != 0);

        // an entry whose file is gone opens blank in both editors; OK checks the input and a rotation keeps it
        ActivityController<EditMonth> gone = Robolectric.buildActivity(EditMonth.class,
                new Intent(app, EditMonth.class).putExtra("FNAME", "M1")).setup();
        ok(gone.get());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.Action_is_empty)));
        gone.recreate();
        assertFalse(gone.get().isFinishing());
        ActivityController<EditWeek> goneWeek = Robolectric.buildActivity(EditWeek.class,
                new Intent(app, EditWeek.class).putExtra("FNAME", "w1")).setup();
        goneWeek.recreate();
        ok(goneWeek.get());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.Action_is_empty)));
    }

    @Test
    public void addsEditsAndDeletesADaysOfMonthEntry() {
        EditMonth act = fromMenu(R.id.AddDaysOfaMonth, EditMonth.class);
        // The first OK reports the empty action, the second reports that no day is picked, and
        // then the 1st and 15th are picked.
        ok(act);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.Action_is_empty)));
        timeOnKeypad(act, "0900", false);
        ok(act);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.MustCheck)));
        tap(act, R.id.textViewm1);
        tap(act, R.id.textViewm15);
        assertEquals(Color.YELLOW, ((TextView) act.findViewById(R.id.textViewm15)).getCurrentTextColor());
        ((Spinner) act.findViewById(R.id.spinnerOnHolidays)).setSelection(MyFileM.onHolidayIgnore);
        ((Spinner) act.findViewById(R.id.spinnerOddEvenMonth)).setSelection(MyFileM.oddMonth);
        ok(act);
        assertTrue(act.isFinishing());

        String fname = dataFiles()[0];
        assertTrue(MyFileM.fname_match(fname));
        MyFileM m = new MyFileM(app);
        m.read_file(fname);
        assertEquals("Gym", m.action);
        assertEquals(MyFileM.onHolidayIgnore, m.onHoliday);
        assertEquals(MyFileM.oddMonth, m.oddEven);
        assertTrue(m.alarms[0] != 0 && m.alarms[14] != 0 && m.alarms[1] == 0);
        // The entry's time is set to one of its picked days at 9:00. It must also fall in an odd
        // month, where (month + 1) % 2 is 1; for example, March gives 3.
        assertTrue(m.time.monthDay == 1 || m.time.monthDay == 15);
        assertEquals(9, m.time.hour);
        assertEquals(1, (m.time.month + 1) % 2);

        EditMonth edit = Robolectric.buildActivity(EditMonth.class,
                new Intent(app, EditMonth.class).putExtra("FNAME", fname)).setup().get();
        assertEquals(Color.YELLOW, ((TextView) edit.findViewById(R.id.textViewm1)).getCurrentTextColor());
        assertEquals(MyFileM.oddMonth, ((Spinner) edit.findViewById(R.id.spinnerOddEvenMonth)).getSelectedItemPosition());
        // Tapping a picked day again unpicks it, and the rewritten file keeps the 1st.
        tap(edit, R.id.textViewm15);     // the 15th off
        ok(edit);
        m.read_file(fname);
        assertEquals(0, m.alarms[14]);
        assertFalse(dataFile(fname).length() == 0);

        edit = Robolectric.buildActivity(EditMonth.class,
                new Intent(app, EditMonth.class).putExtra("FNAME", fname)).setup().get();
        // Deleting from the menu and confirming removes the only file.
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        yes();
        assertEquals(0, dataFiles().length);
    }
}
