package com.brarinor.andalarmad;

import static com.brarinor.andalarmad.EditEntTest.tap;
import static com.brarinor.andalarmad.EditEntTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on: next dates of the three formats, the keypad, the overlap check. */
public class RulesTest extends AppTest {

    static boolean weekend(Time t) {
        return t.weekDay == 0 || t.weekDay == 6;
    }

    @Test
    public void daysOfMonthHolidayRule() {
        Settings.holidays = " ";
        // the first Saturday at least two days ahead whose Monday is in the same month
        long sat = at(2, 9, 0);
        while (time(sat).weekDay != 6 || time(sat + 2 * DAY).monthDay < 3)
            sat += DAY;
        Time s = time(sat);

        MyFileM always = monthly(s.monthDay, MyFileM.onHolidayAlways, MyFileM.everyMonth);
        assertEquals(sat, always.time.toMillis(false));
        MyFileM next = monthly(s.monthDay, MyFileM.onHolidayNextWorkingDay, MyFileM.everyMonth);
        assertEquals(sat + 2 * DAY, next.time.toMillis(false));
        MyFileM skip = monthly(s.monthDay, MyFileM.onHolidayIgnore, MyFileM.everyMonth);
        assertEquals(s.monthDay, skip.time.monthDay);
        assertTrue(skip.time.toMillis(false) > sat && !weekend(skip.time));

        // a listed holiday on a weekday moves to the next working day too
        long wed = sat + 4 * DAY;
        Time w = time(wed);
        Settings.holidays = " " + (w.month + 1) + "/" + w.monthDay + " ";
        MyFileM listed = monthly(w.monthDay, MyFileM.onHolidayNextWorkingDay, MyFileM.everyMonth);
        assertEquals(wed + DAY, listed.time.toMillis(false));
    }

    @Test
    public void daysOfMonthOddAndEvenMonths() {
        Time odd = monthly(15, MyFileM.onHolidayAlways, MyFileM.oddMonth).time;
        Time even = monthly(15, MyFileM.onHolidayAlways, MyFileM.evenMonth).time;
        assertEquals(15, odd.monthDay);
        assertEquals(1, (odd.month + 1) % 2);
        assertEquals(15, even.monthDay);
        assertEquals(0, (even.month + 1) % 2);
        long now = java.lang.System.currentTimeMillis();
        assertTrue(odd.toMillis(false) > now && even.toMillis(false) > now);
        assertTrue(Math.abs(odd.toMillis(false) - even.toMillis(false)) < 32 * DAY);
    }

    @Test
    public void weeklyEntriesMoveToTheirNextWeekday() {
        // an old "W" entry from three weeks ago comes up on the same weekday this week or next
        long old = at(-21, 8, 15);
        MyFile w = new MyFile(app);
        w.read_file(entry("Old weekly", old, true));
        assertTrue(w.each_week);
        long ahead = w.millis - java.lang.System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 7 * DAY);
        assertEquals(time(old).weekDay, w.time.weekDay);
        assertEquals(8, w.time.hour);
        assertEquals(15, w.time.minute);

        // a weekday-set entry: a past day moves on a week; a holiday moves it a week more
        MyFilew set = new MyFilew(app);
        set.action = "Swim";
        set.sound_path = RINGTONE;
        long past = at(-2, 6, 0);
        set.alarms[time(past).weekDay] = past;
        set.write_file();
        String name = new java.io.File(set.fullpath).getName();
        MyFilew read = new MyFilew(app);
        read.read_file(name);
        assertEquals(past + 7 * DAY, read.time.toMillis(false));

        Time next = time(past + 7 * DAY);
        Settings.holidays = " " + (next.month + 1) + "/" + next.monthDay + " ";
        set.holiday_off = true;
        set.write_file();
        read = new MyFilew(app);
        read.read_file(name);
        assertEquals(past + 14 * DAY, read.time.toMillis(false));
    }

    @Test
    public void aMapAreaWestAndSouthIsSavedAsItIsInEachFormat() {
        java.util.Locale phone = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);   // a decimal comma
        try {
            mapAreaRoundTrip();
        } finally {
            java.util.Locale.setDefault(phone);
        }
    }

    void mapAreaRoundTrip() {
        double[] area = {-33.85, -73.97, -33.87, -74.00};     // NE latitude, longitude; SW latitude, longitude
        MyFile one = new MyFile(app);
        one.read_file(entry("Harbour", at(3, 10, 0), false));
        MyFilew days = new MyFilew(app);
        days.action = "Swim";
        days.sound_path = RINGTONE;
        days.alarms[time(at(3, 10, 0)).weekDay] = at(3, 10, 0);
        MyFileM month = monthly(15, MyFileM.onHolidayAlways, MyFileM.everyMonth);
        MyFile0[] written = {one, days, month};
        for (MyFile0 f : written) {
            f.gps_enabled = true;
            f.NEla = area[0];
            f.NElo = area[1];
            f.SWla = area[2];
            f.SWlo = area[3];
        }
        one.write_file();
        days.write_file();
        month.write_file();
        MyFile0[] read = {new MyFile(app), new MyFilew(app), new MyFileM(app)};
        for (int i = 0; i < read.length; i++) {
            read[i].read_file(new java.io.File(written[i].fullpath).getName());
            assertArrayEquals(area, new double[]{read[i].NEla, read[i].NElo, read[i].SWla, read[i].SWlo}, 1e-6);
        }
    }

    EditEnt editor(int type) {
        return Robolectric.buildActivity(EditEnt.class,
                new Intent(app, EditEnt.class).putExtra("type", type)).setup().get();
    }

    static String text(EditEnt act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void keypadRangesAndAutoAdvance() {
        EditEnt act = editor(EditEnt.TOMORROW);          // focus starts on the hour
        type(act, "2");                                  // 20 > 12: on to the minutes at once
        type(act, "7");                                  // 70 > 59: "07", on to the duration
        assertEquals("07", text(act, R.id.TextViewmm));
        type(act, "720");                                // 7200 > 720: on to the first reminder
        assertEquals("720", text(act, R.id.TextViewDuration));
        type(act, "15");
        assertEquals("15", text(act, R.id.TextViewRB0));
        assertTrue(act.findViewById(R.id.TextViewRB1).isEnabled());

        tap(act, R.id.TextViewhh);
        type(act, "15");                                 // out of 1..12
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.Invalid_value) + " 15"));
        assertEquals(" 1", text(act, R.id.TextViewhh));
        type(act, "1");                                  // starts over: " 1"
        type(act, "1");                                  // "11"
        assertEquals("11", text(act, R.id.TextViewhh));

        // the date of a new entry for tomorrow stays as it is
        tap(act, R.id.TextViewDD);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.cannotChangeDate)));

        // February has 28 days in 2027, 29 in 2028
        EditEnt other = editor(EditEnt.ANY_DAY);
        tap(other, R.id.TextViewYY);
        type(other, "270229");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("1..28"));
        tap(other, R.id.TextViewYY);
        type(other, "280229");
        assertEquals("29", text(other, R.id.TextViewDD));
    }

    /** a "Call" typed into a new editor at that time, OK pressed */
    EditEnt call(long millis) {
        EditEnt act = editor(EditEnt.ANY_DAY);
        ((EditText) act.findViewById(R.id.editTextAction)).setText("Call");
        EditEntTest.enter(act, millis);
        act.findViewById(R.id.buttonOK).performClick();
        return act;
    }

    @Test
    public void overlapRules() {
        // a weekday set at the same weekday and time overlaps
        long t = at(10, 14, 0);
        MyFilew set = new MyFilew(app);
        set.action = "Swim";
        set.sound_path = RINGTONE;
        set.alarms[time(t).weekDay] = t;
        set.write_file();
        // a one-off entry ending at 16:00 does not overlap one that starts then
        MyFile meeting = new MyFile(app);
        meeting.read_file(entry("Meeting", at(11, 15, 0), false));
        meeting.duration = 60;
        meeting.write_file();

        call(t);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith(": Swim"));
        ShadowAlertDialog.reset();

        EditEnt next = call(at(11, 16, 0));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(next.isFinishing());
        assertNotEquals(0, dataFiles().length);

        // an every-week entry from 9:30 for 45 minutes overlaps one at 10:00 on its weekday
        MyFile yoga = new MyFile(app);
        yoga.read_file(entry("Yoga", at(3, 9, 30), true));
        yoga.duration = 45;
        yoga.write_file();
        call(at(10, 10, 0));
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith(": Yoga"));
    }
}
