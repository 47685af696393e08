package com.alsara.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    @Test
    public void onUpdatePushesTheLayoutWithItsButtons()
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidgets(WidgetLayoutMain.class, R.layout.widgetlayoutmain, 1)[0];
        View view = shadowOf(manager).getViewFor(id);
        assertNotNull(view.findViewById(R.id.button));
        assertNotNull(view.findViewById(R.id.buttonRefresh));
    }
}
