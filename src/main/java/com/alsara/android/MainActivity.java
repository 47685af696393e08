/*
 * Runs the app's single screen, a ViewFlipper of WebViews. Each WebView is built from a cached
 * HTML template whose |[...]| tokens are filled from cached JSON responses. At start a sync marker
 * is compared with sync.txt. A changed marker triggers a download of all seventeen templates;
 * progressSync counts them in and then calls completeInit, which builds the menu, shows the
 * observation page and requests the a2 data. Page JavaScript calls back through JavascriptBridge
 * into invokeCall, which switches pages, starts downloads or edits the comma-separated favourites
 * list. GET results return through downloadURL, keyed by a client type string that chooses the
 * file to save and the handler to run. Shared fields such as selectedLocation, selectedIndex,
 * currentPage and viewPrev tie these paths together, and a Handler repeats the a2 refresh every
 * five minutes.
 */
package com.alsara.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity
{
    static final LatLng HAMBURG = new LatLng(53.558, 9.927);
    static final LatLng KIEL = new LatLng(53.551, 9.993);
    /**
     * Set to this activity in onCreate. Inner callbacks and runnables use it for file reads, file
     * writes and toasts, where `this` would be the anonymous class.
     */
    private Context context;
    /**
     * Filled by getID from the secure settings id. It is sent as the d parameter on the data and
     * template requests.
     */
    private String android_id = "";
    private String android_model = "";
    private String android_version = "";
    /**
     * Helper used for the file cache, substring cuts, date handling, WebView setup and weather
     * value lookups. It is created in onCreate.
     */
    private StandardFunctions sFun;
    private WebView webViewMenu;
    private WebView webViewFavorite;
    /**
     * Side-panel copy of the favourites list. getScreenSize shows it only when the width is at
     * least 600 dp, and doFavoritesUpdate and doPK write the same HTML into it as into
     * webViewFavorite.
     */
    private WebView webViewFavoriteTablet;
    private WebView webViewObservation;
    private WebView webViewForecast;
    private WebView webViewRadar;
    private WebView webViewInteractive;
    private WebView webViewMore;
    private WebView webViewMarine;
    private WebView webViewWarnings;
    private WebView webViewDistrict;
    private WebView webViewMoon;
    private WebView webViewEdit;
    private WebView webViewSettings;
    private WebView webViewStatistics;
    private WebView webViewInfo;
    private WebView webViewAdd;
    private WebView webViewTransparent;
    private AsyncHttpClient clientSync;
    /**
     * True while no template resync is in progress. progressSync returns at once while it is true.
     * doSync clears it when a new sync marker arrives.
     */
    private boolean startInit = true;
    private FrameLayout blackScreen;
    private ImageView ivLoad;
    private FrameLayout frameInit;
    private ProgressBar progressInit;
    private TextView textInit;
    private FrameLayout reloadScreen;
    /**
     * Index of the ViewFlipper child last shown by showPage. The a2 handler rebuilds this page on
     * each refresh unless it is radar (3) or interactive (5). doGW2 and the POST image handler use
     * it to choose between forecast (2) and marine.
     */
    private int currentPage = 0;
    /**
     * Comma-separated favourite location ids, mirrored in locations.txt and sent as p with the a2
     * request. deleteLocation and moveLocation treat the numbers they receive as positions in this
     * list, and the first entry is saved as top.location.
     */
    private String locations = "";
    /**
     * Row of the a2 places array for the chosen location. It is kept as a string and parsed with
     * Integer.parseInt wherever a page is filled, so it must stay numeric.
     */
    private String selectedIndex = "0";
    /**
     * Value read from field 10 of the chosen places row. The value "0" or empty makes doPage fall
     * back to row 0 through doInitalSelection. Per-location views compare their tag against it to
     * decide whether to rebuild.
     */
    private String selectedLocation = "0";
    /**
     * Each of these five fields names the location that the matching detail file was last
     * downloaded for. invokeCall reuses the cached file only when the field equals
     * selectedLocation, and resetCurrentLocation blanks all five on every a2 refresh.
     */
    private String selectedLocation_g2 = "";
    private String selectedLocation_gw2 = "";
    private String selectedLocation_fd = "";
    private String selectedLocation_w = "";
    private String selectedLocation_m = "";
    /**
     * Sent as t with the radar request. doPage resets it to "2" whenever the radar page is opened,
     * and the range and period buttons replace it.
     */
    private String selectedRadarLocation = "2";
    /**
     * Sent as t with the interactive map request. It is replaced by the view tag of whichever map
     * type button was tapped.
     */
    private String selectedInteractiveLocation = "0";
    /**
     * Throttle flag for getA2. A request clears it, and runnableRefresh sets it again one second
     * later; calls in between only stop the spinner.
     */
    private boolean doRefresh = true;
    /**
     * These fields hold fragments cut out of page templates and kept for later partial updates.
     * They are the g2 block of Observation.htm, the gw2 block of whichever of Forecast.htm or
     * Marine.htm was built last, the ps and p2 blocks of Add.htm, the warnings row, and the radar
     * and interactive item blocks.
     */
    private String g2HTML = "";
    private String gw2HTML = "";
    private String psHTML = "";
    private String p2HTML = "";
    private String wHTML = "";
    private String r2HTML = "";
    private String iHTML = "";
    /**
     * Reference point for getTime's elapsed-milliseconds printout. It is set once when the
     * activity object is created.
     */
    private Date startTime = new Date();
    private Date currentTime = new Date();
    /**
     * Screen size in density-independent pixels and the density used to convert it. getScreenSize
     * sets them, and getA2 sends width and height with the data request.
     */
    private int width = 0;
    private int height = 0;
    private float dpi = 0;
    private Button reloadButton;
    private Button bTab_1;
    private Button bTab_2;
    private Button bTab_3;
    private Button bTab_4;
    private Button bTab_5;
    private Button bTab_observation;
    private Button bTab_forecast;
    private Button bTab_radar;
    private Button bTab_moon;
    private Button bTab_marine;
    private Button bTab_interactive_maps;
    private Button bTab_stats;
    private Button bTab_more;
    private Button bRadarTab_1;
    private Button bRadarTab_2;
    private Button bRadarTab_3;
    private Button bRadarTab_4;
    private Button bRadarTab_5;
    private Button bRadar64Km;
    private Button bRadar128Km;
    private Button bRadar256Km;
    private Button bRadar512Km;
    private Button bRadarNational;
    private Button bRadar6min;
    private Button bRadar1hour;
    private Button bRadar9am;
    private Button bRadar24hours;
    private Button bRadarDopplerWind;
    /**
     * Background theme code as a string. 0 uses a weather-based picture, 1 a downloaded national
     * image, 2 the clear picture and 3 a gray one. It is persisted as setting_theme.
     */
    private String theme = "0";
    /**
     * Unit flag sent as c. In the settings page 1 is labelled Celcius and 0 Fahrenheit.
     */
    private String degree = "1";
    /**
     * Orientation mode: 1 locks portrait, 2 locks landscape, and any other value follows the
     * sensor. It is persisted as setting_portrait and sent as port.
     */
    private String portrait = "1";
    /**
     * Weather code read from field 61 of the selected places row. doTheme passes it to
     * getWeatherBack when the theme is 0.
     */
    private int theme_default = 0;
    /**
     * Id, as a string, of the page being shown when the next switch happens. doPage checks it to
     * unload the radar or interactive page, and removeView pushes it into the history before
     * replacing it.
     */
    private String viewPrev = "1";
    /**
     * Either radar or interactive, set by showPage for pages 3 and 5. The shared playback buttons
     * use it to choose which WebView receives the control value.
     */
    private String mapType = "";
    /**
     * Visit history kept by removeView. Each page id appears at most once, with the most recently
     * left page at the end.
     */
    private List<String> viewsArray = new ArrayList<String>();
    /**
     * True when the screen is at least 600 dp wide. Choosing a location then does not jump to the
     * observation page, because the side panel keeps the list visible.
     */
    private boolean isLandscape = true;
    /**
     * Server folder that holds the templates and the sync marker. doInit, completeInit and doSync
     * prepend it to every template path.
     */
    private String remoteFolder = "w3_landscape";
    private SwipeRefreshLayout swipeRefresh;
    private SwipeRefreshLayout swipeRefreshRadar;
    private SwipeRefreshLayout swipeRefreshInteractive;
    /**
     * Whether prediction frames are counted into the radar loop. It mirrors the
     * showRadarPredictions preference and the alpha of the first radar button icon.
     */
    private boolean showRadarPredictions = true;
    private GoogleMap map = null;
    /**
     * Page id most recently passed to doPage. The obs bridge call redraws it after selecting a new
     * location.
     */
    private String lastPage;
    /**
     * Last known position. onCreate restores it from preferences, doLocation and the listener
     * update it, and getA2 sends it with seven decimals.
     */
    private double latitude;
    private double longitude;
    /**
     * Set while a fine-location permission request from doLocation is outstanding, so repeated
     * refreshes do not stack dialogs. It is cleared once permission is found granted.
     */
    private boolean requestActive = false;
    private AdView mAdView;
    private AdView mAdViewLandscape;
    /**
     * Most recently loaded interstitial. It is set to null when a load fails.
     */
    private InterstitialAd interstitial;
    /**
     * Five-minute refresh loop. onCreate schedules runnable, doTimerA2 fetches and schedules it
     * again, and onDestroy removes it.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable()
    {
        public void run()
        {
            doTimerA2();
        }
    };
    /**
     * Delays the interstitial load by the server-supplied start time.
     */
    Handler handlerInterstitialAd = new Handler();
    Runnable runnableInterstitialAd = new Runnable()
    {
        public void run()
        {
            startInterstitialAds();
        }
    };
    /**
     * Each map type button must carry its t value as a view tag. That value goes straight to
     * doInteractive.
     */
    View.OnClickListener clickHandlerInteractive = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            String tag = v.getTag().toString();
            doInteractive(tag);
        }
    };
    /**
     * One listener for all tab, radar and playback buttons, matched by view id. Any click first
     * hides the reload overlay. Tab buttons map to doPage ids, and radar range and period buttons
     * map to doRadar t values.
     */
    View.OnClickListener clickHandler = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            reloadScreen.setVisibility(View.INVISIBLE);
            if (reloadButton.getId() == v.getId())
            {
                getA2();
            }
            else if (bTab_1.getId() == v.getId())
            {
                doPage("0");
            }
            else if (bTab_2.getId() == v.getId())
            {
                doPage("1");
            }
            else if (bTab_3.getId() == v.getId())
            {
                doPage("2");
            }
            else if (bTab_4.getId() == v.getId())
            {
                doPage("3");
            }
            else if (bTab_5.getId() == v.getId())
            {
                doPage("4");
            }
            else if (bTab_observation.getId() == v.getId())
            {
                // The large-screen menu's observation, forecast and radar tabs open the same pages
                // as tabs 2 to 4 of the phone menu.
                doPage("1");
            }
            else if (bTab_forecast.getId() == v.getId())
            {
                doPage("2");
            }
            else if (bTab_radar.getId() == v.getId())
            {
                doPage("3");
            }
            else if (bTab_moon.getId() == v.getId())
            {
                doPage("12");
            }
            else if (bTab_marine.getId() == v.getId())
            {
                doPage("6");
            }
            else if (bTab_interactive_maps.getId() == v.getId())
            {
                doPage("5");
            }
            else if (bTab_stats.getId() == v.getId())
            {
                doPage("15");
            }
            else if (bTab_more.getId() == v.getId())
            {
                doPage("11");
            }
            else if (bRadar64Km.getId() == v.getId())
            {
                // Range and period buttons only change the t value and rebuild the radar page. The
                // new value reaches the server when the page next asks for r2 data.
                doRadar("0");
            }
            else if (bRadar128Km.getId() == v.getId())
            {
                doRadar("1");
            }
            else if (bRadar256Km.getId() == v.getId())
            {
                doRadar("2");
            }
            else if (bRadar512Km.getId() == v.getId())
            {
                doRadar("3");
            }
            else if (bRadarNational.getId() == v.getId())
            {
                doRadar("9");
            }
            else if (bRadar6min.getId() == v.getId())
            {
                doRadar("4");
            }
            else if (bRadar1hour.getId() == v.getId())
            {
                doRadar("5");
            }
            else if (bRadar24hours.getId() == v.getId())
            {
                doRadar("7");
            }
            else if (bRadar9am.getId() == v.getId())
            {
                doRadar("6");
            }
            else if (bRadarDopplerWind.getId() == v.getId())
            {
                doRadar("8");
            }
            else if (bRadarTab_1.getId() == v.getId())
            {
                // Toggles prediction frames. The stored preference, not the field, decides the new
                // state. The page is rebuilt so getRadarImagesCount and doMenuRadarUpdate see the
                // change.
                ImageView iv = (ImageView) findViewById(R.id.ivRadarTab_1);
                if (getSetting("showRadarPredictions", "0").equalsIgnoreCase("0"))
                {
                    showRadarPredictions = true;
                    putSetting("showRadarPredictions", "1");
                    iv.setImageAlpha(255);
                }
                else
                {
                    showRadarPredictions = false;
                    putSetting("showRadarPredictions", "0");
                    iv.setImageAlpha(200);
                }
                doRadar("");
            }
            else if (bRadarTab_2.getId() == v.getId())
            {
                // Tag "1" on the play/stop button means the play icon is shown. This button shows
                // that icon and sends control value 3 to whichever map page is active.
                bRadarTab_3.setTag("1");
                ImageView iv = (ImageView) findViewById(R.id.ivRadarTab_3);
                iv.setImageResource(R.drawable.play_image);
                if (mapType.equals("interactive"))
                {
                    doInteractiveControl("3");
                }
                else
                {
                    doRadarControl("3");
                }
            }
            else if (bRadarTab_3.getId() == v.getId())
            {
                ImageView iv = (ImageView) findViewById(R.id.ivRadarTab_3);
                // A button with no tag yet is treated as "0", the stop-icon state.
                if (bRadarTab_3.getTag() == null)
                {
                    bRadarTab_3.setTag("0");
                }
                // The button flips between its two states. From "1" it shows the stop icon and
                // sends 1; from "0" it shows the play icon and sends 0.
                if (bRadarTab_3.getTag().equals("1"))
                {
                    bRadarTab_3.setTag("0");
                    iv.setImageResource(R.drawable.stop_image);
                    if (mapType.equals("interactive"))
                    {
                        doInteractiveControl("1");
                    }
                    else
                    {
                        doRadarControl("1");
                    }
                }
                else
                {
                    bRadarTab_3.setTag("1");
                    iv.setImageResource(R.drawable.play_image);
                    if (mapType.equals("interactive"))
                    {
                        doInteractiveControl("0");
                    }
                    else
                    {
                        doRadarControl("0");
                    }
                }
            }
            else if (bRadarTab_4.getId() == v.getId())
            {
                // Like the button above, this shows the play icon, but it sends control value 2.
                bRadarTab_3.setTag("1");
                ImageView iv = (ImageView) findViewById(R.id.ivRadarTab_3);
                iv.setImageResource(R.drawable.play_image);
                if (mapType.equals("interactive"))
                {
                    doInteractiveControl("2");
                }
                else
                {
                    doRadarControl("2");
                }
            }
            else if (bRadarTab_5.getId() == v.getId())
            {
                // Reloads the active map page. The empty param leaves the current t value
                // unchanged.
                if (mapType.equals("interactive"))
                {
                    doInteractive("");
                }
                else
                {
                    doRadar("");
                }
            }
        }
    };

    /**
     * Prints the milliseconds since startTime with a label. For example, a call 1500 ms after
     * start with title x prints TIME_x:1500.
     */
    public void getTime(String title)
    {
        currentTime = new Date();
        long diff = currentTime.getTime() - startTime.getTime();
        System.out.println("TIME_"+title+":" + String.valueOf(diff));
    }

    public void getID()
    {
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Back from any page other than observation (1) returns to observation with a hint toast. Only
     * on page 1 does it finish the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (currentPage != 1)
        {
            doPage("1");
            Toast.makeText(context, "TAP BACK AGAIN TO EXIT", Toast.LENGTH_SHORT).show();
        }
        else
        {
            System.out.println("No Views Exit");
            super.onBackPressed();
            this.finish();
        }
    }

    /**
     * Moves the page being left, viewPrev, to the end of viewsArray and makes nextId the new
     * viewPrev. The work runs on the UI thread, and at once when already there, so the list is
     * touched from one thread only.
     */
    public void removeView(String id, final String nextId)
    {
        System.out.println("Remove INIT:" + viewPrev);
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Drops the earlier entry for viewPrev so it can be re-added at the end. Because
                // entries are unique, skipping the element that shifts into the freed slot does
                // not miss a match.
                for (int i = 0; i < viewsArray.size(); i++)
                {
                    if (viewsArray.get(i).equals(viewPrev))
                    {
                        System.out.println("Remove:" + viewsArray.get(i));
                        viewsArray.remove(i);
                    }
                }
                viewsArray.add(viewPrev);
                viewPrev = nextId;
                System.out.println("View:" + viewsArray.toString());
            }
        });
    }

    /**
     * Called by runnable. It fetches and then reschedules itself 300000 ms (five minutes) later,
     * so the refresh repeats until onDestroy removes it.
     */
    public void doTimerA2()
    {
        getA2();
        handler.postDelayed(runnable, 300000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 1 to 3 are matched in onOptionsItemSelected, which maps them to refresh, the
        // settings page 11 and the info page 13.
        menu.add(1, 1, 1, "Refresh").setIcon(R.drawable.refresh);
        menu.add(1, 2, 2, "Settings").setIcon(R.drawable.settings);
        menu.add(1, 3, 3, "Information").setIcon(R.drawable.info);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1:
            {
                getA2();
                return true;
            }
            case 2:
            {
                doPage("11");
                return true;
            }
            case 3:
            {
                doPage("13");
                return true;
            }
            default:
            {
                // Unknown items still hide the reload overlay before the default handling runs.
                reloadScreen.setVisibility(View.INVISIBLE);
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Width can cross the 600 dp threshold on rotation, so the one-pane or two-pane layout and
        // the banner slot are chosen again.
        super.onConfigurationChanged(newConfig);
        getScreenSize();
    }

    /**
     * Converts the pixel size to dp using density, or scaledDensity when density is 0, then picks
     * the phone or tablet layout. For example, 1080 px at density 3.0 gives width 360, so the
     * phone layout is used; 1600 px at 2.0 gives 800, so the tablet layout is used.
     */
    public void getScreenSize()
    {
        try
        {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (metrics.density != 0)
            {
                dpi = metrics.density;
            }
            else if (metrics.scaledDensity != 0)
            {
                dpi = metrics.scaledDensity;
            }
            width = Math.round(metrics.widthPixels / dpi);
            height = Math.round(metrics.heightPixels / dpi);
            // Created lazily here because this can run before createFavorites has built the panel.
            if (webViewFavoriteTablet == null)
            {
                webViewFavoriteTablet = (WebView) findViewById(R.id.wvFavoriteTablet);
                sFun.createWebView(webViewFavoriteTablet, false);
                webViewFavoriteTablet.addJavascriptInterface(new JavascriptBridge(), "jb");
            }
            // Wide screens show the favourites list beside the main content
            if (width >= 600)
            {
                isLandscape = true;
                // Loads the tablet banner and hides the phone banner, so only one ad slot shows at
                // a time.
                doBannerSmartAdsLandscape();
                mAdView = (AdView) findViewById(R.id.adView);
                mAdView.setVisibility(View.GONE);
                findViewById(R.id.llMenu).setVisibility(View.INVISIBLE);
                findViewById(R.id.llMenuLarge).setVisibility(View.VISIBLE);
                webViewFavoriteTablet.setVisibility(View.VISIBLE);
                // The side panel takes a third of the dp width, at least 260 dp, and is converted
                // back to pixels. Width 800 gives 266 dp, which is 532 px at density 2. Width 700
                // gives 233, which is raised to 260.
                int sideWidth = Math.round(width / 3);
                if (sideWidth < 260)
                {
                    sideWidth = 260;
                }
                webViewFavoriteTablet.getLayoutParams().width = Math.round(sideWidth * dpi);
            }
            else
            {
                isLandscape = false;
                doBannerSmartAds();
                mAdViewLandscape = (AdView) findViewById(R.id.adViewLandscape);
                mAdViewLandscape.setVisibility(View.GONE);
                findViewById(R.id.llMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.llMenuLarge).setVisibility(View.INVISIBLE);
                webViewFavoriteTablet.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void getScreenSizeOLD()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
    }

    /**
     * Loads the phone-layout banner only when the server-supplied bannerAdsEnable is not "0". The
     * view stays hidden until a load succeeds; success also hides the tablet banner, and failure
     * hides this one again.
     */
    public void doBannerSmartAds()
    {
        if (!getSetting("bannerAdsEnable", "0").equals("0"))
        {
            MobileAds.initialize(this, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                }
            });
            mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    mAdView.setVisibility(View.VISIBLE);
                    mAdViewLandscape = (AdView) findViewById(R.id.adViewLandscape);
                    mAdViewLandscape.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    mAdView.setVisibility(View.GONE);
                }
            });
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Same flow as doBannerSmartAds for the tablet banner slot. A successful load here hides the
     * phone banner.
     */
    public void doBannerSmartAdsLandscape()
    {
        if (!getSetting("bannerAdsEnable", "0").equals("0"))
        {
            MobileAds.initialize(this, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                }
            });
            mAdViewLandscape = (AdView) findViewById(R.id.adViewLandscape);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdViewLandscape.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    mAdViewLandscape.setVisibility(View.VISIBLE);
                    mAdView = (AdView) findViewById(R.id.adView);
                    mAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    mAdViewLandscape.setVisibility(View.GONE);
                }
            });
            mAdViewLandscape.loadAd(adRequest);
        }
    }

    /**
     * Shows the loaded interstitial when one is present. Otherwise it only logs.
     */
    public void displayInterstitial()
    {
        InterstitialAd ad = interstitial;
        if (ad != null)
        {
            ad.show(this);
        }
        else
        {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }

    /**
     * Schedules an interstitial only when the server enabled it and the repeat interval has passed
     * since the stored last show. adsRepeat is divided by 60 before being given to offsetDate, so
     * the default 36000 becomes 600.
     */
    private void doInterstitialAds()
    {
        if (getSetting("interstitaAdsEnable", "0").equals("1"))
        {
            String adsStart = getSetting("interstitaAdsStart", "6");
            String adsRepeat = getSetting("interstitaAdsRepeat", "36000");
            getSetting("interstitaAdsRetry", "10");
            String adsRepeatLast = getSetting("interstitaAdsRepeatLast", "2016-07-05 13:36:00 GMT");
            Date lastDate = sFun.convertToDate(adsRepeatLast, "yyyy-MM-dd HH:mm:ss zzz");
            Date nextDate = sFun.offsetDate(lastDate, Integer.parseInt(adsRepeat) / 60);
            // Compares the current GMT time with the next allowed time in milliseconds. When it is
            // due, the stored time is updated first so later calls wait a full interval. The load
            // then starts after adsStart seconds; the default 6 becomes 6000 ms.
            if (sFun.convertToDate(sFun.gmtTime(), "yyyy-MM-dd HH:mm:ss zzz").getTime() - nextDate.getTime() > 0)
            {
                putSetting("interstitaAdsRepeatLast", sFun.gmtTime());
                handlerInterstitialAd.postDelayed(runnableInterstitialAd, Integer.parseInt(adsStart) * 1000);
            }
        }
    }

    /**
     * On a successful load the music stream is muted and the ad is shown straight away. On failure
     * the reference is cleared and the stream unmuted.
     */
    private void startInterstitialAds()
    {
        try
        {
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback()
            {
                @Override
                public void onAdLoaded(InterstitialAd ad)
                {
                    interstitial = ad;
                    _muteSound();
                    displayInterstitial();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    interstitial = null;
                    _unmuteSound();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void _unmuteSound()
    {
        // Unmutes STREAM_MUSIC through AudioManager. It runs when an interstitial load fails.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void _muteSound()
    {
        // Mutes STREAM_MUSIC just before an interstitial is shown.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    /**
     * Any permission answer triggers a refresh. getA2 calls doLocation again, which can now
     * register for updates if access was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getA2();
    }

    @Override
    protected void onDestroy()
    {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        // Stops the five-minute refresh so it no longer calls into the finished activity. Location
        // updates are removed on the line above for the same reason.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Startup order: screen size and permission request, content view, helpers, preferences, push
     * token, refresh timer, stored position and device info, layout, location, theme, orientation
     * and the favourites list. Last comes either the first-run template download or completeInit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getScreenSize();
        // Request code 1. The answer arrives in onRequestPermissionsResult, which refreshes the
        // data.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.main);
        context = this;
        sFun = new StandardFunctions();
        // Both banners start hidden. getScreenSize and the ad listeners reveal at most one.
        findViewById(R.id.adView).setVisibility(View.GONE);
        findViewById(R.id.adViewLandscape).setVisibility(View.GONE);
        // A stored "0" means predictions are off. The dimmed icon, alpha 200 of 255, marks that
        // state until the toggle is used.
        if (getSetting("showRadarPredictions", "0").equalsIgnoreCase("0"))
        {
            showRadarPredictions = false;
            ImageView iv = (ImageView) findViewById(R.id.ivRadarTab_1);
            iv.setImageAlpha(200);
        }

        // Stores the Firebase instance token in TOKEN_PREF. getA2 sends it as t, so refreshes made
        // before this completes send an empty token.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
        {
            @Override
            public void onComplete(Task<InstanceIdResult> task)
            {
                if (!task.isSuccessful())
                {
                    Log.w("TOKEN", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();
                SharedPreferences pref = getSharedPreferences("TOKEN_PREF", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                if (token != null)
                {
                    edit.putString("token", token);
                    edit.apply();
                }
                Log.d("TOKEN", "TOKEN HERE:");
            }
        });
        // Runs only once. When changed_orientation is unset it is set, and the stored orientation
        // becomes 0 (sensor). Later starts keep whatever the settings page chose.
        if (getSetting("changed_orientation", "0").equalsIgnoreCase("0"))
        {
            putSetting("changed_orientation", "1");
            putSetting("setting_portrait", "0");
            portrait = "0";
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // First refresh in five minutes; doTimerA2 keeps the cycle going from then on.
        handler.postDelayed(runnable, 300000);
        // Restores the position saved by updateWithNewLocation. On a first run the defaults are
        // the current field values, 0.0.
        latitude = Float.valueOf(getSetting("latitude", String.valueOf(latitude)));
        longitude = Float.valueOf(getSetting("longitude", String.valueOf(longitude)));
        getID();
        android_model = Build.MODEL;
        android_version = String.valueOf(android.os.Build.VERSION.SDK_INT);
        System.out.println("Device ID:" + android_id);
        // Runs again now that the content view and sFun exist, so the layout choice and the side
        // panel take effect.
        getScreenSize();
        doLocation();
        blackScreen = (FrameLayout) findViewById(R.id.blackScreen);
        ivLoad = (ImageView) findViewById(R.id.ivLoad);
        // The loading image starts hidden. doPage fades it in and out around each page build.
        ivLoad.setVisibility(View.INVISIBLE);
        ivLoad.setBackgroundColor(Color.BLACK);
        frameInit = (FrameLayout) findViewById(R.id.frameInit);
        frameInit.setVisibility(View.INVISIBLE);
        theme = getSetting("setting_theme", theme);
        // Applies the stored theme so the background is set before any page loads.
        doTheme(Integer.parseInt(theme));
        degree = getSetting("setting_degrees", degree);
        portrait = getSetting("setting_portrait", portrait);
        // Maps the stored orientation mode to a requested orientation: 1 portrait, 2 landscape,
        // anything else sensor.
        if (portrait.equals("1"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (portrait.equals("2"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        locations = sFun.readFile("locations.txt", this);
        // An empty read falls back to the default list of nine ids, which is written back so later
        // reads and the settings reset find the same list.
        if (locations.equals(""))
        {
            sFun.saveFile("0,1,203,300,438,521,668,107,726", "locations.txt", this);
            locations = "0,1,203,300,438,521,668,107,726";
        }
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        // Pull-to-refresh on the main pages goes through getA2, so it shares the one-second
        // throttle.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            public void onRefresh()
            {
                getA2();
            }
        });
        swipeRefreshRadar = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshRadar);
        swipeRefreshInteractive = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshInteractive);
        // First run without cached data fetches the page templates before showing anything
        if (sFun.readFile("a2.php", this).length() == 0)
        {
            doInit();
        }
        else
        {
            completeInit();
        }
        findViewById(R.id.flTab_1).setSelected(true);
        findViewById(R.id.flTab_1).requestFocus();
    }

    /**
     * Writes the placeholder marker "fetch" so that any other marker from the server differs.
     * doSync then starts the full template download.
     */
    public void doInit()
    {
        sFun.saveFile("fetch", "sync.txt", this);
        downloadURL("https://data-host.example/" + remoteFolder + "/sync.txt", "sync", "");
    }

    /**
     * Runs once templates are cached. It checks the sync marker again in the background, builds
     * the menu and views, shows observation and starts the data fetch, then fades out the black
     * cover. It is called from onCreate or from progressSync at 100 %.
     */
    public void completeInit()
    {
        downloadURL("https://data-host.example/" + remoteFolder + "/sync.txt", "sync", "");
        initObjects();
        createTransparent();
        doPage("1");
        selectTab("1");
        getA2();
        doFadeOut(blackScreen);
    }

    /**
     * Binds every button to the shared listeners and loads the cached Settings.htm. It must run
     * before doPage, because clickHandler, showPage and the setting toggles use these fields.
     */
    public void initObjects()
    {
        createMenu();
        reloadScreen = (FrameLayout) findViewById(R.id.reloadScreen);
        reloadButton = (Button) findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(clickHandler);
        bTab_1 = (Button) findViewById(R.id.bTab_1);
        bTab_1.setOnClickListener(clickHandler);
        bTab_2 = (Button) findViewById(R.id.bTab_2);
        bTab_2.setOnClickListener(clickHandler);
        bTab_3 = (Button) findViewById(R.id.bTab_3);
        bTab_3.setOnClickListener(clickHandler);
        bTab_4 = (Button) findViewById(R.id.bTab_4);
        bTab_4.setOnClickListener(clickHandler);
        bTab_5 = (Button) findViewById(R.id.bTab_5);
        bTab_5.setOnClickListener(clickHandler);
        bTab_observation = (Button) findViewById(R.id.bTab_observation);
        bTab_observation.setOnClickListener(clickHandler);
        bTab_forecast = (Button) findViewById(R.id.bTab_forecast);
        bTab_forecast.setOnClickListener(clickHandler);
        bTab_radar = (Button) findViewById(R.id.bTab_radar);
        bTab_radar.setOnClickListener(clickHandler);
        bTab_moon = (Button) findViewById(R.id.bTab_moon);
        bTab_moon.setOnClickListener(clickHandler);
        bTab_marine = (Button) findViewById(R.id.bTab_marine);
        bTab_marine.setOnClickListener(clickHandler);
        bTab_interactive_maps = (Button) findViewById(R.id.bTab_interactive_maps);
        bTab_interactive_maps.setOnClickListener(clickHandler);
        bTab_stats = (Button) findViewById(R.id.bTab_stats);
        bTab_stats.setOnClickListener(clickHandler);
        bTab_more = (Button) findViewById(R.id.bTab_more);
        bTab_more.setOnClickListener(clickHandler);
        bRadarTab_1 = (Button) findViewById(R.id.bRadarTab_1);
        bRadarTab_1.setOnClickListener(clickHandler);
        bRadarTab_2 = (Button) findViewById(R.id.bRadarTab_2);
        bRadarTab_2.setOnClickListener(clickHandler);
        bRadarTab_3 = (Button) findViewById(R.id.bRadarTab_3);
        bRadarTab_3.setOnClickListener(clickHandler);
        bRadarTab_4 = (Button) findViewById(R.id.bRadarTab_4);
        bRadarTab_4.setOnClickListener(clickHandler);
        bRadarTab_5 = (Button) findViewById(R.id.bRadarTab_5);
        bRadarTab_5.setOnClickListener(clickHandler);
        bRadar64Km = (Button) findViewById(R.id.button64Km);
        bRadar128Km = (Button) findViewById(R.id.button128Km);
        bRadar256Km = (Button) findViewById(R.id.button256Km);
        bRadar512Km = (Button) findViewById(R.id.button512Km);
        bRadarNational = (Button) findViewById(R.id.buttonNational);
        bRadar6min = (Button) findViewById(R.id.button6min);
        bRadar1hour = (Button) findViewById(R.id.button1Hour);
        bRadar9am = (Button) findViewById(R.id.button9am);
        bRadar24hours = (Button) findViewById(R.id.button24hour);
        bRadarDopplerWind = (Button) findViewById(R.id.buttonWind);
        bRadar64Km.setOnClickListener(clickHandler);
        bRadar128Km.setOnClickListener(clickHandler);
        bRadar256Km.setOnClickListener(clickHandler);
        bRadar512Km.setOnClickListener(clickHandler);
        bRadarNational.setOnClickListener(clickHandler);
        bRadar6min.setOnClickListener(clickHandler);
        bRadar1hour.setOnClickListener(clickHandler);
        bRadar9am.setOnClickListener(clickHandler);
        bRadar24hours.setOnClickListener(clickHandler);
        bRadarDopplerWind.setOnClickListener(clickHandler);
        findViewById(R.id.buttonRainfall).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonMSLP).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonWindInter).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonPressure).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonTemp).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonHumidity).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonDewPoint).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonSeaSwell).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonPriSwell).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonWave).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonSwell).setOnClickListener(clickHandlerInteractive);
        findViewById(R.id.buttonSynoptic).setOnClickListener(clickHandlerInteractive);
        webViewSettings = (WebView) findViewById(R.id.wvSettings);
        sFun.createWebView(webViewSettings, false);
        webViewSettings.addJavascriptInterface(new JavascriptBridge(), "jb");
        String html = sFun.readFile("Settings.htm", this);
        webViewSettings.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
    }

    /**
     * Prefers GPS. With permission it registers for updates every 3 s or 1000 m; without it, it
     * asks once. The network provider (3 s, 500 m) is used only when GPS is off. A last known fix,
     * if any, seeds latitude and longitude at once.
     */
    public void doLocation()
    {
        try
        {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gpsIsEnabled || networkIsEnabled)
            {
                if (gpsIsEnabled)
                {
                    // Permission is checked on every call, so a grant made later is picked up by
                    // the next refresh.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        requestActive = false;
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1000, locationListener);
                    }
                    else if (!requestActive)
                    {
                        requestActive = true;
                        // Request code 54321 also ends in onRequestPermissionsResult and its
                        // refresh.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 54321);
                    }
                    Log.d("GPS", "GPS Enabled");
                    if (locationManager != null)
                    {
                        Location lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (lastKnowLocation != null)
                        {
                            latitude = lastKnowLocation.getLatitude();
                            longitude = lastKnowLocation.getLongitude();
                        }
                    }
                }
                else
                {
                    if (networkIsEnabled)
                    {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 500, locationListener);
                        Log.d("Network", "Network Enabled");
                        if (locationManager != null)
                        {
                            Location lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastKnowLocation != null)
                            {
                                latitude = lastKnowLocation.getLatitude();
                                longitude = lastKnowLocation.getLongitude();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Logs the position after any update here. Values are kept when no fix was available.
        System.out.println("Lat 1:" + latitude + "\n" + "Long:" + longitude);
    }

    /**
     * Called by the listener. Null, sent on provider disable, leaves the position as it is. A real
     * fix is saved so the next start can restore it.
     */
    private void updateWithNewLocation(Location location)
    {
        if (location != null)
        {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            putSetting("latitude", String.valueOf(latitude));
            putSetting("longitude", String.valueOf(longitude));
            System.out.println("Lat 2:" + latitude + "\n" + "Long:" + longitude);
        }
    }

    private final LocationListener locationListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            updateWithNewLocation(location);
        }

        public void onProviderDisabled(String provider)
        {
            updateWithNewLocation(null);
        }

        public void onProviderEnabled(String provider)
        {

        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    };

    /**
     * Reopens the getA2 throttle one second after a request goes out.
     */
    Handler handlerRefresh = new Handler();
    Runnable runnableRefresh = new Runnable()
    {
        public void run()
        {
            doRefresh = true;
        }
    };

    /**
     * Main data request. It refreshes the location, then on the UI thread sends the favourites,
     * unit, orientation, device id, position, screen size, push token, push settings, timezone and
     * device info. The a2 branch of downloadURL handles the response.
     */
    public void getA2()
    {
        doLocation();
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Refreshes are throttled to one per second
                if (doRefresh)
                {
                    swipeRefresh.setRefreshing(true);
                    doRefresh = false;
                    handlerRefresh.postDelayed(runnableRefresh, 1000);
                    SharedPreferences pref = getSharedPreferences("TOKEN_PREF", MODE_PRIVATE);
                    String token = pref.getString("token", "");
                    String push_weather = getSetting("setting_push_weather", "0");
                    String push_rain = getSetting("setting_push_rain", "1");
                    // Raw timezone offset in whole hours, truncated toward zero. For example,
                    // 19800000 ms (+5:30) gives 5, and -12600000 ms (-3:30) gives -3. Daylight
                    // saving is not included in the raw offset.
                    int offset = new GregorianCalendar().getTimeZone().getRawOffset();
                    String tzoffset = String.valueOf(TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS));
                    // Clears the per-location download keys and view tags, so the next page visit
                    // rebuilds from the new data and downloads the detail files again.
                    resetCurrentLocation();
                    // Locale.US keeps a decimal point in the coordinates; %1.7f writes seven
                    // decimals, for example -33.8688000. Spaces in the result are encoded as %20.
                    String url = String.format(Locale.US, "https://data-host.example/v2/a2.php?v=3.18.91" + "&p=%s&c=%s&port=%s" + "&d=%s&e=%s" + "&lat=%1.7f&lon=%1.7f" + "&width=%d&height=%d" + "&t=%s&n=%s&nr=%s&tzoff=%s" + "&model=%s&sdkver=%s", locations, degree, portrait ,android_id, "errors", latitude, longitude, width, height, token, push_weather, push_rain, tzoffset, android_model, android_version).replace(" ", "%20");
                    downloadURL(url, "a2", "");
                }
                else
                {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Same request without the throttle, token, push settings or timezone. Its response only
     * replaces the cached a2.php, and no page is rebuilt.
     */
    public void getA2_NC()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                String url = //
                        String.format
                                (
                                        Locale.US, "https://data-host.example/v2/a2.php?v=3.18.91" + "&p=%s&c=%s&port=%s" + "&d=%s&e=%s" + "&lat=%1.7f&lon=%1.7f" + "&width=%d&height=%d" + "&model=%s&sdkver=%s", locations, degree, portrait, android_id, "errors", latitude, longitude, width, height, android_model, android_version) //
                                        .replace(" ", "%20");
                downloadURL(url, "a2_NC", "");
            }
        });
    }

    /**
     * Forgets which location each detail file and page view was built for. invokeCall must then
     * download again, and the create methods rebuild their pages. The null checks cover pages not
     * yet opened.
     */
    public void resetCurrentLocation()
    {
        selectedLocation_g2 = "";
        selectedLocation_gw2 = "";
        selectedLocation_fd = "";
        selectedLocation_w = "";
        selectedLocation_m = "";
        if (webViewDistrict != null)
        {
            webViewDistrict.setTag("");
        }
        if (webViewMarine != null)
        {
            webViewMarine.setTag("");
        }
        if (webViewStatistics != null)
        {
            webViewStatistics.setTag("");
        }
        if (webViewMoon != null)
        {
            webViewMoon.setTag("");
        }
        if (webViewWarnings != null)
        {
            webViewWarnings.setTag("");
        }
        if (webViewForecast != null)
        {
            webViewForecast.setTag("");
        }
        if (webViewObservation != null)
        {
            webViewObservation.setTag("");
        }
    }

    public void showMsgBox(String title, String msg)
    {
        // Plain one-button dialog, used by the download handlers for connection errors.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(title);
        bld.setMessage(msg);
        bld.setInverseBackgroundForced(true);
        bld.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        bld.create().show();
    }

    /**
     * Server sync marker held until every template has arrived. It is then written to sync.txt, so
     * an interrupted download is repeated at the next start.
     */
    private String saveResponse;

    public void doSync(String response)
    {
        // An empty marker is ignored and the current templates stay in use.
        if (response.length() == 0)
        {
            return;
        }
        // A changed sync marker means the page templates must be downloaded again
        if (!sFun.readFile("sync.txt", this).equals(response))
        {
            saveResponse = response;
            // Opens the gate in progressSync so each finished template counts one step.
            startInit = false;
            doFadeIn(frameInit);
            doFadeOut(blackScreen);
            progressInit = (ProgressBar) findViewById(R.id.progressInit);
            // The maximum of 17 matches the number of template downloads below. Each successful
            // one calls progressSync once.
            progressInit.setMax(17);
            textInit = (TextView) findViewById(R.id.textInit);
            downloadURL("https://data-host.example/" + remoteFolder + "/menu.htm?v=3.18.91&d=" + android_id, "menu", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/favorite.htm?v=3.18.91&d=" + android_id, "favorite", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/observation.htm?v=3.18.91&d=" + android_id, "observation", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/forecast.htm?v=3.18.91&d=" + android_id, "forecast", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/radar.htm?v=3.18.91&d=" + android_id, "radar", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/more.htm?v=3.18.91&d=" + android_id, "more", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/interactive.htm?v=3.18.91&d=" + android_id, "interactive", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/warnings.htm?v=3.18.91&d=" + android_id, "warnings", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/moon.htm?v=3.18.91&d=" + android_id, "moon", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/marine.htm?v=3.18.91&d=" + android_id, "marine", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/statistics.htm?v=3.18.91&d=" + android_id, "statistics", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/district.htm?v=3.18.91&d=" + android_id, "district", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/settings.htm?v=3.18.91&d=" + android_id, "settings", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/add.htm?v=3.18.91&d=" + android_id, "add", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/edit.htm?v=3.18.91&d=" + android_id, "edit", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/info.htm?v=3.18.91&d=" + android_id, "info", "");
            downloadURL("https://data-host.example/" + remoteFolder + "/transparent.htm?v=3.18.91&d=" + android_id, "transparent", "");
        }
    }

    /**
     * Adds one step per finished template. For example, on the ninth arrival current is 8, so the
     * bar goes to 9 and shows (int)(9/17.0*100) = 52 %. The seventeenth arrival reaches 100 %,
     * saves the marker, hides the progress frame and runs completeInit.
     */
    public void progressSync()
    {
        if (startInit)
        {
            return;
        }
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                int current = progressInit.getProgress();
                if (current == 17)
                {
                    startInit = true;
                }
                progressInit.setProgress(current + 1);
                int percent = (int) ((current + 1) / 17.0 * 100);
                if (percent > 100)
                {
                    percent = 100;
                }
                textInit.setText(String.valueOf(percent) + "%");
                System.out.println(String.valueOf(current + 1));
                if (percent == 100)
                {
                    sFun.saveFile(saveResponse, "sync.txt", context);
                    doFadeOut(frameInit);
                    completeInit();
                }
            }
        });
    }

    /**
     * The duration is zero, so the view simply becomes visible. The animation set adds no visible
     * fade.
     */
    public void doFadeIn(final View v)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                v.setVisibility(View.VISIBLE);
                Animation fade_in = new AlphaAnimation(0.0f, 1.0f);
                fade_in.setInterpolator(new DecelerateInterpolator());
                fade_in.setDuration(0);
                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fade_in);
                v.setAnimation(animation);
            }
        });
    }

    /**
     * Fades over 500 ms after a 10 ms offset. Visibility changes at once, but the attached
     * animation keeps the view drawn while it fades.
     */
    public void doFadeOut(final View v)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Animation fade_out = new AlphaAnimation(1.0f, 0.0f);
                fade_out.setInterpolator(new AccelerateInterpolator());
                fade_out.setStartOffset(10);
                fade_out.setDuration(500);
                AnimationSet animation = new AnimationSet(false);
                animation.addAnimation(fade_out);
                v.setAnimation(animation);
                v.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Central page switch. It unloads the radar or interactive content when leaving those pages
     * and ensures a location is selected. It then marks the tab, builds or refreshes the page's
     * WebView and calls its showTitle script. The page id is also the ViewFlipper child index
     * passed to showPage, so a non-numeric id throws.
     */
    public void doPage(final String page)
    {
        lastPage = page;
        if (viewPrev.equals("3"))
        {
            webViewRadar.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
        }
        else if (viewPrev.equals("5"))
        {
            webViewInteractive.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
        }
        // A location of "0" or empty means none has been chosen yet, so row 0 of places is used.
        if ((selectedLocation.equals("0")) || (selectedLocation.equals("")))
        {
            doInitalSelection();
        }
        doFadeIn(ivLoad);
        selectTab(page);
        // Placeholder title until a title call reaches invokeCall.
        setMenuTitle(" > Loading...");
        if (page.equals("0"))
        {
            createFavorites();
            webViewFavorite.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("1"))
        {
            createObservation();
            webViewObservation.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("2"))
        {
            createForecast();
            webViewForecast.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("3"))
        {
            // Opening the radar page always starts at t value "2", whatever range was used before.
            selectedRadarLocation = "2";
            createRadar();
            webViewRadar.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("4"))
        {
            createMore();
            webViewMore.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("5"))
        {
            // The interactive page goes through doInteractive, which shows page 5 and rebuilds it
            // with the current t value.
            doInteractive("");
        }
        else if (page.equals("6"))
        {
            createMarine();
            webViewMarine.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("7"))
        {
            createMap();
            setMenuTitle(" > Map");
        }
        else if (page.equals("8"))
        {
            createEdit();
            webViewEdit.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("9"))
        {
            createWarnings();
            webViewWarnings.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("10"))
        {
            createDistrict();
            webViewDistrict.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("11"))
        {
            createSettings();
            webViewSettings.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("12"))
        {
            createMoon();
            webViewMoon.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("13"))
        {
            createInfo();
            webViewInfo.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("14"))
        {
            createAdd();
            webViewAdd.loadUrl("javascript:showTitle()");
        }
        else if (page.equals("15"))
        {
            createStatistics();
            webViewStatistics.loadUrl("javascript:showTitle()");
        }
        showPage(Integer.parseInt(page));
        doFadeOut(ivLoad);
    }

    /**
     * Dispatcher for calls from page JavaScript; JavascriptBridge runs it on the UI thread. The
     * name selects an action, and param carries its argument, such as a page id, a list position,
     * a control value or a search text. Unknown names do nothing.
     */
    public void invokeCall(String name, String param)
    {
        if (name.equals("showRefresh"))
        {
            reloadButton.setText(param);
            reloadScreen.setVisibility(View.VISIBLE);
        }
        else if (name.equals("b64"))
        {
            String url = "";
            List<String> array = Arrays.asList(param.split("\\s*,\\s*"));
            try
            {
                url = sFun.getWeatherValue(array, context);
                List<String> urlArray = Arrays.asList(url.split("\\?"));
                downloadPostURL(urlArray.get(0), urlArray.get(1), array.get(5));
            }
            catch (JSONException ex)
            {
            }
        }
        else if (name.equals("g2"))
        {
            if (selectedLocation_g2.equals(selectedLocation))
            {
                doG2();
            }
            else
            {
                downloadURL("https://data-host.example/v2/g2.php?d=" + android_id + "&s=" + selectedLocation, "g2", selectedLocation);
            }
            downloadURL("https://data-host.example/main_site/g2_chart.php?d=" + android_id + "&s=" + selectedLocation, "g2_chart", selectedLocation);
        }
        else if (name.equals("gw2"))
        {
            if (selectedLocation_gw2.equals(selectedLocation))
            {
                doGW2();
            }
            else
            {
                downloadURL("https://data-host.example/main_site/gw2_chart.php?d=" + android_id + "&s=" + selectedLocation, "gw2_chart", selectedLocation);
            }
        }
        else if (name.equals("fd"))
        {
            if (selectedLocation_fd.equals(selectedLocation))
            {
                doFD();
            }
            else
            {
                downloadURL("https://data-host.example/v2/fd.php?d=" + android_id + "&s=" + selectedLocation, "fd", selectedLocation);
            }
        }
        else if (name.equals("w"))
        {
            if (selectedLocation_w.equals(selectedLocation))
            {
                doW();
            }
            else
            {
                downloadURL("https://data-host.example/v2/w.php?d=" + android_id + "&s=" + selectedLocation, "w", selectedLocation);
            }
        }
        else if (name.equals("m"))
        {
            if (selectedLocation_m.equals(selectedLocation))
            {
                doM();
            }
            else
            {
                downloadURL("https://data-host.example/v2/m.php?d=" + android_id + "&s=" + selectedLocation, "m", selectedLocation);
            }
            downloadURL("https://data-host.example/main_site/gw2_marine_chart.php?d=" + android_id + "&s=" + selectedLocation, "m_chart", selectedLocation);
        }
        else if (name.equals("s"))
        {
            downloadURL("https://data-host.example/main_site/gs2_month_stats_chart.php?d=" + android_id + "&s=" + selectedLocation, "doMonthStatsJson_chart", selectedLocation);
            downloadURL("https://data-host.example/main_site/gs2_month_stats_rain_chart.php?d=" + android_id + "&s=" + selectedLocation, "doMonthStatsRainJson_chart", selectedLocation);
            downloadURL("https://data-host.example/main_site/gs2_sunshine_chart.php?d=" + android_id + "&s=" + selectedLocation, "doSunshineChartJson_chart", selectedLocation);
            downloadURL("https://data-host.example/main_site/gs2_solar_exposure_chart.php?d=" + android_id + "&s=" + selectedLocation, "doSolarChartJson_chart", selectedLocation);
            downloadURL("https://data-host.example/main_site/gs2_month_stats_3pm_chart.php?d=" + android_id + "&s=" + selectedLocation, "do3pmChartJson_chart", selectedLocation);
        }
        else if (name.equals("r2"))
        {
            ImageView iv = (ImageView) findViewById(R.id.ivRadarTab_1);
            iv.setVisibility(View.VISIBLE);
            bRadarTab_1 = (Button) findViewById(R.id.bRadarTab_1);
            bRadarTab_1.setEnabled(true);
            swipeRefreshRadar.setRefreshing(true);
            downloadURL("https://data-host.example/v2/r2.php?ai=1&d=" + android_id + "&p=" + selectedLocation + "&t=" + selectedRadarLocation, "r2", selectedLocation);
        }
        else if (name.equals("i"))
        {
            ImageView iv = (ImageView) findViewById(R.id.ivRadarTab_1);
            iv.setVisibility(View.INVISIBLE);
            bRadarTab_1 = (Button) findViewById(R.id.bRadarTab_1);
            bRadarTab_1.setEnabled(false);
            swipeRefreshInteractive.setRefreshing(true);
            downloadURL("https://data-host.example/v2/i.php?d=" + android_id + "&p=" + selectedLocation + "&t=" + selectedInteractiveLocation, "i", selectedLocation);
        }
        else if (name.equals("ps"))
        {
            if (param.length() > 1)
            {
                downloadURL("https://data-host.example/v2/ps.php?d=" + android_id + "&p=" + param, "ps", selectedLocation);
            }
        }
        else if (name.equals("pk"))
        {
            if (param.length() > 1)
            {
                downloadURL("https://data-host.example/v2/pk.php?d=" + android_id + "&p=" + param, "pk", selectedLocation);
            }
        }
        else if (name.equals("p2"))
        {
            downloadURL("https://data-host.example/v2/p.php?d=" + android_id + "&s=" + param, "p2", selectedLocation);
        }
        else if (name.equals("add"))
        {
            if (param.length() > 0)
            {
                addLocation(param);
            }
        }
        else if (name.equals("del"))
        {
            if (param.length() > 0)
            {
                deleteLocation(param);
            }
        }
        else if ((name.equals("up")) || (name.equals("dwn")))
        {
            if (param.length() > 0)
            {
                moveLocation(param, name);
            }
        }
        else if (name.equals("mnu"))
        {
            doPage(param);
        }
        else if (name.equals("rmn"))
        {
            doRadar(param);
        }
        else if (name.equals("imn"))
        {
            doInteractive(param);
        }
        else if (name.equals("obs"))
        {
            doFadeIn(ivLoad);
            doSelectLocation(param);
            doPage(lastPage);
            if (!isLandscape)
            {
                doObservation();
                selectTab("1");
            }
            doFadeOut(ivLoad);
        }
        else if (name.equals("rad"))
        {
            doRadarControl(param);
            swipeRefreshRadar.setRefreshing(false);
        }
        else if (name.equals("ina"))
        {
            doInteractiveControl(param);
            swipeRefreshInteractive.setRefreshing(false);
        }
        else if (name.equals("setting_theme"))
        {
            String theme_text = "";
            String current = getSetting("setting_theme", theme);
            if (current.equals("1"))
            {
                putSetting("setting_theme", "2");
                theme = "2";
                theme_text = "Clear";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', '" + theme_text + "')");
                doTheme(2);
            }
            else if (current.equals("2"))
            {
                putSetting("setting_theme", "3");
                theme = "3";
                theme_text = "Visible";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', '" + theme_text + "')");
                doTheme(3);
            }
            else if (current.equals("3"))
            {
                putSetting("setting_theme", "0");
                theme = "0";
                theme_text = "Default";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', '" + theme_text + "')");
                doTheme(0);
            }
            else
            {
                putSetting("setting_theme", "1");
                theme = "1";
                theme_text = "National";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', '" + theme_text + "')");
                doTheme(1);
            }
        }
        else if (name.equals("setting_degrees"))
        {
            String degrees_text = "";
            String current = getSetting("setting_degrees", degree);
            if (current.equals("1"))
            {
                putSetting("setting_degrees", "0");
                degree = "0";
                degrees_text = "Fahrenheit";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_degrees', '" + degrees_text + "')");
            }
            else
            {
                putSetting("setting_degrees", "1");
                degree = "1";
                degrees_text = "Celcius";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_degrees', '" + degrees_text + "')");
            }
            getA2();
        }
        else if (name.equals("setting_portrait"))
        {
            String portrait_text = "";
            String current = getSetting("setting_portrait", portrait);
            if (current.equals("1"))
            {
                putSetting("setting_portrait", "2");
                portrait = "2";
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                portrait_text = "Landscape";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', '" + portrait_text + "')");
            }
            else if (current.equals("2"))
            {
                putSetting("setting_portrait", "0");
                portrait = "0";
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                portrait_text = "Unspecified";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', '" + portrait_text + "')");
            }
            else
            {
                putSetting("setting_portrait", "1");
                portrait = "1";
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                portrait_text = "Portrait";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', '" + portrait_text + "')");
            }
        }
        else if (name.equals("setting_push_weather"))
        {
            String push_weather_text = "";
            String current = getSetting("setting_push_weather", "0");
            if (current.equals("1"))
            {
                putSetting("setting_push_weather", "0");
                push_weather_text = "Disable";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_push_weather', '" + push_weather_text + "')");
            }
            else
            {
                putSetting("setting_push_weather", "1");
                push_weather_text = "Enable";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_push_weather', '" + push_weather_text + "')");
            }
        }
        else if (name.equals("setting_push_rain"))
        {
            String push_rain_text = "";
            String current = getSetting("setting_push_rain", "1");
            if (current.equals("1"))
            {
                putSetting("setting_push_rain", "0");
                push_rain_text = "Disable";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_push_rain', '" + push_rain_text + "')");
            }
            else
            {
                putSetting("setting_push_rain", "1");
                push_rain_text = "Enable";
                webViewSettings.loadUrl("javascript:doInnerHTML('setting_push_rain', '" + push_rain_text + "')");
            }
        }
        else if (name.equals("setting_reset"))
        {
            sFun.saveFile("0,1,203,300,438,521,668,107,726", "locations.txt", context);
            locations = "0,1,203,300,438,521,668,107,726";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_reset', 'Resetted')");
            getA2();
        }
        else if (name.equals("title"))
        {
            setMenuTitle(param);
        }
        else if (name.equals("webmenu"))
        {
        }
        else if (name.equals("toggle_menu"))
        {
            toggleMenu(param);
        }
    }

    /**
     * Values 0 to 3 become setRadState calls in the radar page. Any other value is a frame
     * position such as rad_N, handled by doMenuRadarUpdate.
     */
    public void doRadarControl(final String param)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (param.equals("0"))
                {
                    webViewRadar.loadUrl("javascript:setRadState(0)");
                }
                else if (param.equals("1"))
                {
                    webViewRadar.loadUrl("javascript:setRadState(1)");
                }
                else if (param.equals("2"))
                {
                    webViewRadar.loadUrl("javascript:setRadState(2)");
                }
                else if (param.equals("3"))
                {
                    webViewRadar.loadUrl("javascript:setRadState(3)");
                }
                else
                {
                    doMenuRadarUpdate(param);
                }
            }
        });
    }

    /**
     * Same split as doRadarControl for the interactive page. Frame positions arrive as ina_N.
     */
    public void doInteractiveControl(final String param)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (param.equals("0"))
                {
                    webViewInteractive.loadUrl("javascript:setInaState(0)");
                }
                else if (param.equals("1"))
                {
                    webViewInteractive.loadUrl("javascript:setInaState(1)");
                }
                else if (param.equals("2"))
                {
                    webViewInteractive.loadUrl("javascript:setInaState(2)");
                }
                else if (param.equals("3"))
                {
                    webViewInteractive.loadUrl("javascript:setInaState(3)");
                }
                else
                {
                    doMenuInteractiveUpdate(param);
                }
            }
        });
    }

    /**
     * An empty param keeps the current t value. The page is shown before createRadar rebuilds it
     * from the cached r2 data.
     */
    public void doRadar(final String param)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (param.length() > 0)
                {
                    selectedRadarLocation = param;
                }
                showPage(3);
                createRadar();
                selectTab("3");
            }
        });
    }

    /**
     * An empty param keeps the current map type. Otherwise the new t value is stored before the
     * page is rebuilt.
     */
    public void doInteractive(final String param)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (param.length() > 0)
                {
                    selectedInteractiveLocation = param;
                }
                showPage(5);
                createInteractive();
                selectTab("5");
            }
        });
    }

    /**
     * radar shows the shared control bar with the radar row, interactive shows it with the map
     * row, and any other value hides all three. The menu page receives the same value.
     */
    public void toggleMenu(final String param)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                LinearLayout ll = (LinearLayout) findViewById(R.id.riControlsLinearLayout);
                LinearLayout ll2 = (LinearLayout) findViewById(R.id.radarLinearLayout);
                LinearLayout ll3 = (LinearLayout) findViewById(R.id.radarInteractiveLinearLayout);
                if (param.equals("radar"))
                {
                    ll.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.VISIBLE);
                    ll3.setVisibility(View.INVISIBLE);
                }
                else if (param.equals("interactive"))
                {
                    ll.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.INVISIBLE);
                    ll3.setVisibility(View.VISIBLE);
                }
                else
                {
                    ll.setVisibility(View.INVISIBLE);
                    ll2.setVisibility(View.INVISIBLE);
                    ll3.setVisibility(View.INVISIBLE);
                }
                webViewMenu.loadUrl("javascript:toggleMenu('" + param + "')");
            }
        });
    }

    /**
     * The title is placed inside a single-quoted JavaScript string, so it must not contain an
     * unescaped quote.
     */
    public void setMenuTitle(final String title)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                webViewMenu.loadUrl("javascript:doInnerHTML('title', '" + title + "')");
            }
        });
    }

    /**
     * Resets every tab to the plain background, then highlights the tabs for this page in both
     * menus. Ids 0 to 6, 12 and 15 have their own tabs, 7 highlights More, and other ids highlight
     * nothing. The menu page is told the id as well.
     */
    public void selectTab(final String param)
    {
        // Rejects a non-numeric tab before touching the views
        Integer.valueOf(param);
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                findViewById(R.id.flTab_1).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_2).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_3).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_4).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_5).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_observation).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_forecast).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_radar).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_moon).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_marine).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_interactive_maps).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_stats).setBackgroundResource(R.drawable.menu_item);
                findViewById(R.id.flTab_more).setBackgroundResource(R.drawable.menu_item);
                if (param.equals("0"))
                {
                    findViewById(R.id.flTab_1).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("1"))
                {
                    findViewById(R.id.flTab_2).setBackgroundResource(R.drawable.menu_selected);
                    findViewById(R.id.flTab_observation).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("2"))
                {
                    findViewById(R.id.flTab_3).setBackgroundResource(R.drawable.menu_selected);
                    findViewById(R.id.flTab_forecast).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("3"))
                {
                    findViewById(R.id.flTab_4).setBackgroundResource(R.drawable.menu_selected);
                    findViewById(R.id.flTab_radar).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("4"))
                {
                    findViewById(R.id.flTab_5).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("12"))
                {
                    findViewById(R.id.flTab_moon).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("6"))
                {
                    findViewById(R.id.flTab_marine).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("5"))
                {
                    findViewById(R.id.flTab_interactive_maps).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("15"))
                {
                    findViewById(R.id.flTab_stats).setBackgroundResource(R.drawable.menu_selected);
                }
                else if (param.equals("7"))
                {
                    findViewById(R.id.flTab_more).setBackgroundResource(R.drawable.menu_selected);
                }
                webViewMenu.loadUrl("javascript:selectedTab('" + param + "')");
            }
        });
    }

    /**
     * Maps a primary-host URL to the backup host. Any other URL gives an empty result, so the
     * retry chain stops after one switch.
     */
    public String tryDifferentServer(String url)
    {
        if (url.contains("//data-host.example/"))
        {
            System.out.println("Try Different Server");
            url = url.replace("https://data-host.example/", "https://backup-host.example/");
            return url;
        }
        else
        {
            return "";
        }
    }

    /**
     * Chooses a background asset by theme. Theme 1 also downloads an image that doS puts over the
     * asset when it arrives. A missing asset leaves the drawable null, which clears the image.
     */
    public void doTheme(final int theme)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                String val = "";
                if (theme == 1)
                {
                    downloadURL("https://data-host.example/v2/s.php?s=2", "s", selectedLocation);
                    val = "images/backgrounds/nation_radar.jpg";
                }
                else if (theme == 2)
                {
                    val = "images/backgrounds/clear.jpg";
                }
                else if (theme == 3)
                {
                    val = "images/backgrounds/back_gray.jpg";
                }
                else
                {
                    val = "images/backgrounds/" + sFun.getWeatherBack(theme_default);
                }
                ImageView iv = (ImageView) findViewById(R.id.imageView);
                Drawable d = null;
                try
                {
                    d = Drawable.createFromStream(getAssets().open(val), null);
                }
                catch (IOException e)
                {
                }
                iv.setImageDrawable(d);
            }
        });
    }

    /**
     * A new id goes to the front of the list, is saved and triggers a refetch. The add page then
     * shows a pop-up at its current scroll offset. A duplicate only gets the pop-up message.
     */
    public void addLocation(final String param)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (!locationExists(param))
                {
                    locations = param + "," + locations;
                    sFun.saveFile(locations, "locations.txt", context);
                    getA2();
                    System.out.println("Locations:" + locations);
                    if (webViewAdd != null) {
                        System.out.println("OFFSET Y:"+String.valueOf(webViewAdd.getScrollY()));
                        webViewAdd.loadUrl("javascript:doInnerHTML('pop_title', 'New Location Added')");
                        webViewAdd.loadUrl("javascript:doInnerHTML('pop_text', 'New location has been successfully added to Favorites location list. Find new location at the top of Favorite location list.<br><br><i>Tap anywhere on pop up window to hide.</i><br><br>')");
                        webViewAdd.loadUrl("javascript:moveElement('id_pup', " + String.valueOf(webViewAdd.getScrollY()) + ")");
                        webViewAdd.loadUrl("javascript:showHideDisplay('id_pup', '')");
                    }
                } else {
                    if (webViewAdd != null) {
                        System.out.println("OFFSET Y:"+String.valueOf(webViewAdd.getScrollY()));
                        webViewAdd.loadUrl("javascript:doInnerHTML('pop_title', 'Location Already Exists')");
                        webViewAdd.loadUrl("javascript:doInnerHTML('pop_text', 'The location was not added to the favorite location list since it already exists in the favorite location list.<br><br><i>Tap anywhere on pop up window to hide.</i><br><br>')");
                        webViewAdd.loadUrl("javascript:moveElement('id_pup', " + String.valueOf(webViewAdd.getScrollY()) + ")");
                        webViewAdd.loadUrl("javascript:showHideDisplay('id_pup', '')");
                    }
                }
                System.out.println("Locations DONE");

            }
        });
    }

    /**
     * Exact string match against the split list. The split pattern drops spaces around commas, so
     * "0, 1" and "0,1" compare alike.
     */
    public boolean locationExists(String loc)
    {
        List<String> locationsList = new ArrayList<String>(Arrays.asList(locations.split("\\s*,\\s*")));
        for (int i = 0; i < locationsList.size(); i++)
        {
            if (locationsList.get(i).equals(loc))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * param is a list position, not an id. It removes that entry, rewrites the list without spaces
     * and refetches. For example, 0,1,203 with param 1 gives 0,203.
     */
    public void deleteLocation(final String param)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                List<String> locationsList = new ArrayList<String>(Arrays.asList(locations.split("\\s*,\\s*")));
                locationsList.remove(Integer.parseInt(param));
                System.out.println("Locations Delete Index:" + param);
                String locationsString = locationsList.toString().replace(", ", ",").replace("[", "").replace("]", "");
                System.out.println("Locations Delete 1:" + locations);
                locations = locationsString;
                sFun.saveFile(locations, "locations.txt", context);
                getA2();
                System.out.println("Locations Delete 2:" + locations);
            }
        });
    }

    /**
     * Swaps the entry with its neighbour above (up) or below (dwn), mirrors the swap in the edit
     * page, saves and refetches. For example, 0,1,203 with up at position 2 gives 0,203,1.
     */
    public void moveLocation(final String param, final String upDw)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                ArrayList<String> locationsList = new ArrayList<String>(Arrays.asList(locations.split("\\s*,\\s*")));
                int index = Integer.parseInt(param);
                if (upDw.equals("up")) {
                    Collections.swap(locationsList, index, index-1);
                    if(webViewEdit != null) {
                        webViewEdit.loadUrl("javascript:swapElements('"+String.valueOf(index)+"', '"+String.valueOf(index-1)+"')");
                    }
                }
                else {
                    Collections.swap(locationsList, index, index+1);
                    if(webViewEdit != null) {
                        webViewEdit.loadUrl("javascript:swapElements('"+String.valueOf(index)+"', '"+String.valueOf(index+1)+"')");
                    }
                }
                System.out.println("Locations Delete Index:" + param);
                String locationsString = locationsList.toString().replace(", ", ",").replace("[", "").replace("]", "");
                System.out.println("Locations Delete 1:" + locations);
                locations = locationsString;
                sFun.saveFile(locations, "locations.txt", context);
                getA2();
                System.out.println("Locations Delete 2:" + locations);
            }
        });
    }

    /**
     * ina_N gives frame N. Progress is N over the last index, as a percent; with 10 images, frame
     * 3 gives (int)(3/9*100) = 33. If i.php does not parse, progress stays 0.
     */
    public void doMenuInteractiveUpdate(String param)
    {
        param = param.replace("ina_", "");
        int progress = 0;
        String content = sFun.readFile("i.php", context);
        try
        {
            JSONObject rJson = new JSONObject(content);
            JSONArray images = rJson.getJSONArray("images");
            progress = (int) (Float.parseFloat(param) / (float) (images.length() - 1) * 100);
        }
        catch (JSONException e)
        {
        }
        // The time text is field 1 of that image row, looked up with type 2.
        String time = doWeatherReplace("|[2,i,images," + param + ",1]|", 0, 0);
        doRadarProgress(time, progress, 0);
    }

    /**
     * Returns the full length when predictions are shown, and otherwise subtracts the flagged
     * rows. For example, 12 rows with 3 flagged gives 9. Rows that are too short or are not arrays
     * count as normal frames.
     */
    public int getRadarImagesCount(JSONArray images)
    {
        int count = images.length();
        // Prediction frames are flagged with 1 at index 4
        if (!showRadarPredictions)
        {
            int p = 0;
            for (int i = 0; i < images.length(); i++)
            {
                try
                {
                    JSONArray list = images.getJSONArray(i);
                    if (list.length() > 4)
                    {
                        if (list.getInt(4) == 1)
                        {
                            p += 1;
                        }
                    }
                }
                catch (JSONException e)
                {
                }
            }
            count -= p;
        }
        return count;
    }

    /**
     * Progress uses the visible frame count; frame 4 of 9 visible gives 4/8*100 = 50. A flag above
     * 0 at index 4 of the row marks a prediction, which colours the bar.
     */
    public void doMenuRadarUpdate(String param)
    {
        param = param.replace("rad_", "");
        int progress = 0;
        String content = sFun.readFile("r2.php", context);
        boolean isPred = false;
        try
        {
            JSONObject rJson = new JSONObject(content);
            JSONArray images = rJson.getJSONArray("images");
            int count = getRadarImagesCount(images);
            progress = (int) (Float.parseFloat(param) / (float)(count-1) * 100);
            JSONArray list = images.getJSONArray(Integer.parseInt(param));
            if (list.length() > 4)
            {
                if (list.getInt(4) > 0)
                {
                    isPred = true;
                }
            }
        }
        catch (JSONException e)
        {
        }
        // An empty type 1 time means the row has no timestamp, so a fixed label is shown.
        // Otherwise the type 2 form is used with its red colour attribute removed.
        String time = doWeatherReplace("|[1,r2,images," + param + ",1]|", 0, 0);
        if (time.equals(""))
        {
            time = "REFER TO IMAGE";
        }
        else
        {
            time = doWeatherReplace("|[2,r2,images," + param + ",1]|", 0, 0);
            time = time.replace("color=red", "");
        }
        doRadarProgress(time, progress, isPred ? 1 : 0);
    }

    /**
     * Updates both progress widgets in the menu page and the native bar and text. The native text
     * has the font tags stripped. Prediction frames turn the bar green and others yellow. The
     * first prediction frame ever seen shows a one-time toast, tracked by the radar_prediction
     * preference.
     */
    public void doRadarProgress(final String time, final int progress, final int isPred)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                webViewMenu.loadUrl("javascript:doInnerHTML('id_rad_time', '" + time + "')");
                webViewMenu.loadUrl("javascript:setObjectWidth('id_rad_progress', '" + String.valueOf(progress) + "%')");
                webViewMenu.loadUrl("javascript:doInnerHTML('id_ina_time', '" + time + "')");
                webViewMenu.loadUrl("javascript:setObjectWidth('id_ina_progress', '" + String.valueOf(progress) + "%')");
                String plainTime = time.replace("<font color=red>", "");
                plainTime = plainTime.replace("<font >", "");
                plainTime = plainTime.replace("</font>", "");
                TextView tv = (TextView) findViewById(R.id.tvRadarText);
                tv.setText(plainTime);
                ProgressBar pb = (ProgressBar) findViewById(R.id.pbRadarProgress);
                int col = Color.YELLOW;
                if (isPred > 0)
                {
                    col = Color.GREEN;
                    if (!didShowPredictMsg)
                    {
                        didShowPredictMsg = true;
                        if (getSetting("radar_prediction", "0").equals("0"))
                        {
                            putSetting("radar_prediction", "1");
                            showPredictToast("FIRST APP TO USE DEEP LEARNING FOR RADAR PREDICTIONS");
                        }
                    }
                }
                pb.getIndeterminateDrawable().setColorFilter(col, PorterDuff.Mode.MULTIPLY);
                pb.getProgressDrawable().setColorFilter(col, PorterDuff.Mode.MULTIPLY);
                pb.setProgress(progress);
            }
        });
    }

    /**
     * Limits the preference check for the prediction toast to once per activity instance.
     */
    boolean didShowPredictMsg = false;

    /**
     * White centred text on a custom background. It depends on Toast.getView returning the default
     * toast view that contains android.R.id.message.
     */
    public void showPredictToast(String msg)
    {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        View view = toast.getView();
        TextView textView = (TextView) view.findViewById(android.R.id.message);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.toast_message_style);
        toast.show();
    }

    /**
     * Reads field 10 of places row 0 as the selected location and stores the first favourite id in
     * top.location. A failed lookup leaves both unchanged.
     */
    public void doInitalSelection()
    {
        List<String> tmp_array = Arrays.asList("1,a2,places,0,10".split("\\s*,\\s*"));
        try
        {
            selectedLocation = sFun.getWeatherValue(tmp_array, this);
            List<String> tmp_locations = new ArrayList<String>(Arrays.asList(locations.split("\\s*,\\s*")));
            sFun.saveFile(tmp_locations.get(0), "top.location", context);
        }
        catch (Exception ext)
        {
        }
    }

    /**
     * Same as doInitalSelection for the given row. selectedIndex changes even if the lookup fails.
     */
    public void doSelectLocation(String index)
    {
        selectedIndex = index;
        List<String> array = Arrays.asList(("1,a2,places," + index + ",10").split("\\s*,\\s*"));
        try
        {
            selectedLocation = sFun.getWeatherValue(array, this);
            List<String> tmp_locations = new ArrayList<String>(Arrays.asList(locations.split("\\s*,\\s*")));
            sFun.saveFile(tmp_locations.get(0), "top.location", context);
        }
        catch (Exception ext)
        {
        }
    }

    public void doObservation()
    {
        showPage(1);
        createObservation();
    }

    /**
     * Records the history, resets the native radar text and bar, sets the play/stop button to its
     * playing state (stop icon, tag "0") and switches the control bars. It then flips the
     * ViewFlipper. Page numbers are child indexes, so the layout order must match the ids used by
     * doPage.
     */
    public void showPage(final int page)
    {
        if (!viewPrev.equals(String.valueOf(page)))
        {
            removeView(viewPrev, String.valueOf(page));
        }
        TextView tv = (TextView) findViewById(R.id.tvRadarText);
        tv.setText("Loading...");
        ProgressBar pb = (ProgressBar) findViewById(R.id.pbRadarProgress);
        pb.setProgress(0);
        bRadarTab_3.setTag("0");
        ImageView iv = (ImageView) findViewById(R.id.ivRadarTab_3);
        iv.setImageResource(R.drawable.stop_image);
        if (page == 3)
        {
            toggleMenu("radar");
            mapType = "radar";
        }
        else if (page == 5)
        {
            toggleMenu("interactive");
            mapType = "interactive";
        }
        else
        {
            toggleMenu("menu");
        }
        currentPage = page;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                ((ViewFlipper) findViewById(R.id.viewFlipper)).setDisplayedChild(page);
                System.out.println("PAGE:" + String.valueOf(page));
            }
        });
    }

    /**
     * Fills the settings labels from the stored preferences without changing them. The defaults
     * match those the toggles in invokeCall use.
     */
    public void createSettings()
    {
        String theme_text = "";
        String current = getSetting("setting_theme", theme);
        if (current.equals("1"))
        {
            theme_text = "National";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', '" + theme_text + "')");
        }
        else if (current.equals("2"))
        {
            theme_text = "Clear";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', '" + theme_text + "')");
        }
        else if (current.equals("3"))
        {
            theme_text = "Visible";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', '" + theme_text + "')");
        }
        else
        {
            theme_text = "Default";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', '" + theme_text + "')");
        }
        String degrees_text = "";
        current = getSetting("setting_degrees", degree);
        if (current.equals("1"))
        {
            degrees_text = "Celcius";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_degrees', '" + degrees_text + "')");
        }
        else
        {
            degrees_text = "Fahrenheit";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_degrees', '" + degrees_text + "')");
        }
        String portrait_text = "";
        current = getSetting("setting_portrait", portrait);
        if (current.equals("1"))
        {
            portrait_text = "Portrait";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', '" + portrait_text + "')");
        }
        else if (current.equals("2"))
        {
            portrait_text = "Landscape";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', '" + portrait_text + "')");
        }
        else
        {
            portrait_text = "Unspecified";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', '" + portrait_text + "')");
        }
        String push_rain_text = "";
        current = getSetting("setting_push_rain", "1");
        if (current.equals("1"))
        {
            push_rain_text = "Enable";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_push_rain', '" + push_rain_text + "')");
        }
        else
        {
            push_rain_text = "Disable";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_push_rain', '" + push_rain_text + "')");
        }
        String push_val_text = "";
        current = getSetting("setting_push_weather", "0");
        if (current.equals("1"))
        {
            push_val_text = "Enable";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_push_weather', '" + push_val_text + "')");
        }
        else
        {
            push_val_text = "Disable";
            webViewSettings.loadUrl("javascript:doInnerHTML('setting_push_weather', '" + push_val_text + "')");
        }
    }

    public void createMap()
    {
    }

    /**
     * Built once on the first visit; later visits reuse the loaded page.
     */
    public void createInfo()
    {
        if (webViewInfo == null)
        {
            webViewInfo = (WebView) findViewById(R.id.wvInfo);
            sFun.createWebView(webViewInfo, false);
            webViewInfo.addJavascriptInterface(new JavascriptBridge(), "jb");
            try
            {
                doInfoUpdate(sFun.readFile("fd.php", context));
            }
            catch (Exception ext)
            {
            }
        }
    }

    public void doInfoUpdate(String fdContent)
    {
        String fullHTML = sFun.readFile("Info.htm", this);
        // Loads the cached Info.htm as it is, with no token replacement.
        webViewInfo.loadDataWithBaseURL("file:///android_asset/", fullHTML, "text/html", "utf-8", "");
    }

    /**
     * Built once from the cached a2 data. Later reorders reach it through the swapElements calls
     * in moveLocation.
     */
    public void createEdit()
    {
        if (webViewEdit == null)
        {
            webViewEdit = (WebView) findViewById(R.id.wvEdit);
            sFun.createWebView(webViewEdit, false);
            webViewEdit.addJavascriptInterface(new JavascriptBridge(), "jb");
            try
            {
                doEditUpdate(sFun.readFile("a2.php", context));
            }
            catch (JSONException ext)
            {
            }
        }
    }

    /**
     * Cuts the START/END row template out and fills the rest with row 0. It then repeats the row
     * once per places entry with X set to that index, and splices the rows back in. A parse
     * failure on the a2 text throws before the page loads.
     */
    public void doEditUpdate(String a2Content) throws JSONException
    {
        String fullHTML = sFun.readFile("Edit.htm", this);
        String replaceHTML = sFun.getSubString(fullHTML, "<!-- START -->", "<!-- END -->");
        String subHTML = StringUtils.replace(fullHTML, replaceHTML, "<!-- REPLACE -->");
        subHTML = doWeatherReplace(subHTML, 0, 0) + "\n";
        JSONObject rJson = new JSONObject(a2Content);
        JSONArray collection = rJson.getJSONArray("places");
        String html = "";
        for (int i = 0; i < collection.length(); i++)
        {
            html += doWeatherReplace(replaceHTML, i, 0) + "\n";
        }
        String result = StringUtils.replace(subHTML, "<!-- REPLACE -->", html);
        webViewEdit.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Built once. The touch listener returns false, so the WebView still handles every touch
     * itself.
     */
    public void createAdd()
    {
        if (webViewAdd == null)
        {
            webViewAdd = (WebView) findViewById(R.id.wvAdd);
            sFun.createWebView(webViewAdd, false);
            webViewAdd.addJavascriptInterface(new JavascriptBridge(), "jb");
            webViewAdd.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    int action = event.getAction();
                    switch (action)
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            // Give the page focus so its text fields accept input
                            if (!view.hasFocus())
                            {
                                view.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
            try
            {
                doAddUpdate();
            }
            catch (Exception ext)
            {
            }
        }
    }

    /**
     * Removes the ps and p2 row templates, leaving placeholders. It keeps the templates in psHTML
     * and p2HTML so doPS and doP2 can fill them when search results arrive.
     */
    public void doAddUpdate()
    {
        String fullHTML = sFun.readFile("Add.htm", this);
        psHTML = sFun.getSubString(fullHTML, "<!-- PS_START -->", "<!-- PS_END -->");
        String subHTML = StringUtils.replace(fullHTML, psHTML, "<!-- PS_REPLACE -->");
        p2HTML = sFun.getSubString(subHTML, "<!-- P2_START -->", "<!-- P2_END -->");
        String result = StringUtils.replace(subHTML, p2HTML, "<!-- P2_REPLACE -->");
        webViewAdd.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Rebuilt only when its tag differs from selectedLocation. The tag is set before the update,
     * so a build that fails is not repeated for the same location.
     */
    public void createDistrict()
    {
        if (webViewDistrict == null)
        {
            webViewDistrict = (WebView) findViewById(R.id.wvDistrict);
            sFun.createWebView(webViewDistrict, false);
            webViewDistrict.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        String tag = "";
        if (webViewDistrict != null)
        {
            tag = (String) webViewDistrict.getTag();
        }
        if (tag == null) tag = "";
        if (!tag.equals(selectedLocation))
        {
            webViewDistrict.setTag(selectedLocation);
            try
            {
                doDistrictUpdate(sFun.readFile("fd.php", context));
            }
            catch (Exception ext)
            {
            }
        }
    }

    /**
     * Fills every token in District.htm for the selected row; the fd text arrives later through
     * doFD.
     */
    public void doDistrictUpdate(String fdContent)
    {
        String fullHTML = sFun.readFile("District.htm", this);
        fullHTML = doWeatherReplace(fullHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        webViewDistrict.loadDataWithBaseURL("file:///android_asset/", fullHTML, "text/html", "utf-8", "");
    }

    /**
     * Follows the same tag rule as createDistrict, using the cached a2 data.
     */
    public void createMarine()
    {
        if (webViewMarine == null)
        {
            webViewMarine = (WebView) findViewById(R.id.wvMarine);
            sFun.createWebView(webViewMarine, false);
            webViewMarine.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        String tag = "";
        if (webViewMarine != null)
        {
            tag = (String) webViewMarine.getTag();
        }
        if (tag == null) tag = "";
        if (!tag.equals(selectedLocation))
        {
            webViewMarine.setTag(selectedLocation);
            try
            {
                doMarineUpdate(sFun.readFile("a2.php", context));
            }
            catch (Exception ext)
            {
            }
        }
    }

    /**
     * Follows the same tag rule; the charts are filled later by the five s downloads.
     */
    public void createStatistics()
    {
        if (webViewStatistics == null)
        {
            webViewStatistics = (WebView) findViewById(R.id.wvStatistics);
            sFun.createWebView(webViewStatistics, false);
            webViewStatistics.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        String tag = "";
        if (webViewStatistics != null)
        {
            tag = (String) webViewStatistics.getTag();
        }
        if (tag == null) tag = "";
        if (!tag.equals(selectedLocation))
        {
            webViewStatistics.setTag(selectedLocation);
            try
            {
                doStatisticsUpdate(sFun.readFile("a2.php", context));
            }
            catch (Exception ext)
            {
            }
        }
    }

    /**
     * Shares gw2HTML with doForecastUpdate, so the field holds the block from whichever page was
     * built last.
     */
    public void doMarineUpdate(String a2Content)
    {
        String fullHTML = sFun.readFile("Marine.htm", this);
        gw2HTML = sFun.getSubString(fullHTML, "<!-- GW2_START -->", "<!-- GW2_END -->");
        String subHTML = StringUtils.replace(fullHTML, gw2HTML, "<!-- GW2_REPLACE -->");
        String result = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        webViewMarine.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    public void doStatisticsUpdate(String a2Content)
    {
        String fullHTML = sFun.readFile("Statistics.htm", this);
        String result = doWeatherReplace(fullHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        webViewStatistics.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Follows the same tag rule; a JSON failure in doMoonUpdate leaves the page empty but tagged.
     */
    public void createMoon()
    {
        if (webViewMoon == null)
        {
            webViewMoon = (WebView) findViewById(R.id.wvMoon);
            sFun.createWebView(webViewMoon, false);
            webViewMoon.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        String tag = "";
        if (webViewMoon != null)
        {
            tag = (String) webViewMoon.getTag();
        }
        if (tag == null) tag = "";
        if (!tag.equals(selectedLocation))
        {
            webViewMoon.setTag(selectedLocation);
            try
            {
                doMoonUpdate(sFun.readFile("a2.php", context));
            }
            catch (JSONException ext)
            {
            }
        }
    }

    /**
     * Uses two row templates, with ",Y," replaced by the selected row. For each entry of
     * moon[selectedIndex], the first template is filled with offset i and the second with index i.
     * Three entries therefore give six blocks in alternating order.
     */
    public void doMoonUpdate(String a2Content) throws JSONException
    {
        String fullHTML = sFun.readFile("Moon.htm", this);
        String replaceHTML_1 = sFun.getSubString(fullHTML, "<!-- START_1 -->", "<!-- END_1 -->");
        String replaceHTML_2 = sFun.getSubString(fullHTML, "<!-- START_2 -->", "<!-- END_2 -->");
        String replaceHTML = sFun.getSubString(fullHTML, "<!-- START_1 -->", "<!-- END_2 -->");
        String subHTML = StringUtils.replace(fullHTML, replaceHTML, "<!-- REPLACE -->");
        String subHTML_1 = StringUtils.replace(replaceHTML_1, ",Y,", "," + selectedIndex + ",");
        String subHTML_2 = StringUtils.replace(replaceHTML_2, ",Y,", "," + selectedIndex + ",");
        subHTML = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        JSONObject rJson = new JSONObject(a2Content);
        JSONArray collection = rJson.getJSONArray("moon");
        JSONArray collection_index = collection.getJSONArray(Integer.parseInt(selectedIndex));
        String html = "";
        for (int i = 0; i < collection_index.length(); i++)
        {
            html += doWeatherReplace(subHTML_1, 0, i) + "\n";
            html += doWeatherReplace(subHTML_2, i, 0) + "\n";
        }
        String result = StringUtils.replace(subHTML, "<!-- REPLACE -->", html);
        webViewMoon.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Follows the same tag rule; the warning rows are inserted later by doW.
     */
    public void createWarnings()
    {
        if (webViewWarnings == null)
        {
            webViewWarnings = (WebView) findViewById(R.id.wvWarnings);
            sFun.createWebView(webViewWarnings, false);
            webViewWarnings.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        String tag = "";
        if (webViewWarnings != null)
        {
            tag = (String) webViewWarnings.getTag();
        }
        if (tag == null) tag = "";
        if (!tag.equals(selectedLocation))
        {
            webViewWarnings.setTag(selectedLocation);
            try
            {
                doWarningsUpdate(sFun.readFile("w.php", context));
            }
            catch (Exception ext)
            {
            }
        }
    }

    /**
     * Keeps the row template in wHTML for doW and fills the rest of the page for the selected row.
     */
    public void doWarningsUpdate(String wContent)
    {
        String fullHTML = sFun.readFile("Warnings.htm", this);
        wHTML = sFun.getSubString(fullHTML, "<!-- START -->", "<!-- END -->");
        String subHTML = StringUtils.replace(fullHTML, wHTML, "<!-- REPLACE -->");
        String result = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        webViewWarnings.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Rebuilt on every visit, unlike the tag-checked pages.
     */
    public void createMore()
    {
        if (webViewMore == null)
        {
            webViewMore = (WebView) findViewById(R.id.wvMore);
            sFun.createWebView(webViewMore, false);
            webViewMore.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        try
        {
            doMoreUpdate(sFun.readFile("a2.php", context));
        }
        catch (Exception ext)
        {
        }
    }

    /**
     * The row block is removed entirely and the remaining page is filled for the selected row.
     */
    public void doMoreUpdate(String a2Content)
    {
        String fullHTML = sFun.readFile("More.htm", this);
        String replaceHTML = sFun.getSubString(fullHTML, "<!-- START -->", "<!-- END -->");
        String subHTML = StringUtils.replace(fullHTML, replaceHTML, "<!-- REPLACE -->");
        subHTML = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        String result = StringUtils.replace(subHTML, "<!-- REPLACE -->", "");
        webViewMore.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Rebuilt on every visit from the cached i data; the fresh items arrive through doI.
     */
    public void createInteractive()
    {
        if (webViewInteractive == null)
        {
            webViewInteractive = (WebView) findViewById(R.id.wvInteractive);
            sFun.createWebView(webViewInteractive, true);
            webViewInteractive.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        try
        {
            doInteractiveUpdate(sFun.readFile("i.php", context));
        }
        catch (Exception ext)
        {
        }
    }

    /**
     * Keeps the START/END block in iHTML for doI, which fills it once the i data arrives.
     */
    public void doInteractiveUpdate(String iContent)
    {
        String fullHTML = sFun.readFile("Interactive.htm", this);
        String replaceHTML = sFun.getSubString(fullHTML, "<!-- START -->", "<!-- END -->");
        String subHTML = StringUtils.replace(fullHTML, replaceHTML, "<!-- REPLACE -->");
        iHTML = replaceHTML;
        String result = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        webViewInteractive.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Rebuilt on every visit from the cached r2 data; the fresh frames arrive through doR2.
     */
    public void createRadar()
    {
        if (webViewRadar == null)
        {
            webViewRadar = (WebView) findViewById(R.id.wvRadar);
            sFun.createWebView(webViewRadar, true);
            webViewRadar.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        try
        {
            doRadarUpdate(sFun.readFile("r2.php", context));
        }
        catch (Exception ext)
        {
        }
    }

    /**
     * Keeps the START/END block in r2HTML for doR2, which fills it once the r2 data arrives.
     */
    public void doRadarUpdate(String r2Content)
    {
        String fullHTML = sFun.readFile("Radar.htm", this);
        String replaceHTML = sFun.getSubString(fullHTML, "<!-- START -->", "<!-- END -->");
        String subHTML = StringUtils.replace(fullHTML, replaceHTML, "<!-- REPLACE -->");
        r2HTML = replaceHTML;
        String result = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        webViewRadar.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Follows the same tag rule as createDistrict, using the cached a2 data.
     */
    public void createForecast()
    {
        if (webViewForecast == null)
        {
            webViewForecast = (WebView) findViewById(R.id.wvForecast);
            sFun.createWebView(webViewForecast, false);
            webViewForecast.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        String tag = "";
        if (webViewForecast != null)
        {
            tag = (String) webViewForecast.getTag();
        }
        if (tag == null) tag = "";
        if (!tag.equals(selectedLocation))
        {
            webViewForecast.setTag(selectedLocation);
            try
            {
                doForecastUpdate(sFun.readFile("a2.php", context));
            }
            catch (Exception ext)
            {
            }
        }
    }

    /**
     * Builds six pairs of blocks for the selected row. The first of each pair uses offset i*4 (4,
     * 8 … 24) and the second offset i (1 … 6). Offsets are added to the field number of each
     * token, so a field 2 token in the first block reads fields 6, 10 … 26.
     */
    public void doForecastUpdate(String a2Content)
    {
        String fullHTML = sFun.readFile("Forecast.htm", this);
        gw2HTML = sFun.getSubString(fullHTML, "<!-- GW2_START -->", "<!-- GW2_END -->");
        String subHTML = StringUtils.replace(fullHTML, gw2HTML, "<!-- GW2_REPLACE -->");
        String replaceHTML = sFun.getSubString(subHTML, "<!-- START_1 -->", "<!-- END_2 -->");
        String replaceHTML_1 = sFun.getSubString(subHTML, "<!-- START_1 -->", "<!-- END_1 -->");
        String replaceHTML_2 = sFun.getSubString(subHTML, "<!-- START_2 -->", "<!-- END_2 -->");
        subHTML = StringUtils.replace(subHTML, replaceHTML, "<!-- REPLACE -->");
        subHTML = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        String html = "";
        for (int i = 1; i <= 6; i++)
        {
            html += doWeatherReplace(replaceHTML_1, Integer.parseInt(selectedIndex), i * 4) + "\n";
            html += doWeatherReplace(replaceHTML_2, Integer.parseInt(selectedIndex), i) + "\n";
        }
        String result = StringUtils.replace(subHTML, "<!-- REPLACE -->", html);
        webViewForecast.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
        webViewForecast.refreshDrawableState();
    }

    /**
     * Follows the same tag rule; also refreshes the weather-based background when theme 0 is
     * active.
     */
    public void createObservation()
    {
        if (webViewObservation == null)
        {
            webViewObservation = (WebView) findViewById(R.id.wvObservation);
            sFun.createWebView(webViewObservation, false);
            webViewObservation.addJavascriptInterface(new JavascriptBridge(), "jb");
        }
        String tag = "";
        if (webViewObservation != null)
        {
            tag = (String) webViewObservation.getTag();
        }
        if (tag == null) tag = "";
        if (!tag.equals(selectedLocation))
        {
            webViewObservation.setTag(selectedLocation);
            try
            {
                doObservationUpdate(sFun.readFile("a2.php", context));
            }
            catch (Exception ext)
            {
            }
        }
    }

    /**
     * Builds eight copies of the row block with offsets 0, 29 … 203. Each copy reads its own
     * 29-field group from the same places row. The g2 block is kept in g2HTML for doG2.
     */
    public void doObservationUpdate(String a2Content)
    {
        String fullHTML = sFun.readFile("Observation.htm", this);
        g2HTML = sFun.getSubString(fullHTML, "<!-- G2_START -->", "<!-- G2_END -->");
        String subHTML = StringUtils.replace(fullHTML, g2HTML, "<!-- G2_REPLACE -->");
        String replaceHTML = sFun.getSubString(subHTML, "<!-- START -->", "<!-- END -->");
        subHTML = StringUtils.replace(subHTML, replaceHTML, "<!-- REPLACE -->");
        subHTML = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        String html = "";
        for (int i = 0; i <= 7; i++)
        {
            html += doWeatherReplace(replaceHTML, Integer.parseInt(selectedIndex), i * 29) + "\n";
        }
        String result = StringUtils.replace(subHTML, "<!-- REPLACE -->", html);
        webViewObservation.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
        // The default theme picks its background from the current weather
        if (theme.equals("0"))
        {
            // Field 61 of the selected row must parse as an integer. Otherwise the exception
            // reaches the catch in createObservation and the background stays as it was.
            theme_default = Integer.parseInt(doWeatherReplace("|[1,a2,places,X,61]|", Integer.parseInt(selectedIndex), 0));
            doTheme(Integer.parseInt(theme));
        }
    }

    /**
     * Top overlay WebView; it is loaded only when the cached template is not empty.
     */
    public void createTransparent()
    {
        webViewTransparent = (WebView) findViewById(R.id.wvTop);
        sFun.createWebView(webViewTransparent, false);
        webViewTransparent.addJavascriptInterface(new JavascriptBridge(), "jb");
        String fullHTML = sFun.readFile("Transparent.htm", this);
        if (!fullHTML.equals(""))
        {
            webViewTransparent.loadDataWithBaseURL("file:///android_asset/", fullHTML, "text/html", "utf-8", "");
        }
    }

    /**
     * Menu WebView that receives titles, tab selection and radar progress. It is loaded only when
     * the cached template is not empty.
     */
    public void createMenu()
    {
        webViewMenu = (WebView) findViewById(R.id.wvMenu);
        sFun.createWebView(webViewMenu, false);
        webViewMenu.addJavascriptInterface(new JavascriptBridge(), "jb");
        String fullHTML = sFun.readFile("Menu.htm", this);
        if (!fullHTML.equals(""))
        {
            webViewMenu.loadDataWithBaseURL("file:///android_asset/", fullHTML, "text/html", "utf-8", "");
        }
    }

    /**
     * Builds each favourites view once. Later refreshes come from doFavoritesUpdate in the a2
     * handler.
     */
    public void createFavorites()
    {
        if (webViewFavorite == null)
        {
            webViewFavorite = (WebView) findViewById(R.id.wvFavorite);
            sFun.createWebView(webViewFavorite, false);
            webViewFavorite.addJavascriptInterface(new JavascriptBridge(), "jb");
            try
            {
                String a2Content = sFun.readFile("a2.php", context);
                doFavoritesUpdate(a2Content);
            }
            catch (Exception ext)
            {
            }
        }
        if (webViewFavoriteTablet == null)
        {
            webViewFavoriteTablet = (WebView) findViewById(R.id.wvFavoriteTablet);
            sFun.createWebView(webViewFavoriteTablet, false);
            webViewFavoriteTablet.addJavascriptInterface(new JavascriptBridge(), "jb");
            try
            {
                String a2Content = sFun.readFile("a2.php", context);
                doFavoritesUpdate(a2Content);
            }
            catch (Exception ext)
            {
            }
        }
    }

    /**
     * Fills one row per places entry and loads the same HTML into the phone list and the side
     * panel. It needs webViewFavoriteTablet to exist already.
     */
    public void doFavoritesUpdate(String a2Content) throws JSONException
    {
        if (webViewFavorite == null)
        {
            createFavorites();
        }
        String fullHTML = sFun.readFile("Favorite.htm", this);
        String replaceHTML = sFun.getSubString(fullHTML, "<!-- START -->", "<!-- END -->");
        String subHTML = StringUtils.replace(fullHTML, replaceHTML, "<!-- REPLACE -->");
        subHTML = doWeatherReplace(subHTML, 0, 0) + "\n";
        JSONObject rJson = new JSONObject(a2Content);
        JSONArray collection = rJson.getJSONArray("places");
        String html = "";
        for (int i = 0; i < collection.length(); i++)
        {
            html += doWeatherReplace(replaceHTML, i, 0) + "\n";
        }
        String result = StringUtils.replace(subHTML, "<!-- REPLACE -->", html);
        webViewFavorite.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
        webViewFavoriteTablet.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "utf-8", "");
    }

    /**
     * Escapes newlines and single quotes so the block fits in a single-quoted JavaScript string,
     * then fills its tokens for the selected row.
     */
    public void doG2()
    {
        String content = StringUtils.replace(g2HTML, "\n", "\\n");
        content = StringUtils.replace(content, "'", "&#39;");
        webViewObservation.loadUrl("javascript:doInnerHTML('g2', '" + doWeatherReplace(content, Integer.parseInt(selectedIndex), 0) + "')");
    }

    /**
     * Chart data goes unescaped into a single-quoted string. The download handlers remove newlines
     * and tabs first, but quotes must not appear in it.
     */
    public void doG2_chart(String content)
    {
        webViewObservation.loadUrl("javascript:do24HourChartOption('" + content + "')");
    }

    public void doG2_chart_rain(String content)
    {
        webViewObservation.loadUrl("javascript:doRainChartJson('" + content + "')");
    }

    public void doG2_chart_wind(String content)
    {
        webViewObservation.loadUrl("javascript:doWindChartJson('" + content + "')");
    }

    /**
     * Sends the block to forecast when page 2 is showing and to marine otherwise, since both pages
     * share gw2HTML.
     */
    public void doGW2()
    {
        String content = StringUtils.replace(gw2HTML, "\n", "\\n");
        content = StringUtils.replace(content, "'", "&#39;");
        if (currentPage == 2)
        {
            webViewForecast.loadUrl("javascript:doInnerHTML('gw2', '" + doWeatherReplace(content, Integer.parseInt(selectedIndex), 0) + "')");
        }
        else
        {
            webViewMarine.loadUrl("javascript:doInnerHTML('gw2', '" + doWeatherReplace(content, Integer.parseInt(selectedIndex), 0) + "')");
        }
    }

    public void doGW2_chart(String data)
    {
        webViewForecast.loadUrl("javascript:doForecastChartJson('" + data + "')");
    }

    /**
     * Takes the part of the cached fd.php between the transparent body tag and </body>, escapes it
     * and inserts it into the district page.
     */
    public void doFD()
    {
        String content = sFun.readFile("fd.php", this);
        content = sFun.getSubString(content, "<body style=\"background-color:transparent\">", "</body>");
        content = StringUtils.replace(content, "'", "&#39;");
        content = StringUtils.replace(content, "\n", "\\n");
        webViewDistrict.loadUrl("javascript:doInnerHTML('fd', '" + content + "')");
    }

    /**
     * Same cut and escape as doFD, using the cached m.php for the marine page.
     */
    public void doM()
    {
        String content = sFun.readFile("m.php", this);
        content = sFun.getSubString(content, "<body style=\"background-color:transparent\">", "</body>");
        content = StringUtils.replace(content, "'", "&#39;");
        content = StringUtils.replace(content, "\n", "\\n");
        webViewMarine.loadUrl("javascript:doInnerHTML('m', '" + content + "')");
    }

    public void doM_chart(String data)
    {
        webViewMarine.loadUrl("javascript:doMarineChartJson('" + data + "')");
    }

    public void doMonthStatsJson_chart(String data)
    {
        webViewStatistics.loadUrl("javascript:doMonthStatsJson('" + data + "')");
    }


    public void doMonthStatsRainJson_chart(String data)
    {
        webViewStatistics.loadUrl("javascript:doMonthStatsRainJson('" + data + "')");
    }


    public void doSunshineChartJson_chart(String data)
    {
        webViewStatistics.loadUrl("javascript:doSunshineChartJson('" + data + "')");
    }


    public void doSolarChartJson_chart(String data)
    {
        webViewStatistics.loadUrl("javascript:doSolarChartJson('" + data + "')");
    }


    public void do3pmChartJson_chart(String data)
    {
        webViewStatistics.loadUrl("javascript:do3pmChartJson('" + data + "')");
    }

    /**
     * Warning rows start at 1. Row 0 supplies the title from its field 0, with " Warnings"
     * appended. Four rows therefore give three warning blocks, and a parse failure gives none and
     * keeps the plain title.
     */
    public void doW()
    {
        String content = sFun.readFile("w.php", this);
        String html = "";
        try
        {
            JSONObject rJson = new JSONObject(content);
            JSONArray collection = rJson.getJSONArray("warnings");
            for (int i = 1; i < collection.length(); i++)
            {
                html += doWeatherReplace(wHTML, i, 0) + "\n";
            }
        }
        catch (JSONException e)
        {
        }
        html = StringUtils.replace(html, "'", "&#39;");
        html = StringUtils.replace(html, "\n", "\\n");
        String warnWeatherTitle = "Warnings";
        List<String> wTitle_array = Arrays.asList("1,w,warnings,0,0".split("\\s*,\\s*"));
        try
        {
            warnWeatherTitle = sFun.getWeatherValue(wTitle_array, this);
            warnWeatherTitle = warnWeatherTitle + " Warnings";
        }
        catch (JSONException e)
        {
        }
        webViewWarnings.loadUrl("javascript:doInnerHTML('w', '" + html + "')");
        webViewWarnings.loadUrl("javascript:doInnerHTML('w_title', '" + StringUtils.replace(warnWeatherTitle, "'", "&#39;") + "')");
    }

    /**
     * Fills the ps template with row 0 and inserts it into the add page.
     */
    public void doPS()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                String text = doWeatherReplace(psHTML, 0, 0);
                text = StringUtils.replace(text, "'", "&#39;");
                text = StringUtils.replace(text, "\n", "\\n");
                webViewAdd.loadUrl("javascript:doInnerHTML('ps', '" + text + "')");
            }
        });
    }

    /**
     * Builds one clickable entry per place from fields 0 to 2 and copies it into both favourites
     * views and, when present, the add page. The box height is 60 px per result plus 5, so four
     * results give 245.
     */
    public void doPK(final String response)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    JSONObject json = new JSONObject(response);
                    String text = "";
                    JSONArray jsonArray = json.getJSONArray("place");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONArray details = jsonArray.getJSONArray(i);
                        text += "<div class=\"location_text\" onclick=\"doList(" + details.getString(0) + ")\">" + details.getString(1) + ", " + details.getString(2) + "</div>";
                    }
                    text = StringUtils.replace(text, "'", "&#39;");
                    text = StringUtils.replace(text, "\n", "\\n");
                    webViewFavorite.loadUrl("javascript:doInnerHTML('ps', '" + text + "')");
                    webViewFavoriteTablet.loadUrl("javascript:doInnerHTML('ps', '" + text + "')");
                    int height = jsonArray.length() * 60 + 5;
                    webViewFavorite.loadUrl("javascript:doHeight('ps', " + String.valueOf(height) + ")");
                    webViewFavoriteTablet.loadUrl("javascript:doHeight('ps', " + String.valueOf(height) + ")");
                    if (webViewAdd != null)
                    {
                        webViewAdd.loadUrl("javascript:doInnerHTML('ps', '" + text + "')");
                        webViewAdd.loadUrl("javascript:doHeight('ps', " + String.valueOf(height) + ")");
                    }
                }
                catch (JSONException e)
                {
                }
            }
        });
    }

    /**
     * Adds one p2 template row per places entry of the cached p2.php. A parse failure inserts an
     * empty block.
     */
    public void doP2()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                String text = "";
                try
                {
                    String resultString = sFun.readFile("p2.php", context);
                    JSONObject json = new JSONObject(resultString);
                    JSONArray jsonArray = json.getJSONArray("places");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        text += doWeatherReplace(p2HTML, i, 0) + "\n";
                    }
                }
                catch (JSONException e)
                {
                }
                text = StringUtils.replace(text, "'", "&#39;");
                text = StringUtils.replace(text, "\n", "\\n");
                webViewAdd.loadUrl("javascript:doInnerHTML('p2', '" + text + "');");
            }
        });
    }

    /**
     * Reads position, title, forecast and maximum from fields 5 to 9 of each place and draws a
     * marker for each.
     */
    public void doP2_map(final String response)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    JSONObject json = new JSONObject(response);
                    JSONArray jsonArray = json.getJSONArray("places");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONArray details = jsonArray.getJSONArray(i);
                        double lat = Double.parseDouble(details.getString(5));
                        double lng = Double.parseDouble(details.getString(6));
                        String title = details.getString(7);
                        String forecast = details.getString(8);
                        String max = details.getString(9);
                        doMapMarker(lat, lng, title, forecast, max);
                    }
                }
                catch (JSONException e)
                {
                }
            }
        });
    }

    /**
     * Decodes the downloaded image bytes and replaces the background set by doTheme.
     */
    public void doS(final byte[] data)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                ImageView iv = (ImageView) findViewById(R.id.imageView);
                iv.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            }
        });
    }

    /**
     * Fills one item per image, starts the loop in the page with the image count and shows the
     * title, which is field 3 of image 0, in the menu.
     */
    public void doI(String response) throws JSONException
    {
        String html = iHTML;
        String itemHTML = sFun.getSubString(html, "<!-- I_START -->", "<!-- I_END -->");
        String subHTML = StringUtils.replace(html, itemHTML, "<!-- I_REPLACE -->");
        String title = doWeatherReplace("|[1,i,images,0,3]|", 0, 0);
        JSONArray images = new JSONObject(response).getJSONArray("images");
        String items = "";
        String times = "";
        for (int i = 0; i < images.length(); i++)
        {
            items += doWeatherReplace(itemHTML, i, 0) + "\n";
            times += doWeatherReplace("|[1,i,images,X,1]|", i, 0) + ",";
        }
        String result = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        result = StringUtils.replace(result, "<!-- I_REPLACE -->", items);
        result = StringUtils.replace(result, "\n", "\\n");
        result = StringUtils.replace(result, "'", "&#39;");
        webViewInteractive.loadUrl("javascript:doInnerHTML('i', '" + doWeatherReplace(result, Integer.parseInt(selectedIndex), 0) + "')");
        webViewInteractive.loadUrl("javascript:doInteractiveLoop(" + String.valueOf(images.length()) + ", 0)");
        setMenuTitle(" > Maps > " + title);
    }

    /**
     * Same flow as doI, but only rows 0 to count-1 are rendered, so hidden predictions reduce the
     * frame count passed to doRadarLoop.
     */
    public void doR2(String response) throws JSONException
    {
        String html = r2HTML;
        String itemHTML = sFun.getSubString(html, "<!-- R2_START -->", "<!-- R2_END -->");
        String subHTML = StringUtils.replace(html, itemHTML, "<!-- R2_REPLACE -->");
        String title = doWeatherReplace("|[1,r2,images,0,3]|", 0, 0);
        int count = getRadarImagesCount(new JSONObject(response).getJSONArray("images"));
        String items = "";
        String times = "";
        for (int i = 0; i < count; i++)
        {
            items += doWeatherReplace(itemHTML, i, 0) + "\n";
            times += doWeatherReplace("|[1,r2,images,X,1]|", i, 0) + ",";
        }
        String result = doWeatherReplace(subHTML, Integer.parseInt(selectedIndex), 0) + "\n";
        result = StringUtils.replace(result, "<!-- R2_REPLACE -->", items);
        result = StringUtils.replace(result, "\n", "\\n");
        result = StringUtils.replace(result, "'", "&#39;");
        webViewRadar.loadUrl("javascript:doInnerHTML('r2', '" + doWeatherReplace(result, Integer.parseInt(selectedIndex), 0) + "')");
        webViewRadar.loadUrl("javascript:doRadarLoop(" + String.valueOf(count) + ", 0)");
        setMenuTitle(" > Radar > " + title);
    }

    // Replaces every |[type,file,key,index,field]| token with its value; X stands for the row
    // index and the offset is added to the field number
    public String doWeatherReplace(String html, int index, int offset)
    {
        String value;
        String token;
        // Runs until no |[ remains. Each pass replaces every copy of the first token found, so
        // repeated tokens cost one lookup.
        while (html.indexOf("|[") > -1)
        {
            String subString = sFun.getSubString(html, "|[", "]|");
            value = "";
            token = StringUtils.replace(subString, "|[", "");
            // X becomes the row index. For example, |[1,a2,places,X,10]| with index 2 becomes
            // 1,a2,places,2,10.
            String indexed = StringUtils.replace(token, "X", Integer.toString(index));
            List<String> parts = Arrays.asList(indexed.split("\\s*,\\s*"));
            // For types 1 to 4 the offset is added to the fifth part. With offset 29 the example
            // above reads field 39.
            if (parts.size() > 3 && (parts.get(0).equals("1") || parts.get(0).equals("2") || parts.get(0).equals("3") || parts.get(0).equals("4")))
            {
                parts.set(4, String.valueOf(Integer.parseInt(parts.get(4)) + offset));
            }
            try
            {
                // A token with no comma is replaced by its own text. A failed lookup becomes an
                // empty string; either way the token markers disappear and the loop moves on.
                value = parts.size() > 1 ? sFun.getWeatherValue(parts, this) : indexed;
            }
            catch (JSONException e)
            {
            }
            html = StringUtils.replace(html, "|[" + token + "]|", value);
        }
        return html;
    }

    /**
     * Cuts the adsInterstitial and ads arrays out of the a2 text by substring. It saves the enable
     * flag, start, repeat and retry, plus the banner flag, then checks whether an interstitial is
     * due. Errors are only logged.
     */
    public void serverAdsSettings(String response)
    {
        try
        {
            List<String> interstitialSettings = Arrays.asList(sFun.getSubString(response, "\"adsInterstitial\": [", "]").replace("\"", "").replace(" ", "").split(","));
            putSetting("interstitaAdsEnable", interstitialSettings.get(0));
            putSetting("interstitaAdsStart", interstitialSettings.get(1));
            putSetting("interstitaAdsRepeat", interstitialSettings.get(2));
            putSetting("interstitaAdsRetry", interstitialSettings.get(3));
            List<String> bannerSettings = Arrays.asList(sFun.getSubString(response, "\"ads\": [", "]").replace("\"", "").replace(" ", "").split(","));
            putSetting("bannerAdsEnable", bannerSettings.get(0));
            doInterstitialAds();
        }
        catch (Exception e)
        {
            System.out.println("Error serverAdsSettings:");
        }
    }

    /**
     * Sends a GET with a 60 s timeout, decodes the body as UTF-8 and routes it by clientType.
     * clientTag carries the location the request was for, and the per-location handlers record it.
     * Null or empty bodies are ignored, and a failure retries once on the backup host.
     */
    public void downloadURL(String url, final String clientType, final String clientTag)
    {
        // Spaces become + before sending. The failure retry reuses this form.
        final String clientUrl = url.replace(" ", "+");
        try
        {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(60000);
            client.addHeader("Accept-Encoding", "gzip");
            // Bodies with other content types are refused by the handler and reach onFailure.
            String[] allowedContentTypes = {"text/html", "text/plain", "image/png", "image/jpeg", "text/plain; charset=UTF-8", "text/html; charset=UTF-8"};
            client.get(StandardFunctions.serverUrl(clientUrl), new BinaryHttpResponseHandler(allowedContentTypes)
            {
                @Override
                public void onSuccess(byte[] fileData)
                {
                    try
                    {
                        System.out.println(clientType);
                        if (fileData == null)
                        {
                            return;
                        }
                        String response = new String(fileData, "UTF-8");
                        if (response.equals(""))
                        {
                            return;
                        }
                        if (clientType.equals("sync"))
                        {
                            doSync(response);
                        }
                        else if (clientType.equals("a2"))
                        {
                            swipeRefresh.setRefreshing(false);
                            try
                            {
                                sFun.saveFile(response, "a2.php", context);
                                // Radar and interactive pages keep running; any other current page
                                // is rebuilt from the new data.
                                if (currentPage != 3 && currentPage != 5)
                                {
                                    doPage(String.valueOf(currentPage));
                                }
                                doFavoritesUpdate(response);
                                // The ad settings come from the same response, so they update on
                                // every refresh.
                                serverAdsSettings(response);
                            }
                            catch (JSONException e)
                            {
                            }
                        }
                        else if (clientType.equals("a2_NC"))
                        {
                            sFun.saveFile(response, "a2.php", context);
                        }
                        else if (clientType.equals("g2"))
                        {
                            sFun.saveFile(response, "g2.php", context);
                            // Records which location g2.php is for, so invokeCall can reuse it.
                            selectedLocation_g2 = clientTag;
                            doG2();
                        }
                        else if (clientType.equals("g2_chart"))
                        {
                            // The chart handler also records the location, which lets the next g2
                            // call skip the g2 download.
                            selectedLocation_g2 = clientTag;
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doG2_chart(data.trim());
                        }
                        else if (clientType.equals("g2_chart_rain"))
                        {
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doG2_chart_rain(data.trim());
                        }
                        else if (clientType.equals("g2_chart_wind"))
                        {
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doG2_chart_wind(data.trim());
                        }
                        else if (clientType.equals("gw2"))
                        {
                            sFun.saveFile(response, "gw2.php", context);
                            selectedLocation_gw2 = clientTag;
                            doGW2();
                        }
                        else if (clientType.equals("gw2_chart"))
                        {
                            selectedLocation_gw2 = clientTag;
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doGW2_chart(data.trim());
                        }
                        else if (clientType.equals("fd"))
                        {
                            sFun.saveFile(response, "fd.php", context);
                            selectedLocation_fd = clientTag;
                            doFD();
                        }
                        else if (clientType.equals("m"))
                        {
                            sFun.saveFile(response, "m.php", context);
                            selectedLocation_m = clientTag;
                            doM();
                        }
                        else if (clientType.equals("m_chart"))
                        {
                            selectedLocation_m = clientTag;
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doM_chart(data.trim());
                        }
                        else if (clientType.equals("doMonthStatsJson_chart"))
                        {
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doMonthStatsJson_chart(data.trim());
                        }
                        else if (clientType.equals("doMonthStatsRainJson_chart"))
                        {
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doMonthStatsRainJson_chart(data.trim());
                        }
                        else if (clientType.equals("doSunshineChartJson_chart"))
                        {
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doSunshineChartJson_chart(data.trim());
                        }
                        else if (clientType.equals("doSolarChartJson_chart"))
                        {
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            doSolarChartJson_chart(data.trim());
                        }
                        else if (clientType.equals("do3pmChartJson_chart"))
                        {
                            String data = new String(fileData, "UTF-8").replace("\n", "").replace("\t", "");
                            do3pmChartJson_chart(data.trim());
                        }
                        else if (clientType.equals("w"))
                        {
                            sFun.saveFile(response, "w.php", context);
                            selectedLocation_w = clientTag;
                            doW();
                        }
                        else if (clientType.equals("r2"))
                        {
                            sFun.saveFile(response, "r2.php", context);
                            try
                            {
                                doR2(response);
                            }
                            catch (JSONException e)
                            {
                            }
                        }
                        else if (clientType.equals("i"))
                        {
                            sFun.saveFile(response, "i.php", context);
                            try
                            {
                                doI(response);
                            }
                            catch (JSONException e)
                            {
                            }
                        }
                        else if (clientType.equals("ps"))
                        {
                            sFun.saveFile(response, "ps.php", context);
                            doPS();
                        }
                        else if (clientType.equals("pk"))
                        {
                            doPK(response);
                        }
                        else if (clientType.equals("p2"))
                        {
                            sFun.saveFile(response, "p2.php", context);
                            doP2();
                        }
                        else if (clientType.equals("p2_map"))
                        {
                            doP2_map(response);
                        }
                        else if (clientType.equals("s"))
                        {
                            sFun.saveFile(response, "s.php", context);
                            doS(fileData);
                        }
                        else if (clientType.equals("menu"))
                        {
                            // Each template download saves its file and counts toward the sync
                            // progress. The menu is also reloaded at once, and observation
                            // triggers a data fetch.
                            sFun.saveFile(response, "Menu.htm", context);
                            progressSync();
                            webViewMenu.loadDataWithBaseURL("file:///android_asset/", response, "text/html", "utf-8", "");
                        }
                        else if (clientType.equals("favorite"))
                        {
                            sFun.saveFile(response, "Favorite.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("observation"))
                        {
                            sFun.saveFile(response, "Observation.htm", context);
                            progressSync();
                            getA2();
                        }
                        else if (clientType.equals("forecast"))
                        {
                            sFun.saveFile(response, "Forecast.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("radar"))
                        {
                            sFun.saveFile(response, "Radar.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("interactive"))
                        {
                            sFun.saveFile(response, "Interactive.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("more"))
                        {
                            sFun.saveFile(response, "More.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("warnings"))
                        {
                            sFun.saveFile(response, "Warnings.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("moon"))
                        {
                            sFun.saveFile(response, "Moon.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("marine"))
                        {
                            sFun.saveFile(response, "Marine.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("statistics"))
                        {
                            sFun.saveFile(response, "Statistics.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("district"))
                        {
                            sFun.saveFile(response, "District.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("settings"))
                        {
                            sFun.saveFile(response, "Settings.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("add"))
                        {
                            sFun.saveFile(response, "Add.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("info"))
                        {
                            sFun.saveFile(response, "Info.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("edit"))
                        {
                            sFun.saveFile(response, "Edit.htm", context);
                            progressSync();
                        }
                        else if (clientType.equals("transparent"))
                        {
                            sFun.saveFile(response, "Transparent.htm", context);
                            progressSync();
                        }
                    }
                    catch (NullPointerException e)
                    {
                        System.out.println("Error 2:");
                    }
                    catch (ClassCastException e)
                    {
                        System.out.println("Error 3:");
                    }
                    catch (Exception e)
                    {
                        // Any other error from a handler shows the connection dialog.
                        showMsgBox("Internet Connection Problem", "It seems we can not connect to the weather servers over the internet connection. Please check your internet connection.");
                    }
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    System.out.println("Unlock server call failed");
                    // An empty result means the URL was already on the backup host or not on the
                    // primary one, so nothing is retried.
                    String otherUrl = tryDifferentServer(clientUrl);
                    if (!otherUrl.equals(""))
                    {
                        downloadURL(otherUrl, clientType, clientTag);
                    }
                }
            });
        }
        catch (NullPointerException e)
        {
        }
        catch (ClassCastException e)
        {
            System.out.println("Error 3:");
        }
        catch (Exception e)
        {
            showMsgBox("Internet Connection Problem", "It seems we can not connect to the weather servers over the internet connection. Please check your internet connection.");
        }
    }

    /**
     * Each &-separated pair becomes one parameter, split at =. The added spaces give getSubString
     * a start or end marker at the edges of the pair.
     */
    public RequestParams getParam(String body)
    {
        RequestParams params = new RequestParams();
        List<String> pairs = Arrays.asList(body.split("&"));
        for (int i = 0; i < pairs.size(); i++)
        {
            String pair = pairs.get(i);
            params.put(sFun.getSubString(" " + pair, " ", "="), sFun.getSubString(pair + " ", "=", " "));
        }
        return params;
    }

    /**
     * POST variant of downloadURL; semicolons in the URL become %3B. Image results become base64
     * PNG data URLs shown in the observation, forecast or marine page. A failure retries once on
     * the backup host.
     */
    public void downloadPostURL(final String clientUrl, final String clientPost, final String clientType)
    {
        try
        {
            String url = StringUtils.replace(clientUrl, ";", "%3B");
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(60000);
            client.addHeader("Accept-Encoding", "gzip");
            String[] allowedContentTypes = {"text/html", "text/plain", "image/png", "image/jpeg"};
            client.post(StandardFunctions.serverUrl(url), getParam(clientPost), new BinaryHttpResponseHandler(allowedContentTypes)
            {
                @Override
                public void onSuccess(byte[] fileData)
                {
                    try
                    {
                        System.out.println(clientType);
                        if (fileData == null)
                        {
                            return;
                        }
                        if (clientType.equals("g2_1"))
                        {
                            // Base64.DEFAULT breaks lines, so the newlines are turned into \n
                            // escapes to keep the JavaScript string on one line.
                            String image = ("data:image/png;base64," + Base64.encodeToString(fileData, Base64.DEFAULT)).replace("\n", "\\n");
                            webViewObservation.loadUrl("javascript:showBase64Img('g2_1', '" + image + "')");
                        }
                        else if (clientType.indexOf("gw2_") >= 0)
                        {
                            String image = ("data:image/png;base64," + Base64.encodeToString(fileData, Base64.DEFAULT)).replace("\n", "\\n");
                            if (currentPage == 2)
                            {
                                webViewForecast.loadUrl("javascript:showBase64Img('" + clientType + "', '" + image + "')");
                            }
                            else
                            {
                                webViewMarine.loadUrl("javascript:showBase64Img('" + clientType + "', '" + image + "')");
                            }
                        }
                        else
                        {
                            new String(fileData, "iso-8859-1");
                        }
                    }
                    catch (NullPointerException e)
                    {
                    }
                    catch (ClassCastException e)
                    {
                        System.out.println("Error 3:");
                    }
                    catch (Exception e)
                    {
                        showMsgBox("Internet Connection Problem", "It seems we can not connect to the weather servers over the internet connection. Please check your internet connection.");
                    }
                }

                @Override
                public void onFailure(Throwable error, String content)
                {
                    System.out.println("Unlock server call failed");
                    String otherUrl = tryDifferentServer(clientUrl);
                    if (!otherUrl.equals(""))
                    {
                        downloadPostURL(otherUrl, clientPost, clientType);
                    }
                }
            });
        }
        catch (NullPointerException e)
        {
        }
        catch (ClassCastException e)
        {
            System.out.println("Error 3:");
        }
        catch (Exception e)
        {
            showMsgBox("Internet Connection Problem", "It seems we can not connect to the weather servers over the internet connection. Please check your internet connection.");
        }
    }

    public void putSetting(String key, String value)
    {
        // commit writes synchronously, so the value is stored before the call returns and a
        // following getSetting sees it.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads from the activity's private preferences and returns the stored string, or defaultValue
     * when the key is absent.
     */
    public String getSetting(String key, String defaultValue)
    {
        try
        {
            defaultValue = getPreferences(MODE_PRIVATE).getString(key, defaultValue).toString();
        }
        catch (NullPointerException e)
        {
        }
        return defaultValue;
    }

    /**
     * Scales by densityDpi/160; at 480 dpi, 15 becomes 45.
     */
    float getDPFromPixels(double pixels)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double densityDpi = metrics.densityDpi;
        return (float) (pixels * (densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public void doMapMarker(double lat, double lng, String title, String forecast, String max)
    {
        new LatLng(lat, lng);
        // Draws a marker on a 120 × 120 bitmap. The title is drawn twice, the black copy one unit
        // right and down of the white one as a shadow, then the forecast and maximum in smaller
        // text. Sizes and positions pass through getDPFromPixels.
        Bitmap bm = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint p = new Paint();
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_temp), 0, 0, p);
        p.setTextSize(getDPFromPixels(15));
        p.setColor(Color.BLACK);
        canvas.drawText(title + "\ufffd", getDPFromPixels(4), getDPFromPixels(19), p);
        p.setColor(Color.WHITE);
        canvas.drawText(title + "\ufffd", getDPFromPixels(3), getDPFromPixels(18), p);
        p.setTextSize(getDPFromPixels(10));
        canvas.drawText(forecast + "\ufffd", getDPFromPixels(4), getDPFromPixels(35), p);
        canvas.drawText(max + "\ufffd", getDPFromPixels(22), getDPFromPixels(35), p);
    }

    /**
     * Exposed to each page WebView under the name jb. callMe returns an empty string at once and
     * queues invokeCall on the UI thread, because JavaScript calls arrive on a WebView background
     * thread while the views may only be touched on the UI thread.
     */
    final class JavascriptBridge
    {
        @JavascriptInterface
        public String callMe(final String name, final String param)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    invokeCall(name, param);
                }
            });
            return "";
        }
    }

}
