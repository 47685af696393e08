/*
 * Keeps home-screen weather widgets current by fetching forecast or radar data over HTTP and
 * pushing it into RemoteViews. startUpdate picks the path from the layout in the intent. The
 * weather path downloads one JSON reply and fills text and icon views. The radar path downloads a
 * JSON reply and then three images, each applied by its own partial update. Each fetch, and the
 * clock refresh, reschedules itself on a Handler. The coordinates that doLocation and the location
 * listener write into shared fields are read when each request URL is built.
 */
package com.alsara.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWidgetService extends AppWidgetProvider {

    /**
     * Helper assigned in doUpdate and doUpdateRadar before any download starts; the response
     * callbacks later use this same instance to pull values out of the JSON.
     */
    private StandardFunctions sFun;

    public void startUpdate(Intent intent, Context context) {
        startUpdate(intent, context, true);
    }

    /**
     * Entry point for one refresh. If the intent has no layout extra, the main layout is assumed.
     * The radar layout takes the radar path and every other layout takes the weather path. The
     * minute clock is started only for the main, large and forecast layouts, and only when doTime
     * is true.
     */
    public void startUpdate(Intent intent, Context context, Boolean doTime) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        int widgetlayout = intent.getIntExtra("widgetlayout", R.layout.widgetlayoutmain);

        if (widgetlayout == R.layout.widgetlayoutradar) {
            System.out.println("WIDGET Radar");
            doUpdateRadar(context, appWidgetManager, appWidgetIds,widgetlayout);
        } else { doUpdate(context, appWidgetManager,appWidgetIds,widgetlayout);
            System.out.println("WIDGET Weather");
        }

        if ((widgetlayout == R.layout.widgetlayoutmain) || (widgetlayout == R.layout.widgetlayoutlarge) || (widgetlayout == R.layout.widgetlayoutforecast)) {
            if (doTime) {
                updateWidgetTime(context, appWidgetManager,appWidgetIds,widgetlayout);
                System.out.println("WIDGET HAS TIME");
            }
        }
    }

    /**
     * Schedules its own rerun every 600000 ms (10 minutes) on the calling thread's Looper, then
     * fetches the weather JSON. The reply is handled asynchronously in downloadURL under type
     * "a2". Any exception while building the request is swallowed, but the rerun is already posted
     * before that point.
     */
    public void doUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final int widgetlayout) {

        // A no-argument Handler binds to the current thread's Looper, so this must be called on a
        // thread that has one, such as the main thread.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doUpdate(context, appWidgetManager, appWidgetIds, widgetlayout);
            }
        };
        handler.postDelayed(runnable, 600000);


        try {
            System.out.println("DO UPDATE");
            doLocation(context);
            sFun = new StandardFunctions();
            String widgetLocation = sFun.readFile("top.location", context);
            // Locale.US keeps the decimal point a dot in the coordinates, e.g. a latitude of 0
            // becomes "0.0000000". Spaces, such as those in the stored location name, are replaced
            // with %20 so the URL stays valid.
            String serverCommand = String.format(Locale.US, "https://forecast-host.example/v2/a2.php?v=3.18.91&p=%s&c=%s&lat=%1.7f&lon=%1.7f", widgetLocation, "1", latitude, longitude).replace(" ", "%20");
            downloadURL(serverCommand, "a2", 0, context, appWidgetManager, widgetlayout);
        } catch (Exception e) {}
    }

    /**
     * Same schedule-then-fetch pattern as doUpdate, but it requests the radar endpoint and tags
     * the reply "g2" so that downloadURL routes it to updateWidgetContentRadar.
     */
    public void doUpdateRadar(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final int widgetlayout) {

        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doUpdateRadar(context, appWidgetManager, appWidgetIds,widgetlayout);
            }
        };
        handler.postDelayed(runnable, 600000);


        try {
            System.out.println("DO UPDATE RADAR");
            doLocation(context);
            sFun = new StandardFunctions();
            String widgetLocation = sFun.readFile("top.location", context);
            String serverCommand = String.format(Locale.US, "https://forecast-host.example/v2/g2.php?v=3.18.91&s=%s&c=%s&lat=%1.7f&lon=%1.7f", widgetLocation, "1", latitude, longitude).replace(" ", "%20");
            downloadURL(serverCommand, "g2", 0, context, appWidgetManager,widgetlayout);
        } catch (Exception e) {}
    }

    /**
     * Refreshes the clock views and schedules the next run for the start of the next minute. For
     * example, if the current second is 45, the delay is (60 - 45) * 1000 = 15000 ms. When
     * appWidgetIds is null, only the rescheduling happens.
     */
    public void updateWidgetTime(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final int widgetlayout) {

        Date todaysDate = new Date();
        // Pattern "s" gives the seconds without padding, from 0 to 59, so parseInt below always
        // receives a plain integer.
        SimpleDateFormat sdf = new SimpleDateFormat("s");
        String currentSecs = sdf.format(todaysDate);
        System.out.println("DO TIME:" + currentSecs);

        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateWidgetTime(context, appWidgetManager, appWidgetIds,widgetlayout);
            }
        };

        int secs = Integer.parseInt(currentSecs);
        handler.postDelayed(runnable, (60 - secs) * 1000);

        if (appWidgetIds != null) {
            for(int widgetId : appWidgetIds) {

                PendingIntent pendingIntent = PendingIntent.getActivity(context,0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                // A RemoteViews with only the time fields is applied as a partial update, so widget
                // content set elsewhere stays.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetlayout);

                // Display current time
                todaysDate = new Date();
                // The hour is in 12-hour form without padding ("h"), and the minutes are
                // zero-padded ("mm"). The AM/PM marker goes to its own view.
                sdf = new SimpleDateFormat("h");
                String currentTime = sdf.format(todaysDate);
                remoteViews.setTextViewText(R.id.hour, currentTime);

                sdf = new SimpleDateFormat("mm");
                currentTime = sdf.format(todaysDate);
                remoteViews.setTextViewText(R.id.minute, currentTime);

                sdf = new SimpleDateFormat("a");
                currentTime = sdf.format(todaysDate);
                remoteViews.setTextViewText(R.id.ampm, currentTime);

                sdf = new SimpleDateFormat("EEE");
                // The day name and the "d MMM" date are upper-cased before display.
                currentTime = sdf.format(todaysDate).toUpperCase();
                remoteViews.setTextViewText(R.id.day, currentTime);

                sdf = new SimpleDateFormat("d MMM");
                currentTime = sdf.format(todaysDate).toUpperCase();
                remoteViews.setTextViewText(R.id.date, currentTime);

                remoteViews.setOnClickPendingIntent(R.id.full_widget, pendingIntent);

                // Each widget id is updated separately with the ids passed in the intent, unlike
                // the content methods, which update every id of a provider class.
                appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
            }
        }
    }

    /**
     * Loads a bitmap from the app's assets by file name. If open fails, the IOException is
     * swallowed and the stream stays null. The stream is closed only if it was opened.
     */
    public Bitmap getWeatherImage(Context context, String filename) {
        AssetManager assetMgr = context.getAssets();
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = assetMgr.open(filename);
        } catch (IOException e) {
        }
        bmp = BitmapFactory.decodeStream(is);
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
        }
        return bmp;
    }

    /**
     * Parses the JSON reply and fills the widget views. Each value comes from a comma-separated
     * field spec that is split into tokens, with spaces around commas trimmed, and passed with the
     * JSON to getWeatherJSON. The extra sun, wind, UV, updated and forecast views are filled only
     * for the main, large and forecast layouts. The result goes to every widget id of the provider
     * class matching the layout.
     */
    public void updateWidgetContent(String returned, Context context, AppWidgetManager appWidgetManager, int widgetlayout) throws JSONException {

        JSONObject json = new JSONObject(returned);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetlayout);

        String fieldinfo = "3,a2,places,0,61,1,places,0,121,128,135,lrg";
        // The returned string is used as an asset file name for the icon image.
        List tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        String weatherpic = sFun.getWeatherJSON(tmpList, json);
        remoteViews.setImageViewBitmap(R.id.weather_icon, getWeatherImage(context, weatherpic));

        fieldinfo = "1,a2,places,0,0";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        String weathertitle = sFun.getWeatherJSON(tmpList, json);
        remoteViews.setTextViewText(R.id.title, weathertitle);


        fieldinfo = "1,a2,places,0,24";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        String weatherdesc = sFun.getWeatherJSON(tmpList, json);
        remoteViews.setTextViewText(R.id.description, weatherdesc);

        fieldinfo = "1,a2,places,0,2";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        String weathercurrent = sFun.getWeatherJSON(tmpList, json);
        remoteViews.setTextViewText(R.id.current, weathercurrent);


        fieldinfo = "1,a2,places,0,3";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        String weatherfeels = sFun.getWeatherJSON(tmpList, json);
        remoteViews.setTextViewText(R.id.feels, weatherfeels);


        fieldinfo = "1,a2,places,0,27";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        String weathermax = sFun.getWeatherJSON(tmpList, json);
        remoteViews.setTextViewText(R.id.max, weathermax);


        fieldinfo = "1,a2,places,0,26";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        String weathermin = sFun.getWeatherJSON(tmpList, json);
        remoteViews.setTextViewText(R.id.min, weathermin);


        fieldinfo = "1,a2,places,0,77";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        String weatherrain = sFun.getWeatherJSON(tmpList, json);
        remoteViews.setTextViewText(R.id.rain, weatherrain);

        if ((widgetlayout == R.layout.widgetlayoutmain) || (widgetlayout == R.layout.widgetlayoutlarge) || (widgetlayout == R.layout.widgetlayoutforecast)) {

            fieldinfo = "1,a2,places,0,121";
            tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
            String weathersunrise = sFun.getWeatherJSON(tmpList, json);
            remoteViews.setTextViewText(R.id.sunrise, weathersunrise);


            fieldinfo = "1,a2,places,0,128";
            tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
            String weathersunset = sFun.getWeatherJSON(tmpList, json);
            remoteViews.setTextViewText(R.id.sunset, weathersunset);


            fieldinfo = "1,a2,places,0,7";
            tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
            String weatherwind = sFun.getWeatherJSON(tmpList, json);
            remoteViews.setTextViewText(R.id.wind, weatherwind);


            fieldinfo = "1,a2,places,0,57";
            tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
            // "Moderate" is shortened to "Mod" to fit the UV view.
            String weatheruv = sFun.getWeatherJSON(tmpList, json).replace("Moderate", "Mod");
            remoteViews.setTextViewText(R.id.uv, weatheruv);

            fieldinfo = "1,a2,places,0,1";
            tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
            String weatherupdated = sFun.getWeatherJSON(tmpList, json);
            // " GMT" is appended so that the "zzz" pattern parses the server time as GMT.
            // newFormatDate then shows it in the device's time zone as, for example, "Updated 3:05
            // PM".
            remoteViews.setTextViewText(R.id.updated, "Updated " + newFormatDate(weatherupdated + " GMT", "yyyy-MM-dd HH:mm:ss zzz", "h:mm a"));

            if (widgetlayout == R.layout.widgetlayoutforecast) {
                updateWidgetContentForecast(context,json,remoteViews);
            }
        }

        remoteViews.setOnClickPendingIntent(R.id.full_widget, pendingIntent);

        ComponentName thisWidget;

        if (widgetlayout==R.layout.widgetlayoutlarge) {
            thisWidget = new ComponentName(context,WidgetLayoutLarge.class);
        } else
        if (widgetlayout==R.layout.widgetlayoutsimple) {
            thisWidget = new ComponentName(context,WidgetLayoutSimple.class);
        } else
        if (widgetlayout==R.layout.widgetlayoutforecast) {
            thisWidget = new ComponentName(context,WidgetLayoutForecast.class);
        } else
        if (widgetlayout==R.layout.widgetlayoutradar) {
            thisWidget = new ComponentName(context,WidgetLayoutRadar.class);
        } else {
            thisWidget = new ComponentName(context,WidgetLayoutMain.class);
        }
        // The target is chosen by the provider class for the layout, with the main provider as the
        // fallback, and not by the ids in the intent. A partial update leaves views not set here
        // unchanged.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }
    // set widget forecast views
    public void updateWidgetContentForecast(Context context, JSONObject json, RemoteViews remoteViews) throws JSONException {
        List tmpList ;
        // Fills six forecast slots whose view ids are looked up by name, "f1_day" through
        // "f6_day", and so on. Field numbers come from o. With o = 1 the fields are day 70, rain
        // 78, description 28, max 31, min 30, and the icon spec field is "62". With o = 6 they are
        // 75, 83, 48, 51, 50 and "67".
        final int order[] = {1,2,3,4,5,6};

        for (int o : order) {
            tmpList = new ArrayList(Arrays.asList(("1,a2,places,0,"+(69+o)).split("\\s*,\\s*")));
            remoteViews.setTextViewText(context.getResources().getIdentifier("f"+o+"_day", "id", context.getPackageName()), sFun.getWeatherJSON(tmpList, json));

            tmpList = new ArrayList(Arrays.asList(("1,a2,places,0,"+(77+o)).split("\\s*,\\s*")));
            remoteViews.setTextViewText(context.getResources().getIdentifier("f"+o+"_rain", "id", context.getPackageName()), sFun.getWeatherJSON(tmpList, json));

            tmpList = new ArrayList((Arrays.asList(("1,a2,places,0,"+((o*4)+24)).split("\\s*,\\s*"))));
            remoteViews.setTextViewText(context.getResources().getIdentifier("f"+o+"_description", "id", context.getPackageName()), sFun.getWeatherJSON(tmpList, json));

            tmpList = new ArrayList((Arrays.asList(("1,a2,places,0,"+((o*4)+27)).split("\\s*,\\s*"))));
            remoteViews.setTextViewText(context.getResources().getIdentifier("f"+o+"_max", "id", context.getPackageName()), sFun.getWeatherJSON(tmpList, json));

            tmpList = new ArrayList((Arrays.asList(("1,a2,places,0,"+((o*4)+26)).split("\\s*,\\s*"))));
            remoteViews.setTextViewText(context.getResources().getIdentifier("f"+o+"_min", "id", context.getPackageName()), sFun.getWeatherJSON(tmpList, json));

            // String concatenation builds the icon field as "6" followed by 1+o, so o = 1 gives
            // "62", not 6+2.
            tmpList = new ArrayList(Arrays.asList(("3,a2,places,0,6"+(1+o)+",1,places,0,121,128,135,lrg").split("\\s*,\\s*")));
            remoteViews.setImageViewBitmap(context.getResources().getIdentifier("f"+o+"_weather_icon", "id", context.getPackageName()), getWeatherImage(context, sFun.getWeatherJSON(tmpList, json)));
        }
    }

    /**
     * Handles the "g2" reply. It reads three image locations and starts a separate download for
     * each, tagged with the view it fills. The update sent here carries only the click intent. The
     * images arrive later in any order through updateWidgetContentRadarImg.
     */
    public void  updateWidgetContentRadar(String returned, Context context, AppWidgetManager appWidgetManager, int widgetlayout) throws JSONException {

        JSONObject json = new JSONObject(returned);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetlayout);


        String fieldinfo;
        List tmpList;
        String weatherpic;
        ComponentName thisWidget;

        // Radar image
        fieldinfo = "1,g2,radar,-,2";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        // This first value is passed to downloadURL without adding a host or path.
        weatherpic = sFun.getWeatherJSON(tmpList, json);
        System.out.println("Radar Img:" + weatherpic);
        // Each of the three images is fetched separately. Each download later applies a partial
        // update holding only that image and the click intent.
        downloadURL(weatherpic, "radar_img", R.id.radar_img, context, appWidgetManager,widgetlayout);

        fieldinfo = "1,g2,radar,-,4";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        // The bottom and top images are relative names, prefixed with the radar image path on the
        // primary host.
        weatherpic = "images/radar/" + sFun.getWeatherJSON(tmpList, json);
        System.out.println("RADAR BOTTOM"+weatherpic);
        downloadURL("https://forecast-host.example/w/" + weatherpic, "radar_img_bottom", R.id.radar_bottom_img, context, appWidgetManager,widgetlayout);

        fieldinfo = "1,g2,radar,-,5";
        tmpList = new ArrayList(Arrays.asList(fieldinfo.split("\\s*,\\s*")));
        weatherpic = "images/radar/" + sFun.getWeatherJSON(tmpList, json);
        System.out.println("RADAR TOP"+weatherpic);
        downloadURL("https://forecast-host.example/w/" + weatherpic, "radar_img_top", R.id.radar_top_img, context, appWidgetManager,widgetlayout);

        remoteViews.setOnClickPendingIntent(R.id.full_widget, pendingIntent);

        if (widgetlayout==R.layout.widgetlayoutradar) {
            thisWidget = new ComponentName(context,WidgetLayoutRadar.class);
        } else {
            thisWidget = new ComponentName(context,WidgetLayoutMain.class);
        }

        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);

    }

    /**
     * Decodes downloaded image bytes into the single view fieldId and pushes a partial update, so
     * the other two radar images already shown stay in place. The target ids come from the radar
     * provider when the layout is radar, otherwise from the main provider.
     */
    public void  updateWidgetContentRadarImg(int fieldId, byte[] weatherpic, Context context, AppWidgetManager appWidgetManager, int widgetlayout) throws JSONException {

        PendingIntent pendingIntent = PendingIntent.getActivity(context,0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetlayout);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_4444 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves the bitmap
        // data carried by the RemoteViews.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        remoteViews.setImageViewBitmap(fieldId, BitmapFactory.decodeByteArray(weatherpic, 0, weatherpic.length, options));

        remoteViews.setOnClickPendingIntent(R.id.full_widget, pendingIntent);

        ComponentName thisWidget;

        if (widgetlayout==R.layout.widgetlayoutradar) {
            thisWidget = new ComponentName(context,WidgetLayoutRadar.class);
        } else {
            thisWidget = new ComponentName(context,WidgetLayoutMain.class);
        }

        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
    }

    /**
     * Parses inputDate with one pattern and formats it with another in the device's default time
     * zone.
     */
    public String newFormatDate(String inputDate, String format, String wantedFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        Date newDate = new Date();
        try {
            // If parsing fails, newDate keeps the current time from above, so the current time is
            // shown instead of nothing.
            newDate = sdf.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat writeFormat = new SimpleDateFormat(wantedFormat);
        writeFormat.setTimeZone(TimeZone.getDefault());
        return writeFormat.format(newDate);
    }

    /**
     * Fetches clientURL asynchronously and routes the body by clientType. "a2" and "g2" are
     * decoded as UTF-8 JSON text. The three radar image types pass the raw bytes along with
     * fieldId. fieldId is 0 for the JSON types and is not used for them. When a request fails, it
     * retries once through the backup host.
     */
    public void downloadURL(String clientURL, final String clientType, final int fieldId, final Context context, final AppWidgetManager appWidgetManager, final int widgetlayout) {

        // The response handler accepts only these content types. A reply of any other type is
        // handled as a failure and follows the backup-host retry below.
        String[] ALLOWED_TYPES = new String[] { "text/html", "text/plain", "image/png", "image/jpeg" };
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            // Requests time out after 60000 ms, i.e. 60 seconds.
            client.setTimeout(60000);
            client.addHeader("Accept-Encoding", "gzip");
            // The request goes to the URL returned by StandardFunctions.serverUrl. The retry below
            // rewrites the URL as it was before that call.
            client.get(StandardFunctions.serverUrl(clientURL), new BinaryHttpResponseHandler(ALLOWED_TYPES) {
                @Override
                public void onSuccess(byte[] binaryData) {

                    String returned;
                    try {
                        System.out.println(clientType);
                        if (binaryData == null) {
                            return;
                        }
                        // The server's text is UTF-8, as in the app.
                        returned = new String(binaryData, "UTF-8");
                        // A null or empty body ends the callback without touching the widget.
                        // Exceptions from parsing or updating are caught and only printed.
                        if (returned.equals("")) {
                            return;
                        }
                        // A type string that matches none of these branches is ignored.
                        if (clientType.equals("a2")) {
                            updateWidgetContent(returned, context, appWidgetManager,widgetlayout);
                        } else if (clientType.equals("g2")) {
                            System.out.println("G2:" + returned);
                            updateWidgetContentRadar(returned, context, appWidgetManager,widgetlayout);
                        } else if (clientType.equals("radar_img")) {
                            updateWidgetContentRadarImg(fieldId, binaryData, context, appWidgetManager,widgetlayout);
                        } else if (clientType.equals("radar_img_bottom")) {
                            updateWidgetContentRadarImg(fieldId, binaryData, context, appWidgetManager,widgetlayout);
                        } else if (clientType.equals("radar_img_top")) {
                            updateWidgetContentRadarImg(fieldId, binaryData, context, appWidgetManager,widgetlayout);
                        }
                    } catch (NullPointerException npe) {
                        System.out.println("Error 1:" + npe.getMessage());
                    } catch (Exception e) {
                        System.out.println("Error 2:" + e.getMessage());
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    System.out.println("Unlock server call failed");
                    // tryDifferentServer returns "" for a URL that is not on the primary host.
                    // That includes the backup URL itself, so each request gets at most one retry.
                    String aUrlTry = tryDifferentServer(clientURL);
                    if (!aUrlTry.equals("")) {downloadURL(aUrlTry, clientType,fieldId, context, appWidgetManager,widgetlayout);}
                }

            });
        } catch (ClassCastException n){
            System.out.println("Error 3:");
        } catch (Exception e){
            System.out.println("Error 4:");
        }

    }

    /**
     * Swaps the primary host for the backup host. Any other URL yields "", which means no retry.
     */
    public String tryDifferentServer(String aOriginalUrl) {
        if (aOriginalUrl.contains("//forecast-host.example/")) {
            System.out.println("Try Different Server");
            return aOriginalUrl.replace("https://forecast-host.example/","https://backup-host.example/" );
        } else {
            return "";
        }
    }

    // LOCATION STUFF

    private double latitude = 0;
    /**
     * Coordinates shared by doLocation, the listener and the URL builders. They start at 0, so
     * requests made before any fix carry 0.0000000 for both.
     */
    private double longitude = 0;

    /**
     * Stores the last known position, preferring the network provider. GPS is read only when the
     * network provider is disabled or has no last known fix. Requesting updates registers the
     * listener, so later fixes overwrite the fields asynchronously. Because the callers read the
     * fields right after this returns, those later fixes only reach subsequent refreshes. If
     * neither provider is enabled, the coordinates stay unchanged.
     */
    public void doLocation(Context context) {

        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gps_enabled || network_enabled) {
                Location net_loc=null, gps_loc=null;

                if (network_enabled) {
                    // Updates are asked for at most every 1000 ms and only after 500 m of
                    // movement.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500, locationListener);
                    Log.d("Network", "Network Enabled");
                    if (lm != null) {
                        net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (net_loc != null) {
                            latitude = net_loc.getLatitude();
                            longitude = net_loc.getLongitude();
                        }
                    }
                }

//get gps location
                if (gps_enabled && net_loc == null) {
                    // GPS uses the same interval and distance limits as the network request above.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, locationListener);
                    Log.d("GPS", "GPS Enabled");
                    if (lm != null) {
                        gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (gps_loc != null) {
                            latitude = gps_loc.getLatitude();
                            longitude = gps_loc.getLongitude();
                        }
                    }
                }
            }


        } catch(Exception ex) {
            ex.printStackTrace();
        }

        System.out.println("Lat 1:" + latitude  +  "\n" + "Long:" + longitude);

    }

    /**
     * Feeds location callbacks into the shared coordinates. Enable and status changes are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateWithNewLocation(location);
        }
        @Override
        public void onProviderDisabled(String provider) {
            // Passing null makes updateWithNewLocation keep the last coordinates when a provider
            // is turned off.
            updateWithNewLocation(null);
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Overwrites the shared coordinates only for a non-null location.
     */
    private void updateWithNewLocation(Location newLocation) {
        if (newLocation != null) {

            latitude = newLocation.getLatitude();
            longitude = newLocation.getLongitude();

            System.out.println("Lat 2:" + latitude  + "\n" + "Long:" + longitude);

        }
    }

}
