package com.alsara.android;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host side of the start and the tests: as a launcher does, a partial update changes only the views
 * it names, in the widget shown and in the views kept for rebuilding it (Robolectric's widget
 * manager handles only full updates).
 */
@Implements(AppWidgetManager.class)
public class WidgetUpdates extends ShadowAppWidgetManager
{
    @Implementation
    protected void partiallyUpdateAppWidget(int id, RemoteViews views)
    {
        partiallyUpdateAppWidget(new int[]{id}, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views)
    {
        for (int id : ids)
        {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            Object widget = ((Map<?, ?>) ReflectionHelpers.getField(this, "widgetInfos")).get(id);
            RemoteViews kept = ((RemoteViews) ReflectionHelpers.getField(widget, "lastRemoteViews")).clone();
            kept.mergeRemoteViews(views);
            ReflectionHelpers.setField(widget, "lastRemoteViews", kept);
        }
    }
}
