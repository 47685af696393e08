package com.alsara.android;

import static org.junit.Assert.assertTrue;

import com.alsara.server.WeatherServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity as Android does, against the replacement server, and reads what it shows. */
public abstract class AppTestBase
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer()
    {
        Screen.startServer();
    }

    /** Launches the app and waits until its first start has shown the observation page. */
    protected MainActivity launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue("observation page shown", Screen.idleUntil(() -> web(R.id.wvObservation).page.contains("<h2>"), 60000));
        return activity;
    }

    protected RecordingWebView web(int id)
    {
        return Screen.web(activity, id);
    }

    /** Makes a bridge call through a web view's registered jb object, as its page would. */
    protected void call(int webView, String name, String param)
    {
        web(webView).callBridge("jb.callMe('" + name + "', '" + param + "')");
    }

    /** Waits until one of the web view's javascript: calls contains the text, and returns it. */
    protected String waitForCall(int webView, String text)
    {
        String[] found = new String[1];
        Screen.idleUntil(() -> {
            for (String c : new ArrayList<String>(web(webView).calls))
            {
                if (c.startsWith("javascript:") && c.contains(text))
                {
                    found[0] = c;
                    return true;
                }
            }
            return false;
        }, 20000);
        assertTrue("a call with " + text, found[0] != null);
        return found[0];
    }

    protected static int mark()
    {
        return WeatherServer.requests.size();
    }

    /** The requests the server received since the mark whose line contains the text. */
    protected static List<String> requestsSince(int mark, String text)
    {
        List<String> found = new ArrayList<String>();
        List<String> all = new ArrayList<String>(WeatherServer.requests);
        for (String r : all.subList(mark, all.size()))
        {
            if (r.contains(text))
            {
                found.add(r);
            }
        }
        return found;
    }

    protected List<String> waitForRequest(int mark, String text)
    {
        Screen.idleUntil(() -> !requestsSince(mark, text).isEmpty(), 20000);
        return requestsSince(mark, text);
    }
}
