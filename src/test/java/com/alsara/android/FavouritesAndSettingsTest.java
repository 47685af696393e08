/*
 * Drives the add, edit and settings pages by making the bridge calls their pages would make. It
 * then checks the stored favourites file, the javascript: calls sent back and the requests the
 * server received. locations reads the favourites straight from locations.txt, and allowRefresh
 * moves the looper clock on before steps that should lead to an a2.php request.
 */
package com.alsara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FavouritesAndSettingsTest extends AppTestBase
{
    /**
     * The nine favourites that a fresh start stores and that a reset restores; adding a place puts
     * its id in front, as "150," + DEFAULTS shows.
     */
    private static final String DEFAULTS = "0,1,203,300,438,521,668,107,726";

    private String locations()
    {
        return new StandardFunctions().readFile("locations.txt", activity);
    }

    private void allowRefresh()
    {
        // Advances the paused main looper's clock by two seconds, past the once-per-second refresh
        // limit tested in ObservationJobsTest, so the next change can send a request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void addPageSearchesAndAddsPlaces()
    {
        launch();
        call(R.id.wvMenu, "mnu", "14");
        call(R.id.wvAdd, "pk", "Syd");
        String list = waitForCall(R.id.wvAdd, "doInnerHTML('ps', '<div");
        assertTrue(list, list.contains("Sydney, NSW") && list.contains("Sydney Olympic Park, NSW") && !list.contains("Perth"));
        call(R.id.wvAdd, "ps", "Syd");
        waitForCall(R.id.wvAdd, "1 states have places matching Syd");
        call(R.id.wvAdd, "p2", "NSW");
        // The page's list is HTML-escaped, so the quotes in its add call appear as &#39;.
        assertTrue(waitForCall(R.id.wvAdd, "doInnerHTML('p2'").contains("jb.callMe(&#39;add&#39;, &#39;150&#39;)"));

        allowRefresh();
        // The request log is marked before the add, so only requests caused by the add are
        // searched.
        int m = mark();
        call(R.id.wvAdd, "add", "150");
        assertEquals("150," + DEFAULTS, locations());
        assertTrue(waitForRequest(m, "a2.php").get(0).contains("p=150," + DEFAULTS));
        waitForCall(R.id.wvAdd, "doInnerHTML('pop_title', 'New Location Added')");
        // 203 is already among the favourites, so the add is refused and the file stays unchanged.
        call(R.id.wvAdd, "add", "203");
        waitForCall(R.id.wvAdd, "doInnerHTML('pop_title', 'Location Already Exists')");
        assertEquals("150," + DEFAULTS, locations());
    }

    @Test
    public void editDeletesAndMovesFavourites()
    {
        launch();
        call(R.id.wvMenu, "mnu", "8");
        String page = web(R.id.wvEdit).page;
        assertTrue(page.contains("jb.callMe('del', '8')") && page.contains("Darwin"));
        call(R.id.wvEdit, "del", "1");
        assertEquals("0,203,300,438,521,668,107,726", locations());
        // Moving index 2 up swaps it with index 1: 0,203,300 becomes 0,300,203, and the page is
        // told to swap its rows as well.
        call(R.id.wvEdit, "up", "2");
        assertEquals("0,300,203,438,521,668,107,726", locations());
        assertTrue(web(R.id.wvEdit).calls.contains("javascript:swapElements('2', '1')"));
        call(R.id.wvEdit, "dwn", "0");
        assertEquals("300,0,203,438,521,668,107,726", locations());
    }

    @Test
    public void settingsCycleStoreAndApplyTheirValues()
    {
        launch();
        call(R.id.wvMenu, "mnu", "11");
        waitForCall(R.id.wvSettings, "doInnerHTML('setting_theme', 'Default')");
        int m = mark();
        call(R.id.wvSettings, "setting_theme", "");
        waitForCall(R.id.wvSettings, "doInnerHTML('setting_theme', 'National')");
        // Changing the theme also sends a request with s=2 to the server.
        waitForRequest(m, "/v2/s.php?s=2");
        for (String theme : new String[]{"Clear", "Visible", "Default"})
        {
            call(R.id.wvSettings, "setting_theme", "");
            waitForCall(R.id.wvSettings, "doInnerHTML('setting_theme', '" + theme + "')");
        }
        // After four presses the theme has gone round to Default again, and it is stored as "0".
        assertEquals("0", activity.getSetting("setting_theme", ""));

        call(R.id.wvSettings, "setting_portrait", "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        call(R.id.wvSettings, "setting_portrait", "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        call(R.id.wvSettings, "setting_push_weather", "");
        call(R.id.wvSettings, "setting_push_rain", "");
        allowRefresh();
        m = mark();
        call(R.id.wvSettings, "setting_degrees", "");
        waitForCall(R.id.wvSettings, "doInnerHTML('setting_degrees', 'Fahrenheit')");
        String request = waitForRequest(m, "a2.php").get(0);
        // The refresh test sees c=1 before any change; after switching to Fahrenheit the request
        // carries c=0, and the two push toggles show up as n=1 and nr=0.
        assertTrue(request, request.contains("&c=0&") && request.contains("&n=1&nr=0&"));

        // Overwrites the favourites with a single id, so that the reset's effect can be seen.
        new StandardFunctions().saveFile("1", "locations.txt", activity);
        allowRefresh();
        call(R.id.wvSettings, "setting_reset", "");
        assertEquals(DEFAULTS, locations());
    }
}
