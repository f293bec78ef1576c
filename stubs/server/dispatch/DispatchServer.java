// Stand-in for the agencies' dispatch server, which cannot be had here. It holds agencies,
// stations and drivers in memory, loaded from a seed file at each start, and speaks the protocol
// of the app's UserFunctions: POST to /radyab/OP with a form body, one JSON object of strings back.
// Run: java stubs/server/dispatch/DispatchServer.java [port] [version] [seedfile]
// (defaults 8765, 1.0, stubs/server/seed.txt). Tests call start(...) and stop the returned server.
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {

    static final class Agency {
        final String code, name, phone;
        final long share, ceiling;

        Agency(String[] f) {
            code = f[1]; name = f[2]; phone = f[3];
            share = Long.parseLong(f[4]); ceiling = Long.parseLong(f[5]);
        }
    }

    static final class Station {
        final String ic, agency, code, name;
        final double lat, lng;
        final List<Driver> queue = new ArrayList<>();

        Station(String[] f) {
            ic = f[1]; agency = f[2]; code = f[3]; name = f[4];
            lat = Double.parseDouble(f[5]); lng = Double.parseDouble(f[6]);
        }
    }

    static final class Driver {
        final String ic, agency, code, name, family, imei, mobile;
        String password, mo = "", ma = "", pendingMo, pendingMa;
        double lat, lng;
        long sharj, debt, price;
        int s1, s2, pendingAlarm;
        Station station;

        Driver(String[] f) {
            ic = f[1]; agency = f[2]; code = f[3]; name = f[4]; family = f[5];
            imei = f[6]; password = f[7]; mobile = f[8];
            lat = Double.parseDouble(f[9]); lng = Double.parseDouble(f[10]);
            sharj = Long.parseLong(f[11]); debt = Long.parseLong(f[12]);
        }
    }

    private final String version;
    private final Map<String, Agency> agencies = new LinkedHashMap<>();
    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Map<String, Driver> drivers = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String version = args.length > 1 ? args[1] : "1.0";
        Path seed = Path.of(args.length > 2 ? args[2] : "stubs/server/seed.txt");
        start(port, version, seed);
        System.out.println("dispatch stand-in on http://localhost:" + port + "/radyab/ (version " + version + ")");
    }

    /** Starts a server with fresh state read from the seed file. */
    public static HttpServer start(int port, String version, Path seed) throws IOException {
        DispatchServer dispatch = new DispatchServer(version, seed);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/radyab/", dispatch::handle);
        server.start();
        return server;
    }

    /** Reads the seed: '#' comment lines and '|' separated agency, station and driver records. */
    DispatchServer(String version, Path seed) throws IOException {
        this.version = version;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s*\\|\\s*", -1);
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            } else if (f[0].equals("agency")) {
                agencies.put(f[1], new Agency(f));
            } else if (f[0].equals("station")) {
                stations.put(f[1], new Station(f));
            } else if (f[0].equals("driver")) {
                drivers.put(f[1], new Driver(f));
            } else {
                throw new IOException("unknown seed record: " + line);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> reply = null;
            if ("POST".equals(ex.getRequestMethod())) {
                String op = ex.getRequestURI().getPath().substring("/radyab/".length());
                Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    reply = answer(op, p);
                }
            }
            byte[] out = (reply == null ? "{}" : json(reply)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    /** The reply of one operation, or null for an unknown operation. */
    private Map<String, String> answer(String op, Map<String, String> p) {
        switch (op) {
            case "login": {
                Driver d = byImei(p.get("imei"));
                return d == null || !d.password.equals(p.get("password")) ? res("1")
                        : !version.equals(p.get("version")) ? res("2")
                        : d.sharj <= 0 ? res("3")
                        : fields(d, 0);
            }
            case "save":
                return save(p);
            case "operator": {
                Driver d = drivers.get(p.get("internalcode"));
                String alarm = p.getOrDefault("alarm", "");
                if (d == null || !(alarm.equals("1") || alarm.equals("2"))) {
                    return res(d == null ? "2" : "1");
                }
                d.pendingAlarm = Integer.parseInt(alarm);
                d.pendingMo = p.getOrDefault("mosafer", "");
                d.pendingMa = p.getOrDefault("masir", "");
                return res("0");
            }
            case "istgah":
            case "istgahall":
            case "istgahmojaz": {
                Driver d = drivers.get(p.get("internalcode"));
                if (d == null) {
                    return res("2");
                }
                StringBuilder list = new StringBuilder();
                for (Station s : stations.values()) {
                    Agency a = agencies.get(s.agency);
                    if (op.equals("istgah") && s.agency.equals(d.agency)) {
                        list.append(list.length() > 0 ? "\n" : "").append(s.code).append(" - ").append(s.name)
                                .append(" : ").append(s.queue.size());
                    } else if (op.equals("istgahall") || (op.equals("istgahmojaz") && s.agency.equals(d.agency))) {
                        list.append(s.ic).append('~').append(a == null ? "" : a.name).append('~').append(s.code)
                                .append('~').append(s.name).append('~').append(s.queue.size()).append('~')
                                .append(a == null ? "" : a.phone).append('~');
                    }
                }
                return res("0", "Istgahha", list.toString());
            }
            case "chgpass": {
                Driver d = drivers.get(p.get("internalcode"));
                if (d == null || !d.password.equals(p.get("oldpass"))) {
                    return res(d == null ? "1" : "2");
                }
                d.password = p.getOrDefault("newpass", "");
                return res("0");
            }
            case "sharjimei":
            case "sharjcode": {
                Driver d = op.equals("sharjimei") ? byImei(p.get("imei")) : drivers.get(p.get("internalcode"));
                Long amount = parseLong(p.get("amount"));
                if (d == null || amount == null) {
                    return res("1");
                }
                d.sharj += amount;
                return res("0", "Sharj", String.valueOf(d.sharj));
            }
            default:
                return null;
        }
    }

    /** A driver's report: position, price and the status change its tag asks for. */
    private Map<String, String> save(Map<String, String> p) {
        Driver d = drivers.get(p.get("internalcode"));
        if (d == null) {
            return res("2");
        }
        Double lat = parseDouble(p.get("lat")), lng = parseDouble(p.get("long"));
        boolean moved = lat != null && lng != null;
        String tag = p.getOrDefault("tag", "0");
        Station target = null;
        if (tag.equals("1")) {
            double best = 1000;
            for (Station s : stations.values()) {
                double m = meters(moved ? lat : d.lat, moved ? lng : d.lng, s.lat, s.lng);
                if (s.agency.equals(d.agency) && m <= best) {
                    best = m;
                    target = s;
                }
            }
        } else if (tag.equals("100")) {
            Station s = stations.get(p.get("istgah"));
            target = s != null && s.agency.equals(d.agency) ? s : null;
        }
        if ((tag.equals("1") || tag.equals("100")) && target == null) {
            return res("5");
        }

        if (moved) {
            d.lat = lat;
            d.lng = lng;
        }
        Long price = parseLong(p.get("price"));
        if (price != null) {
            d.price = price;
        }
        switch (tag) {
            case "1": case "100": // joining the queue it is already in keeps the place
                if (d.station != target) {
                    leaveQueue(d);
                    target.queue.add(d);
                    d.station = target;
                }
                d.s1 = 1; d.s2 = 0;
                break;
            case "2": d.s2 = 2; break;
            case "3": case "7": leaveQueue(d); d.s1 = 0; d.s2 = 0; break;
            case "4": d.s2 = 1; break;
            case "5": d.s2 = 0; break;
            case "6": leaveQueue(d); d.s1 = -1; d.s2 = 4; break;
            case "8": if (d.s2 < 16) { d.s2 += 16; } break;
            case "9": leaveQueue(d); d.s1 = -1; break;
            case "13":
                leaveQueue(d);
                d.s1 = 0; d.s2 = 0;
                Agency a = agencies.get(d.agency);
                d.debt += (price == null ? 0 : price) * (a == null ? 0 : a.share) / 100;
                break;
            default: // 0 and unknown tags: position only
                break;
        }
        int alarm = d.pendingAlarm;
        if (alarm != 0) {
            d.mo = d.pendingMo;
            d.ma = d.pendingMa;
            d.pendingAlarm = 0;
        }
        return fields(d, alarm);
    }

    private Driver byImei(String imei) {
        return drivers.values().stream().filter(d -> d.imei.equals(imei)).findFirst().orElse(null);
    }

    private void leaveQueue(Driver d) {
        if (d.station != null) {
            d.station.queue.remove(d);
            d.station = null;
        }
    }

    /** Res 0 with the driver's 24 fields; Al is the alarm this reply delivers. */
    private Map<String, String> fields(Driver d, int alarm) {
        Agency a = agencies.get(d.agency);
        String debt = d.debt + (a != null && d.debt >= a.ceiling ? "S" : "");
        String place = d.station == null ? "0" : String.valueOf(d.station.queue.indexOf(d) + 1);
        return res("0", "IC", d.ic, "AC", d.agency, "RC", d.code, "Name", d.name, "Family", d.family,
                "X", String.valueOf(d.lat), "Y", String.valueOf(d.lng), "S1", String.valueOf(d.s1),
                "S2", String.valueOf(d.s2), "Mobile", d.mobile, "Be", debt, "IMEI", d.imei, "Ez", "",
                "Mo", d.mo, "Ma", d.ma, "Al", String.valueOf(alarm), "Pr", String.valueOf(d.price),
                "Sharj", String.valueOf(d.sharj), "INo", d.station == null ? "0" : d.station.code, "INob", place,
                "IE", "", "ST", "0", "IName", "", "E1", "");
    }

    /** A reply: Res and then the given key/value pairs. */
    private static Map<String, String> res(String code, String... pairs) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("Res", code);
        for (int i = 0; i < pairs.length; i += 2) {
            r.put(pairs[i], pairs[i + 1]);
        }
        return r;
    }

    /** Great-circle distance in metres (haversine). */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static Double parseDouble(String s) {
        try {
            double v = Double.parseDouble(s);
            return Double.isFinite(v) ? v : null;
        } catch (RuntimeException e) { // null or not a number
            return null;
        }
    }

    private static Long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) { // null or not a number
            return null;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    private static String json(Map<String, String> map) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            b.append(b.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return b.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
