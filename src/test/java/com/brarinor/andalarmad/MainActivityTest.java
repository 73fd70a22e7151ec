/*
 * Robolectric tests of the main screen, each writing entries with the AppTest helpers and
 * launching MainActivity through start(). They cover sorting entries into the today, tomorrow,
 * week and other sections, and deleting old data files. They also cover hiding weekly entries by
 * setting, copying an entry on long press, and the intents sent by the menu and the ad banner.
 */
package com.brarinor.andalarmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    /**
     * Builds MainActivity with the given intent and runs it through setup(). A test can then
     * relaunch it with an intent the screen itself sent.
     */
    MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void listsEntriesBySectionAndPurgesOldOnes() {
        entry("Early today", at(0, 0, 0), false);
        entry("Dentist", at(1, 12, 0), false);
        entry("Team meeting", at(3, 9, 30), false);
        entry("Holiday trip", at(20, 8, 0), false);
        entry("Gym", at(2, 18, 0), true);
        // An entry 61 days back, whose file must be gone once the screen has started.
        String old = entry("Long ago", at(-61, 10, 0), false);

        MainActivity act = start(new Intent(app, MainActivity.class));

        assertTrue(texts(act.findViewById(R.id.llToday)).contains("Early today"));
        assertTrue(texts(act.findViewById(R.id.llTomorrow)).contains("Dentist"));
        // The weekly Gym, two days ahead, shares the week section with Team meeting.
        assertTrue(texts(act.findViewById(R.id.llWeek)).containsAll(java.util.List.of("Team meeting", "Gym")));
        assertTrue(texts(act.findViewById(R.id.llOther)).contains("Holiday trip"));
        assertFalse(dataFile(old).exists());
        // more than one entry: the ad banner closes the screen
        ViewGroup main = act.findViewById(R.id.main);
        assertTrue(main.getChildAt(main.getChildCount() - 1).findViewById(R.id.textView) != null);
    }

    @Test
    public void weeklyEntriesHiddenBySettingShownByDisplayAll() {
        Settings settings = new Settings(app);
        // The setting is a static field, and writeBack stores it before the activity is built.
        Settings.hide_each_week = true;
        settings.writeBack();
        entry("Gym", at(2, 18, 0), true);
        entry("Dentist", at(3, 12, 0), false);

        MainActivity act = start(new Intent(app, MainActivity.class));
        assertTrue(texts(act.findViewById(R.id.llWeek)).contains("Dentist"));
        assertFalse(texts(act.findViewById(R.id.llWeek)).contains("Gym"));

        shadowOf(act).clickMenuItem(R.id.display_all);
        // display_all starts a new MainActivity intent. Launching with it lists the weekly Gym and
        // sets the title.
        Intent all = shadowOf(act).getNextStartedActivity();
        MainActivity act2 = start(all);
        assertTrue(texts(act2.findViewById(R.id.llWeek)).contains("Gym"));
        assertEquals(app.getString(R.string.All_include_weekly), act2.getTitle().toString());
    }

    @Test
    public void longPressCopiesDateTimeAndAction() {
        long t = at(3, 9, 5);
        entry("Meeting", t, false);
        MainActivity act = start(new Intent(app, MainActivity.class));
        ViewGroup main = act.findViewById(R.id.main);
        assertEquals(null, main.getChildAt(main.getChildCount() - 1).findViewById(R.id.textView)); // one entry: no ad
        LinearLayout week = act.findViewById(R.id.llWeek);
        // Child 1 is the row of the only entry.
        week.getChildAt(1).performLongClick();

        android.text.format.Time tt = new android.text.format.Time();
        tt.set(t);
        String wkd = new java.text.DateFormatSymbols().getShortWeekdays()[tt.weekDay + 1];
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The month is counted from 1 because Time.month counts from 0. The day and short weekday
        // follow, then the hour without a leading zero and two-digit minutes, then the action, as
        // in 9:05 Meeting.
        assertEquals((tt.month + 1) + "/" + tt.monthDay + " " + wkd + " 9:05 Meeting", cm.getText().toString());
    }

    @Test
    public void menuLinksAndAdBannerSendTheirIntents() {
        entry("One", at(3, 9, 0), false);
        entry("Two", at(4, 9, 0), false);
        MainActivity act = start(new Intent(app, MainActivity.class));
        shadowOf(act).getNextStartedActivity(); // the overlay permission request

        // Each getNextStartedActivity call takes the next intent not yet taken, so each menu click
        // is checked right after it.
        shadowOf(act).clickMenuItem(R.id.manual);
        assertEquals(app.getString(R.string.manual_url), shadowOf(act).getNextStartedActivity().getDataString());
        shadowOf(act).clickMenuItem(R.id.ChangeLog);
        assertTrue(shadowOf(act).getNextStartedActivity().getDataString().endsWith("id=com.brarinor.andalarmad"));
        shadowOf(act).clickMenuItem(R.id.no_ad_version);
        // This suffix cannot match the id ending in andalarmad checked above, so the two store
        // links are told apart.
        assertTrue(shadowOf(act).getNextStartedActivity().getDataString().endsWith("id=com.brarinor.andalarm"));
        shadowOf(act).clickMenuItem(R.id.Share);
        // Share starts an intent that carries the ACTION_SEND intent as its EXTRA_INTENT extra.
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.brarinor.andalarmad"));

        ViewGroup main = act.findViewById(R.id.main);
        // With two entries, the banner is the last child of the main layout. Tapping its text
        // opens the same package id as the no-ad menu item.
        TextView ad = main.getChildAt(main.getChildCount() - 1).findViewById(R.id.textView);
        ad.performClick();
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("id=com.brarinor.andalarm"));
    }
}
