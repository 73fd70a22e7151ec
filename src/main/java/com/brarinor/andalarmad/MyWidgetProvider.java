/*
 * App widget provider that shows entries in a stack view and opens the editor for a tapped entry.
 * onUpdate binds each widget's stack view to AndAlarmWidgetService and installs a broadcast
 * template carrying TOAST_ACTION. A tapped item's broadcast comes back to onReceive, which starts
 * the activity chosen by MainActivity.getFnameCls for the file name in EXTRA_ITEM.
 */
package com.brarinor.andalarmad;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class MyWidgetProvider extends AppWidgetProvider {
    /**
     * Action of the item-tap broadcast that onReceive turns into opening an entry.
     */
    public static final String TOAST_ACTION = "com.brarinor.andalarmad.TOAST_ACTION";
    /**
     * Extra holding the entry's file name passed to start_EditEnt_fname.
     */
    public static final String EXTRA_ITEM = "com.brarinor.andalarmad.EXTRA_ITEM";
    public static final String UPDATE = "com.brarinor.andalarmad.UPDATE";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    static void start_EditEnt_fname(Context context, String file) {
        Intent intent = new Intent(context, MainActivity.getFnameCls(file));
        intent.putExtra(EditEnt.FNAME_INTENT, file);
        // Starting an activity from a receiver's context, which is not an Activity, needs this
        // flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions, including widget updates, fall through to super.onReceive, which
        // dispatches them to onUpdate and the other callbacks.
        if (action.equals(TOAST_ACTION)) {
            start_EditEnt_fname(context, intent.getStringExtra(EXTRA_ITEM));
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i=0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Intent svcIntent = new Intent(context, AndAlarmWidgetService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Setting the data to the intent's own URI embeds the widget id extra, so each
            // widget's intent stays distinct, since intent equality ignores extras.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // Instantiate the RemoteViews object for the widget layout.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService  through the specified intent.
            // This is how you populate the data.
            rv.setRemoteAdapter(appWidgetIds[i], R.id.stack_view,
                    svcIntent);
            StackRemoteViewsFactory.disp_current(context, rv);
            rv.setEmptyView(R.id.stack_view, R.id.empty_view);

            Intent toastIntent = new Intent(context, MyWidgetProvider.class);
            toastIntent.setAction(MyWidgetProvider.TOAST_ACTION);
            toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The template must be mutable on Android 12 and later so each item's fill-in intent
            // can be merged into it; request code 0 is shared by all widgets, and
            // FLAG_UPDATE_CURRENT replaces the earlier extras.
            PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, 0, toastIntent, Util.is_android12() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.stack_view, toastPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


}
