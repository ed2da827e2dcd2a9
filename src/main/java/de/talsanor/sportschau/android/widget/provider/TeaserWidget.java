/*
 * Widget provider that leaves the drawing to a service. Every update starts WidgetUpdateService
 * once for each widget id, passing that id as the standard app-widget extra. The static helper
 * only hides the hint view in RemoteViews it is given.
 */
package de.talsanor.sportschau.android.widget.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import de.talsanor.sportschau.android.R;
import de.talsanor.sportschau.android.widget.WidgetUpdateService;

/**
 * The teaser widget: each update starts WidgetUpdateService once per widget id.
 */
public class TeaserWidget extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // An empty id array starts nothing. Each id gets its own intent and start, so every start
        // command carries exactly one widget id.
        for (int appWidgetId : appWidgetIds)
        {
            Intent intent = new Intent(context, WidgetUpdateService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The service puts itself in the foreground in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // From API 26 the app must use startForegroundService here, which obliges the
                // service to call startForeground soon after. Older versions use a plain start.
                context.startForegroundService(intent);
            }
            else
            {
                context.startService(intent);
            }
        }
    }

    /**
     * Sets the look of a drawn widget. updateAppWidget replaces all views, so the set-up hint of
     * the initial layout is hidden again here.
     */
    public static void setWidgetStyle(Context context, int widgetId, RemoteViews views)
    {
        views.setViewVisibility(R.id.hint, View.GONE);
    }
}
