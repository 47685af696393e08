/*
 * Checks how the app deals with its data hosts: the push token in requests, ad settings taken from
 * the reply, one retry on the backup host, the alert for a reply it cannot use and a page title
 * passed to the menu page. It also checks the weather icon lookups of StandardFunctions. A fresh
 * a2.php request is triggered by idling the main looper for two seconds and then clicking menu
 * item 1.
 */
package com.alsara.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServerAndAdsTest extends AppTestBase
{
    /**
     * Runs after every test, since two tests here leave weather.host.data-host.example pointing at
     * another port.
     */
    @After
    public void restoreHosts()
    {
        Screen.startServer();
    }

    @Test
    public void pushTokenIsStoredAndSent()
    {
        launch();
        String token = activity.getSharedPreferences("TOKEN_PREF", 0).getString("token", "");
        // FirebaseInstanceId hands out a random UUID with its four dashes removed, so 36
        // characters less 4 gives 32.
        assertEquals(32, token.length());
        int m = mark();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(activity).clickMenuItem(1);
        assertTrue(waitForRequest(m, "a2.php").get(0).contains("&t=" + token + "&"));
    }

    @Test
    public void serverAdSettingsRequestTheHiddenBannerAndScheduleTheInterstitial()
    {
        launch();
        assertEquals("1", activity.getSetting("bannerAdsEnable", "0"));
        assertEquals("6", activity.getSetting("interstitaAdsStart", ""));
        assertNotEquals("2016-07-05 13:36:00 GMT", activity.getSetting("interstitaAdsRepeatLast", "2016-07-05 13:36:00 GMT"));
        // The second launch starts with the settings the first one stored, and its banner must
        // carry an AdListener.
        launch();
        AdView banner = (AdView) activity.findViewById(R.id.adView);
        assertNotNull(banner.getAdListener());
        // The condition never holds, so this idles to its full limit of 200. That gives time for
        // the failed load that AdView.loadAd posts to leave the banner GONE.
        Screen.idleUntil(() -> false, 200);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void failedRequestIsRetriedOnceOnTheBackupHost()
    {
        launch();
        String server = System.getProperty("weather.host.backup-host.example");
        // The backup host was read first; the data host is then moved to port 9, where the test
        // expects no answer.
        System.setProperty("weather.host.data-host.example", "http://127.0.0.1:9");
        int m = mark();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(activity).clickMenuItem(1);
        assertEquals(1, waitForRequest(m, "a2.php").size());
        Screen.idleUntil(() -> false, 500);
        // There is still only one a2.php request after another 500 of idling, so the retry happens
        // once and is not repeated.
        assertEquals(1, requestsSince(m, "a2.php").size());
        assertTrue(server.startsWith("http://127.0.0.1:"));
        assertEquals("", new StandardFunctions().getBase64Image("http://127.0.0.1:9/images/radar.png"));
    }

    @Test
    public void badReplyShowsConnectionProblem() throws Exception
    {
        launch();
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The reply is valid JSON, but its one place row is 140 copies of the string x; the length
        // sent is the exact ISO 8859-1 byte count.
        byte[] reply = ("{\"places\": [[" + String.join(",", Collections.nCopies(140, "\"x\"")) + "]]}").getBytes(StandardCharsets.ISO_8859_1);
        bad.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        bad.start();
        try
        {
            System.setProperty("weather.host.data-host.example", "http://127.0.0.1:" + bad.getAddress().getPort());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            shadowOf(activity).clickMenuItem(1);
            Screen.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Internet Connection Problem", shadowOf(dialog).getTitle().toString());
        }
        finally
        {
            // Stopped in finally so the port is freed even when an assertion fails.
            bad.stop(0);
        }
    }

    @Test
    public void pageTitleReachesTheMenuPage()
    {
        launch();
        call(R.id.wvObservation, "title", " > Observation");
        waitForCall(R.id.wvMenu, "doInnerHTML('title', ' > Observation')");
    }

    @Test
    public void lightRainGivesItsOwnIconAndBackground() throws Exception
    {
        StandardFunctions functions = new StandardFunctions();
        assertArrayEquals(new String[]{"images/weather_icons/light-rain.png", "Light Rain"},
                functions.getWeatherIcon(8, "2026-06-01 12:00:00 GMT", "12:00AM", "11:59PM", 0));
        assertEquals("light-rainBack.jpg", functions.getWeatherBack(8));
        // substring(21) drops images/weather_icons/, which is 7 plus 14 characters, leaving the
        // file name.
        assertEquals("windy.png", functions.getWeatherIcon(9, "2026-06-01 12:00:00 GMT", "12:00AM", "11:59PM", 0)[0].substring(21));

        // All 136 fields are 0 except the time at 1, code 8 at 61 and the 12:00AM and 11:59PM pair
        // at 121 and 128. These are the values given to getWeatherIcon directly above, so the same
        // icon must come back.
        String[] place = Collections.nCopies(136, "0").toArray(new String[0]);
        place[1] = "2026-06-01 12:00:00";
        place[61] = "8";
        place[121] = "12:00AM";
        place[128] = "11:59PM";
        JSONObject a2 = new JSONObject().put("places", new JSONArray().put(new JSONArray(Arrays.asList(place))));
        assertEquals("images/weather_icons/light-rain.png", functions.getWeatherJSON(Arrays.asList("3,a2,places,0,61,1,places,0,121,128,135".split(",")), a2));
    }
}
