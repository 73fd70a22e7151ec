package com.brarinor.andalarmad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

public class WidgetTest extends AppTest {

    @Test
    public void widgetShowsTheNextEntriesAndATapOpensTheEditor() {
        entry("Past", at(-1, 9, 0), false);
        String dentist = entry("Dentist appointment with Dr. Mori", at(3, 10, 0), false);
        entry("Gym", at(2, 18, 0), true);
        entry("Later", at(5, 9, 0), false);

        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        Intent svc = new Intent(app, AndAlarmWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(AndAlarmWidgetService.class, svc).create().get().onGetViewFactory(svc);
        RemoteViews rv = factory.getViewAt(0);
        View rows = rv.apply(app, new FrameLayout(app));

        assertEquals("Gym", text(rows, R.id.textViewComment0));
        assertEquals("Dentist appoint", text(rows, R.id.textViewComment1));    // widget_title_charN 15
        android.text.format.Time t = new android.text.format.Time();
        t.set(at(3, 10, 0));
        assertEquals((t.month + 1) + "/" + t.monthDay + " 10:00", text(rows, R.id.textViewDate1));
        assertEquals(null, rows.findViewById(R.id.row2));                     // two rows by default

        // a tap sends the row's entry to the provider, which opens its editor
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(MyWidgetProvider.TOAST_ACTION)
                .putExtra(MyWidgetProvider.EXTRA_ITEM, dentist));
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditEnt.class.getName(), edit.getComponent().getClassName());
        assertEquals(dentist, edit.getStringExtra("FNAME"));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
