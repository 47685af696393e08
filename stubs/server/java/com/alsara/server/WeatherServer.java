// Replacement for the app's weather servers (data-host.example, forecast-host.example and the
// backup-host.example fallback), which can't be had here. A small HTTP server on 127.0.0.1 that
// serves the page templates from stubs/server/templates and computes every other answer from the
// places in stubs/server/places.txt and the request. Start it alone with
//   mvn -q test-compile exec:exec@server -Dserver.port=8080
// and point the app at it with -Dweather.host.data-host.example=http://127.0.0.1:8080 (likewise
// forecast-host.example and backup-host.example).
package com.alsara.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class WeatherServer
{
    /** Every request line received, "GET /v2/a2.php?p=…", in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    static final int FIELDS = 341;
    static final int[] CODES = {1, 3, 4, 8, 11, 12, 16, 2, 9, 13, 14, 17};
    static final String[] RADAR_TITLES = {"64 km", "128 km", "256 km", "512 km", "6 min rain", "1 hour rain", "Rain since 9am", "24 hour rain", "Doppler wind", "National"};
    static final String[] MAP_TITLES = {"Rainfall", "MSLP", "Wind", "Pressure", "Temperature", "Humidity", "Dew Point", "Sea Swell", "Primary Swell", "Wave Height", "Swell", "Synoptic"};

    static final class Place
    {
        String id, name, state;
        double lat, lon;
        int temp, code;
        boolean marine;
        String[] warnings;
    }

    private final HttpServer http;
    private final Path dir;
    private final List<Place> places = new ArrayList<Place>();
    private String ads = "0";
    private String adsInterstitial = "0,6,36000,10";

    public WeatherServer(int port, Path dir) throws IOException
    {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("places.txt"), StandardCharsets.UTF_8))
        {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("place"))
            {
                Place p = new Place();
                p.id = f[1];
                p.name = f[2];
                p.state = f[3];
                p.lat = Double.parseDouble(f[4]);
                p.lon = Double.parseDouble(f[5]);
                p.temp = Integer.parseInt(f[6]);
                p.code = Integer.parseInt(f[7]);
                p.marine = f[8].equals("1");
                p.warnings = f[9].isEmpty() ? new String[0] : f[9].split(";");
                places.add(p);
            }
            else if (f[0].equals("ads"))
            {
                ads = f[1];
            }
            else if (f[0].equals("adsInterstitial"))
            {
                adsInterstitial = f[1];
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String base()
    {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 8080;
        WeatherServer server = new WeatherServer(port, Paths.get(System.getProperty("weather.server.dir", "stubs/server")));
        System.out.println("Weather server on " + server.base());
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST"))
            {
                q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
            }
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String own = "http://" + ex.getRequestHeaders().getFirst("Host");
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/w3_landscape/sync.txt"))
            {
                reply(ex, "text/plain", text(syncMarker()));
            }
            else if (path.startsWith("/w3_landscape/") && name.endsWith(".htm") && Files.isRegularFile(dir.resolve("templates").resolve(name)))
            {
                reply(ex, "text/html", Files.readAllBytes(dir.resolve("templates").resolve(name)));
            }
            else if (path.equals("/v2/a2.php"))
            {
                reply(ex, "text/plain", text(a2(q, own)));
            }
            else if (path.equals("/v2/g2.php"))
            {
                reply(ex, "text/plain", text(g2(place(q.get("s"), q), own)));
            }
            else if (path.startsWith("/main_site/") && name.endsWith("_chart.php"))
            {
                reply(ex, "text/plain", text(chart(name, place(q.get("s"), q))));
            }
            else if (path.equals("/v2/fd.php"))
            {
                Place p = place(q.get("s"), q);
                reply(ex, "text/html", text(body("<h3>District forecast for " + p.name + "</h3>\n<p>" + describe(p, 1) + ". Winds " + wind(p, 1) + ".</p>")));
            }
            else if (path.equals("/v2/m.php"))
            {
                Place p = place(q.get("s"), q);
                reply(ex, "text/html", text(body(p.marine ? "<h3>Coastal waters near " + p.name + "</h3>\n<p>Winds " + wind(p, 0) + ". Seas " + (1 + p.temp % 3) + " metres.</p>" : "<p>No marine forecast for " + p.name + ".</p>")));
            }
            else if (path.equals("/v2/w.php"))
            {
                reply(ex, "text/plain", text(warnings(place(q.get("s"), q))));
            }
            else if (path.equals("/v2/r2.php") || path.equals("/v2/i.php"))
            {
                reply(ex, "text/plain", text(frames(path.equals("/v2/r2.php"), place(q.get("p"), q), q.getOrDefault("t", "0"), own)));
            }
            else if (path.equals("/v2/pk.php"))
            {
                reply(ex, "text/plain", text(placeKeyword(q.getOrDefault("p", ""))));
            }
            else if (path.equals("/v2/ps.php"))
            {
                reply(ex, "text/plain", text(placeSearch(q.getOrDefault("p", ""))));
            }
            else if (path.equals("/v2/p.php"))
            {
                reply(ex, "text/plain", text(placesOf(q.getOrDefault("s", ""))));
            }
            else if (path.equals("/v2/s.php"))
            {
                reply(ex, "image/jpeg", image(320, 480, new Color(0x1B5E20), new Color(0x66BB6A), "jpg", q.getOrDefault("s", "2").hashCode()));
            }
            else if (path.equals("/v2/b64.php"))
            {
                Place p = place(q.get("s"), q);
                reply(ex, "image/png", image(200, 100, new Color(0x263238), new Color(0x4FC3F7), "png", (p.id + q.get("t")).hashCode()));
            }
            else if (path.startsWith("/v2/images/") || path.startsWith("/w/images/radar/"))
            {
                reply(ex, "image/png", image(128, 128, new Color(0x102030), new Color(0x43A047), "png", name.hashCode()));
            }
            else
            {
                reply(ex, 404, "text/plain", text("not found"));
            }
        }
        catch (RuntimeException e)
        {
            reply(ex, 500, "text/plain", text(String.valueOf(e)));
        }
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
                }
            }
        }
        return q;
    }

    private static byte[] text(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, String type, byte[] data) throws IOException
    {
        reply(ex, 200, type, data);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(data);
        }
    }

    private String syncMarker() throws IOException
    {
        long hash = 17;
        try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("templates")))
        {
            for (Path f : files.sorted().collect(Collectors.toList()))
            {
                hash = hash * 31 + java.util.Arrays.hashCode(Files.readAllBytes(f));
            }
        }
        return "sync-" + Long.toHexString(hash);
    }

    // ---- places and values ----

    /** The place by id; id 0 is the place nearest the request's lat and lon. */
    Place place(String id, Map<String, String> q)
    {
        if (id == null || id.equals("0") || id.isEmpty())
        {
            double lat = parse(q.get("lat")), lon = parse(q.get("lon"));
            Place best = places.get(0);
            for (Place p : places)
            {
                if (Math.hypot(p.lat - lat, p.lon - lon) < Math.hypot(best.lat - lat, best.lon - lon))
                {
                    best = p;
                }
            }
            return best;
        }
        for (Place p : places)
        {
            if (p.id.equals(id))
            {
                return p;
            }
        }
        throw new IllegalArgumentException("no place " + id);
    }

    private static double parse(String s)
    {
        try
        {
            return s == null ? 0 : Double.parseDouble(s);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    static int code(Place p, int day)
    {
        if (day == 0)
        {
            return p.code;
        }
        int i = 0;
        while (CODES[i] != p.code)
        {
            i++;
        }
        return CODES[(i + day) % CODES.length];
    }

    static String describe(Place p, int day)
    {
        switch (code(p, day))
        {
            case 1: case 2: case 6: case 10: return "Sunny";
            case 4: return "Cloudy";
            case 8: return "Light rain";
            case 9: return "Windy";
            case 11: case 17: return "Showers";
            case 12: return "Rain";
            case 13: return "Dusty";
            case 14: case 15: return "Snow";
            case 16: return "Storms";
            default: return "Partly cloudy";
        }
    }

    static String wind(Place p, int day)
    {
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return dirs[(p.temp + day) % 8] + " " + (10 + (p.temp * 7 + day * 5) % 30) + "km/h";
    }

    static int rain(Place p, int day)
    {
        int c = code(p, day);
        return c == 8 || c == 11 || c == 12 || c == 16 || c == 17 ? 40 + (p.temp * 3 + day * 11) % 60 : (p.temp + day * 7) % 20;
    }

    static String temp(double celsius, boolean c)
    {
        return String.valueOf(Math.round(c ? celsius : celsius * 9 / 5 + 32));
    }

    static String gmt(long offsetMillis)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    static String day(int d)
    {
        return new SimpleDateFormat("EEE", Locale.US).format(new Date(System.currentTimeMillis() + d * 86400000L));
    }

    static String json(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String array(List<String> values)
    {
        return values.stream().map(WeatherServer::json).collect(Collectors.joining(",", "[", "]"));
    }

    // ---- answers ----

    /** One row per requested id, with the field numbers the app reads. */
    List<String> row(Place p, boolean c)
    {
        List<String> r = new ArrayList<String>(Collections.nCopies(FIELDS, ""));
        r.set(0, p.name);
        r.set(1, gmt(-10 * 60000L));
        r.set(2, temp(p.temp, c));
        r.set(3, temp(p.temp - 2, c));
        r.set(4, (40 + p.temp % 50) + "%");
        r.set(7, wind(p, 0));
        r.set(10, p.id);
        r.set(11, p.state);
        r.set(24, describe(p, 0));
        r.set(26, temp(p.temp - 6, c));
        r.set(27, temp(p.temp + 4, c));
        for (int d = 1; d <= 6; d++)
        {
            r.set(24 + 4 * d, describe(p, d));
            r.set(25 + 4 * d, wind(p, d));
            r.set(26 + 4 * d, temp(p.temp - 6 + d % 3, c));
            r.set(27 + 4 * d, temp(p.temp + 4 - d % 2, c));
            r.set(61 + d, String.valueOf(code(p, d)));
            r.set(69 + d, day(d));
            r.set(77 + d, rain(p, d) + "%");
        }
        r.set(57, p.temp > 25 ? "Very High" : p.temp > 18 ? "Moderate" : "Low");
        r.set(61, String.valueOf(p.code));
        r.set(77, rain(p, 0) + "%");
        r.set(121, "6:0" + p.temp % 10 + "AM");
        r.set(128, "7:" + (10 + p.temp) + "PM");
        r.set(135, "0");
        // Recent readings: hour k's time and temperature at 136 + 29k and 137 + 29k
        for (int k = 0; k <= 7; k++)
        {
            r.set(136 + 29 * k, gmt(-k * 3600000L).substring(11, 16));
            r.set(137 + 29 * k, temp(p.temp - k * 0.5, c));
        }
        return r;
    }

    String a2(Map<String, String> q, String own)
    {
        boolean c = !"0".equals(q.get("c"));
        List<String> rows = new ArrayList<String>(), moon = new ArrayList<String>(), b64 = new ArrayList<String>();
        String[] phases = {"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous", "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent"};
        String[] ids = q.getOrDefault("p", "0").split(",");
        for (int k = 0; k < ids.length; k++)
        {
            Place p = place(ids[k], q);
            rows.add(array(row(p, c)));
            List<String> days = new ArrayList<String>();
            for (int d = 0; d < 7; d++)
            {
                int phase = (int) ((System.currentTimeMillis() / 86400000L + d) % 8);
                days.add(array(List.of(day(d), phases[phase], (6 + d) % 12 + 1 + ":1" + d + "PM", (7 + d) % 12 + 1 + ":4" + d + "AM", phase * 100 / 7 + "%")));
            }
            moon.add(days.stream().collect(Collectors.joining(",", "[", "]")));
            List<String> images = new ArrayList<String>();
            for (String t : new String[]{"g2_1", "gw2_1", "gw2_2", "gw2_3", "gw2_4", "gw2_5", "gw2_6"})
            {
                images.add(own + "/v2/b64.php");
                images.add("s=" + p.id + "&t=" + t);
            }
            b64.add(json("b64_" + k) + ": " + array(images));
        }
        return "{\"places\": [" + String.join(",\n", rows) + "],\n\"moon\": [" + String.join(",", moon) + "],\n"
                + String.join(",\n", b64) + ",\n\"ads\": [" + ads + "],\n\"adsInterstitial\": [" + adsInterstitial + "]}";
    }

    String g2(Place p, String own)
    {
        List<String> details = List.of((40 + p.temp % 50) + "%", (1005 + p.temp % 15) + " hPa", (p.temp - 8) + "", rain(p, 0) / 10 + " mm", wind(p, 0), "10 km");
        List<String> radar = List.of(gmt(-6 * 60000L), p.name + " radar", own + "/v2/images/r2_" + p.id + "_0_0.png", p.state, "base_" + p.id + ".png", "locations_" + p.id + ".png");
        return "{\"details\": " + array(details) + ", \"radar\": " + array(radar) + "}";
    }

    String chart(String name, Place p)
    {
        int n = name.startsWith("g2_") ? 24 : name.startsWith("gw2_") ? 6 : 12;
        List<String> labels = new ArrayList<String>(), values = new ArrayList<String>();
        for (int i = 0; i < n; i++)
        {
            labels.add(n == 24 ? gmt(-(23 - i) * 3600000L).substring(11, 13) + ":00" : n == 6 ? day(i + 1) : new SimpleDateFormat("MMM", Locale.US).format(new Date(0L + i * 2629746000L)));
            double v = name.contains("rain") ? rain(p, i) : name.contains("sunshine") ? 5 + (p.temp + i) % 8 : name.contains("solar") ? 10 + (p.temp * 2 + i * 3) % 20 : p.temp - 5 + (i * 7 + p.temp) % 11;
            values.add(String.valueOf(v));
        }
        return "{\"chart\": " + json(name.replace(".php", "")) + ", \"place\": " + json(p.name) + ", \"labels\": " + array(labels) + ", \"values\": [" + String.join(",", values) + "]}";
    }

    static String body(String html)
    {
        return "<html>\n<head><title>Weather</title></head>\n<body style=\"background-color:transparent\">\n" + html + "\n</body>\n</html>\n";
    }

    String warnings(Place p)
    {
        List<String> rows = new ArrayList<String>();
        rows.add(array(List.of(p.name + ", " + p.state)));
        for (String w : p.warnings)
        {
            rows.add(array(List.of(w, "Issued for " + p.name + " at " + gmt(-3600000L).substring(11, 16) + " GMT")));
        }
        return "{\"warnings\": [" + String.join(",", rows) + "]}";
    }

    String frames(boolean radar, Place p, String t, String own)
    {
        int view = Integer.parseInt(t);
        boolean predictions = radar && view <= 3;
        int count = radar ? (view <= 3 ? 9 : 4) : 5;
        String title = radar ? p.name + " " + RADAR_TITLES[view] : MAP_TITLES[view];
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++)
        {
            long offset = radar ? (i - 5) * 6 * 60000L : i * 6 * 3600000L;
            boolean predicted = predictions && i >= 6;
            rows.add(array(List.of(own + "/v2/images/" + (radar ? "r2_" : "i_") + p.id + "_" + t + "_" + i + ".png", gmt(offset), String.valueOf(i), title, predicted ? "1" : "0")));
        }
        return "{\"images\": [" + String.join(",", rows) + "]}";
    }

    String placeKeyword(String text)
    {
        List<String> rows = new ArrayList<String>();
        for (Place p : places)
        {
            if (!text.isEmpty() && p.name.toLowerCase(Locale.US).startsWith(text.toLowerCase(Locale.US)))
            {
                rows.add(array(List.of(p.id, p.name, p.state)));
            }
        }
        return "{\"place\": [" + String.join(",", rows) + "]}";
    }

    String placeSearch(String text)
    {
        List<String> states = new ArrayList<String>();
        for (Place p : places)
        {
            if (p.name.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US)) && !states.contains(p.state))
            {
                states.add(p.state);
            }
        }
        String first = states.isEmpty() ? "" : states.get(0);
        return "{\"search\": " + array(List.of(text, String.valueOf(states.size()), first)) + "}";
    }

    String placesOf(String state)
    {
        List<String> rows = new ArrayList<String>();
        for (Place p : places)
        {
            if (p.state.equalsIgnoreCase(state) || p.id.equals(state))
            {
                rows.add(array(List.of(p.id, p.name, p.state, temp(p.temp, true), describe(p, 0))));
            }
        }
        return "{\"places\": [" + String.join(",", rows) + "]}";
    }

    /** A small picture: one solid shape on a plain ground, placed by the seed. */
    static byte[] image(int w, int h, Color ground, Color shape, String format, int seed)
    {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(ground);
        g.fillRect(0, 0, w, h);
        g.setColor(shape);
        int size = Math.min(w, h) / 2, x = Math.floorMod(seed, w - size), y = Math.floorMod(seed / 7, h - size);
        g.fillOval(x, y, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(im, format, out);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
