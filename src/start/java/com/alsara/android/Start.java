/*
 * Runs App through JUnit from a plain main method, so that Robolectric sets up the Android
 * environment. It prints each failure's trace and exits with 0 only on success. App starts the
 * server, takes MainActivity through its whole setup, waits for the observation page and its image
 * call, and then prints the screen and the widgets.
 */
package com.alsara.android;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches MainActivity as Android does, with Robolectric as the host, and prints what
 * the screen then shows. Run with: mvn -q test-compile exec:exec@start
 */
public class Start
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(App.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App
    {
        @Test
        public void launch()
        {
            Screen.startServer();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // The results of idleUntil are not checked, so the screen is printed in whatever state
            // it has reached by then.
            Screen.idleUntil(() -> Screen.web(activity, R.id.wvObservation).page.contains("<h2>"), 60000);
            Screen.idleUntil(() -> String.join("", Screen.web(activity, R.id.wvObservation).calls).contains("showBase64Img"), 20000);
            Screen.idleUntil(() -> false, 1000);
            System.out.println("==== SCREEN ====");
            System.out.println(Screen.describe(activity));
            System.out.println(Screen.widgets());
        }
    }
}
