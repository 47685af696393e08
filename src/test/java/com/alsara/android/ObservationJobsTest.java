/*
 * Checks the jobs around the observation page: the first start's template downloads, caching on
 * later starts, refresh requests and their rate limit, and choosing a place from the favourites.
 * It also checks the observation page's content, the back button and the use of a location fix.
 * Each test launches MainActivity against the shared server. It then compares the server's request
 * log after a mark, the files the app saved and what the web views were given.
 */
package com.alsara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ObservationJobsTest extends AppTestBase
{
    /**
     * The favourites parameter that a fresh start sends, in the same order as the stored list.
     */
    private static final String FAVOURITES = "p=0,1,203,300,438,521,668,107,726";

    private int page()
    {
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    private String file(String name)
    {
        return new StandardFunctions().readFile(name, activity);
    }

    @Test
    public void firstStartDownloadsTemplatesThenShowsObservation()
    {
        int m = mark();
        launch();
        // A first start fetches seventeen .htm templates, each with the same v query, before it
        // shows the observation page.
        assertEquals(17, requestsSince(m, ".htm?v=3.18.91").size());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.textInit)).getText().toString());
        assertTrue(file("Menu.htm").contains("jb.callMe('mnu'"));
        assertTrue(file("Transparent.htm").contains("transparent"));
        assertEquals(1, page());
        assertEquals("flTab_2 flTab_observation", Screen.selectedTabs(activity));
        assertFalse(web(R.id.wvObservation).page.contains("|["));
        // The app has turned remote debugging of its web views off, as RecordingWebView records.
        assertEquals(Boolean.FALSE, RecordingWebView.debugging);
        waitForRequest(m, "a2.php");
        // Runs the looper one more second so that late sync.txt requests are counted too; exactly
        // two are expected.
        Screen.idleUntil(() -> false, 1000);
        assertEquals(2, requestsSince(m, "sync.txt").size());
    }

    @Test
    public void laterStartUsesCachedTemplatesUnlessTheMarkerChanged() throws Exception
    {
        launch();
        int m = mark();
        // A second launch in the same test keeps the files the first one saved, so it asks only
        // for sync.txt and downloads no templates.
        launch();
        waitForRequest(m, "sync.txt");
        Screen.idleUntil(() -> false, 500);
        assertTrue(requestsSince(m, ".htm").isEmpty());

        try (FileOutputStream out = activity.openFileOutput("sync.txt", Context.MODE_PRIVATE))
        {
            // Replacing the stored marker with different text makes the next launch fetch all
            // seventeen templates again.
            out.write("an-old-marker".getBytes());
        }
        m = mark();
        launch();
        // Copied into an effectively final local so the lambda can use it, since m itself is
        // reassigned.
        int since = m;
        Screen.idleUntil(() -> requestsSince(since, ".htm").size() == 17, 20000);
        assertEquals(17, requestsSince(m, ".htm").size());
    }

    @Test
    public void refreshSendsFavouritesUnitsAndPositionAtMostOncePerSecond() throws Exception
    {
        launch();
        // Moves the looper clock past the refresh limit, so the first menu refresh is not held
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int m = mark();
        shadowOf(activity).clickMenuItem(1);
        String request = waitForRequest(m, "a2.php").get(0);
        // With no location fix the position is sent as zero with seven decimals, and c=1 is sent
        // before any setting changes.
        assertTrue(request, request.contains(FAVOURITES) && request.contains("&c=1&") && request.contains("&lat=0.0000000&lon=0.0000000"));
        // A second refresh within the same second is dropped: after 300 ms of real time the count
        // is still one.
        shadowOf(activity).clickMenuItem(1);
        Screen.idleUntil(() -> false, 300);
        assertEquals(1, requestsSince(m, "a2.php").size());

        // The later ways to refresh are each tried after one more second of looper time: first the
        // reload button, then the swipe gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals(2, waitForRequestCount(m, 2));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // SwipeRefreshLayout keeps its listener in the private mListener field; it is read by
        // reflection and called as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefresh))).onRefresh();
        assertEquals(3, waitForRequestCount(m, 3));
    }

    private int waitForRequestCount(int m, int count)
    {
        // Returns the count even on timeout, so the assertion shows how many requests arrived.
        Screen.idleUntil(() -> requestsSince(m, "a2.php").size() >= count, 20000);
        return requestsSince(m, "a2.php").size();
    }

    @Test
    public void favouritesListEachPlaceAndObsSelectsOne()
    {
        launch();
        activity.findViewById(R.id.bTab_1).performClick();
        assertEquals(0, page());
        String favourites = web(R.id.wvFavorite).page;
        // Splitting on the obs call gives one more part than there are calls: nine favourites give
        // ten parts.
        assertEquals(9, favourites.split("jb.callMe\\('obs'").length - 1);
        assertTrue(favourites.contains("<b>Sydney</b>") && favourites.contains("<b>Darwin</b>"));

        call(R.id.wvFavorite, "obs", "2");
        // Choosing index 2 of the favourites shows Melbourne on the observation page.
        Screen.idleUntil(() -> web(R.id.wvObservation).page.contains("<h2>Melbourne</h2>"), 5000);
        assertTrue(web(R.id.wvObservation).page.contains("<h2>Melbourne</h2>"));
        assertEquals(1, page());
        assertEquals("0", file("top.location"));
    }

    @Test
    public void observationShowsValuesDetailsChartImageAndBackground()
    {
        launch();
        String html = web(R.id.wvObservation).page;
        assertTrue(html.contains("feels like") && html.contains("minutes ago"));
        // The details, the chart and the image arrive as later javascript: calls, after the page
        // itself has loaded.
        assertTrue(waitForCall(R.id.wvObservation, "doInnerHTML('g2'").contains("Humidity"));
        assertTrue(waitForCall(R.id.wvObservation, "do24HourChartOption(").contains("\"labels\""));
        assertTrue(waitForCall(R.id.wvObservation, "showBase64Img('g2_1'").contains("data:image/png;base64,"));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void backGoesToObservationThenExits()
    {
        launch();
        activity.findViewById(R.id.bTab_1).performClick();
        // The first back from another page returns to the observation page and shows a toast
        // instead of leaving.
        activity.onBackPressed();
        assertEquals(1, page());
        assertEquals("TAP BACK AGAIN TO EXIT", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationFixIsStoredAndSent()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A German default locale writes decimals with a comma, so the checks below show that the
        // stored and sent coordinates still use a dot.
        Locale.setDefault(Locale.GERMANY);
        launch();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Two seconds of looper time let the fix be handled and also pass the refresh limit before
        // the menu refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("-33.87", activity.getSetting("latitude", ""));
        int m = mark();
        shadowOf(activity).clickMenuItem(1);
        String request = waitForRequest(m, "a2.php").get(0);
        // The fix is sent with seven decimals and makes Sydney the place shown.
        assertTrue(request, request.contains("&lat=-33.8700000&lon=151.2100000"));
        Screen.idleUntil(() -> web(R.id.wvObservation).page.contains("<h2>Sydney</h2>"), 10000);
        assertTrue(web(R.id.wvObservation).page.contains("<h2>Sydney</h2>"));
        // Destroying the activity has to remove every location listener it registered.
        controller.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
