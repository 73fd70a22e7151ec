/*
 * Robolectric tests of the four list screens opened from the main screen: history, long-term, week
 * and find. Each test writes entries with the AppTest helpers, builds MainActivity, opens the
 * screen with a menu item or a long click, and reads each section layout's text with texts(). Each
 * entry takes two child views with its action text at the odd index. Index 1 is therefore the
 * first entry, index 3 the second, and a child count of 2 means one entry. Clicking an action row
 * opens the matching editor.
 */
package com.brarinor.andalarmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class ListScreensTest extends AppTest {

    @Test
    public void historyListsPastEntriesByAgeAndDropsPastCountdowns() {
        // The third argument marks an every-week entry. Gym below is one, and it stays out of the
        // history lists.
        entry("Haircut", at(-2, 10, 0), false);
        entry("Dentist", at(-10, 10, 0), false);
        entry("Concert", at(-40, 20, 0), false);
        String countdown = entry(app.getString(R.string.Countdown), at(-1, 10, 0), false);
        entry("Gym", at(-3, 18, 0), true);
        entry("Future", at(3, 10, 0), false);

        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.history_item);
        HistoryActivity h = started(main, HistoryActivity.class);
        // Haircut, two days back, is the only entry in the week section. The weekly Gym, the
        // future entry or the countdown would each add two more children.
        assertEquals(List.of("Haircut"), texts(h.findViewById(R.id.llWeek)).subList(1, 2));
        assertEquals(2, ((ViewGroup) h.findViewById(R.id.llWeek)).getChildCount());
        assertTrue(texts(h.findViewById(R.id.llMonth)).contains("Dentist"));
        assertTrue(texts(h.findViewById(R.id.llOther)).contains("Concert"));
        // A past entry whose action is the Countdown string has its data file deleted once history
        // opens.
        assertFalse(dataFile(countdown).exists());

        ((ViewGroup) h.findViewById(R.id.llMonth)).getChildAt(1).performClick();
        EditEnt ed = started(h, EditEnt.class);
        assertEquals("Dentist", ((EditText) ed.findViewById(R.id.editTextAction)).getText().toString());
    }

    @Test
    public void longTermListsEntriesAWeekOrMoreAheadByMonthQuarterAndLater() {
        entry("Soon", at(2, 10, 0), false);
        entry("Checkup", at(20, 10, 0), false);
        entry("Trip", at(60, 8, 0), false);
        entry("Renewal", at(200, 9, 0), false);
        // This monthly entry falls on the day of the month 25 days ahead. It lists as Rent after
        // Checkup in the month section, giving four children in all.
        monthly(time(at(25, 9, 0)).monthDay, MyFileM.onHolidayAlways, MyFileM.everyMonth);

        MainActivity main = main();
        main.findViewById(R.id.buttonAddOther).performLongClick();
        LongTermActivity lt = started(main, LongTermActivity.class);
        assertEquals("Checkup", texts(lt.findViewById(R.id.llMonth)).get(1));
        assertEquals("Rent", texts(lt.findViewById(R.id.llMonth)).get(3));
        assertEquals(4, ((ViewGroup) lt.findViewById(R.id.llMonth)).getChildCount());
        assertEquals("Trip", texts(lt.findViewById(R.id.llQuarter)).get(1));
        assertEquals("Renewal", texts(lt.findViewById(R.id.llYear)).get(1));
    }

    @Test
    public void weekViewShowsSixDayColumnsAfterTomorrow() {
        entry("Tomorrow", at(1, 12, 0), false);
        entry("Day after", at(2, 12, 0), false);
        entry("Fifth", at(5, 12, 0), false);
        entry("Next week", at(9, 12, 0), false);
        monthly(time(at(4, 9, 0)).monthDay, MyFileM.onHolidayAlways, MyFileM.everyMonth);

        MainActivity main = main();
        main.findViewById(R.id.buttonAddWeek).performLongClick();
        WeekActivity w = started(main, WeekActivity.class);
        // getShortWeekdays counts Sunday as 1, while Time.weekDay counts it as 0, hence the +1.
        // The first column is the day two days ahead.
        String[] days = new java.text.DateFormatSymbols().getShortWeekdays();
        android.text.format.Time t = new android.text.format.Time();
        t.set(at(2, 12, 0));
        assertEquals(days[t.weekDay + 1], ((TextView) w.findViewById(R.id.textViewW0)).getText().toString());
        assertEquals("Day after", texts(w.findViewById(R.id.llW0)).get(1));
        assertEquals("Rent", texts(w.findViewById(R.id.llW2)).get(1));
        assertEquals("Fifth", texts(w.findViewById(R.id.llW3)).get(1));
        // Only entries two to seven days ahead fill the six columns. Day after, Rent and Fifth
        // give six views, while Tomorrow and Next week, nine days ahead, are left out.
        int rows = 0;
        for (int id : w.llids)
            rows += ((ViewGroup) w.findViewById(id)).getChildCount();
        assertEquals(6, rows);
        ((ViewGroup) w.findViewById(R.id.llW2)).getChildAt(1).performClick();
        // A monthly row opens EditMonth rather than EditEnt.
        assertEquals(EditMonth.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findListsEntriesWhoseActionHoldsTheText() {
        entry("Dentist", at(3, 10, 0), false);
        entry("Team meeting", at(4, 9, 0), false);
        entry("Gym", at(2, 18, 0), true);

        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.Find);
        FindActivity f = started(main, FindActivity.class);
        EditText text = f.findViewById(R.id.editTextFind);
        // With the field empty, every entry shows, earliest first: the weekly Gym two days ahead,
        // then Dentist and Team meeting.
        assertEquals(List.of("Gym", "Dentist", "Team meeting"), actions(f));
        text.setText("me");
        // Matching is by substring, and only Team meeting holds me.
        assertEquals(List.of("Team meeting"), actions(f));
        text.setText("x");
        assertEquals(List.of(), actions(f));
        text.setText("");
        assertEquals(3, actions(f).size());

        ((ViewGroup) f.findViewById(R.id.llFind)).getChildAt(3).performClick();
        EditEnt ed = started(f, EditEnt.class);
        assertEquals("Dentist", ((EditText) ed.findViewById(R.id.editTextAction)).getText().toString());
    }

    /**
     * Keeps the action texts at the odd indexes of the find list. Four rows a, Gym, b, Dentist
     * give [Gym, Dentist].
     */
    static List<String> actions(Activity f) {
        List<String> rows = texts(f.findViewById(R.id.llFind));
        List<String> out = new java.util.ArrayList<>();
        for (int i = 1; i < rows.size(); i += 2)
            out.add(rows.get(i));
        return out;
    }
}
