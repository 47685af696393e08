/*
 * Gives the start and the tests one shared replacement weather server and the means to drive and
 * read the app's screen. startServer has to run before the app makes requests, because it sets the
 * system properties that map each of three hosts to the server's base. idleUntil then pumps the
 * main looper, where server replies arrive, until a check passes. web and view reach views by id
 * or by resource name. describe and widgets turn the activity and its home-screen widgets into
 * plain text, built from the pages and calls kept by the RecordingWebView shadows.
 */
package com.alsara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alsara.server.WeatherServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.nio.file.Paths;

import java.util.function.BooleanSupplier;

/** Host side of the start and the tests: runs the main looper and reads what the screen shows. */
public final class Screen
{
    /**
     * Resource names of the views whose visibility describe reports; only frameInit also gets the
     * text of textInit added.
     */
    private static final String[] OVERLAYS = {"blackScreen", "frameInit", "ivLoad", "reloadScreen"};
    /**
     * Resource names of the tab views that selectedTabs checks, in the order it reports them.
     */
    private static final String[] TABS = {"flTab_1", "flTab_2", "flTab_3", "flTab_4", "flTab_5", "flTab_observation", "flTab_forecast",
            "flTab_radar", "flTab_moon", "flTab_marine", "flTab_interactive_maps", "flTab_stats", "flTab_more"};

    /**
     * Created by the first startServer call and shared by every later call in the same JVM; the
     * synchronized method guards it with the class lock.
     */
    private static WeatherServer server;

    private Screen()
    {
    }

    /** Starts the replacement weather server once and points the app's three hosts at it. */
    public static synchronized WeatherServer startServer()
    {
        if (server == null)
        {
            // Set before the server is built, so any AWT work in it runs without a display; AWT
            // reads this property when it first loads.
            System.setProperty("java.awt.headless", "true");
            try
            {
                // The served files come from the weather.server.dir property, or from stubs/server
                // when that property is unset.
                server = new WeatherServer(0, Paths.get(System.getProperty("weather.server.dir", "stubs/server")));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call, not only the first, so each test gets the host properties again even
        // if something changed them in between.
        for (String host : new String[]{"data-host.example", "forecast-host.example", "backup-host.example"})
        {
            System.setProperty("weather.host." + host, server.base());
        }
        return server;
    }

    /** Runs the main looper until the condition holds; replies from the server arrive on it. */
    public static boolean idleUntil(BooleanSupplier condition, long millis)
    {
        // The deadline uses wall-clock time, not the looper's clock, because replies come from
        // server threads in real time.
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle and before the deadline test, so a
            // condition that holds on the last pass still returns true; even with millis 0 the
            // looper is idled and checked at least once.
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            try
            {
                // The short sleep gives server threads time to post their replies before the next
                // idle.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    /**
     * The shadow is cast, so the id must name a WebView whose shadow is RecordingWebView.
     */
    public static RecordingWebView web(Activity activity, int id)
    {
        return (RecordingWebView) Shadow.extract(activity.findViewById(id));
    }

    public static View view(Activity activity, String name)
    {
        // getIdentifier looks the id up by name at run time and gives 0 for an unknown name.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    public static String selectedTabs(Activity activity)
    {
        StringBuilder tabs = new StringBuilder();
        for (String tab : TABS)
        {
            View v = view(activity, tab);
            // A tab counts as selected when its background was inflated from menu_selected; tabs
            // with no background are skipped. After the first start the result is "flTab_2
            // flTab_observation".
            if (v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.menu_selected)
            {
                tabs.append(tab).append(' ');
            }
        }
        return tabs.toString().trim();
    }

    public static String describe(Activity activity)
    {
        StringBuilder out = new StringBuilder();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
        // The flipper's displayed child index is the page number the tests compare, such as 1 for
        // the observation page.
        out.append("page shown: ").append(flipper.getDisplayedChild()).append('\n');
        out.append("tab selected: ").append(selectedTabs(activity)).append('\n');
        for (String overlay : OVERLAYS)
        {
            if (view(activity, overlay).getVisibility() == View.VISIBLE)
            {
                out.append("overlay visible: ").append(overlay);
                if (overlay.equals("frameInit"))
                {
                    out.append(' ').append(((TextView) activity.findViewById(R.id.textInit)).getText());
                }
                out.append('\n');
            }
        }
        // Web views are found by walking the whole window from its decor view, so ones outside the
        // flipper are included too.
        describeWebViews(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Adds one widget of each kind, as a launcher does, and tells what each then shows. */
    public static String widgets()
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        Class<?>[] providers = {WidgetLayoutMain.class, WidgetLayoutLarge.class, WidgetLayoutForecast.class, WidgetLayoutSimple.class, WidgetLayoutRadar.class};
        int[] layouts = {R.layout.widgetlayoutmain, R.layout.widgetlayoutlarge, R.layout.widgetlayoutforecast, R.layout.widgetlayoutsimple, R.layout.widgetlayoutradar};
        int[] ids = new int[providers.length];
        for (int i = 0; i < providers.length; i++)
        {
            // Each provider gets one widget, inflated from the layout at the same index, so the
            // two arrays must keep the same order.
            ids[i] = shadowOf(manager).createWidgets(providers[i].asSubclass(android.appwidget.AppWidgetProvider.class), layouts[i], 1)[0];
        }
        // The condition never holds, so the looper runs for the full four seconds and the widgets'
        // updates and server replies can land.
        idleUntil(() -> false, 4000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < providers.length; i++)
        {
            out.append("==== WIDGET ").append(providers[i].getSimpleName()).append(" ====\n");
            // getViewFor gives the widget's current view, including partial updates that
            // WidgetUpdates applies.
            describeWidget(shadowOf(manager).getViewFor(ids[i]), out);
            out.append('\n');
        }
        return out.toString();
    }

    private static void describeWidget(View v, StringBuilder out)
    {
        // A TextView with empty text prints nothing: it fails this test, is not an ImageView and
        // is not a ViewGroup.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        {
            out.append(v.getResources().getResourceEntryName(v.getId())).append('=').append(((TextView) v).getText()).append("  ");
        }
        else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
        {
            out.append(v.getResources().getResourceEntryName(v.getId())).append("=[image]  ");
        }
        else if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                describeWidget(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void describeWebViews(View v, StringBuilder out)
    {
        // Only shown web views are printed, so hidden flipper pages drop out; isShown also needs
        // every ancestor to be visible.
        if (v instanceof WebView && v.isShown())
        {
            RecordingWebView web = (RecordingWebView) Shadow.extract(v);
            out.append("---- ").append(v.getResources().getResourceEntryName(v.getId())).append(" ----\n");
            // The multiline pattern removes blank and whitespace-only lines from the page.
            out.append(web.page.replaceAll("(?m)^\\s*\\n", "")).append('\n');
            for (String call : web.calls)
            {
                // Page loads are kept with a page: prefix and are already printed through page, so
                // only the other calls follow here.
                if (!call.startsWith("page:"))
                {
                    // Long calls are cut: a 450-character call prints its first 300 characters and
                    // then an ellipsis.
                    out.append(call.length() > 300 ? call.substring(0, 300) + "…" : call).append('\n');
                }
            }
        }
        else if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                describeWebViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
