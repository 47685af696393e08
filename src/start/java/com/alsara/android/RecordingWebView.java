package com.alsara.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host side of the start and the tests: a web view that keeps every page and every
 * javascript: call it was given, in order, since Robolectric runs no JavaScript. When a page has
 * loaded, the jb.callMe calls of its body's onload are made, as the page would make them.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView
{
    public final List<String> calls = new ArrayList<String>();
    public String page = "";
    /** What the app last set for remote debugging of its web views. */
    public static Boolean debugging;
    private static final Pattern ONLOAD = Pattern.compile("<body[^>]*onload=\"([^\"]*)\"");
    private static final Pattern CALL = Pattern.compile("jb\\.callMe\\('([^']*)', *'([^']*)'\\)");

    @Implementation
    @Override
    protected void loadUrl(String url)
    {
        calls.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
    {
        page = data;
        calls.add("page:" + data);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        final Matcher onload = ONLOAD.matcher(data == null ? "" : data);
        if (onload.find())
        {
            new Handler(Looper.getMainLooper()).post(() -> callBridge(onload.group(1)));
        }
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled)
    {
        debugging = enabled;
    }

    /** Makes the jb.callMe('name', 'param') calls of a script through the registered bridge. */
    public void callBridge(String script)
    {
        Object jb = getJavascriptInterface("jb");
        Matcher call = CALL.matcher(script);
        while (jb != null && call.find())
        {
            try
            {
                java.lang.reflect.Method callMe = jb.getClass().getMethod("callMe", String.class, String.class);
                callMe.setAccessible(true);
                callMe.invoke(jb, call.group(1), call.group(2));
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
