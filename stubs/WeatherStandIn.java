/*
 * Weather stand-in: a small local replacement for weather servers that can't be had here
 * (OpenWeather api.openweathermap.org and ru.api.openweathermap.org, Foreca www.foreca.ru, NarodMon
 * api.narodmon.ru). It lets the project's weather code run. It is not a weather service. No answer
 * is stored: each one is computed from the request and the clock by the rules below.
 *
 * Start:  java stubs/WeatherStandIn.java PORT [DIR]      (DIR defaults to /tmp/weather-stand-in)
 * It listens on 127.0.0.1:PORT as an HTTP proxy: absolute-URI GET for http://, CONNECT for https://
 * (TLS ends here, with a certificate made by the JDK's keytool into DIR on the first start). It also
 * answers plain origin-form requests (GET /data/2.5/onecall?..., /sensorsValues?..., /LAND/CITY).
 * It prints the client JVM flags and writes them to DIR/client-flags.txt.
 *
 * Rules (t = request time in UTC seconds, th = t / 3600, h = local solar hour = th + lon/15 mod 24):
 *   temperature  T = 30 - 0.5*|lat| + 5*sin(2pi*(h-9)/24) C     feels like T - wind/2
 *   humidity     H = 60 + 20*cos(2pi*h/24) %                    dew point  T - (100-H)/5
 *   pressure     1013 + 8*sin(2pi*th/48 + lon/10) hPa            wind 3 + 2*sin(2pi*th/36) m/s
 *   wind from    15*th mod 360 deg                              clouds 50 + 50*sin(2pi*th/20 + lat/10) %
 *   rain chance  pop = max(0, sin(2pi*th/30))
 *   condition    pop > 0.7: rain 501 (snow 601 when T < 0); else clouds <= 10: 800, <= 25: 801,
 *                <= 50: 802, <= 84: 803, else 804. Day icon between sunrise and sunset.
 *   sun          solar noon 12 - lon/15 h UTC of the local solar day, -/+ acos(-tan(lat)*tan(d))/15 h,
 *                d = 23.44 deg * sin(2pi*(284 + day of year)/365)
 *   place        the nearest entry of /usr/share/zoneinfo/zone1970.tab (city = last part of its zone
 *                name) gives name, country, id (1000 + entry index) and the zone's UTC offset.
 * OpenWeather: appid not 32 hex characters: 401 {"cod":401,"message":"Invalid API key..."}; bad lat/lon:
 *   400. onecall: current, 48 hourly from this hour, 8 daily (local noon, min/max over the local
 *   day's hours); weather; forecast: 40 entries every 3 h; units metric (C), imperial (F, mph), else K.
 *   geo/1.0/direct?q=CITY[,..,CC]&limit=N (default 5): tzdata entries whose city is CITY.
 * Foreca: /LAND/CITY: CITY a tzdata city, LAND one of its country codes, its country name from
 *   iso3166.tab or its zone area (Europe); else 404. Stations CITY, "CITY Airport" (lat, lon +0.1),
 *   "CITY Observatory" (-0.1); 10 days every 3 h of local time; GMI = day of month mod 6.
 *   ?details=yyyyMMdd: the 24 hours of that local day.
 * NarodMon: /sensorsValues?sensors=ID,..&uuid=..&api_key=..: no api_key: {"errno":401,..}. Sensor ID
 *   mod 3: 0 temperature (type 1, C), 1 pressure (type 3, mmHg), 2 pressure (type 3, hPa); its value
 *   is the rule above at lat = ID mod 60, lon = ID mod 180, read every 5 minutes; trend = sign of
 *   the change over the last hour.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;

public class WeatherStandIn {
    static final String PASS = "changeit";
    static final List<String> HOSTS = List.of("api.openweathermap.org", "ru.api.openweathermap.org",
            "www.foreca.ru", "api.narodmon.ru", "127.0.0.1", "localhost");
    static final List<Place> PLACES = new ArrayList<>();
    static final Map<String, String> COUNTRIES = new HashMap<>();
    static SSLSocketFactory tls;

    record Place(int id, String name, String[] codes, String zone, double lat, double lon) {}
    record W(double temp, double feels, double dew, double pres, double hum, double wind, double deg,
             double clouds, double pop, int id) {}
    record Raw(String s) {}
    record Resp(int code, String type, String body) {}

    public static void main(String[] a) throws Exception {
        Path dir = Paths.get(a.length > 1 ? a[1] : "/tmp/weather-stand-in");
        Files.createDirectories(dir);
        int i = 0;
        for (String l : Files.readAllLines(Paths.get("/usr/share/zoneinfo/zone1970.tab"))) {
            String[] f = l.split("\t");
            if (l.startsWith("#") || f.length < 3) continue;
            int k = Math.max(f[1].lastIndexOf('+'), f[1].lastIndexOf('-'));
            PLACES.add(new Place(1000 + i++, f[2].substring(f[2].lastIndexOf('/') + 1).replace('_', ' '),
                    f[0].split(","), f[2], Math.round(dms(f[1].substring(0, k), 2) * 1e4) / 1e4,
                    Math.round(dms(f[1].substring(k), 3) * 1e4) / 1e4));
        }
        for (String l : Files.readAllLines(Paths.get("/usr/share/zoneinfo/iso3166.tab"))) {
            if (!l.startsWith("#")) COUNTRIES.put(l.split("\t")[0], l.substring(l.indexOf('\t') + 1));
        }
        Path trust = dir.resolve("truststore.p12");
        tls = makeTls(dir.resolve("stand-in-key.p12"), trust, dir.resolve("stand-in.pem"));
        ServerSocket server = new ServerSocket(Integer.parseInt(a[0]), 50, InetAddress.getByName("127.0.0.1"));
        int port = server.getLocalPort();
        String flags = "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + " -Dhttps.proxyHost=127.0.0.1"
                + " -Dhttps.proxyPort=" + port + " -Djavax.net.ssl.trustStore=" + trust.toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASS;
        Files.writeString(dir.resolve("client-flags.txt"), flags + "\n");
        System.out.println("weather stand-in on 127.0.0.1:" + port + "\ntruststore " + trust.toAbsolutePath()
                + " password " + PASS + "\nclient flags: " + flags);
        for (Socket s; (s = server.accept()) != null; ) { Socket c = s; new Thread(() -> serve(c)).start(); }
    }

    /** ISO 6709 +DDMM[SS] / +DDDMM[SS] to degrees. */
    static double dms(String s, int deg) {
        double v = Integer.parseInt(s.substring(1, 1 + deg)) + Integer.parseInt(s.substring(1 + deg, 3 + deg)) / 60.0;
        if (s.length() > 3 + deg) v += Integer.parseInt(s.substring(3 + deg, 5 + deg)) / 3600.0;
        return s.charAt(0) == '-' ? -v : v;
    }

    static SSLSocketFactory makeTls(Path key, Path trust, Path pem) throws Exception {
        if (!Files.exists(key) || !Files.exists(trust)) {
            Files.deleteIfExists(key);
            Files.deleteIfExists(trust);
            String kt = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            keytool(kt, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=weather stand-in", "-ext", "SAN=dns:api.openweathermap.org,dns:ru.api.openweathermap.org,"
                    + "dns:www.foreca.ru,dns:api.narodmon.ru,dns:localhost,ip:127.0.0.1", "-ext", "BC:c",
                    "-keystore", key.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            keytool(kt, "-exportcert", "-rfc", "-alias", "stand-in", "-keystore", key.toString(), "-storepass", PASS,
                    "-file", pem.toString());
            keytool(kt, "-importcert", "-noprompt", "-alias", "stand-in", "-file", pem.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c.getSocketFactory();
    }

    static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }


    static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] req = readHead(in);
            if (req == null) return;
            String host = "127.0.0.1", target = req[1];
            if (req[0].equals("CONNECT")) {
                host = target.replaceFirst(":\\d+$", "");
                if (!HOSTS.contains(host)) { reply(out, req, host, new Resp(502, "text/plain", "not served here\n")); return; }
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                if ((req = readHead(in)) == null) return;
                target = req[1];
            } else if (target.startsWith("http://")) {
                int e = target.indexOf('/', 7);
                host = (e < 0 ? target.substring(7) : target.substring(7, e)).replaceFirst(":\\d+$", "");
                target = e < 0 ? "/" : target.substring(e);
                if (!HOSTS.contains(host)) { reply(out, req, host, new Resp(502, "text/plain", "not served here\n")); return; }
            }
            reply(out, req, host, answer(target));
        } catch (Exception e) {
            System.out.println("connection error: " + e);
        }
    }

    /** Reads the request head; returns {method, target}. The target is everything between the first and
     *  the last space of the request line, so an unencoded space in a city name survives. */
    static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c, last = 0; (c = in.read()) >= 0 && b.size() < 65536; last = c == '\r' ? last : c) {
            b.write(c);
            if (c == '\n' && last == '\n') break;
        }
        String line = new String(b.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")[0];
        int f = line.indexOf(' '), l = line.lastIndexOf(' ');
        return f < 0 || l <= f ? null : new String[]{line.substring(0, f), line.substring(f + 1, l)};
    }

    static void reply(OutputStream out, String[] req, String host, Resp r) throws IOException {
        byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + r.code + (r.code < 400 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
                + "; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
        System.out.println(req[0] + " " + host + " " + req[1] + " -> " + r.code);
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(kv.substring(0, e), dec(kv.substring(e + 1)));
        }
        return m;
    }

    static String dec(String s) { try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; } }

    static Resp answer(String target) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> p = query(q < 0 ? "" : target.substring(q + 1));
        long now = System.currentTimeMillis() / 1000;
        if (path.startsWith("/data/2.5/") || path.equals("/geo/1.0/direct")) return openWeather(path, p, now);
        if (path.equals("/sensorsValues")) return narodMon(p, now);
        return foreca(path, p, now);
    }


    static double r1(double x) { return Math.round(x * 10) / 10.0; }

    static double num(String s) { try { return Double.parseDouble(s); } catch (Exception e) { return Double.NaN; } }

    static W wx(double lat, double lon, long t) {
        double th = t / 3600.0, h = ((th + lon / 15) % 24 + 24) % 24;
        double temp = r1(30 - 0.5 * Math.abs(lat) + 5 * Math.sin(2 * Math.PI * (h - 9) / 24));
        double hum = Math.round(60 + 20 * Math.cos(2 * Math.PI * h / 24));
        double pres = Math.round(1013 + 8 * Math.sin(2 * Math.PI * th / 48 + lon / 10));
        double wind = r1(3 + 2 * Math.sin(2 * Math.PI * th / 36));
        double clouds = Math.round(50 + 50 * Math.sin(2 * Math.PI * th / 20 + lat / 10));
        double pop = Math.round(100 * Math.max(0, Math.sin(2 * Math.PI * th / 30))) / 100.0;
        int id = pop > 0.7 ? (temp < 0 ? 601 : 501) : clouds <= 10 ? 800 : clouds <= 25 ? 801
                : clouds <= 50 ? 802 : clouds <= 84 ? 803 : 804;
        return new W(temp, r1(temp - wind / 2), r1(temp - (100 - hum) / 5), pres, hum, wind,
                Math.floorMod(Math.round(15 * th), 360), clouds, pop, id);
    }

    /** {sunrise, sunset} in UTC seconds of the local solar day holding t. */
    static long[] sun(double lat, double lon, long t) {
        LocalDate d = LocalDate.ofEpochDay(Math.floorDiv(t + Math.round(lon * 240), 86400));
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + d.getDayOfYear()) / 365);
        double c = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c)))) / 15 * 3600;
        double noon = d.toEpochDay() * 86400 + (12 - lon / 15) * 3600;
        return new long[]{Math.round(noon - half), Math.round(noon + half)};
    }

    static boolean isDay(double lat, double lon, long t) { long[] s = sun(lat, lon, t); return t >= s[0] && t < s[1]; }

    static double[] minMax(double lat, double lon, LocalDate d, ZoneId z) {
        long t0 = d.atStartOfDay(z).toEpochSecond();
        DoubleSummaryStatistics st = new DoubleSummaryStatistics();
        for (int k = 0; k < 24; k++) st.accept(wx(lat, lon, t0 + k * 3600L).temp);
        return new double[]{st.getMin(), st.getMax()};
    }

    static Place nearest(double lat, double lon) {
        double cos = Math.cos(Math.toRadians(lat));
        return PLACES.stream().min(Comparator.comparingDouble(pl -> Math.pow(pl.lat - lat, 2)
                + Math.pow((pl.lon - lon) * cos, 2))).orElseThrow();
    }

    static ZoneId zone(Place pl) {
        try { return ZoneId.of(pl.zone); } catch (Exception e) { return ZoneOffset.ofHours((int) Math.round(pl.lon / 15)); }
    }

    static String norm(String s) { return s.trim().toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' '); }

    static final Map<Integer, String[]> DESC = Map.of(800, new String[]{"Clear", "clear sky", "ясно"},
            801, new String[]{"Clouds", "few clouds", "небольшая облачность"},
            802, new String[]{"Clouds", "scattered clouds", "переменная облачность"},
            803, new String[]{"Clouds", "broken clouds", "облачно с прояснениями"},
            804, new String[]{"Clouds", "overcast clouds", "пасмурно"},
            501, new String[]{"Rain", "moderate rain", "дождь"}, 601, new String[]{"Snow", "snow", "снег"});

    static String icon(int id, boolean day) {
        return (id == 800 ? "01" : id == 801 ? "02" : id == 802 ? "03" : id > 802 ? "04" : id >= 600 ? "13" : "10")
                + (day ? "d" : "n");
    }


    static Raw obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            b.append(i > 0 ? "," : "").append(q(kv[i].toString())).append(':').append(val(kv[i + 1]));
        return new Raw(b.append('}').toString());
    }

    static Raw arr(List<Raw> l) { return new Raw("[" + l.stream().map(Raw::s).collect(Collectors.joining(",")) + "]"); }

    static String val(Object v) {
        if (v instanceof Raw r) return r.s;
        if (v instanceof Number n) {
            double d = n.doubleValue();
            return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
        }
        return q(String.valueOf(v));
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        return b.append('"').toString();
    }

    static Resp json(int code, Raw r) { return new Resp(code, "application/json", r.s); }


    static Resp openWeather(String path, Map<String, String> p, long now) {
        if (!p.getOrDefault("appid", "").matches("[0-9a-fA-F]{32}"))
            return json(401, obj("cod", 401, "message",
                    "Invalid API key. Please see https://openweathermap.org/faq#error401 for more info."));
        if (path.equals("/geo/1.0/direct")) {
            String[] qp = p.getOrDefault("q", "").split(",");
            if (qp.length == 0 || qp[0].isBlank()) return json(400, obj("cod", "400", "message", "Nothing to geocode"));
            String cc = qp.length > 1 ? qp[qp.length - 1].trim().toUpperCase(Locale.ROOT) : null;
            int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 5;
            return json(200, arr(PLACES.stream().filter(pl -> norm(pl.name).equals(norm(qp[0]))
                    && (cc == null || pl.codes[0].equals(cc))).limit(limit).map(pl -> obj("name", pl.name,
                    "lat", pl.lat, "lon", pl.lon, "country", pl.codes[0])).collect(Collectors.toList())));
        }
        double lat = num(p.get("lat")), lon = num(p.get("lon"));
        if (!(Math.abs(lat) <= 90)) return json(400, obj("cod", "400", "message", "wrong latitude"));
        if (!(Math.abs(lon) <= 180)) return json(400, obj("cod", "400", "message", "wrong longitude"));
        String units = p.getOrDefault("units", "standard"), lang = p.getOrDefault("lang", "en");
        Place pl = nearest(lat, lon);
        ZoneId z = zone(pl);
        int off = z.getRules().getOffset(Instant.ofEpochSecond(now)).getTotalSeconds();
        long[] s = sun(lat, lon, now);
        W w = conv(wx(lat, lon, now), units);
        double[] mm = minMax(lat, lon, LocalDate.ofInstant(Instant.ofEpochSecond(now), z), z);
        switch (path) {
            case "/data/2.5/onecall": {
                List<Raw> hourly = new ArrayList<>(), daily = new ArrayList<>();
                for (int i = 0; i < 48; i++) {
                    long t = now - now % 3600 + i * 3600L;
                    W x = conv(wx(lat, lon, t), units);
                    hourly.add(obj(owm(x, isDay(lat, lon, t), lang, "dt", t, "pop", x.pop)));
                }
                LocalDate today = LocalDate.ofInstant(Instant.ofEpochSecond(now), z);
                for (int i = 0; i < 8; i++) {
                    LocalDate d = today.plusDays(i);
                    long noon = d.atTime(12, 0).atZone(z).toEpochSecond(), ds[] = sun(lat, lon, noon);
                    W x = conv(wx(lat, lon, noon), units);
                    double[] dm = minMax(lat, lon, d, z), at = new double[4];
                    for (int k = 0; k < 4; k++) at[k] = tu(wx(lat, lon, d.atTime(k * 6, 0).atZone(z).toEpochSecond()).temp, units);
                    // In the daily feels_like block, night, eve and morn are plain air
                    // temperatures at 0, 18 and 6 o'clock, whereas OpenWeather gives feels-like
                    // values there.
                    daily.add(obj("dt", noon, "sunrise", ds[0], "sunset", ds[1], "moon_phase",
                            Math.round(((noon - 947182440) / 86400.0 / 29.530588853) % 1 * 100) / 100.0,
                            "temp", obj("day", x.temp, "min", tu(dm[0], units), "max", tu(dm[1], units), "night", at[0],
                                    "eve", at[3], "morn", at[1]),
                            "feels_like", obj("day", x.feels, "night", at[0], "eve", at[3], "morn", at[1]),
                            "pressure", x.pres, "humidity", x.hum, "dew_point", x.dew, "wind_speed", x.wind, "wind_deg",
                            x.deg, "weather", weather(x, true, lang), "clouds", x.clouds, "pop", x.pop, "uvi", 0));
                }
                // Unlike the OpenWeather onecall answer, there is no minutely block, and uvi is
                // always 0 here rather than a UV index.
                return json(200, obj("lat", lat, "lon", lon, "timezone", pl.zone, "timezone_offset", off, "current",
                        obj(owm(w, isDay(lat, lon, now), lang, "dt", now, "sunrise", s[0], "sunset", s[1])),
                        "hourly", arr(hourly), "daily", arr(daily)));
            }
            case "/data/2.5/weather":
                // visibility is always 10000, and sea_level and grnd_level both repeat the
                // pressure; OpenWeather reports ground-level pressure apart from sea level.
                return json(200, obj("coord", obj("lon", lon, "lat", lat), "weather", weather(w, isDay(lat, lon, now), lang),
                        "base", "stations", "main", obj("temp", w.temp, "feels_like", w.feels, "temp_min", tu(mm[0], units),
                                "temp_max", tu(mm[1], units), "pressure", w.pres, "humidity", w.hum, "sea_level", w.pres,
                                "grnd_level", w.pres), "visibility", 10000, "wind", obj("speed", w.wind, "deg", w.deg),
                        "clouds", obj("all", w.clouds), "dt", now, "sys", obj("country", pl.codes[0], "sunrise", s[0],
                                "sunset", s[1]), "timezone", off, "id", pl.id, "name", pl.name, "cod", 200));
            case "/data/2.5/forecast": {
                List<Raw> list = new ArrayList<>();
                DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
                for (int i = 0; i < 40; i++) {
                    long t = (now / 10800 + 1) * 10800 + i * 10800L;
                    W x = conv(wx(lat, lon, t), units);
                    boolean day = isDay(lat, lon, t);
                    // temp_min and temp_max always equal temp and temp_kf is always 0, where
                    // OpenWeather's forecast items can differ in these.
                    list.add(obj("dt", t, "main", obj("temp", x.temp, "feels_like", x.feels, "temp_min", x.temp,
                                    "temp_max", x.temp, "pressure", x.pres, "sea_level", x.pres, "grnd_level", x.pres,
                                    "humidity", x.hum, "temp_kf", 0), "weather", weather(x, day, lang),
                            "clouds", obj("all", x.clouds), "wind", obj("speed", x.wind, "deg", x.deg), "visibility", 10000,
                            "pop", x.pop, "sys", obj("pod", day ? "d" : "n"), "dt_txt", f.format(Instant.ofEpochSecond(t))));
                }
                // population is always 0 here, while OpenWeather gives the city's population.
                return json(200, obj("cod", "200", "message", 0, "cnt", 40, "list", arr(list), "city", obj("id", pl.id,
                        "name", pl.name, "coord", obj("lat", lat, "lon", lon), "country", pl.codes[0], "population", 0,
                        "timezone", off, "sunrise", s[0], "sunset", s[1])));
            }
            default:
                return json(404, obj("cod", "404", "message", "Internal error"));
        }
    }

    /** The keys that onecall's current and hourly entries share, after the given ones. */
    static Object[] owm(W x, boolean day, String lang, Object... first) {
        List<Object> l = new ArrayList<>(List.of(first));
        l.addAll(List.of("temp", x.temp, "feels_like", x.feels, "pressure", x.pres, "humidity", x.hum, "dew_point", x.dew,
                "uvi", 0, "clouds", x.clouds, "visibility", 10000, "wind_speed", x.wind, "wind_deg", x.deg,
                "weather", weather(x, day, lang)));
        return l.toArray();
    }

    static double tu(double c, String u) {
        return u.equals("metric") ? c : u.equals("imperial") ? r1(c * 9 / 5 + 32) : Math.round((c + 273.15) * 100) / 100.0;
    }

    static W conv(W w, String u) {
        return new W(tu(w.temp, u), tu(w.feels, u), tu(w.dew, u), w.pres, w.hum,
                u.equals("imperial") ? r1(w.wind * 2.23694) : w.wind, w.deg, w.clouds, w.pop, w.id);
    }

    static Raw weather(W w, boolean day, String lang) {
        String[] d = DESC.get(w.id);
        // Descriptions exist only in English and Russian: any lang other than ru gets English,
        // whereas OpenWeather translates into many languages.
        return arr(List.of(obj("id", w.id, "main", d[0], "description", lang.equals("ru") ? d[2] : d[1],
                "icon", icon(w.id, day))));
    }


    static Resp narodMon(Map<String, String> p, long now) {
        if (p.getOrDefault("api_key", "").isBlank()) return json(200, obj("errno", 401, "error", "api_key required"));
        List<Raw> list = new ArrayList<>();
        long t = now - now % 300;
        for (String s : p.getOrDefault("sensors", "").split(",")) {
            if (!s.trim().matches("\\d{1,15}")) continue;
            long id = Long.parseLong(s.trim());
            int kind = (int) (id % 3);
            double v = sensor(id, kind, t), trend = Math.signum(v - sensor(id, kind, t - 3600));
            list.add(obj("id", id, "name", kind == 0 ? "Temperature" : "Pressure", "type", kind == 0 ? 1 : 3,
                    "unit", kind == 0 ? "\u00b0C" : kind == 1 ? "mmHg" : "hPa", "value", v, "time", t, "changed", t,
                    "trend", trend));
        }
        return json(200, obj("sensors", arr(list)));
    }

    static double sensor(long id, int kind, long t) {
        W w = wx(id % 60, id % 180, t);
        return kind == 0 ? w.temp : kind == 1 ? r1(w.pres * 0.750062) : w.pres;
    }


    static Resp foreca(String path, Map<String, String> p, long now) {
        String[] seg = path.substring(1).split("/");
        Place pl = seg.length != 2 ? null : PLACES.stream().filter(x -> norm(x.name).equals(norm(dec(seg[1])))
                && landOf(x, norm(dec(seg[0])))).findFirst().orElse(null);
        String details = p.get("details");
        if (pl == null || (details != null && !details.matches("\\d{8}")))
            return new Resp(404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>\n");
        ZoneId z = zone(pl);
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Foreca ").append(pl.name)
                .append("</title></head><body>\n");
        if (details != null) {
            LocalDate d = LocalDate.parse(details, DateTimeFormatter.BASIC_ISO_DATE);
            b.append("<div class=\"hours\">");
            for (int hr = 0; hr < 24; hr++) {
                long t = d.atTime(hr, 0).atZone(z).toEpochSecond();
                W w = wx(pl.lat, pl.lon, t);
                b.append("<div class=\"hour\"><span class=\"value time time_24h\">").append(hr)
                        .append("</span> <img class=\"symb\" src=\"/img/symb/").append(symb(w, isDay(pl.lat, pl.lon, t)))
                        .append(".png\"> <span class=\"value temp temp_c ").append(w.temp < 0 ? "cold" : "warm").append("\">")
                        .append(val(w.temp)).append("</span> <span class=\"value temp temp_c\">").append(val(w.feels))
                        .append("</span> <img class=\"wind\" src=\"/img/").append(String.format("w%03d", (int) w.deg))
                        .append(".png\"> <span class=\"value wind wind_ms\">").append(val(w.wind))
                        .append("</span> m/s <span class=\"humidity\">").append(val(w.hum))
                        .append("</span> % <span class=\"value pres pres_hpa\">").append(val(w.pres))
                        .append(" hPa</span> rain ").append(Math.round(w.pop * 100)).append("% </div>");
            }
            return new Resp(200, "text/html", b.append("</div>\n</body></html>\n").toString());
        }
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC);
        long tObs = now - now % 1800;
        String[] names = {pl.name, pl.name + " Airport", pl.name + " Observatory"};
        double[] shift = {0, 0.1, -0.1};
        List<Raw> obs = new ArrayList<>(), data = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            double la = pl.lat + shift[k], lo = pl.lon + shift[k];
            W w = wx(la, lo, tObs);
            obs.add(obj("stationId", pl.id * 10 + k, "stationName", names[k], "symb", symb(w, isDay(la, lo, tObs)),
                    "temp", w.temp, "rhum", w.hum, "pres", w.pres, "dewp", w.dew, "winds", w.wind, "windd", w.deg,
                    "cloud", w.clouds, "flike", w.feels, "wx", DESC.get(w.id)[1], "time", utc.format(Instant.ofEpochSecond(tObs)),
                    "dist", k * 11));
        }
        LocalDate today = LocalDate.ofInstant(Instant.ofEpochSecond(now), z);
        for (int i = 0; i < 80; i++) {
            LocalDateTime lt = today.atStartOfDay().plusHours(3L * i);
            long t = lt.atZone(z).toEpochSecond();
            W w = wx(pl.lat, pl.lon, t);
            data.add(obj("time", lt.toString(), "symb", symb(w, isDay(pl.lat, pl.lon, t)), "temp", w.temp,
                    "windd", w.deg, "rhum", w.hum, "pres", w.pres, "rainp", Math.round(w.pop * 100), "winds", w.wind, "dt", t));
        }
        long[] s = sun(pl.lat, pl.lon, today.atTime(12, 0).atZone(z).toEpochSecond());
        DateTimeFormatter hms = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(z);
        double[] mm = minMax(pl.lat, pl.lon, today, z);
        b.append("<script>\nvar observations = {obs: ").append(arr(obs).s).append("};\n")
                .append("var forecast = {data: ").append(arr(data).s).append("};\n")
                .append("var today = {dayForecast: ").append(obj("date", today.toString(), "sunrise",
                        hms.format(Instant.ofEpochSecond(s[0])), "sunset", hms.format(Instant.ofEpochSecond(s[1])),
                        "tmin", mm[0], "tmax", mm[1], "updated", utc.format(Instant.ofEpochSecond(tObs)), "dt", now).s)
                .append("};\n</script>\n<div class=\"biom\"><img src=\"/img/biom_legend_value_")
                .append(today.getDayOfMonth() % 6).append(".png\" alt=\"GMI\"></div>\n<script>var loc = ")
                .append(obj("lat", pl.lat, "lon", pl.lon, "zone", pl.zone).s).append(";</script>\n</body></html>\n");
        return new Resp(200, "text/html", b.toString());
    }

    static boolean landOf(Place pl, String land) {
        for (String c : pl.codes)
            if (norm(c).equals(land) || norm(COUNTRIES.getOrDefault(c, "")).equals(land)) return true;
        return norm(pl.zone.substring(0, pl.zone.indexOf('/'))).equals(land);
    }

    /** Foreca symbol: d/n, clouds 0..4 (id 800..804), precipitation 0 none / 2 moderate, kind 0 rain / 2 snow. */
    static String symb(W w, boolean day) {
        return (day ? "d" : "n") + (w.id >= 800 ? (w.id - 800) + "00" : w.id >= 600 ? "322" : "320");
    }
}
