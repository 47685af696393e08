/*
 * Drives the radar and interactive-map tabs of the launched app. Clicks reach the server as r2.php
 * or i.php requests that carry a view number in t, and reach the pages as javascript calls on the
 * web views. call plays a page event back into the app, and its effect is read from the radar text
 * and the progress bar. A mark is taken before each click whose request is awaited.
 */
package com.alsara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadarTest extends AppTestBase
{
    private String radarText()
    {
        return ((TextView) activity.findViewById(R.id.tvRadarText)).getText().toString();
    }

    private int progress()
    {
        return ((ProgressBar) activity.findViewById(R.id.pbRadarProgress)).getProgress();
    }

    @Test
    public void radarShowsFramesAndItsControlsReachThePage()
    {
        launch();
        int m = mark();
        activity.findViewById(R.id.bTab_4).performClick();
        assertTrue(waitForRequest(m, "r2.php").get(0).contains("&t=2"));
        assertTrue(waitForCall(R.id.wvRadar, "doInnerHTML('r2'").contains("r2_"));
        // Six frames loop while predictions are off; once they are turned on, the next test
        // expects nine.
        waitForCall(R.id.wvRadar, "doRadarLoop(6, 0)");

        // The radar sub-tabs map to page states out of order: tab 3 gives state 0, tab 2 gives 3
        // and tab 4 gives 2.
        activity.findViewById(R.id.bRadarTab_3).performClick();
        assertTrue(web(R.id.wvRadar).calls.contains("javascript:setRadState(0)"));
        activity.findViewById(R.id.bRadarTab_2).performClick();
        assertTrue(web(R.id.wvRadar).calls.contains("javascript:setRadState(3)"));
        activity.findViewById(R.id.bRadarTab_4).performClick();
        assertTrue(web(R.id.wvRadar).calls.contains("javascript:setRadState(2)"));

        call(R.id.wvRadar, "rad", "rad_2");
        assertTrue(radarText(), radarText().endsWith("minutes ago"));
        // 40 matches frame 2 of the six looped frames, which is two of the five steps from frame 0
        // to frame 5.
        assertEquals(40, progress());
        waitForCall(R.id.wvMenu, "setObjectWidth('id_rad_progress', '40%')");

        m = mark();
        activity.findViewById(R.id.button64Km).performClick();
        assertTrue(waitForRequest(m, "r2.php").get(0).contains("&t=0"));
    }

    @Test
    public void predictionFramesCountOnlyWhenTurnedOn()
    {
        launch();
        activity.findViewById(R.id.bTab_4).performClick();
        waitForCall(R.id.wvRadar, "doRadarLoop(6, 0)");
        activity.findViewById(R.id.bRadarTab_1).performClick();
        assertEquals("1", activity.getSetting("showRadarPredictions", "0"));
        // WeatherServer.frames returns nine frames for views 0 to 3 and flags frames 6 to 8 as
        // predicted, so all nine loop only with the setting on.
        waitForCall(R.id.wvRadar, "doRadarLoop(9, 0)");
        // Frame 7 is one of the predicted frames, and it brings the toast and a radar text
        // starting with +.
        call(R.id.wvRadar, "rad", "rad_7");
        assertEquals("FIRST APP TO USE DEEP LEARNING FOR RADAR PREDICTIONS", ShadowToast.getTextOfLatestToast());
        assertTrue(radarText().startsWith("+"));
    }

    @Test
    public void interactiveMapButtonRequestsItsMapType()
    {
        launch();
        activity.findViewById(R.id.bTab_interactive_maps).performClick();
        waitForCall(R.id.wvInteractive, "doInteractiveLoop(5, 0)");
        int m = mark();
        activity.findViewById(R.id.buttonMSLP).performClick();
        assertTrue(waitForRequest(m, "i.php").get(0).contains("&t=1"));
        assertTrue(waitForCall(R.id.wvInteractive, "MSLP").startsWith("javascript:doInnerHTML('i'"));
        call(R.id.wvInteractive, "ina", "ina_1");
        // 25 matches frame 1 of the five interactive frames, which is one of four steps.
        assertEquals(25, progress());
        activity.findViewById(R.id.bRadarTab_3).performClick();
        assertTrue(web(R.id.wvInteractive).calls.contains("javascript:setInaState(0)"));
    }
}
