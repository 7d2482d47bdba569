/*
 * Replacement for the weather server (https://api.accuweather.com), which can't be had here. A
 * plain HTTPS server on this machine that answers the paths and fields AWClient and
 * AutoCompleteAdapter read, computed from its own data file (weather-stub/cities.tsv) for the time
 * asked. The app's fixed host name reaches it through JVM settings only: -Djdk.net.hosts.file maps
 * the name to the loopback address, and the trust store holds this server's own certificate
 * (target/weather-stub.p12, made by the build). The start and the tests start it in-process; it
 * also runs by itself through main().
 */
package com.motorola.commandcenter3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WeatherServer {
    private static final String[] TYPES = {"", "Rain", "Snow", "Ice", "Mix"};
    private static final double NEAR_KM = 100;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private static HttpsServer sServer;

    /** One city of the data file. */
    static final class City {
        String key, name, stateId, state, countryId, country, postal, phrase;
        double lat, lon;
        int temp, icon, high, low, precip, type, start, length;
    }

    private final List<City> mCities = new ArrayList<>();

    private WeatherServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("/weather-stub/cities.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                City c = new City();
                c.key = f[0]; c.name = f[1]; c.stateId = f[2]; c.state = f[3]; c.countryId = f[4];
                c.country = f[5]; c.postal = f[6]; c.lat = Double.parseDouble(f[7]);
                c.lon = Double.parseDouble(f[8]); c.temp = Integer.parseInt(f[9]);
                c.icon = Integer.parseInt(f[10]); c.phrase = f[11]; c.high = Integer.parseInt(f[12]);
                c.low = Integer.parseInt(f[13]); c.precip = Integer.parseInt(f[14]);
                c.type = Integer.parseInt(f[15]); c.start = Integer.parseInt(f[16]);
                c.length = Integer.parseInt(f[17]);
                mCities.add(c);
            }
        }
    }

    /** Starts the server once for this JVM, on port weather.stub.port (443 by default). */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        try {
            WeatherServer data = new WeatherServer();
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("weather.stub.keystore",
                    "target/weather-stub.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            int port = Integer.getInteger("weather.stub.port", 443);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", data::handle);
            server.setExecutor(Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "weather-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            sServer = server;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("weather server replacement did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("weather server replacement on 127.0.0.1:" + sServer.getAddress().getPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // Only the q parameter is read. Every other query parameter, the API key included, is
        // ignored, so no key is checked, whereas the real AccuWeather service refuses a request
        // that has no valid apikey.
        String body = answer(path, query.getOrDefault("q", ""), ZonedDateTime.now(ZoneId.systemDefault()));
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON answer for a path, or null for an unknown path or key (a 404). */
    String answer(String path, String q, ZonedDateTime now) {
        if (path.equals("/locations/v1/cities/geoposition/search.json")) {
            City c = nearest(q);
            return c == null ? null : location(c, true);
        }
        if (path.equals("/locations/v1/search")) {
            List<String> found = new ArrayList<>();
            for (City c : mCities) {
                if (!q.isEmpty() && (c.postal.equalsIgnoreCase(q) || c.name.equalsIgnoreCase(q))) {
                    found.add(location(c, true));
                }
            }
            return "[" + String.join(",", found) + "]";
        }
        if (path.equals("/locations/v1/cities/autocomplete.json")) {
            List<String> found = new ArrayList<>();
            for (City c : mCities) {
                if (!q.isEmpty() && c.name.toLowerCase(Locale.ROOT).startsWith(q.toLowerCase(Locale.ROOT))) {
                    found.add(location(c, false));
                }
            }
            return "[" + String.join(",", found) + "]";
        }
        if (path.equals("/forecasts/v1/minute.json")) {
            City c = nearest(q);
            return c == null ? null : minuteCast(c, now);
        }
        String key = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
        City c = byKey(key);
        if (c == null) {
            return null;
        }
        if (path.startsWith("/currentconditions/v1/")) {
            int temp = temperatureAt(c, now);
            // Current conditions carry Temperature and RealFeelTemperature only under Imperial,
            // while the real service returns both a Metric and an Imperial value.
            return "[{\"WeatherText\":" + str(c.phrase) + ",\"WeatherIcon\":" + c.icon
                    + ",\"Temperature\":{\"Imperial\":{\"Value\":" + temp + ",\"Unit\":\"F\"}}"
                    + ",\"RealFeelTemperature\":{\"Imperial\":{\"Value\":" + realFeel(c, temp)
                    + ",\"Unit\":\"F\"}},\"MobileLink\":" + str(link(c, "current-weather")) + "}]";
        }
        if (path.startsWith("/imagery/v1/maps/radsat/")) {
            return "{\"MobileLink\":" + str(link(c, "weather-radar")) + "}";
        }
        if (path.startsWith("/forecasts/v1/daily/1day/") || path.startsWith("/forecasts/v1/daily/5day/")) {
            int days = path.contains("/5day/") ? 5 : 1;
            List<String> list = new ArrayList<>();
            for (int d = 0; d < days; d++) {
                ZonedDateTime day = now.truncatedTo(ChronoUnit.DAYS).plusHours(7).plusDays(d);
                int shift = (Integer.parseInt(c.key) + d) % 5 - 2;
                int precip = Math.max(0, c.precip - 10 * d);
                list.add("{\"Date\":" + str(DATE.format(day))
                        + ",\"Temperature\":{\"Minimum\":{\"Value\":" + (c.low + shift)
                        + ",\"Unit\":\"F\"},\"Maximum\":{\"Value\":" + (c.high + shift) + ",\"Unit\":\"F\"}}"
                        + ",\"Day\":{\"Icon\":" + c.icon + ",\"IconPhrase\":" + str(c.phrase)
                        + ",\"PrecipitationProbability\":" + precip + "}"
                        + ",\"Night\":{\"Icon\":" + nightIcon(c.icon) + ",\"IconPhrase\":" + str(c.phrase)
                        + ",\"PrecipitationProbability\":" + precip + "}"
                        + ",\"MobileLink\":" + str(link(c, "daily-weather-forecast?day=" + (d + 1))) + "}");
            }
            // The daily answer holds only DailyForecasts, without the Headline object the real
            // service also returns.
            return "{\"DailyForecasts\":[" + String.join(",", list) + "]}";
        }
        if (path.startsWith("/forecasts/v1/hourly/12hour/")) {
            List<String> list = new ArrayList<>();
            for (int h = 1; h <= 12; h++) {
                ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS).plusHours(h);
                int icon = hour.getHour() >= 20 || hour.getHour() < 6 ? nightIcon(c.icon) : c.icon;
                list.add("{\"DateTime\":" + str(DATE.format(hour)) + ",\"WeatherIcon\":" + icon
                        + ",\"IconPhrase\":" + str(c.phrase) + ",\"Temperature\":{\"Value\":"
                        + temperatureAt(c, hour) + ",\"Unit\":\"F\"},\"MobileLink\":"
                        + str(link(c, "hourly-weather-forecast?hour=" + h)) + "}");
            }
            return "[" + String.join(",", list) + "]";
        }
        return null;
    }

    /** The base temperature swung 6 degrees over the day, warmest at 15:00. */
    static int temperatureAt(City c, ZonedDateTime time) {
        double hour = time.getHour() + time.getMinute() / 60.0;
        return c.temp + (int) Math.round(6 * Math.sin(2 * Math.PI * (hour - 9) / 24));
    }

    private static int realFeel(City c, int temp) {
        return c.precip > 50 ? temp - 4 : temp + 2;
    }

    private static int nightIcon(int icon) {
        return icon <= 2 ? 33 : icon <= 5 ? 35 : icon;
    }

    /**
     * Precipitation of the city's type falls from minute start to start + length of every hour:
     * inside that span it falls now for the minutes left, outside it starts in the minutes to go.
     */
    private static String minuteCast(City c, ZonedDateTime now) {
        String link = str(link(c, "minute-weather-forecast"));
        if (c.type == 0) {
            return "{\"Summary\":{\"Phrase\":\"No precipitation for at least 120 min\",\"Type\":\"\",\"TypeId\":0},"
                    + "\"Summaries\":[{\"StartMinute\":0,\"EndMinute\":119,\"CountMinute\":120,"
                    + "\"MinuteText\":\"No precipitation for %minute_value min\",\"Type\":\"\",\"TypeId\":0}],"
                    + "\"Link\":" + link + ",\"MobileLink\":" + link + "}";
        }
        String type = TYPES[c.type];
        int minute = now.getMinute();
        int intoSpan = Math.floorMod(minute - c.start, 60);
        String summary;
        String first;
        if (intoSpan < c.length) {
            int left = c.length - intoSpan;
            summary = type + " ending in " + left + " min";
            first = "{\"StartMinute\":0,\"EndMinute\":" + (left - 1) + ",\"CountMinute\":" + left
                    + ",\"MinuteText\":" + str(type + " for %minute_value min") + ",\"Type\":" + str(type)
                    + ",\"TypeId\":" + c.type + "}";
        } else {
            int until = 60 - intoSpan;
            summary = type + " starting in " + until + " min";
            first = "{\"StartMinute\":0,\"EndMinute\":" + (until - 1) + ",\"CountMinute\":" + until
                    + ",\"MinuteText\":" + str(type + " in %minute_value min") + ",\"Type\":\"\",\"TypeId\":0}";
        }
        return "{\"Summary\":{\"Phrase\":" + str(summary) + ",\"Type\":" + str(type) + ",\"TypeId\":" + c.type
                + "},\"Summaries\":[" + first + "],\"Link\":" + link + ",\"MobileLink\":" + link + "}";
    }

    private static String location(City c, boolean full) {
        String area = "{\"ID\":" + str(c.stateId) + ",\"LocalizedName\":" + str(c.state)
                + (full ? ",\"EnglishName\":" + str(c.state) : "") + "}";
        String country = "{\"ID\":" + str(c.countryId) + ",\"LocalizedName\":" + str(c.country)
                + (full ? ",\"EnglishName\":" + str(c.country) : "") + "}";
        return "{\"Key\":" + str(c.key) + ",\"LocalizedName\":" + str(c.name)
                + (full ? ",\"EnglishName\":" + str(c.name) + ",\"PrimaryPostalCode\":" + str(c.postal)
                        + ",\"GeoPosition\":{\"Latitude\":" + c.lat + ",\"Longitude\":" + c.lon + "}" : "")
                + ",\"AdministrativeArea\":" + area + ",\"Country\":" + country + "}";
    }

    private static String link(City c, String page) {
        return "https://m.accuweather.com/en/" + c.countryId.toLowerCase(Locale.ROOT) + "/"
                + c.name.toLowerCase(Locale.ROOT).replace(' ', '-') + "/" + c.key + "/" + page;
    }

    private City byKey(String key) {
        for (City c : mCities) {
            if (c.key.equals(key)) {
                return c;
            }
        }
        return null;
    }

    /** The city nearest to "lat,lon" within NEAR_KM, or null. */
    private City nearest(String geo) {
        String[] parts = geo.split(",");
        if (parts.length != 2) {
            return null;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lon = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        City best = null;
        double bestKm = NEAR_KM;
        for (City c : mCities) {
            double km = distanceKm(lat, lon, c.lat, c.lon);
            if (km <= bestKm) {
                best = c;
                bestKm = km;
            }
        }
        return best;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }
}
