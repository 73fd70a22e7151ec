/*
 * Tests three screens opened from the main activity's menu: the holidays editor, the preferences
 * screen, and export followed by import. Each test drives its screen by setting text, performing
 * clicks or calling listeners. It then checks the static fields of Settings and the files that
 * config() reads back from the app's "config" directory. The holiday test also reads the next
 * alarm from AlarmManager. The export test reads its zip back through the content resolver, clears
 * the data and config directories, and imports that same Uri to bring everything back.
 */
package com.brarinor.andalarmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.format.Time;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SettingsScreensTest extends AppTest {

    /**
     * Reads the whole file named key in the app's private "config" directory as text, and throws
     * if it is absent. These file names use hyphens, such as "delay-minutes", where the preference
     * keys use underscores.
     */
    String config(String key) throws Exception {
        return Files.readString(new File(app.getFileStreamPath("config"), key).toPath());
    }

    /**
     * Fills both fields and presses add. Callers then check the resulting toast or the number of
     * rows in the list.
     */
    static void holiday(HolidaysActivity h, String mm, String dd) {
        ((EditText) h.findViewById(R.id.EditTextMM)).setText(mm);
        ((EditText) h.findViewById(R.id.EditTextDD)).setText(dd);
        h.findViewById(R.id.buttonAdd).performClick();
    }

    @Test
    public void holidaysAreAddedDeletedSavedAndRescheduled() throws Exception {
        // The month and day of this time later become a new holiday.
        long tomorrow = at(1, 7, 0);
        MyFile work = new MyFile(app);
        work.read_file(entry("Work", tomorrow, true));
        // With holiday_off set and written back, the final assertion expects this entry to be
        // skipped once its day becomes a holiday.
        work.holiday_off = true;
        work.write_file();
        String dinner = entry("Dinner", at(3, 19, 0), false);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.edit_holidays);
        HolidaysActivity h = started(main, HolidaysActivity.class);
        LinearLayout list = h.findViewById(R.id.llScroll);
        assertEquals(2, list.getChildCount());               // " 1/1 12/25 "

        // Month 13 is out of range; the next call tries 2/30, a day that February never has.
        holiday(h, "13", "1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Month error"));
        holiday(h, "2", "30");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Day error"));
        Time t = new Time();
        t.set(tomorrow);
        // Time.month counts from zero, so a tomorrow that falls in March has month 2 and is typed
        // as "3".
        holiday(h, "" + (t.month + 1), "" + t.monthDay);
        holiday(h, "12", "25");                              // there already
        // The two starting rows plus tomorrow's date make three, because the duplicate 12/25 added
        // no row.
        assertEquals(3, list.getChildCount());
        ((CheckBox) list.getChildAt(0)).setChecked(true);
        // Deletes the checked first row, which the expected string below shows was 1/1.
        h.findViewById(R.id.ButtonDel).performClick();
        assertEquals(2, list.getChildCount());
        h.findViewById(R.id.buttonOK).performClick();

        // Holidays are stored as one string with a space before, between and after each month/day
        // pair.
        String expected = " 12/25 " + (t.month + 1) + "/" + t.monthDay + " ";
        assertEquals(expected, Settings.holidays);
        assertEquals(expected, config("holidays"));
        // the weekly entry is off tomorrow: the next alarm is the dinner
        assertEquals(dinner, shadowOf(shadowOf(am).peekNextScheduledAlarm().operation)
                .getSavedIntent().getStringExtra(MyAlarm.FNAME));
    }

    @Test
    public void preferencesAreReadFromAndWrittenBackToSettings() throws Exception {
        // Constructing Settings loads the stored values into its static fields; writeBack then
        // saves the changed ones so the preference screen opens showing them.
        Settings settings = new Settings(app);
        Settings.widget_title_charN = 20;
        Settings.hide_each_week = true;
        settings.writeBack();

        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Builds PrefActivity from the intent that the main activity started, then runs it through
        // setup to create, start and resume it.
        org.robolectric.android.controller.ActivityController<PrefActivity> c =
                Robolectric.buildActivity(PrefActivity.class, startedIntent(main, PrefActivity.class)).setup();
        PrefActivity p = c.get();
        ListPreference delay = (ListPreference) p.getPreferenceScreen().findPreference("delay_minutes");
        // "5" is the default delay, the same value that re-reading an empty config gives in the
        // export test.
        assertEquals("5", delay.getValue());
        assertEquals("20", ((ListPreference) p.getPreferenceScreen().findPreference("widget_title_charN")).getValue());
        assertTrue(((CheckBoxPreference) p.getPreferenceScreen().findPreference("hide_each_week")).isChecked());

        // Calls the listener the way the preference does when a new value is picked, which updates
        // the summary.
        delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "10");
        assertEquals("10", delay.getSummary().toString());
        // The following checks depend on the pause to find 10 both in Settings and in the config
        // files.
        c.pause();
        assertEquals(10, Settings.delay_minutes);
        assertEquals("10", config("delay-minutes"));
        assertEquals("20", config("widget-title-charN"));
        // A checked box is saved as "1".
        assertEquals("1", config("hide-each-week"));
    }

    @Test
    public void exportZipsEntriesAndSettingsAndImportBringsThemBack() throws Exception {
        String dentist = entry("Dentist", at(3, 10, 0), false);
        String gym = entry("Gym", at(2, 18, 0), true);
        Settings settings = new Settings(app);
        // A value other than the default 5 makes it visible later whether import restored it.
        Settings.delay_minutes = 10;
        settings.writeBack();

        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.export);
        // Export hands off and finishes at once, without waiting for the user.
        ExportActivity ex = started(main, ExportActivity.class);
        assertTrue(ex.isFinishing());
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = shadowOf(ex).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());

        List<String> names = new ArrayList<>();
        // Opens the zip through the content resolver, as a receiving app would.
        try (ZipInputStream zin = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; )
                names.add(e.getName());
        }
        // Each entry name is its file name under a "data/" or "config/" prefix; containsAll lets
        // the zip hold further entries.
        assertTrue(names.containsAll(List.of("data/" + dentist, "data/" + gym, "config/delay-minutes")));

        // a phone with no entries and default settings
        for (String dir : new String[]{"data", "config"})
            for (File f : app.getFileStreamPath(dir).listFiles())
                f.delete();
        // With the config files gone, reloading resets delay_minutes to its default of 5.
        new Settings(app);
        assertEquals(5, Settings.delay_minutes);

        MainActivity main2 = main();
        shadowOf(main2).clickMenuItem(R.id.import_data);
        ImportActivity im = started(main2, ImportActivity.class);
        im.findViewById(R.id.buttonFile).performClick();
        Intent pick = shadowOf(im).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // a file that is not a .zip is refused: Import leaves the screen open and the entries as they were
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.writeString(notes.toPath(), "notes");
        shadowOf(im).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Util.File2Uri(im, notes)));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".zip only"));
        im.findViewById(R.id.buttonOK).performClick();
        assertFalse(im.isFinishing());
        // No data file shows that the refused import wrote nothing.
        assertEquals(0, dataFiles().length);
        // a zip cut short says why and leaves the screen open
        byte[] noise = new byte[10_000];
        // A fixed seed makes the noise the same on every run. Random bytes barely compress, so the
        // zip stays near 10,000 bytes and keeping its first 5,000 cuts the entry short.
        new java.util.Random(1).nextBytes(noise);
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zout = new java.util.zip.ZipOutputStream(zip)) {
            zout.putNextEntry(new ZipEntry("noise.bin"));
            zout.write(noise);
        }
        File cut = new File(app.getCacheDir(), "cut.zip");
        Files.write(cut.toPath(), java.util.Arrays.copyOf(zip.toByteArray(), 5_000));
        shadowOf(im).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Util.File2Uri(im, cut)));
        im.findViewById(R.id.buttonOK).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("failed"));
        assertFalse(im.isFinishing());
        // The exported Uri still opens, so this import succeeds and restores both entries and
        // settings.
        shadowOf(im).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        im.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(im).getResultCode());

        assertTrue(dataFile(dentist).exists() && dataFile(gym).exists());
        MainActivity after = main();
        assertTrue(texts(after.findViewById(R.id.llWeek)).containsAll(List.of("Dentist", "Gym")));
        // 10 here means the config file came back from the zip, since it was 5 before the import.
        assertEquals(10, Settings.delay_minutes);
    }
}
