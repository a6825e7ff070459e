// Stand-in for the app's backend, which can't be had: a JDK-only HTTP server over the data files in stubs/server/data.
package stubs;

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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves what the app's clients call from dataDir, read at each request:
 * apps/{id}/settings.json|content.json|ads.json|topic-order.json, weather.json, paywall.json, tester.json,
 * templates/, pages/, media/. "{server}" in served text becomes the
 * server's root URL without the trailing slash. Push registrations are kept in memory.
 * Run: java stubs/server/StubServer.java [port (default 8080, 0 = free)] [dataDir (default stubs/server/data)]
 */
public final class StubServer {
    private static final Pattern APP = Pattern.compile("apps/([\\w-]+)/(settings|content)");
    private static final Pattern ADS = Pattern.compile("ads/([\\w-]+)/config");
    private static final Pattern TOPIC_ORDER = Pattern.compile("push/apps/([\\w-]+)/topic-order");
    private static final Pattern PUSH = Pattern.compile("push/(register|subscriptions)");
    private static final Pattern CHANNEL = Pattern.compile("weather/channels/([\\w-]+)(/conditions)?");
    private static final Pattern PAYWALL = Pattern.compile("paywall/auth/(basic|token)");
    private static final Pattern FILE = Pattern.compile("(templates|pages|media)/[\\w-]+\\.(\\w+)");
    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8", "css", "text/css",
            "js", "application/javascript", "vtt", "text/vtt", "png", "image/png", "mp4", "video/mp4",
            "m3u8", "application/vnd.apple.mpegurl");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path data;
    private final String root;
    /** (appId, uuid) -> {"appId","uuid","token","enabled","vpd","channels"} */
    private final Map<String, Map<String, Object>> registrations = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private volatile boolean verbose;

    private StubServer(HttpServer http, ExecutorService executor, Path data) {
        this.http = http;
        this.executor = executor;
        this.data = data;
        this.root = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        if (!Files.isDirectory(dataDir.resolve("apps"))) {
            throw new IOException("No stub server data in " + dataDir.toAbsolutePath());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        StubServer server = new StubServer(http, executor, dataDir);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String url() {
        return root + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** "METHOD /path" of every request so far, for tests that check what the app asked. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The stored push registration as JSON, or null. */
    public String registration(String appId, String uuid) {
        synchronized (registrations) {
            Map<String, Object> r = registrations.get(appId + "/" + uuid);
            return r == null ? null : Json.write(r);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        server.verbose = true;
        System.out.println("StubServer listening on " + server.url());
        Thread.currentThread().join();
    }

    private record Reply(int status, String type, Object body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value));
        }
    }

    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(method + " " + path);
        }
        Reply reply;
        try {
            reply = route(ex, method, path.substring(1));
        } catch (HttpError e) {
            reply = Reply.json(e.status, Map.of("error", e.getMessage()));
        } catch (RuntimeException e) {
            reply = Reply.json(500, Map.of("error", String.valueOf(e)));
        }
        byte[] body = reply.body() instanceof String s
                ? s.replace("{server}", root).getBytes(StandardCharsets.UTF_8) : (byte[]) reply.body();
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        if (verbose) {
            System.out.println(method + " " + ex.getRequestURI() + " -> " + reply.status());
        }
    }

    private Reply route(HttpExchange ex, String method, String path) throws IOException {
        Matcher m;
        if ((m = APP.matcher(path)).matches()) {
            return appFile(method, m.group(1), m.group(2));
        } else if ((m = ADS.matcher(path)).matches()) {
            require(method, "GET");
            return new Reply(200, "application/json; charset=utf-8", text(appDir(m.group(1)).resolve("ads.json")));
        } else if ((m = TOPIC_ORDER.matcher(path)).matches()) {
            require(method, "GET");
            return Reply.json(200, Json.parse(text(appDir(m.group(1)).resolve("topic-order.json"))));
        } else if ((m = PUSH.matcher(path)).matches()) {
            require(method, "POST");
            return push(m.group(1).equals("register"), bodyObject(ex));
        } else if (path.equals("weather/discover")) {
            require(method, "GET");
            return Reply.json(200, discover(query(ex)));
        } else if ((m = CHANNEL.matcher(path)).matches()) {
            require(method, "GET");
            Map<String, Object> channel = channel(m.group(1));
            return Reply.json(200, m.group(2) == null ? describe(channel) : conditions(channel, query(ex)));
        } else if ((m = PAYWALL.matcher(path)).matches()) {
            require(method, "POST");
            return paywall(ex, m.group(1).equals("basic"));
        } else if (path.equals("tester/apps")) {
            require(method, "GET");
            return testerApps(ex);
        } else if ((m = FILE.matcher(path)).matches()) {
            require(method, "GET");
            return file(path, m.group(2));
        }
        throw new HttpError(404, "No such endpoint: " + path);
    }

    private static void require(String method, String expected) {
        if (!method.equals(expected)) {
            throw new HttpError(405, "Use " + expected);
        }
    }

    // --- apps: settings (every value served as a string, JSON values as their text) and content

    private Reply appFile(String method, String appId, String name) throws IOException {
        require(method, "GET");
        String text = text(appDir(appId).resolve(name + ".json"));
        if (name.equals("content")) {
            return new Reply(200, "application/json; charset=utf-8", text);
        }
        Map<String, Object> settings = new LinkedHashMap<>();
        obj(Json.parse(text)).forEach((key, value) -> {
            if (value != null) {
                settings.put(key, value instanceof String ? value : Json.write(value));
            }
        });
        return Reply.json(200, settings);
    }

    private Path appDir(String appId) {
        Path dir = data.resolve("apps").resolve(appId);
        if (!appId.matches("[\\w-]+") || !Files.isDirectory(dir)) {
            throw new HttpError(404, "Unknown app " + appId);
        }
        return dir;
    }

    // --- push: registrations keyed by (appId, uuid)

    private Reply push(boolean register, Map<String, Object> body) {
        String appId = requiredString(body, "appId");
        String uuid = requiredString(body, "uuid");
        String token = requiredString(body, "token");
        appDir(appId);
        Object enabled = body.get("enabled");
        Object changes = body.get("channels");
        if (!register && !(enabled instanceof Boolean)) {
            throw new HttpError(400, "enabled must be true or false");
        } else if (!register && changes != null && !(changes instanceof Map<?, ?> map
                && map.values().stream().allMatch(Boolean.class::isInstance))) {
            throw new HttpError(400, "channels must be an object of booleans");
        }
        synchronized (registrations) {
            Object oldToken = body.get("oldToken");
            if (register && oldToken instanceof String && !oldToken.equals(token)) {
                // the device's token changed: whatever still holds the old one is gone
                registrations.values().removeIf(r -> r.get("appId").equals(appId)
                        && r.get("token").equals(oldToken) && !r.get("uuid").equals(uuid));
            }
            Map<String, Object> reg = registrations.computeIfAbsent(appId + "/" + uuid, key -> {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("appId", appId);
                r.put("uuid", uuid);
                r.put("token", token);
                r.put("enabled", true);
                r.put("vpd", null);
                r.put("channels", new LinkedHashSet<String>());
                return r;
            });
            reg.put("token", token);
            if (register && body.get("vpd") != null) {
                reg.put("vpd", body.get("vpd"));
            } else if (!register) {
                reg.put("enabled", enabled);
                @SuppressWarnings("unchecked")
                Set<String> channels = (Set<String>) reg.get("channels");
                obj(changes == null ? Map.of() : changes).forEach((id, on) -> {
                    if ((Boolean) on) {
                        channels.add(id);
                    } else {
                        channels.remove(id);
                    }
                });
            }
            return Reply.json(200, reg);
        }
    }

    private static String requiredString(Map<String, Object> body, String key) {
        if (body.get(key) instanceof String s && !s.isBlank()) {
            return s;
        }
        throw new HttpError(400, "Missing " + key);
    }

    // --- weather channels

    private List<Map<String, Object>> channels() throws IOException {
        List<Map<String, Object>> channels = new ArrayList<>();
        for (Object c : list(obj(Json.parse(text(data.resolve("weather.json")))).get("channels"))) {
            channels.add(obj(c));
        }
        return channels;
    }

    private Map<String, Object> channel(String id) throws IOException {
        for (Map<String, Object> c : channels()) {
            if (id.equals(c.get("id"))) {
                return c;
            }
        }
        throw new HttpError(404, "Unknown weather channel " + id);
    }

    private static Map<String, Object> describe(Map<String, Object> channel) {
        Map<String, Object> out = new LinkedHashMap<>(channel);
        out.remove("conditions");
        return out;
    }

    private Map<String, Object> discover(Map<String, String> query) throws IOException {
        String postalCode = query.get("postalCode");
        if (postalCode != null) {
            for (Map<String, Object> c : channels()) {
                if (postalCode.trim().equalsIgnoreCase(String.valueOf(c.get("postalCode")))) {
                    return describe(c);
                }
            }
            throw new HttpError(404, "No weather channel for postal code " + postalCode);
        }
        double lat = coordinate(query.get("lat"), 90);
        double lon = coordinate(query.get("lon"), 180);
        Map<String, Object> nearest = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> c : channels()) {
            double d = distanceKm(lat, lon, num(c.get("latitude")), num(c.get("longitude")));
            if (d < best) {
                best = d;
                nearest = c;
            }
        }
        if (nearest == null) {
            throw new HttpError(404, "No weather channels");
        }
        return describe(nearest);
    }

    private static double coordinate(String value, double limit) {
        try {
            double d = Double.parseDouble(value);
            if (Math.abs(d) <= limit) {
                return d;
            }
        } catch (NullPointerException | NumberFormatException ignored) {
            // answered below
        }
        throw new HttpError(400, "Give lat and lon, or postalCode");
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /** Conditions are stored in °F and answered in the asked units. */
    private static Map<String, Object> conditions(Map<String, Object> channel, Map<String, String> query) {
        if (!(channel.get("conditions") instanceof Map)) {
            throw new HttpError(404, "No conditions for " + channel.get("id"));
        }
        Map<String, Object> stored = obj(channel.get("conditions"));
        String units = query.getOrDefault("units", "IMPERIAL").toUpperCase(Locale.ROOT);
        double f = num(stored.get("temperatureF"));
        double t = switch (units) {
            case "IMPERIAL" -> f;
            case "METRIC" -> (f - 32) * 5 / 9;
            default -> throw new HttpError(400, "units must be IMPERIAL or METRIC");
        };
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("temperature", Math.round(t * 10) / 10.0);
        out.put("summary", stored.get("summary"));
        out.put("units", units);
        return out;
    }

    // --- paywall and tester logins

    private Reply paywall(HttpExchange ex, boolean basic) throws IOException {
        Map<String, Object> accounts = obj(Json.parse(text(data.resolve("paywall.json"))));
        boolean ok;
        if (basic) {
            ok = account(list(accounts.get("accounts")), basicCredentials(ex)) != null;
        } else {
            Object token = null;
            try {
                token = obj(Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).get("token");
            } catch (IllegalArgumentException | ClassCastException ignored) {
                // an unreadable body is an unknown token
            }
            ok = token instanceof String s && list(accounts.get("tokens")).contains(s.trim());
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", ok ? "AUTHORIZED" : "UNAUTHORIZED");
        answer.put("message", ok ? null : basic ? "Unknown user or wrong password" : "Unknown subscriber code");
        return Reply.json(200, answer);
    }

    private Reply testerApps(HttpExchange ex) throws IOException {
        Map<String, Object> tester = account(list(obj(Json.parse(text(data.resolve("tester.json")))).get("accounts")),
                basicCredentials(ex));
        if (tester == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"testers\"");
            throw new HttpError(401, "Unknown tester or wrong password");
        }
        List<Object> apps = new ArrayList<>();
        for (Object id : list(tester.get("apps"))) {
            Path settings = data.resolve("apps").resolve(String.valueOf(id)).resolve("settings.json");
            if (Files.isRegularFile(settings)) {
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("id", id);
                app.put("name", obj(Json.parse(text(settings))).getOrDefault("name", id));
                apps.add(app);
            }
        }
        return Reply.json(200, apps);
    }

    private static String[] basicCredentials(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, Object> account(List<Object> accounts, String[] credentials) {
        if (credentials != null) {
            for (Object a : accounts) {
                Map<String, Object> account = obj(a);
                if (credentials[0].equals(account.get("username")) && credentials[1].equals(account.get("password"))) {
                    return account;
                }
            }
        }
        return null;
    }

    // --- files: templates, pages, media

    private Reply file(String path, String extension) throws IOException {
        String type = TYPES.getOrDefault(extension, "application/octet-stream");
        Path file = data.resolve(path);
        if (Files.isRegularFile(file)) {
            return new Reply(200, type, type.startsWith("text/") || extension.equals("js")
                    ? Files.readString(file) : Files.readAllBytes(file));
        }
        throw new HttpError(404, "No such file: " + path);
    }

    // --- small helpers

    private static String text(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new HttpError(404, "Not found: " + file.getFileName());
        }
        return Files.readString(file);
    }

    private static Map<String, Object> bodyObject(HttpExchange ex) throws IOException {
        try {
            return obj(Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new HttpError(400, "Body must be a JSON object");
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        if (!(o instanceof Map)) {
            throw new ClassCastException("Not a JSON object");
        }
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }

    private static double num(Object o) {
        return o instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    /** Just enough JSON: objects (insertion-ordered maps), arrays (lists), strings, doubles, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.ws();
            if (p.i < text.length()) {
                throw p.fail();
            }
            return value;
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw fail();
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        ws();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (eat(','));
                    expect('}');
                }
                return map;
            } else if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        list.add(value());
                    } while (eat(','));
                    expect(']');
                }
                return list;
            } else if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            try {
                return Double.valueOf(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw fail();
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw fail();
            }
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    i++;
                    return b.toString();
                } else if (c != '\\') {
                    b.append(c);
                } else if (++i < s.length()) {
                    char e = s.charAt(i);
                    switch (e) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> {
                            if (i + 5 > s.length()) {
                                throw fail();
                            }
                            b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                        default -> b.append(e);
                    }
                }
            }
            throw fail();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw fail();
            }
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("Bad JSON at " + i);
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map<?, ?> map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection<?> items) {
                b.append('[');
                String sep = "";
                for (Object item : items) {
                    b.append(sep);
                    write(b, item);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String str) {
                b.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else if (v instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) {
                b.append(d.longValue());
            } else {
                b.append(v);
            }
        }
    }
}
