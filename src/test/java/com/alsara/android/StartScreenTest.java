package com.alsara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest
{
    @Test
    public void startsWithItsLayoutAndBlackStartScreen()
    {
        System.setProperty("weather.host.data-host.example", "http://127.0.0.1:9");
        System.setProperty("weather.host.backup-host.example", "http://127.0.0.1:9");
        try
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNotNull(activity.findViewById(R.id.viewFlipper));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.blackScreen).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.frameInit).getVisibility());
        }
        finally
        {
            // Cleared in finally so that later tests in the same JVM do not see these hosts.
            System.clearProperty("weather.host.data-host.example");
            System.clearProperty("weather.host.backup-host.example");
        }
    }
}
