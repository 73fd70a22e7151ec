/*
 * Checks that the home-screen widget lists the nearest entries and that tapping a row opens its
 * editor. The test creates four entries and a widget, then gets the factory from
 * AndAlarmWidgetService and renders its first RemoteViews to read the row texts. Next it sends the
 * widget's template PendingIntent with each row's fill-in intent, as a launcher merges them. After
 * idling the main looper it checks that EditEnt started with that row's FNAME. fillIn digs the
 * fill-in out of the RemoteViews' private fields by reflection.
 */
package com.brarinor.andalarmad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class WidgetTest extends AppTest {

    @Test
    public void widgetShowsTheNextEntriesAndATapOpensTheEditor() throws Exception {
        // Only Gym and Dentist are expected as rows, so this earlier entry is left out and "Later"
        // falls past the default two rows.
        entry("Past", at(-1, 9, 0), false);
        String dentist = entry("Dentist appointment with Dr. Mori", at(3, 10, 0), false);
        String gym = entry("Gym", at(2, 18, 0), true);
        entry("Later", at(5, 9, 0), false);

        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        Intent svc = new Intent(app, AndAlarmWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(AndAlarmWidgetService.class, svc).create().get().onGetViewFactory(svc);
        // Position 0 holds one view that contains every row, named textViewComment0,
        // textViewComment1 and so on.
        RemoteViews rv = factory.getViewAt(0);
        View rows = rv.apply(app, new FrameLayout(app));

        assertEquals("Gym", text(rows, R.id.textViewComment0));
        assertEquals("Dentist appoint", text(rows, R.id.textViewComment1));    // widget_title_charN 15
        android.text.format.Time t = new android.text.format.Time();
        t.set(at(3, 10, 0));
        // Time.month counts from zero, so an appointment with month 0 and monthDay 5 shows as "1/5
        // 10:00".
        assertEquals((t.month + 1) + "/" + t.monthDay + " 10:00", text(rows, R.id.textViewDate1));
        assertEquals(null, rows.findViewById(R.id.row2));                     // two rows by default

        // a tap on a row sends the widget's template with that row's fill-in; the provider opens its editor
        PendingIntent template = (PendingIntent) shadowOf(awm).getViewFor(id).findViewById(R.id.stack_view).getTag();
        String[] shown = {gym, dentist};
        for (int row = 0; row < shown.length; row++) {
            // Column 2 of that row in StackRemoteViewsFactory.views is the view id whose click
            // response holds the row's fill-in intent.
            template.send(app, 0, fillIn(rv, StackRemoteViewsFactory.views[row][2]));
            // Running the queued work on the main looper delivers the broadcast to the provider
            // before the started activity is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent edit = shadowOf(app).getNextStartedActivity();
            assertEquals(EditEnt.class.getName(), edit.getComponent().getClassName());
            assertEquals(shown[row], edit.getStringExtra("FNAME"));
        }
    }

    /** the fill-in intent that the factory set on a row, as the launcher reads it from the RemoteViews */
    static Intent fillIn(RemoteViews rv, int rowId) {
        // Walks the RemoteViews' private action list and matches a SetOnClickResponse on rowId,
        // then reads its fill-in intent from the response.
        for (Object action : (List<?>) ReflectionHelpers.getField(rv, "mActions"))
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) ReflectionHelpers.getField(action, "mViewId") == rowId)
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
        // Returns null when no click response was set on that view id.
        return null;
    }

    /**
     * Throws if the view is missing or is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
