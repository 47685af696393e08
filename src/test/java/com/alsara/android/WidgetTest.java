/*
 * Adds each kind of home-screen widget through Robolectric's AppWidgetManager shadow and checks
 * what it shows once the data arrives. add creates one widget and checks its two buttons.
 * weatherWidget waits for the first a2.php request and for the title to fill. assertClock then
 * runs the main looper past a minute and rebuilds the view as after a rotation. After each wait
 * the view is fetched again by widget id, so the checks read the latest one.
 */
package com.alsara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase
{
    private final AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());

    private View add(Class<? extends AppWidgetProvider> provider, int layout)
    {
        int id = shadowOf(manager).createWidgets(provider, layout, 1)[0];
        View view = shadowOf(manager).getViewFor(id);
        assertNotNull(view.findViewById(R.id.button));
        assertNotNull(view.findViewById(R.id.buttonRefresh));
        return view;
    }

    private static String text(View widget, int id)
    {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private View weatherWidget(Class<? extends AppWidgetProvider> provider, int layout)
    {
        int m = mark();
        View view = add(provider, layout);
        // p is empty and lat and lon are 0 written with seven decimals. In WeatherServer an empty
        // p makes place pick the place nearest lat 0, lon 0, which the title check expects to be
        // Fremantle.
        assertFalse(waitForRequest(m, "/v2/a2.php?v=3.18.91&p=&c=1&lat=0.0000000&lon=0.0000000").isEmpty());
        int id = manager.getAppWidgetIds(new ComponentName(RuntimeEnvironment.getApplication(), provider))[0];
        Screen.idleUntil(() -> !text(shadowOf(manager).getViewFor(id), R.id.title).isEmpty(), 20000);
        view = shadowOf(manager).getViewFor(id);
        assertEquals("Fremantle", text(view, R.id.title));
        assertFalse(text(view, R.id.current).isEmpty());
        assertNotNull(((ImageView) view.findViewById(R.id.weather_icon)).getDrawable());
        return view;
    }

    /**
     * Lets the per-minute clock tick run over the weather shown, then rebuilds the widget from the
     * views its launcher keeps, as after a rotation, and checks that both show.
     */
    private View assertClock(Class<? extends AppWidgetProvider> provider)
    {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        int id = manager.getAppWidgetIds(new ComponentName(RuntimeEnvironment.getApplication(), provider))[0];
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        View view = shadowOf(manager).getViewFor(id);
        assertEquals("Fremantle", text(view, R.id.title));
        // A one- or two-digit hour paired with AM or PM means a 12-hour clock.
        assertTrue(text(view, R.id.hour).matches("\\d{1,2}") && text(view, R.id.minute).matches("\\d{2}"));
        assertTrue(text(view, R.id.ampm).matches("AM|PM") && text(view, R.id.day).length() == 3 && !text(view, R.id.date).isEmpty());
        assertTrue(text(view, R.id.updated).startsWith("Updated "));
        assertFalse(text(view, R.id.sunrise).isEmpty() || text(view, R.id.uv).isEmpty());
        return view;
    }

    @Test
    public void mainWidgetShowsWeatherAndClockRefreshesAndOpensTheApp()
    {
        weatherWidget(WidgetLayoutMain.class, R.layout.widgetlayoutmain);
        View view = assertClock(WidgetLayoutMain.class);
        int m = mark();
        view.findViewById(R.id.buttonRefresh).performClick();
        // Idling runs what the click queued on the main looper before the wait for a new a2.php
        // request.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(waitForRequest(m, "a2.php").isEmpty());
        // Both the open button and the whole widget must start MainActivity.
        // getNextStartedActivity takes one started intent per call, so each click is checked on
        // its own.
        for (int opens : new int[]{R.id.button, R.id.full_widget})
        {
            view.findViewById(opens).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void largeWidgetShowsWeatherAndClock()
    {
        weatherWidget(WidgetLayoutLarge.class, R.layout.widgetlayoutlarge);
        assertClock(WidgetLayoutLarge.class);
    }

    @Test
    public void forecastWidgetShowsSixDays()
    {
        weatherWidget(WidgetLayoutForecast.class, R.layout.widgetlayoutforecast);
        View view = assertClock(WidgetLayoutForecast.class);
        // Only the two ends of the six day slots are checked.
        assertFalse(text(view, R.id.f1_day).isEmpty() || text(view, R.id.f6_day).isEmpty() || text(view, R.id.f6_max).isEmpty());
        assertNotNull(((ImageView) view.findViewById(R.id.f6_weather_icon)).getDrawable());
    }

    @Test
    public void simpleWidgetShowsWeatherWithoutClock()
    {
        // German defaults use a comma as the decimal separator, yet weatherWidget still expects
        // lat=0.0000000 with a dot. So the coordinates in the request must not follow the default
        // locale.
        Locale.setDefault(Locale.GERMANY);
        View view = weatherWidget(WidgetLayoutSimple.class, R.layout.widgetlayoutsimple);
        assertNull(view.findViewById(R.id.hour));
    }

    @Test
    public void radarWidgetShowsThreeImages()
    {
        int m = mark();
        View view = add(WidgetLayoutRadar.class, R.layout.widgetlayoutradar);
        int id = manager.getAppWidgetIds(new ComponentName(RuntimeEnvironment.getApplication(), WidgetLayoutRadar.class))[0];
        // Waits until two radar images and one /v2/images/ picture have been requested, then idles
        // 500 more so the replies can reach the widget.
        Screen.idleUntil(() -> requestsSince(m, "/w/images/radar/").size() == 2 && requestsSince(m, "/v2/images/").size() == 1, 20000);
        Screen.idleUntil(() -> false, 500);
        // The view is rebuilt from the kept views, so the three images must survive a rotation and
        // not only the first drawing.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        view = shadowOf(manager).getViewFor(id);
        for (int image : new int[]{R.id.radar_img, R.id.radar_bottom_img, R.id.radar_top_img})
        {
            assertNotNull(((ImageView) view.findViewById(image)).getDrawable());
        }
    }
}
