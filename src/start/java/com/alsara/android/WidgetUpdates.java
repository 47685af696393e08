package com.alsara.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host side of the start and the tests: as a launcher does, an update sent for a provider reaches
 * each of that provider's widgets (Robolectric's widget manager handles only updates by id).
 */
@Implements(AppWidgetManager.class)
public class WidgetUpdates extends ShadowAppWidgetManager
{
    @RealObject
    private AppWidgetManager manager;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views)
    {
        manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
    }
}
