/*
 * Robolectric tests of the one-off entry editor, EditEnt. They cover adding entries on the keypad
 * and the week selector, refusing bad input, every-week entries, confirming past times, overlap
 * warnings, and editing and deleting an entry. Input is entered the way a user would, by tapping
 * keypad digit buttons and fields. The results are checked by reading the written files back with
 * MyFile.
 */
package com.brarinor.andalarmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditEntTest extends AppTest {
    /**
     * The index is the digit's value, so type can map a character c to DIGITS[c - '0']. For
     * example, "45" taps button4 and then button5.
     */
    static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    static void type(Activity act, String digits) {
        for (char c : digits.toCharArray())
            act.findViewById(DIGITS[c - '0']).performClick();
    }

    static void tap(Activity act, int id) {
        act.findViewById(id).performClick();
    }

    /** MainActivity's add button (R.id.buttonAdd...) opens the editor it asks for */
    EditEnt add(int button) {
        MainActivity main = main();
        tap(main, button);
        return started(main, EditEnt.class);
    }

    static void ok(Activity act) {
        tap(act, R.id.buttonOK);
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the positive button posts, such as writing the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** types a date and time on the keypad of an "other" entry, and picks AM/PM */
    static void enter(Activity act, long millis) {
        Time t = new Time();
        t.set(millis);
        tap(act, R.id.TextViewYY);
        // The date goes in as yymmdd: for example, 2031-03-05 becomes "310305".
        type(act, String.format("%02d%02d%02d", t.year % 100, t.month + 1, t.monthDay));
        // The keypad takes a 12-hour clock. For example, 14:30 gives "0230" with PM, and 0:05
        // gives "1205" with AM.
        int h12 = t.hour % 12 == 0 ? 12 : t.hour % 12;
        type(act, String.format("%02d%02d", h12, t.minute));
        ((RadioButton) act.findViewById(t.hour >= 12 ? R.id.radioPM : R.id.radioAM)).setChecked(true);
    }

    @Test
    public void addsAnEntryTypedOnTheKeypad() {
        EditEnt act = add(R.id.buttonAddOther);
        long when = at(10, 14, 30);
        ((EditText) act.findViewById(R.id.editTextAction)).setText("Dentist");
        enter(act, when);
        type(act, "45");                 // duration, still in focus: 450 fits in 720
        tap(act, R.id.TextViewRB0);
        type(act, "15");                 // a reminder 15 minutes before
        ok(act);

        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        MyFile f = new MyFile(app);
        // The entry's file name is its time in hex milliseconds.
        f.read_file(Long.toString(when + 1000, 16));  // the keypad's time has 1 second
        assertEquals("Dentist", f.action);
        assertEquals(45, f.duration);
        assertEquals(15, f.alarms[0]);
        assertEquals(RINGTONE, f.sound_path);
    }

    @Test
    public void addsAnEntryForADayPickedOnTheWeekSelector() {
        EditEnt act = add(R.id.buttonAddWeek);
        assertEquals(app.getString(R.string.Add_Week), act.getTitle().toString());
        Time day = new Time();
        day.set(at(5, 0, 0));                // the fourth button: today + 2 + 3
        String[] names = new java.text.DateFormatSymbols().getShortWeekdays();
        assertEquals(names[day.weekDay + 1] + " " + day.monthDay,
                ((TextView) act.findViewById(R.id.ButtonWS3)).getText().toString());
        tap(act, R.id.ButtonWS3);
        ((EditText) act.findViewById(R.id.editTextAction)).setText("Haircut");
        type(act, "0415");                   // the hour has focus now
        ((RadioButton) act.findViewById(R.id.radioPM)).setChecked(true);
        ok(act);
        MyFile f = new MyFile(app);
        f.read_file(dataFiles()[0]);
        assertEquals("Haircut", f.action);
        // 4:15 PM is 16:15, and the keypad's time carries one extra second.
        assertEquals(at(5, 16, 15) + 1000, f.millis);
    }

    @Test
    public void refusesEmptyActionAndMissingAmPm() {
        EditEnt act = add(R.id.buttonAddOther);
        // With nothing entered, the empty action is reported first. Once an action is set, the
        // missing AM/PM is reported, and no file is written either time.
        ok(act);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.Action_is_empty)));
        ((EditText) act.findViewById(R.id.editTextAction)).setText("Dentist");
        ok(act);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("AM/PM"));
        assertFalse(act.isFinishing());
        assertEquals(0, dataFiles().length);
    }

    @Test
    public void addsAnEveryWeekEntryWithoutThePastQuestion() {
        EditEnt act = add(R.id.buttonAddToday);
        ((EditText) act.findViewById(R.id.editTextAction)).setText("Yoga");
        tap(act, R.id.checkBoxEveryDW);
        type(act, "1200");               // 12:00 AM today has passed
        ((RadioButton) act.findViewById(R.id.radioAM)).setChecked(true);
        ok(act);
        assertTrue(act.isFinishing());
        String[] files = dataFiles();
        assertTrue(files[0].startsWith("W"));
        MyFile f = new MyFile(app);
        f.read_file(files[0]);
        // The every-week entry is moved forward to a time after now rather than saved in the past.
        assertTrue(f.each_week && f.millis > java.lang.System.currentTimeMillis());
    }

    @Test
    public void asksBeforeSavingAPastTime() {
        EditEnt act = add(R.id.buttonAddOther);
        ((EditText) act.findViewById(R.id.editTextAction)).setText("Missed");
        // The entry is three days back at 9:00. The editor asks first, writes nothing until Yes,
        // and finishes after it.
        enter(act, at(-3, 9, 0));
        ok(act);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.is_past), shadowOf(dlg).getMessage().toString());
        assertEquals(0, dataFiles().length);
        yes();
        assertEquals(1, dataFiles().length);
        assertTrue(act.isFinishing());
    }

    @Test
    public void warnsOfAnOverlapBeforeSaving() {
        entry("Team meeting", at(10, 14, 0), false);
        MyFile meeting = new MyFile(app);
        meeting.read_file(dataFiles()[0]);
        // A 60-minute duration makes the meeting cover 14:00–15:00, so 14:30 overlaps it.
        meeting.duration = 60;
        meeting.write_file();

        EditEnt act = add(R.id.buttonAddOther);
        ((EditText) act.findViewById(R.id.editTextAction)).setText("Dentist");
        enter(act, at(10, 14, 30));
        ok(act);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dlg).getTitle().toString().endsWith(": Team meeting"));
        yes();
        assertEquals(2, dataFiles().length);

        // edited into the meeting again, No keeps it as it was
        String dentist = Long.toString(at(10, 14, 30) + 1000, 16);
        EditEnt edit = Robolectric.buildActivity(EditEnt.class,
                new Intent(app, EditEnt.class).putExtra("FNAME", dentist)).setup().get();
        // 2:15 with PM kept is 14:15, still inside the meeting, so the overlap dialog appears
        // again and No must leave the file untouched.
        type(edit, "0215");
        ok(edit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(dataFile(dentist).exists());
        assertEquals(2, dataFiles().length);
    }

    @Test
    public void editsAndDeletesAnEntryOpenedFromItsRow() {
        String fname = entry("Dentist", at(10, 14, 0), false);
        MainActivity main = main();
        ((android.view.ViewGroup) main.findViewById(R.id.llOther)).getChildAt(1).performClick();
        EditEnt act = started(main, EditEnt.class);
        assertEquals("Dentist", ((EditText) act.findViewById(R.id.editTextAction)).getText().toString());
        // The hour field shows 2 for 14:00 because it is a 12-hour display.
        assertEquals("2", ((TextView) act.findViewById(R.id.TextViewhh)).getText().toString());

        ((EditText) act.findViewById(R.id.editTextAction)).setText("Dentist, Dr. Mori");
        type(act, "0345");               // hour 3, minute 45 (PM kept)
        ok(act);
        String[] files = dataFiles();
        // After the edit, one file remains, so the entry is rewritten under its new time rather
        // than added as a second one.
        assertEquals(1, files.length);
        MyFile f = new MyFile(app);
        f.read_file(files[0]);
        assertEquals("Dentist, Dr. Mori", f.action);
        assertEquals(15, f.time.hour);
        assertEquals(45, f.time.minute);

        EditEnt edit = Robolectric.buildActivity(EditEnt.class,
                new Intent(app, EditEnt.class).putExtra("FNAME", files[0])).setup().get();
        shadowOf(edit).clickMenuItem(R.id.action_delete);
        yes();
        assertEquals(0, dataFiles().length);
        // The original 14:00 file is gone too, not just the edited one.
        assertFalse(dataFile(fname).exists());
    }
}
