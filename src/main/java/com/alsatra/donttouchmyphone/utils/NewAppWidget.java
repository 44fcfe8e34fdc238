/*
 * Refreshes each placed widget with a fresh copy of the new_app_widget layout; no icons, texts or
 * click handlers are changed here, so every update shows the layout as defined.
 */
package com.alsatra.donttouchmyphone.utils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.alsatra.donttouchmyphone.R;

/**
 * Home-screen widget with one icon per protection. The services switch the icons on and off
 * through WidgetUpdater.
 */
public class NewAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, new RemoteViews(context.getPackageName(), R.layout.new_app_widget));
        }
    }
}
