/*
 * Supplies the widget's collection views through a factory built on the application context and
 * the request intent.
 */
package com.brarinor.andalarmad;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AndAlarmWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
