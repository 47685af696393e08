/*
 * Opens each remaining page of the app, by tab button, options menu item or menu bridge call, and
 * checks what its web view was given. Pages filled by later javascript: calls are read with
 * waitForCall. Pages loaded whole are read straight from the recorded page. Tests that change the
 * place first use the favourites page's obs call.
 */
package com.alsara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppTestBase
{
    private void open(String page)
    {
        // The menu bridge parameter is the flipper child index itself, so the page shown must
        // equal the number passed; "10" opens page 10.
        call(R.id.wvMenu, "mnu", page);
        assertEquals(Integer.parseInt(page), ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    private static int count(String text, String part)
    {
        // Quoting makes the part literal, and limit -1 keeps trailing empty parts, so the count
        // stays exact at the end too: "a<td>Rise b<td>Rise " splits into three parts and counts 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void forecastShowsSixDaysChartAndImages()
    {
        launch();
        activity.findViewById(R.id.bTab_3).performClick();
        String html = web(R.id.wvForecast).page;
        // Six forecast days give six weather icons.
        assertEquals(6, count(html, "images/weather_icons/"));
        assertTrue(html.contains("<h2>Fremantle</h2>") && !html.contains("|["));
        assertTrue(waitForCall(R.id.wvForecast, "doForecastChartJson(").contains("gw2_chart"));
        waitForCall(R.id.wvForecast, "showBase64Img('gw2_6', 'data:image/png;base64,");
    }

    @Test
    public void moreAndInfoPages()
    {
        launch();
        activity.findViewById(R.id.bTab_5).performClick();
        assertTrue(web(R.id.wvMore).page.contains("jb.callMe('mnu', '9')"));
        // Options menu item 3 shows the info page.
        shadowOf(activity).clickMenuItem(3);
        assertTrue(web(R.id.wvInfo).page.contains("<h2>Weather</h2>"));
    }

    @Test
    public void moonListsThePlacesMoonRows()
    {
        launch();
        activity.findViewById(R.id.bTab_moon).performClick();
        String html = web(R.id.wvMoon).page;
        assertTrue(html.contains("Moon at Fremantle"));
        // Seven moon rise rows are expected for the place.
        assertEquals(7, count(html, "<td>Rise "));
    }

    @Test
    public void districtForecastShowsTheServersText()
    {
        launch();
        open("10");
        assertTrue(waitForCall(R.id.wvDistrict, "doInnerHTML('fd'").contains("District forecast for Fremantle"));
    }

    @Test
    public void warningsShowEachWarningAndTheTitleEvenWithoutAny()
    {
        launch();
        // Favourite 1 is Sydney and favourite 3 is Brisbane, as the warning titles show.
        call(R.id.wvFavorite, "obs", "1");
        open("9");
        assertTrue(waitForCall(R.id.wvWarnings, "doInnerHTML('w', ").contains("Strong Wind Warning for Sydney Coast"));
        waitForCall(R.id.wvWarnings, "doInnerHTML('w_title', 'Sydney, NSW Warnings')");

        call(R.id.wvFavorite, "obs", "3");
        open("9");
        waitForCall(R.id.wvWarnings, "doInnerHTML('w_title', 'Brisbane, QLD Warnings')");
    }

    @Test
    public void marineShowsTextAndChart()
    {
        launch();
        activity.findViewById(R.id.bTab_marine).performClick();
        assertTrue(waitForCall(R.id.wvMarine, "doInnerHTML('m'").contains("Coastal waters near Fremantle"));
        assertTrue(waitForCall(R.id.wvMarine, "doMarineChartJson(").contains("gw2_marine_chart"));
    }

    @Test
    public void marineFollowsTheSelectedPlaceAfterStatistics()
    {
        launch();
        activity.findViewById(R.id.bTab_marine).performClick();
        waitForCall(R.id.wvMarine, "Coastal waters near Fremantle");
        // Goes back to the favourites page, page 0, to choose Sydney there.
        open("0");
        call(R.id.wvFavorite, "obs", "1");
        activity.findViewById(R.id.bTab_stats).performClick();
        waitForCall(R.id.wvStatistics, "do3pmChartJson(");
        // The mark is taken after statistics have loaded, so the m.php request found comes from
        // reopening marine, with the chosen place sent as s=1.
        int mark = mark();
        activity.findViewById(R.id.bTab_marine).performClick();
        assertTrue(waitForRequest(mark, "/v2/m.php").toString().contains("s=1"));
        waitForCall(R.id.wvMarine, "Coastal waters near Sydney");
    }

    @Test
    public void statisticsShowFiveCharts()
    {
        launch();
        activity.findViewById(R.id.bTab_stats).performClick();
        for (String chart : new String[]{"doMonthStatsJson('{", "doMonthStatsRainJson(", "doSunshineChartJson(", "doSolarChartJson(", "do3pmChartJson("})
        {
            // Each of the five charts is filled for the place shown after launch, Fremantle.
            assertTrue(waitForCall(R.id.wvStatistics, chart).contains("Fremantle"));
        }
    }
}
